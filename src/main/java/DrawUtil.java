import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Images and sub-sprites that sprite draw commands name by resource id, and the drawing helpers.
public final class DrawUtil {
	/**
	 * Images and sprites share one table keyed by id, so an id must always be requested as the
	 * same kind or the cast fails.
	 */
	private static Hashtable<Integer, Object> loaded = new Hashtable<>();

	// a top-level load drops what earlier loads held; anything still drawn loads again on use
	static void beginLoad() {
		loaded.clear();
	}

	static Image getImage(int id) {
		Image img = (Image) loaded.get(id);
		if (img == null) {
			img = MainCanvas.loadImage(id);
			loaded.put(id, img);
		}
		return img;
	}

	static Sprite getSprite(int id) {
		Sprite spr = (Sprite) loaded.get(id);
		if (spr == null) {
			spr = new Sprite(new SpriteDefinition(id, true));
			loaded.put(id, spr);
		}
		return spr;
	}

	static int interpolate(int from, int to, int time, int duration) {
		// Truncates toward zero, and duration must not be 0: interpolate(0, 255, 1, 4) is 63.
		return from + (to - from) * time / duration;
	}

	static int blendColor(int from, int to, int time, int duration) {
		int color = 0;
		// Each of the four bytes, alpha included, is blended on its own.
		for (int shift = 0; shift < 32; shift += 8) {
			color |= interpolate(from >>> shift & 255, to >>> shift & 255, time, duration) << shift;
		}
		return color;
	}

	static void fillOval(Graphics g, int x, int y, int w, int h) {
		g.fillArc(x, y, w, h, 0, 360);
	}

	// a fan of triangles over n points stored as x, y pairs from pts[at]
	static void fillPolygon(Graphics g, int x, int y, int[] pts, int at, int n) {
		// n points give n - 2 triangles, all sharing the first point, which covers convex shapes.
		for (int i = 2; i < n; i++) {
			g.fillTriangle(x + pts[at], y + pts[at + 1], x + pts[at + 2 * i - 2], y + pts[at + 2 * i - 1], x + pts[at + 2 * i], y + pts[at + 2 * i + 1]);
		}
	}

	// each step along the line lights the two nearest pixels, shared by coverage (12 fractional bits)
	static void drawSmoothLine(Graphics g, int x1, int y1, int x2, int y2, int color) {
		int dx = x2 - x1;
		int dy = y2 - y1;
		// At least 1, so a zero-length line still draws one step without dividing by zero.
		int steps = Math.max(Math.max(Math.abs(dx), Math.abs(dy)), 1);
		boolean steep = Math.abs(dy) > Math.abs(dx);
		int[] px = new int[1];
		color = Sprite.tinted(color) & 0xFFFFFF;
		for (int i = 0; i <= steps; i++) {
			int fx = (x1 << 12) + (dx << 12) / steps * i;
			int fy = (y1 << 12) + (dy << 12) / steps * i;
			// Coverage is the minor-axis fraction scaled to 0..255. A fraction of 0x800 gives 128,
			// splitting the two pixels about evenly.
			int cover = ((steep ? fx : fy) & 4095) >> 4;
			px[0] = 255 - cover << 24 | color;
			g.drawRGB(px, 0, 1, fx >> 12, fy >> 12, 1, 1, true);
			px[0] = cover << 24 | color;
			g.drawRGB(px, 0, 1, (fx >> 12) + (steep ? 1 : 0), (fy >> 12) + (steep ? 0 : 1), 1, 1, true);
		}
	}
}
