/*
 * Drawing helpers for MIDP Graphics: a cached 32 by 32 ARGB tile for background fills, sprite
 * chains along a line or a circle, a segmented number built from sprite boxes, and a small
 * progress bar. Positions are worked out in 12-bit fixed point and turned back into pixels just
 * before drawing. The line and ring helpers skip sprites lying fully off screen.
 */
import javax.microedition.lcdui.Graphics;

public final class Renderer {
	/**
	 * One 32 by 32 tile of the last fill color, reused until the color changes.
	 */
	private static int[] pixelBuffer = new int[1024];

	/**
	 * An id of -1 leaves a null slot.
	 */
	public static final Sprite[] createSprites(int[] ids) {
		Sprite[] spr = new Sprite[ids.length];
		for (int i = 0; i < ids.length; i++) {
			if (ids[i] != -1) {
				spr[i] = new Sprite(SpriteLoader.load(ids[i], false));
			}
		}

		return spr;
	}

	public final static void drawProgressBar(Graphics g, int x, int y, int akt, int total, int percentage, int filledColor, int innerColor) {
		g.setColor(filledColor);
		// The outline covers 11 by 4 pixels and the fill is percentage / 10 pixels wide, e.g. 50
		// gives 5.
		g.drawRect(x, y, 10, 3);
		g.setColor(innerColor);
		g.fillRect(x + 1, y + 1, percentage * 10 / 100, 2);
	}

	/**
	 * Zero and negative values count as 0 digits; 1234 gives 4.
	 */
	public static final int countDigits(int value) {
		int digits = 0;
		while (value > 0) {
			value /= 10;
			digits++;
		}
		return digits;
	}

	private static int bufferColor = 0;

	public final static void fillTiledBackground(Graphics g, int bgColor, int left, int top, int width, int height) {
		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipW = g.getClipWidth();
		int clipH = g.getClipHeight();

		// Skip if background is transparent (alpha byte = 0)
		if ((bgColor & 0xFF000000) == 0) {
			return;
		}

		if (bufferColor != bgColor) {
			int bgC = bgColor;
			for (int j = 0; j < pixelBuffer.length; j++) {
				pixelBuffer[j] = bgC;
			}

			bufferColor = bgColor;
		}

		// The clip trims tiles at the region's edges, and the caller's clip is restored
		// afterwards.
		g.setClip(left, top, width, height);
		int toY = top + height;
		int toX = left + width;

		for (int y = top; y < toY; y += 32) {
			for (int x = left; x < toX; x += 32) {
				g.drawRGB(pixelBuffer, 0, 32, x, y, Math.min(32, toX - x), Math.min(32, toY - y), true);
			}
		}

		g.setClip(clipX, clipY, clipW, clipH);
	}

	public static final void drawSpriteLine(Graphics g, Sprite spr, int spacing, int x1, int y1, int x2, int y2) {
		int clipW = Device.getWidth();
		int clipH = Device.getHeight();

		int halfW = spr.getWidth() >> 1;
		int halfH = spr.getHeight() >> 1;

		int dx = x2 - x1;
		int dy = y2 - y1;

		// At least 1, so the divisions that follow never divide by zero.
		int lineLenFixed = Math.max(FixedMath.hypotFixed(dx << 12, dy << 12), 1);

		int spacingFixed = spacing << 12;

		int frames = spr.getFrameCount();

		// Distance per animation frame: a 100-pixel line with 4 frames gives 25, so a sprite 60
		// pixels along shows frame 2.
		int spriteStep = FixedPoint.div(lineLenFixed, frames << 12);
		spriteStep = Math.max(spriteStep, 1);

		int angle = FixedMath.atan2Fixed(dx << 12, dy << 12, true, true);
		int stepX = FixedPoint.mul(FixedMath.sinFixed(angle >> 12), spacingFixed);
		int stepY = FixedPoint.mul(FixedMath.cosFixed(angle >> 12), spacingFixed);

		int posXFixed = x1 << 12;
		int posYFixed = y1 << 12;
		int curX = posXFixed >> 12;
		int curY = posYFixed >> 12;

		// distance covered from the start point, selects the animation frame
		int f = 0;

		// The start point is drawn even on a zero-length line; stepping stops once the estimated
		// distance from the start reaches the line length.
		do {
			if (curX + halfW >= 0 && curX - halfW <= clipW && curY + halfH >= 0
					&& curY - halfH <= clipH) {
				spr.setFrame(FixedPoint.div(f, spriteStep) >> 12);
				spr.draw(g, curX, curY);
			}

			posXFixed += stepX;
			posYFixed += stepY;
			curX = posXFixed >> 12;
			curY = posYFixed >> 12;
		} while ((f = FixedMath.approxHypot((x1 << 12) - posXFixed, (y1 << 12) - posYFixed) - 1) < lineLenFixed);

		// the end point always gets the last frame
		spr.setFrame(spr.getFrameCount() - 1);
		spr.draw(g, x2, y2);
	}

