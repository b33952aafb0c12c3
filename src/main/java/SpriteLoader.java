import javax.microedition.lcdui.Image;

public final class SpriteLoader {
	// a deferred load joins the one in progress and loads its images when first drawn
	public static SpriteDefinition load(int id, boolean deferred) {
		return new SpriteDefinition(id, deferred);
	}

	// the animations of one sprite, loaded together
	public static SpriteDefinition[] loadSprites(int[] ids) {
		SpriteDefinition[] defs = new SpriteDefinition[ids.length];
		for (int i = 0; i < ids.length; i++) {
			// Only the first animation starts a load; every later one is deferred so it joins that
			// load.
			defs[i] = load(ids[i], i > 0);
		}
		return defs;
	}

	public static Image loadImage(int id) {
		return DrawUtil.getImage(id);
	}
}
