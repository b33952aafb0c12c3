/*
 * Entity is a placeable park piece on a 5x5 tile footprint. Its type is the Actor id, and its
 * level selects a row of GameConfig.pieceStats. enable claims the footprint tiles on TileMap, and
 * disable gives them back. setState(1) starts the show and recharge timers, which update counts
 * down each frame. While the piece is enabled and put down, update queues actions on visitors in
 * range. Visitors taking seats are recorded per footprint cell in seats.
 */
import javax.microedition.lcdui.Graphics;

public final class Entity extends Actor {
	// 5x5 footprints around the anchor tile: '#' solid, 's' a seat, '.' free
	private static final String[] footprints = {
			"....." + "....." + ".s#s." + "..s.." + ".....",
			"....." + "....." + ".###." + ".sss." + "....."};
	/**
	 * Picks the stat row; stat clamps it to 2, so higher levels reuse the last row.
	 */
	private int level;
	private int state = 1;
	private boolean enabled;
	private boolean fixed;
	/**
	 * Millisecond timers: recharge starts from stat 4 and show from stat 3, both counting down in
	 * update; animTime counts up and drives the sprite.
	 */
	private int recharge, show, animTime;
	/**
	 * Visitor on each footprint cell, indexed row * 5 + col like the footprint strings.
	 */
	private Visitor[] seats = new Visitor[25];

	public Entity(int type, GameLevel world) {
		super(type, world);
	}

	private static int stat(int type, int level, int index) {
		// Stat indices as used here: 0 range, 1 special range, 2 base rate, 3 show time, 4
		// recharge, 5 show bonus, 6 cost, 7 seat count.
		return GameConfig.pieceStats[type][Math.min(level, 2)][index];
	}

	private static char cell(int type, int col, int row) {
		// The type's digit picks the footprint: types 1, 3 and 4 use the second, the other types
		// up to 9 use the first.
		return footprints["0101100000".charAt(type) - '0'].charAt(row * 5 + col);
	}

	public static int getCost(int type, int level) {
		return stat(type, level, 6);
	}

	public static int getSellValue(int type, int level) {
		// The sum is taken before the shift, so the 12-bit product is rounded: cost 100 with base
		// 2048 gives (204800 + 2048) >> 12 = 50.
		return getCost(type, level) * GameConfig.baseCosts[level] + 2048 >> 12;
	}

	public static int getRange(int type, int level) {
		return stat(type, level, 0);
	}

	public static int getSpecialRange(int type, int level) {
		return stat(type, level, 1);
	}

	public static int getAttackValue(int type) {
		return GameConfig.rewards[type];
	}

	public static int getIconFrame(int type, int level) {
		return type * 3 + level;
	}

	public static String getDescription(int type, int level) {
		return Device.format(Device.getString(121 + type), new String[]{getCost(type, level) + ""});
	}

	public static boolean isFootprintEmpty(int type, int col, int row) {
		return cell(type, col, row) == '.';
	}

	public static boolean blocksCell(int type, int row, int col) {
		// Takes row before col, the reverse of cell.
		return cell(type, col, row) == '#';
	}

	// the whole footprint lies on open ground of the map
	public static boolean canPlaceAt(int type, int x, int y) {
		for (int i = 0; i < 25; i++) {
			int tx = x + i % 5 - 2;
			int ty = y + i / 5 - 2;
			// Free cells are never checked; only negative tile coordinates are rejected before
			// TileMap.isOpen is asked.
			if (cell(type, i % 5, i / 5) != '.' && (tx < 0 || ty < 0 || !TileMap.isOpen(tx, ty))) {
				return false;
			}
		}
		return true;
	}

	// centre of the solid part, relative to the anchor tile
	private static int centre(int type, boolean vertical) {
		int sum = 0;
		int count = 0;
		for (int i = 0; i < 25; i++) {
			if (cell(type, i % 5, i / 5) == '#') {
				sum += (vertical ? i / 5 : i % 5) - 2;
				count++;
			}
		}
		// Result has 12 fractional bits; in the second footprint the '#' cells sit at columns 1,
		// 2, 3 of row 2, giving offsets -1 + 0 + 1 = 0 across and 0 down, so the centre is (0, 0);
		// each footprint has a '#', so count is never zero.
		return (sum << 12) / count;
	}

	public final int getOffsetX(boolean pixels) {
		int offset = centre(getType(), false);
		// With pixels the offset goes through TileMap.toTileScaled, otherwise it stays in the
		// 20.12 units of getX.
		return pixels ? TileMap.toTileScaled(offset) : offset;
	}

