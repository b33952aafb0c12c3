/*
 * Checks the route search on a small grid where openMap makes every cell tile 7 and open, and each
 * test then blocks column 2. With the cell at row 4 left free, the route must start at the origin,
 * move one cell at a time over unblocked cells, pass that gap and end at (4, 0). With the whole
 * column blocked the search returns null.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class PathFinderTest {
	private static void openMap(int w, int h) {
		FixedMath.initTables();
		TileMap.init(w, h);
		for (int x = 0; x < w; x++) {
			for (int y = 0; y < h; y++) {
				TileMap.setTile(x, y, 7);
				TileMap.setOpen(x, y, true);
			}
		}
	}

	@Test
	public void routeGoesRoundABlockedWall() {
		openMap(5, 5);
		for (int y = 0; y < 4; y++) {
			TileMap.setBlocked(2, y, true);
		}
		PathNode node = PathFinder.findPath(0, 0, 4, 0);
		assertNotNull(node);
		assertEquals(0, node.x);
		assertEquals(0, node.y);
		boolean passedGap = false;
		PathNode last = node;
		for (; node != null; node = node.link) {
			assertFalse(TileMap.isBlocked(node.x, node.y));
			// The first node is compared with itself, and each later step may change x and y by at
			// most one, so diagonal steps also pass.
			assertTrue(Math.abs(node.x - last.x) <= 1 && Math.abs(node.y - last.y) <= 1);
			passedGap |= node.x == 2 && node.y == 4;
			last = node;
		}
		assertTrue(passedGap);
		assertEquals(4, last.x);
		assertEquals(0, last.y);
	}

	@Test
	public void noRouteThroughAClosedWall() {
		openMap(5, 5);
		for (int y = 0; y < 5; y++) {
			TileMap.setBlocked(2, y, true);
		}
		assertNull(PathFinder.findPath(0, 0, 4, 0));
	}
}
