/*
 * Draws text in one font and color with an optional one-pixel outline, a border color of -1
 * meaning none; widths and heights include its two extra pixels.
 */
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class TextStyle {
	Font	font;
	private int		color, borderColor;
	boolean			hasBorder;

	public TextStyle(Font font, int color, int borderCol) throws IOException {
		this.font = font;
		this.color = color;
		this.borderColor = borderCol;
		this.hasBorder = borderColor != -1;
	}

	public final int textWidth(String s) {
		return font.stringWidth(s) + (hasBorder ? 2 : 0);
	}

	public final int textHeight() {
		return font.getHeight() + (hasBorder ? 2 : 0);
	}

	public final void drawText(Graphics g, String text, int x, int y, int anchor) {
		g.setFont(font);
		int stringColor = g.getColor();
		if (hasBorder) {
			// Text moves one pixel inward from its anchored edge so the outline stays inside the
			// anchored box.
			if ((anchor & Graphics.LEFT) != 0) {
				x += 1;
			} else
				if ((anchor & Graphics.RIGHT) != 0) {
					x -= 1;
				}
			if ((anchor & Graphics.TOP) != 0) {
				y += 1;
			} else
				if ((anchor & Graphics.BOTTOM) != 0) {
					y -= 1;
				}

			// Four copies one pixel up, left, right and down form the outline; the caller's color
			// is restored afterwards.
			g.setColor(borderColor);
			g.drawString(text, x, y - 1, anchor);
			g.drawString(text, x - 1, y, anchor);
			g.drawString(text, x + 1, y, anchor);
			g.drawString(text, x, y + 1, anchor);
		}

		g.setColor(color);
		g.drawString(text, x, y, anchor);
		g.setColor(stringColor);
	}
}
