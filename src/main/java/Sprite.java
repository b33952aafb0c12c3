import javax.microedition.lcdui.Graphics;

// A drawable instance of one or more sprite definitions (one animation each): current animation, plays and time.
public final class Sprite {
	/**
	 * 0xFF808080 is neutral, and tinted then returns colours unchanged.
	 */
	static int tint = 0xFF808080;
	static boolean smoothLines;

	private SpriteDefinition[] anims;
	private int anim;
	private int time;
	// times the animation plays before it is finished, -1 without end
	private int loops;
	private int targetFrame = -1;

	public Sprite(SpriteDefinition def) {
		this(new SpriteDefinition[] {def}, def.animated);
	}

	public Sprite(SpriteDefinition def, boolean loop) {
		this(new SpriteDefinition[] {def}, loop);
	}

	public Sprite(SpriteDefinition[] defs, boolean loop) {
		anims = defs;
		loops = loop ? -1 : 1;
	}

	public final Sprite copy() {
		// The copy shares the definitions array, and its loops value is then taken from this
		// sprite.
		Sprite spr = new Sprite(anims, true);
		spr.anim = anim;
		spr.loops = loops;
		spr.time = time;
		return spr;
	}

	public final void release() {
		anims = null;
	}

	public final SpriteDefinition getData() {
		return anims[anim];
	}

	// time within the current play of the animation
	private int playTime() {
		int total = anims[anim].totalLength;
		if (time < total || total == Integer.MAX_VALUE) {
			return time;
		}
		// For example, with length 400 and 2 plays, time 500 gives 100 and time 900 holds at 399.
		// An endless length returns time as it is.
		return loops < 0 || time / total < loops ? time % total : total - 1;
	}

	public final void draw(Graphics g, int x, int y) {
		SpriteDefinition def = anims[anim];
		int t = playTime();
		if (def.layers != null) {
			// Layer 1 offsets x and layer 2 offsets y. They wrap around only when playing without
			// end.
			x += def.sampleLayer(1, t, loops < 0);
			y += def.sampleLayer(2, t, loops < 0);
		}
		def.draw(g, x, y, t);
	}

	public final void update(int elapsed) {
		time += elapsed;
		// Time never passes the target frame's start, so the sprite holds that frame's first
		// instant.
		if (targetFrame >= 0 && time > anims[anim].starts[targetFrame]) {
			time = anims[anim].starts[targetFrame];
		}
	}

	public final boolean isFinished() {
		// Endless play never finishes. An infinite length finishes only when time reaches
		// Integer.MAX_VALUE.
		return loops >= 0 && time / anims[anim].totalLength >= loops;
	}

	// anim's loops: -1 without end, n plays, -2 as its definition says; restart from its first frame
	public final void setAnimation(int index, int plays, boolean restart) {
		anim = index;
		loops = plays == -2 ? (anims[index].animated ? -1 : 1) : plays;
		targetFrame = -1;
		if (restart) {
			time = 0;
		}
	}

	public final void playAnimation(int plays, boolean restart) {
		setAnimation(anim, plays, restart);
	}

	// play on until the given frame is reached, then hold it
	public final void setTargetFrame(int frame) {
		targetFrame = frame;
	}

	public final int getAnimation() {
		return anim;
	}

	public final int getAnimationCount() {
		return anims.length;
	}

	public final int getFrame() {
		int[] starts = anims[anim].starts;
		int t = playTime();
		int frame = starts.length - 1;
		// Finds the last frame starting at or before t. A t before starts[1] gives frame 0.
		while (frame > 0 && t < starts[frame]) {
			frame--;
		}
		return frame;
	}

	// a frame past the last one ends the animation
	public final void setFrame(int frame) {
		SpriteDefinition def = anims[anim];
		// Setting time to totalLength makes a single-play animation report finished.
		time = frame <= 0 ? 0 : frame < def.starts.length ? def.starts[frame] : def.totalLength;
	}

	public final int getFrameCount() {
		return anims[anim].starts.length;
	}

	public final void setValue(int value) {
		time = value;
	}

	// length of the current animation in ms
	public final int getCost() {
		return anims[anim].totalLength;
	}

	public final Box getBox(int index) {
		return getBoxes()[index];
	}

	public final Box[] getBoxes() {
		return anims[anim].parts[getFrame()].boxes;
	}

	public final int getWidth() {
		return anims[anim].cellWidth;
	}

	public final int getHeight() {
		return anims[anim].cellHeight;
	}

	public final int getOffsetX() {
		return anims[anim].offsetX;
	}

	public final int getOffsetY() {
		return anims[anim].offsetY;
	}

	public final int getAnchorX() {
		return anims[anim].anchorX;
	}

	public static void setTint(int color) {
		tint = color;
	}

	// a colour times the tint: 0x80 in a channel keeps it, the alpha byte darkens
	static int tinted(int color) {
		if (tint == 0xFF808080) {
			return color;
		}
		int out = 0;
		for (int shift = 0; shift < 24; shift += 8) {
			// For example, channel 200 with tint channel 0x80 and alpha 0xFF stays 200, and alpha
			// 0x80 gives 100. Only the three low bytes are produced.
			out |= Math.min(255, (color >> shift & 255) * (tint >> shift & 255) >> 7) * (tint >>> 24) / 255 << shift;
		}
		return out;
	}

	public static boolean isSmoothLines() {
		return smoothLines;
	}
}