	public final static void drawSpriteRing(Graphics g, Sprite spr, int radius, int spriteCount, int angleOffset, int cx, int cy) {
		int clipW = Device.getWidth();
		int clipH = Device.getHeight();

		// a full turn in quarter degrees
		int steps = 1440;

		// Quarter degrees between sprites, e.g. 8 sprites give 180, i.e. 45 degrees.
		int outerAng = FixedPoint.div(steps << 12, spriteCount << 12);

		int halfW = spr.getWidth() >> 1;
		int halfH = spr.getHeight() >> 1;

		for (int i = 0; i < spriteCount; i++) {
			// quarter degrees shifted down to whole degrees
			int angle = (FixedPoint.toInt(FixedPoint.mul(i << 12, outerAng)) >> 2) + angleOffset;

			// Rotating (radius, 0) puts each sprite on the circle around (cx, cy).
			int x = cx + (FixedMath.rotateX(radius << 12, 0, angle) >> 12);
			int y = cy + (FixedMath.rotateY(radius << 12, 0, angle) >> 12);

			if (x + halfW >= 0 && x - halfW <= clipW && y + halfH >= 0 && y - halfH <= clipH) {
				spr.draw(g, x, y);
			}
		}
	}

	/** Length of one of {@code steps} equal arcs on a circle of radius {@code dist}. */
	public final static int arcLength(int dist, int steps) {
		// 2π times dist over steps; dist 10 and 4 steps give about 15.7 before the int conversion.
		return FixedPoint.toInt(FixedPoint.div(FixedPoint.mul(FixedMath.pi, dist << 1 << 12), steps << 12));
	}

	/**
	 * Draws glyphs right to left, centred on x, from value's lowest digit up. Spare places show
	 * frame 0, except the leftmost, which shows frame 10 once the digits run out. 42 with 3 digits
	 * shows 10, 0, 4, 2; 1234 shows 1, 2, 3, 4.
	 */
	public final static void drawDigits(Graphics g, int x, int y, int fillColor, int borderColor, int scale, int value, int digitCount, boolean borderBackgroundOtherColor, Sprite zi) {
		if (scale <= 0) {
			return;
		}

		int borderThickness = 1;

		int borderThicknessFixed = borderThickness << 12;

		int halfFixed = FixedPoint.ratio(1, 2);

		// one extra glyph in front of the digits
		int glyphCount = digitCount;
		glyphCount++;

		int zifWidthFixed = FixedPoint.mul(zi.getWidth() << 12, scale);
		int gapFixed = 3 << 12;
		int stepFixed = zifWidthFixed + gapFixed;

		// Moves x from the centre to the rightmost glyph.
		x = (x << 12) + FixedPoint.mul((glyphCount - 1) << 12, stepFixed >> 1);

		y = y << 12;

		for (int j = 0; j < glyphCount; j++) {
			int zifId;

			if (value > 0) {
				zifId = value % 10;
				value /= 10;
			} else if (j == glyphCount - 1) {
				zifId = 10;
			} else {
				zifId = 0;
			}

			zi.setFrame(zifId);

			Box[] bodyBoxes = zi.getBoxes();

			// Outlines are drawn one pixel outside every box first and the fills last, so no
			// outline covers another box's fill.
			g.setColor(borderColor);

			for (int i = 0; i < bodyBoxes.length; i++) {
				Box ib = bodyBoxes[i];
				int boxX = FixedPoint.mul(ib.x << 12, scale);
				int boxY = FixedPoint.mul(ib.y << 12, scale);
				int boxW = FixedPoint.mul(ib.width << 12, scale);
				int boxH = FixedPoint.mul(ib.height << 12, scale);

				g.drawRect((x + boxX - halfFixed >> 12) - 1, (y + boxY - halfFixed >> 12) - 1, (boxW + borderThicknessFixed >> 12) + 1, (boxH + borderThicknessFixed >> 12) + 1);
			}

			g.setColor(fillColor);

			for (int i = 0; i < bodyBoxes.length; i++) {
				Box ib = bodyBoxes[i];
				int boxX = FixedPoint.mul(ib.x << 12, scale);
				int boxY = FixedPoint.mul(ib.y << 12, scale);
				int boxW = FixedPoint.mul(ib.width << 12, scale);
				int boxH = FixedPoint.mul(ib.height << 12, scale);

				g.fillRect(x + boxX - halfFixed >> 12, y + boxY - halfFixed >> 12, boxW + borderThicknessFixed >> 12,
						boxH + borderThicknessFixed >> 12);
			}

			// Each glyph steps left by one scaled glyph width plus 3 pixels.
			x -= stepFixed;
		}
	}
}
