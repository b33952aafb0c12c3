/**
 * Stores the level grid as one packed int per cell. The tile type sits in bits 24 and up, a copy
 * of it in bits 16 to 23 for refreshTile, and flags below: 32768 blocks, 16384 reserves, 8192
 * opens and 4096 forbids building. Walkability queries combine these bits, and toPixel, toTile and
 * toTileScaled convert between tile indices and 12-bit fixed-point coordinates.
 */
public final class TileMap {
private static int[][] tiles;
private static int tileMask = 256;
/**
 * Initial low bits per tile type, indexed by the type passed to setTile. 32768 sets the blocked
 * bit and 0 leaves the tile free.
 */
private static int[] tileCosts = {32768, 32768, 32768, 32768, 32768, 32768, 32768, 0, 32768, 32768, 0, 32768, 32768,
            32768, 32768, 32768, 32768, 32768, 32768, 32768, 32768, 32768, 32768, 32768, 32768, 0, 32768, 32768, 0,
            32768, 32768, 32768, 32768, 32768, 32768, 32768, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};

    public static final void init(int i, int i2) {
        // The first index is what height() reports and what isBlocked and isOpen bound by
        // tiles.length, so i is the row count and i2 the column count.
        tiles = new int[i][i2];
    }

    // Packs the tile type into the top bytes and its base flags into the low bits.
    public static void setTile(int x, int y, int type) {
        tiles[x][y] = type << 24 | type << 16 | tileCosts[type];
    }

    public static final int getTileType(int i, int i2) {
        return tiles[i][i2] >> 24;
    }

    public static final void refreshTile(int i, int i2) {
        // Rebuilds the cell from the type copy in bits 16 to 23 (masked to 255), dropping every
        // flag set since, then reopens it. For example, type 7 resets to 7 << 24 | 7 << 16 | 0 |
        // 8192.
        setTile(i, i2, (tiles[i][i2] >> 16) & (tileMask - 1));
        setOpen(i, i2, true);
    }

    public static final void centerOn(int i, int i2, Actor actor) {
        actor.setShift(toPixel(i), toPixel(i2));
    }

    public static final boolean isOpenGround(int i, int i2) {
        if (isUnwalkable(i, i2) || isReserved(i, i2)) {
            return false;
        }
        return true;
    }

    public static final boolean isBlocked(int i, int i2) {
        // Coordinates past the grid's end count as blocked.
        if (i < tiles.length && i2 < tiles[i].length) {
            return (tiles[i][i2] & 32768) != 0;
        }
        return true;
    }

    public static final boolean isUnwalkable(int i, int i2) {
        // A tile is walkable only if it is not blocked and is explicitly open. setTile leaves the
        // open bit clear, so a fresh tile stays unwalkable until setOpen or refreshTile runs.
        if (!isBlocked(i, i2) && isOpen(i, i2)) {
            return false;
        }
        return true;
    }

    public static final void setBlocked(int i, int i2, boolean z) {
        if (z) {
            tiles[i][i2] |= 32768;
        } else {
            // -32769 is every bit except 32768, so only the blocked flag is cleared.
            tiles[i][i2] &= -32769;
        }
    }

    public static final boolean isReserved(int i, int i2) {
        return (tiles[i][i2] & 16384) != 0;
    }

    public static final boolean isNoBuild(int i, int i2) {
        return (tiles[i][i2] & 4096) != 0;
    }

    public static final void reserve(int i, int i2) {
        tiles[i][i2] = tiles[i][i2] | 16384;
    }

    public static final void markNoBuild(int i, int i2, boolean z) {
        tiles[i][i2] = tiles[i][i2] | 4096;
    }

    public static final boolean isOpen(int i, int i2) {
        if (i < tiles.length && i2 < tiles[i].length) {
            // Out of range reads as closed, which matches isBlocked treating the same cells as
            // blocked.
            return (tiles[i][i2] & 8192) != 0;
        }
        return false;
    }

    public static final void setOpen(int i, int i2, boolean z) {
        if (z) {
            tiles[i][i2] |= 8192;
        } else {
            tiles[i][i2] &= -8193;
        }
    }

    public static final int width() {
        return tiles[0].length;
    }

    public static final int height() {
        return tiles.length;
    }

    // Fixed-point position of the tile's center.
    public static final int toPixel(int i) {
        // Tile 3 becomes 3 << 12 = 12288 plus half a tile from FixedPoint.ratio(1, 2).
        return (i << 12) + FixedPoint.ratio(1, 2);
    }

    public static final int toTile(int i) {
        // Drops the 12 fractional bits, so any coordinate inside a tile maps back to that tile.
        return i >> 12;
    }

    public static final int toTileScaled(int i) {
        // Scales the value by Camera.tileSizeFixed in fixed point, then keeps only its integer
        // part.
        return FixedPoint.mul(i, Camera.tileSizeFixed) >> 12;
    }
}
