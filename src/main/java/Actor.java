/**
 * Actor holds one moving unit's fixed-point position, facing, mode, path and timers. Calling
 * follow records a destination tile and queues the actor in PathQueue.items. PathQueue.processNext
 * later hands back a PathNode chain through setPath. Each frame stepToward walks the position
 * along that chain, and advance adds elapsed time to the timers. Position and jitter share the
 * same units, so the target point of each node is offset by the current jitter.
 */
public class Actor {
	GameLevel world;
	// current route point, in tiles
	int worldX, worldY;
	// requested path end, worked off by PathQueue
	int destX, destY;
	private int id;
	private int x, y;
	private int targetX, targetY;
	private int jitterX, jitterY;
	private int mode, facing, lastAction;
	private int moveTicks, idleTicks, moveDelay;
	/**
	 * Linked nodes still to visit, popped one by one in stepToward; null when the actor has
	 * arrived or is waiting in PathQueue.
	 */
	private PathNode path;

	public Actor(int id, GameLevel world) {
		this.id = id;
		this.world = world;
	}

	public int getId() {
		return this.id;
	}

	// positions are 20.12 fixed point tile units
	public final void setShift(int x, int y) {
		this.x = x;
		this.y = y;
	}

	public final int getX() {
		return this.x;
	}

	public final int getY() {
		return this.y;
	}

	public final int getShiftX() {
		return this.x;
	}

	public final int getShiftY() {
		return this.y;
	}

	public final int getWorldX() {
		return this.x;
	}

	public final int getWorldY() {
		return this.y;
	}

	public final void setTarget(int x, int y) {
		this.targetX = x;
		this.targetY = y;
	}

	public final int getTargetX() {
		return this.targetX;
	}

	public final int getTargetY() {
		return this.targetY;
	}

	public final void moveToTarget() {
		follow(this, this.targetX, this.targetY);
	}

	// queues a path request from the actor's tile to the given tile
	public static final void follow(Actor actor, int x, int y) {
		actor.destX = x;
		actor.destY = y;
		// Clearing the path makes advance count moveDelay up from zero while the request waits;
		// removing before adding leaves one queue entry per actor, moved to the back.
		actor.path = null;
		actor.moveDelay = 0;
		PathQueue.items.removeElement(actor);
		PathQueue.items.addElement(actor);
	}

	public void setPath(PathNode path) {
		this.path = path;
	}

	public final PathNode getPath() {
		return this.path;
	}

	// walks toward the next path node: 0 on the way, 1 at a node, 2 at the end
	public final int stepToward(int elapsed, int speed) {
		// Needs a non-null path; the target is the node's TileMap.toPixel point plus this actor's
		// jitter, so actors on one route spread apart.
		int dx = TileMap.toPixel(this.path.x) + this.jitterX - this.x;
		int dy = TileMap.toPixel(this.path.y) + this.jitterY - this.y;
		int dist = FixedMath.hypotFixed(dx, dy);
		// Speed is distance per second: speed 4096 with elapsed 500 ms gives a step of 2048.
		int step = speed * elapsed / 1000;
		this.facing = direction(dx, dy, this.facing);
		// Within one step the actor lands exactly on the node and pops it, so it never overshoots.
		if (dist <= step) {
			this.x += dx;
			this.y += dy;
			this.path = this.path.link;
			return this.path == null ? 2 : 1;
		}
		// The long cast keeps dx * step from overflowing before the division.
		this.x += (int) ((long) dx * step / dist);
		this.y += (int) ((long) dy * step / dist);
		return 0;
	}

	// one of 8 directions, 0 = east, clockwise
	static final int direction(int dx, int dy, int current) {
		// Each axis counts only when it is more than half the other: dx 10, dy 1 gives sx 1, sy 0,
		// index 5, digit 0, east.
		int sx = 2 * Math.abs(dx) > Math.abs(dy) ? (dx > 0 ? 1 : -1) : 0;
		int sy = 2 * Math.abs(dy) > Math.abs(dx) ? (dy > 0 ? 1 : -1) : 0;
		int d = "567480321".charAt((sy + 1) * 3 + sx + 1) - '0';
		// A zero vector lands on index 4, whose digit 8 keeps the current facing.
		return d == 8 ? current : d;
	}

	public final int getFacing() {
		return this.facing;
	}

	public final int randomOffset() {
		return FixedMath.randomInt(FixedPoint.ratio(6, 10)) - FixedPoint.ratio(3, 10);
	}

	public final void randomJitter() {
		this.jitterX = randomOffset();
		this.jitterY = randomOffset();
	}

	public final void resetJitter() {
		this.jitterX = 0;
		this.jitterY = 0;
	}

	public final int getMode() {
		return this.mode;
	}

	public final void setMode(int mode) {
		// -1 keeps the mode; only a real change restarts idleTicks, which getIdleTicks and
		// getProgress both report.
		if (mode != -1 && mode != this.mode) {
			this.mode = mode;
			this.idleTicks = 0;
		}
	}

	// takes the new mode and tells whether mode or facing changed
	public final boolean checkStuck(int facing, int mode) {
		// Worked out before setMode overwrites this.mode; facing is only compared, never stored.
		boolean changed = facing != this.facing || mode != -1 && mode != this.mode;
		setMode(mode);
		return changed;
	}

	public void advance(int elapsed) {
		this.moveTicks += elapsed;
		this.idleTicks += elapsed;
		// moveDelay grows only while no path is set, measuring the wait since follow reset it.
		if (this.path == null) {
			this.moveDelay += elapsed;
		}
	}

	public int getMoveTicks() {
		return this.moveTicks;
	}

	public final void resetMoveTicks() {
		this.moveTicks = 0;
	}

	public final int getIdleTicks() {
		return this.idleTicks;
	}

	public final int getProgress() {
		return this.idleTicks;
	}

	public final int getMoveDelay() {
		return this.moveDelay;
	}

	public final void setLastAction(int action) {
		this.lastAction = action;
	}

	public final int getIndex() {
		return this.lastAction;
	}

	public static final boolean isOnScreen(Sprite sprite, int x, int y) {
		// A sprite counts as visible while it lies within one sprite width or height of the screen
		// edges; a null sprite never does.
		return sprite != null && x + sprite.getWidth() >= 0 && x - sprite.getWidth() <= Device.getWidth()
				&& y + sprite.getHeight() >= 0 && y - sprite.getHeight() <= Device.getHeight();
	}
}