	public final int getOffsetY(boolean pixels) {
		int offset = centre(getType(), true);
		return pixels ? TileMap.toTileScaled(offset) : offset;
	}

	public final int getDepth() {
		// Sort key: anchor y plus the vertical centre of the solid part.
		return getY() + getOffsetY(false);
	}

	public final int getType() {
		return getId();
	}

	public final int getKind() {
		return getId();
	}

	public final int getLevel() {
		return this.level;
	}

	public final int getState() {
		return this.level;
	}

	public final int getSubtype() {
		return this.level;
	}

	public final void setVariant(int level) {
		this.level = level;
	}

	public final void upgrade(int level) {
		// A negative argument raises the level by one instead of setting it.
		this.level = level < 0 ? this.level + 1 : level;
	}

	// 0 lifts the piece, 1 puts it down and starts its show and recharge
	public final void setState(int state) {
		this.state = state;
		if (state == 1) {
			this.recharge = stat(getType(), this.level, 4);
			this.show = stat(getType(), this.level, 3);
		}
	}

	public final void setVisible(boolean fixed) {
		this.fixed = fixed;
	}

	// pieces of the map itself: seated rides, not for sale
	public final boolean isBusy() {
		return this.fixed;
	}

	public final void enable() {
		this.enabled = true;
		claim(true);
	}

	public final void disable() {
		if (this.enabled) {
			// Guarded so a second disable does not refresh the tiles again.
			claim(false);
		}
		this.enabled = false;
	}

	private void claim(boolean on) {
		for (int i = 0; i < 25; i++) {
			char c = cell(getType(), i % 5, i / 5);
			int tx = TileMap.toTile(getX()) + i % 5 - 2;
			int ty = TileMap.toTile(getY()) + i / 5 - 2;
			// Releasing refreshes every non-free cell; claiming reserves seats and solids but
			// blocks only the '#' cells.
			if (c != '.' && !on) {
				TileMap.refreshTile(tx, ty);
			} else if (c != '.') {
				TileMap.reserve(tx, ty);
				if (c == '#') {
					TileMap.setBlocked(tx, ty, true);
				}
			}
		}
	}

	public final boolean isSelectable() {
		return this.enabled;
	}

	public final boolean isEquipped() {
		return this.enabled;
	}

	public final boolean isAvailable() {
		return this.level < 2;
	}

	public final boolean isSpecial() {
		return stat(getType(), this.level, 4) >= 0;
	}

	public final boolean isMovable() {
		// A piece can move only once it is enabled and its recharge has run out.
		return this.enabled && this.recharge <= 0;
	}

	public final boolean isActionable() {
		return isSpecial() && isMovable();
	}

	public final boolean isActive() {
		return this.recharge > 0;
	}

	public final boolean isReady() {
		return this.show > 0;
	}

	public final boolean isFinished() {
		return this.enabled && this.state == 1;
	}

	public final boolean isMelee() {
		return getType() < 2;
	}

	public final boolean isSiege() {
		return getType() == 3 || getType() == 4;
	}

	public final boolean isRanged() {
		return !isMelee() && !isSiege();
	}

	public final boolean isVariant() {
		return stat(getType(), this.level, 3) >= 0;
	}

	// satisfaction per second of a seated visitor, more while the show runs
	public final int getRate() {
		// The sum is shifted to 12 fractional bits: base 2 plus bonus 3 while the show runs gives
		// 5 << 12 = 20480.
		return stat(getType(), this.level, 2) + (isReady() ? stat(getType(), this.level, 5) : 0) << 12;
	}

	public final int getWeight() {
		return stat(getType(), this.level, 4);
	}

	private int[] nearestSeat(int x, int y, boolean free) {
		int[] best = null;
		int bestDist = 0;
		// Only the first stat-7 seat cells in row order are candidates, so a level can offer fewer
		// seats than the footprint shows.
		int left = stat(getType(), this.level, 7);
		for (int i = 0; i < 25 && left > 0; i++) {
			if (cell(getType(), i % 5, i / 5) == 's') {
				left--;
				int tx = TileMap.toTile(getX()) + i % 5 - 2;
				int ty = TileMap.toTile(getY()) + i / 5 - 2;
				int dist = FixedMath.hypotFixed(TileMap.toPixel(tx) - x, TileMap.toPixel(ty) - y);
				// With free set, occupied seats are skipped; on equal distance the earlier cell
				// wins; the result is tile x, tile y, col and row, or null.
				if ((!free || this.seats[i] == null) && (best == null || dist < bestDist)) {
					best = new int[]{tx, ty, i % 5, i / 5};
					bestDist = dist;
				}
			}
		}
		return best;
	}

