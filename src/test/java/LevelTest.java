import static org.junit.Assert.*;

import java.io.DataInputStream;
import java.util.Vector;

import org.junit.Before;
import org.junit.Test;

public class LevelTest {
	private GameLevel level;

	@Before
	public void setUp() {
		FixedMath.initTables();
		EventQueue.items = new Vector<>();
		level = new GameLevel();
		level.pieces = new Entity[64];
		level.sprites = new CombatUnit[64];
		level.cellData = new int[10][10];
		level.areaData = new int[10][2];
		for (int i = 0; i < 10; i++) {
			level.setAreaColor(i, 15);
			level.setAreaBorder(i, 15);
		}
	}

	private void load(int slot) throws Exception {
		DataInputStream in = new DataInputStream(LevelTest.class.getResourceAsStream("/1/1"));
		level.loadLevel(in, slot);
		in.close();
		level.recomputeAreas();
		level.updateAreas(0);
	}

	// every map: a boost piece, and a walker gets from point to point of each route through the path queue
	@Test
	public void visitorsWalkTheRoutesOfEveryMap() throws Exception {
		for (int slot = 0; slot < 8; slot++) {
			setUp();
			load(slot);
			boolean boost = false;
			for (int i = 0; i < level.pieceCount; i++) {
				boost |= level.pieces[i].getType() == 5;
				assertTrue(level.pieces[i].isSelectable());
			}
			assertTrue(boost);
			assertTrue(level.pickMovePoint() >= 0);
			for (int route = 0; route < 10 && (level.cellData[route][0] & 1048576) != 0; route++) {
				Actor walker = new Actor(0, level);
				TileMap.centerOn(level.getCellValue(route, 0), level.getCellCount(route, 0), walker);
				for (int point = level.findNextSlot(route, 0); point >= 0; point = level.findNextSlot(route, point)) {
					int x = level.getCellValue(route, point);
					int y = level.getCellCount(route, point);
					Actor.follow(walker, x, y);
					assertTrue(EventQueue.processNext());
					assertFalse(EventQueue.processNext());
					assertNotNull(walker.getPath());
					int steps = 0;
					while (walker.stepToward(100, 1 << 12) != 2) {
						assertTrue(++steps < 1000);
					}
					assertEquals(x, TileMap.toTile(walker.getX()));
					assertEquals(y, TileMap.toTile(walker.getY()));
				}
			}
		}
	}

	@Test
	public void wavesBringVisitorsUntilTimeIsUp() throws Exception {
		load(0);
		GameState.init(0, 1, 0);
		DropScheduler.init(0, 1, 0);
		DropScheduler.start();
		for (int t = 0; t < 10; t++) {
			DropScheduler.update(100, level.sprites, level);
		}
		assertNotNull(level.sprites[0]);
		assertEquals(level.getCellValue(0, 0), TileMap.toTile(level.sprites[0].getX()));
		assertFalse(DropScheduler.isFinished(level.sprites));
		DropScheduler.collect(level.sprites);
		assertFalse(DropScheduler.isRunning());
	}

	@Test
	public void piecesCostSellAndUpgrade() {
		assertEquals(1000, Entity.getCost(0, 0));
		assertEquals(2500, Entity.getCost(0, 1));
		assertEquals(600, Entity.getSellValue(0, 0));
		assertEquals(7500, Entity.getSellValue(0, 2));
		Entity piece = new Entity(1, level);
		assertTrue(piece.isAvailable());
		piece.upgrade(-1);
		piece.upgrade(-1);
		assertEquals(2, piece.getLevel());
		assertFalse(piece.isAvailable());
	}

	// only open ground of the area takes a piece; a placed piece blocks its body and frees it when sold
	@Test
	public void placementStaysOnTheArea() {
		TileMap.init(12, 12);
		for (int x = 0; x < 12; x++) {
			for (int y = 0; y < 12; y++) {
				TileMap.setTile(x, y, 36);
				TileMap.setHighlighted(x, y, x < 6);
			}
		}
		assertTrue(Entity.canPlaceAt(0, 3, 3));
		assertFalse(Entity.canPlaceAt(0, 5, 3));
		assertFalse(Entity.canPlaceAt(0, 0, 3));
		level.addPiece(0, 3, 3, true, false);
		assertTrue(TileMap.isBlocked(3, 3));
		assertTrue(TileMap.isReserved(2, 3));
		assertFalse(TileMap.isBlocked(2, 3));
		assertFalse(level.pieces[0].isBusy());
		level.removePiece(0);
		assertFalse(TileMap.isBlocked(3, 3));
		assertFalse(TileMap.isReserved(2, 3));
	}
}
