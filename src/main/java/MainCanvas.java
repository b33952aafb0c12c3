/*
 * Full-screen canvas that sends painting to the midlet's render, queues key presses as 0 and
 * releases as 1 with Device, and stores new sizes there. Static helpers read a bundled resource
 * whole, or decode it as an image, returning null if it is missing or reading fails.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MainCanvas extends Canvas {
	static MainCanvas instance;

	// resource id: bundle in the high 16 bits, entry in the low 16; file /<bundle>/<entry>
	public static byte[] loadBytes(int resId) {
		try {
			InputStream in = MainCanvas.class.getResourceAsStream("/" + (resId >>> 16) + "/" + (resId & 0xFFFF));
			if (in == null) {
				return null;
			}
			byte[] buf = new byte[1024];
			int len = 0;
			int n;
			// The buffer doubles as soon as it fills, so a 1500-byte file grows from 1024 to 2048
			// bytes.
			while ((n = in.read(buf, len, buf.length - len)) > 0) {
				len += n;
				if (len == buf.length) {
					byte[] grown = new byte[len * 2];
					System.arraycopy(buf, 0, grown, 0, len);
					buf = grown;
				}
			}
			in.close();
			byte[] data = new byte[len];
			System.arraycopy(buf, 0, data, 0, len);
			return data;
		} catch (Exception e) {
			return null;
		}
	}

	public static Image loadImage(int resId) {
		byte[] data = loadBytes(resId);
		return data == null ? null : Image.createImage(data, 0, data.length);
	}

	MainCanvas() {
		// Publishes the canvas for static access.
		instance = this;
		setFullScreenMode(true);
	}

	void redraw() {
		repaint();
	}

	protected void paint(Graphics g) {
		GameMidlet.instance.render(g);
	}

	protected void keyPressed(int key) {
		Device.queueKey(key, 0);
	}

	protected void keyReleased(int key) {
		Device.queueKey(key, 1);
	}

	protected void sizeChanged(int w, int h) {
		Device.width = w;
		Device.height = h;
	}
}