	public final int[] findSlot(int x, int y) {
		// Only enabled pieces that are put down offer free seats.
		return isFinished() ? nearestSeat(x, y, true) : null;
	}

	public final int[] getSlotPosition(int x, int y) {
		return nearestSeat(x, y, false);
	}

	public final void attachAt(Visitor unit, int col, int row) {
		this.seats[row * 5 + col] = unit;
	}

	public final void release(Visitor unit) {
		for (int i = 0; i < 25; i++) {
			// Clears every seat holding this unit, not just the first.
			if (this.seats[i] == unit) {
				this.seats[i] = null;
			}
		}
	}

	// the direction a visitor on this seat tile faces the piece
	public final int getSlotIndex(int tileX, int tileY) {
		// If the seat tile coincides with the centre, the zero vector falls back to facing 0.
		return direction(getX() + getOffsetX(false) - TileMap.toPixel(tileX), getY() + getOffsetY(false) - TileMap.toPixel(tileY), 0);
	}

	// draws visitors in range, and chases roaming animals off
	public final void update(int elapsed, Visitor[] units) {
		this.animTime += elapsed;
		// Timers run even while the piece is lifted or disabled and may go negative, which turns
		// isActive and isReady false.
		this.recharge -= elapsed;
		this.show -= elapsed;
		// Only enabled pieces that are put down act on visitors.
		if (!isFinished()) {
			return;
		}
		int type = getType();
		for (int i = 0; i < units.length; i++) {
			Visitor unit = units[i];
			int mode;
			// mode is assigned inside the test; only active, unstalled units in mode 1 or 2 go on.
			if (unit != null && unit.isActive() && !unit.isStalled() && ((mode = unit.getMode()) == 1 || mode == 2)) {
				int dist = FixedMath.hypotFixed(unit.getShiftX() - getX() - getOffsetX(false), unit.getShiftY() - getY() - getOffsetY(false));
				if (unit.getId() == 7) {
					// Id 7 units inside the special range get action 2 when the piece has no
					// recharge stat or its recharge is still running.
					if (dist <= getSpecialRange(type, this.level) && (stat(type, this.level, 4) < 0 || isActive())) {
						unit.queueAction(2, this, -1);
					}
				} else if (dist <= getRange(type, this.level) && stat(type, this.level, 2) > 0 && !unit.isAttached() && !unit.hasTarget() && !unit.isMoving() && !unit.hasOccupant(this)) {
					unit.queueAction(1, this, 0);
				}
			}
		}
	}

	public final void draw(Graphics g, int layer) {
		Sprite sprite;
		// Layers beyond the sprite count of animation set 0 for this type and level are skipped,
		// as is a null frame.
		if (layer < FrameTable.animations[getType()][0][this.level].length && (sprite = FrameTable.getAnimFrame(this, layer)) != null) {
			int x = TileMap.toTileScaled(getX()) + getOffsetX(true) - Camera.getScrollX();
			// A lifted piece (state 0) is drawn 10 pixels higher.
			int y = TileMap.toTileScaled(getY()) + getOffsetY(true) - Camera.getScrollY() - (this.state == 0 ? 10 : 0);
			if (isOnScreen(sprite, x, y)) {
				sprite.setValue(this.animTime);
				sprite.draw(g, x, y);
			}
		}
	}

	public static void drawPreview(Graphics g, int type, int level, int x, int y, int tick) {
		Sprite sprite = FrameTable.animations[type][FrameTable.getVariant(type)][level][0];
		x += TileMap.toTileScaled(centre(type, false));
		y += TileMap.toTileScaled(centre(type, true));
		if (sprite != null) {
			sprite.setValue(tick);
			sprite.draw(g, x, y);
		}
		int radius = TileMap.toTileScaled(getRange(type, level));
		// The ring count comes from Renderer.arcLength of the radius and three widths of list item
		// 28.
		drawRange(g, x, y, radius, Renderer.arcLength(radius, FrameTable.getListItem(28).getWidth() * 3), tick, true);
	}

	public static void drawRange(Graphics g, int x, int y, int radius, int count, int tick, boolean turning) {
		// A count of zero or less draws nothing; turning rotates the ring by tick / 20.
		if (count > 0) {
			Renderer.drawSpriteRing(g, FrameTable.getListItem(28), radius, count, turning ? tick / 20 : 0, x, y);
		}
	}
}
