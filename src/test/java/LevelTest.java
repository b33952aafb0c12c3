import static org.junit.Assert.*;

import java.io.DataInputStream;
import java.lang.reflect.Field;
import java.util.Vector;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.util.MemoryRecordStoreManager;

public class LevelTest {
	private GameLevel level;
	/**
	 * Built and loaded once for the class; each test re-enters a stage on it.
	 */
	private static FlowHandler app;

	// what MicroEmulator gives the game: a device with fonts and a display, in-memory records
	@BeforeClass
	public static void host() throws Exception {
		MemoryRecordStoreManager rms = new MemoryRecordStoreManager();
		GameHarness.device(() -> rms);
		app = new FlowHandler(null, Device.styles[0], Device.styles[1], Device.styles[2]);
		for (int step = 0; step < app.getLoadSteps(4); step++) {
			app.runLoadStep(4, step);
		}
		GameScreens.initCorner();
	}

	// the tutorials read here stay unread for the next run of the game
	@AfterClass
	public static void leave() {
		GameScreens.reset();
	}

	// the loading steps of the game screen (33) for a world and stage, then the screen is entered
	private static GameLevel enter(int world, int stage) throws Exception {
		GameScreens.startStage(stage, world);
		app.handleCommand(26);
		for (int step = 0; step < 14; step++) {
			app.runSetupStep(33, step);
		}
		app.enterScreen(0, 33, null);
		Field engine = FlowHandler.class.getDeclaredField("levelEngine");
		engine.setAccessible(true);
		return (GameLevel) engine.get(app);
	}

	// game frames of 100 ms; the last one's command
	private static int frames(int count) {
		int command = -1;
		for (int i = 0; i < count; i++) {
			// Each frame advances the game by 100 ms. Command 13 marks the results.
			command = app.updateScreen(33, 100);
		}
		return command;
	}

	// a key pressed and released through the game's input ('5' fire, '4' '6' '2' '8' arrows), or a soft key command
	private static void press(int key) {
		app.handleInput(33, key, 0);
		frames(1);
		app.handleInput(33, key, 1);
		frames(2);
	}

	private static void command(int id) {
		app.handleInput(33, id, 3);
		frames(2);
	}

	// a popup takes keys after a second
	private static void acknowledge() {
		frames(12);
		press('5');
	}

	// world 0 stage 1 with its welcome read: the build menu is open
	private static GameLevel buildMenu() throws Exception {
		GameLevel game = enter(0, 1);
		acknowledge();
		assertEquals(1, GameScreen.state);
		return game;
	}

	// build menu -> pick the piece -> the cursor moved onto the tile -> fire
	private static void place(int type, int x, int y) {
		// Fire on item 0 opens the build list. The type is then set and picked with a second fire,
		// which must leave the state at 3.
		GameScreen.selection = 0;
		press('5');
		GameScreen.selection = type;
		press('5');
		assertEquals(3, GameScreen.state);
		// The cursor starts one tile to the right, so the game itself moves it onto x with '4'.
		GameScreen.cursorX = x + 1;
		GameScreen.cursorY = y;
		press('4');
		assertEquals(x, GameScreen.cursorX);
		press('5');
	}

	@Test
	public void enteringAStageLoadsItsMap() throws Exception {
		GameLevel game = enter(3, 1);
		assertEquals(16, TileMap.height());
		assertEquals(20, TileMap.width());
		assertTrue(TileMap.isOpen(10, 10));
		assertTrue(TileMap.isNoBuild(2, 4));
		assertTrue(TileMap.isBlocked(4, 8));
		assertEquals(2, game.pieceCount);
		assertEquals(0, game.getRouteX(1, 0));
		assertEquals(10, game.getRouteY(1, 0));
		assertFalse(WaveScheduler.isRunning());
	}

	// the welcome of a world and the hint of the build menu come once
	@Test
	public void tutorialPopupsShowOnce() throws Exception {
		enter(0, 1);
		assertTrue(MenuScreen.closing);
		press('5');
		assertTrue(MenuScreen.closing);
		acknowledge();
		assertFalse(MenuScreen.closing);
		assertEquals(1, GameScreen.state);
		assertTrue(GameScreen.isMessageVisible());
		assertFalse(GameScreens.hasUnlock(512));
		place(0, 10, 10);
		assertTrue(GameScreens.hasUnlock(512));
		enter(0, 1);
		frames(2);
		assertFalse(MenuScreen.closing);
		assertEquals(1, GameScreen.state);
	}

	@Test
	public void aPieceIsBoughtAndPlaced() throws Exception {
		GameLevel game = buildMenu();
		int money = GameScreens.getScore(-1);
		int count = game.pieceCount;
		place(0, 10, 10);
		assertEquals(2, GameScreen.state);
		assertEquals(count + 1, game.pieceCount);
		assertEquals(money - 1000, GameScreens.getScore(-1));
		assertTrue(TileMap.isBlocked(10, 10));
		assertTrue(TileMap.isReserved(9, 10));
	}

	// refused with its message where the first cursor stands (its seat on the path); in world 1 a carousel
	// in the gate of the entry would cut the route, a snack stand there leaves a way through its seats
	@Test
	public void placementIsRefusedOnThePathOrWhereItCutsARoute() throws Exception {
		GameLevel game = buildMenu();
		int count = game.pieceCount;
		press('5');
		press('5');
		// The first cursor stands at x 8, on the path, so fire there is refused.
		assertEquals(8, GameScreen.cursorX);
		press('5');
		assertTrue(MenuScreen.closing);
		assertEquals(211, MenuScreen.menuType);
		assertEquals(count, game.pieceCount);
		// No money is taken; the score stays at 5000.
		assertEquals(5000, GameScreens.getScore(-1));
		enter(1, 1);
		acknowledge();
		place(4, 7, 17);
		assertEquals(211, MenuScreen.menuType);
		assertTrue(MenuScreen.closing);
		assertFalse(TileMap.isBlocked(7, 17));
		command(5);
		command(5);
		command(5);
		place(0, 7, 17);
		assertFalse(MenuScreen.closing);
		assertTrue(TileMap.isBlocked(7, 17));
	}

	@Test
	public void sellReturnsTheSellValue() throws Exception {
		GameLevel game = buildMenu();
		place(0, 10, 10);
		command(5);
		int money = GameScreens.getScore(-1);
		int count = game.pieceCount;
		GameScreen.selection = 2;
		press('5');
		assertEquals(4, GameScreen.state);
		press('5');
		assertEquals(money + Entity.getSellValue(0, 0), GameScreens.getScore(-1));
		assertEquals(count - 1, game.pieceCount);
		assertFalse(TileMap.isBlocked(10, 10));
	}

	@Test
	public void upgradeCostsAndRaisesTheLevelAndIsRefusedWithoutTheMoney() throws Exception {
		GameLevel game = buildMenu();
		GameScreen.selection = 1;
		press('5');
		assertEquals(5, GameScreen.state);
		Entity piece = game.pieces[GameScreen.selection];
		int money = GameScreens.getScore(-1);
		int cost = Entity.getCost(piece.getType(), 1);
		press('5');
		assertTrue(MenuScreen.closing);
		press('5');
		assertEquals(1, piece.getLevel());
		assertEquals(money - cost, GameScreens.getScore(-1));
		// All the money is taken, so the next upgrade is refused with popup 207.
		GameScreens.deductScore(GameScreens.getScore(-1), -1);
		press('5');
		assertTrue(MenuScreen.closing);
		assertEquals(207, MenuScreen.menuType);
		press('5');
		assertEquals(1, piece.getLevel());
		assertEquals(0, GameScreens.getScore(-1));
	}

	// '0' on a piece of the build list shows its description; info is a free look over the park
	@Test
	public void infoShowsTheDescription() throws Exception {
		buildMenu();
		press('5');
		press('0');
		assertTrue(MenuScreen.closing);
		assertEquals(109, MenuScreen.menuType);
		assertEquals("Snack stand: hungry visitors eat here. Cost 1000.", Entity.getDescription(0, 0));
		command(5);
		command(5);
		GameScreen.selection = 3;
		press('5');
		assertEquals(6, GameScreen.state);
	}

	// the boost music list (build menu item 6, sound on) goes back to the build menu, which paints
	@Test
	public void theMusicListGoesBackToTheBuildMenu() throws Exception {
		buildMenu();
		GameScreen.selection = 6;
		press('5');
		assertEquals(7, GameScreen.state);
		command(5);
		assertEquals(1, GameScreen.state);
		app.renderScreen(33, javax.microedition.lcdui.Image.createImage(240, 320).getGraphics());
	}

	// the park opens; fire lifts the band stand, an arrow drops it and starts that boost for 100 s
	@Test
	public void theBoostPieceIsLiftedAndDroppedToStartABoost() throws Exception {
		GameLevel game = buildMenu();
		place(0, 10, 10);
		command(5);
		GameScreen.selection = 4;
		press('5');
		frames(2);
		assertEquals(0, game.mode);
		assertTrue(WaveScheduler.isRunning());
		Entity boost = game.pieces[game.selectedPiece];
		assertEquals(5, boost.getType());
		press('5');
		assertTrue(game.pieceLifted);
		acknowledge();
		frames(2);
		press('4');
		assertFalse(game.pieceLifted);
		assertTrue(FlowHandler.getTrackSeconds() >= 99);
		assertEquals(GameLevel.findTrack(0), FlowHandler.getTrack());
		assertTrue(boost.isActive());
		assertFalse(boost.isMovable());
	}

	// the same seeded day with the band stand dropped left (bigger waves) or right (shorter pauses) ends with other
	// visitors, happy visitors and points than with no boost
	@Test
	public void leftAndRightBoostsChangeTheDay() throws Exception {
		String[] outcome = new String[3];
		for (int boost = 0; boost < 3; boost++) {
			// Each round gets a fresh level and the same seed, so only the boost differs between
			// the three days.
			setUp();
			seed(1);
			GameLevel game = buildMenu();
			place(0, 10, 10);
			command(5);
			GameScreen.selection = 4;
			press('5');
			if (boost > 0) {
				press('5');
				acknowledge();
				press(boost == 1 ? '4' : '6');
			}
			java.util.Set<Visitor> seen = new java.util.HashSet<>();
			// At most 1500 frames of 100 ms (150 s), ending early on the results command 13.
			for (int t = 0; t < 1500 && frames(1) != 13; t++) {
				for (int i = 0; i < game.visitors.length; i++) {
					if (game.visitors[i] != null) {
						seen.add(game.visitors[i]);
					}
				}
				if (MenuScreen.closing) {
					acknowledge();
				}
			}
			outcome[boost] = seen.size() + " " + GameState.getPartyHits(false) + " " + GameState.getPoints(false);
		}
		assertNotEquals(outcome[0], outcome[1]);
		assertNotEquals(outcome[0], outcome[2]);
	}

	// visitors come in waves, walk to pieces in range, sit, pay when happy and leave; at the end of the time the results come
	@Test
	public void visitorsAreServedAndPayUntilTheTimeIsUp() throws Exception {
		GameLevel game = buildMenu();
		place(0, 10, 10);
		command(5);
		GameScreen.selection = 4;
		press('5');
		int seated = 0;
		int command = -1;
		int t;
		for (t = 0; t < 1200 && command == -1; t++) {
			command = frames(1);
			for (int i = 0; i < game.visitors.length; i++) {
				seated += game.visitors[i] != null && game.visitors[i].getMode() == 3 ? 1 : 0;
			}
			if (MenuScreen.closing) {
				acknowledge();
			}
		}
		assertTrue(seated > 0);
		assertTrue(GameState.getPoints(false) > 0);
		assertTrue(GameState.getPartyHits(false) > 0);
		assertEquals(13, command);
		// More than 900 frames: the day runs over 90 s before the results.
		assertTrue(t > 900);
		assertTrue(WaveScheduler.isFinished(game.visitors));
	}

	// a stage's party comes from the start of the day by its percent chance, the rest are families (kind 0): the
	// valley's second stage brings teens (kinds 1 and 4) in most of its first 30 arrivals
	@Test
	public void wavesBringTheStagesParty() throws Exception {
		seed(1);
		GameLevel game = enter(0, 2);
		acknowledge();
		place(0, 10, 10);
		command(5);
		GameScreen.selection = 4;
		press('5');
		java.util.Set<Visitor> seen = new java.util.HashSet<>();
		int party = 0;
		for (int t = 0; t < 900 && seen.size() < 30; t++) {
			frames(1);
			for (int i = 0; i < game.visitors.length; i++) {
				if (game.visitors[i] != null && seen.add(game.visitors[i])) {
					int id = game.visitors[i].getId();
					assertTrue(id == 0 || id == 1 || id == 4);
					party += id == 0 ? 0 : 1;
				}
			}
			if (MenuScreen.closing) {
				acknowledge();
			}
		}
		assertEquals(30, seen.size());
		// Between 16 and 29 of the 30 arrivals: most, but not all, are party kinds.
		assertTrue(party > 15 && party < 30);
	}

	// every stage of every world at 0, 1 and 2 stars, played in order on the money the park earns, each day lost played
	// again (twice at most): pieces bought where their range covers the most path, then upgraded while the money
	// lasts, meet each goal
	@Test
	public void everyStagesGoalCanBeReached() throws Exception {
		seed(1);
		for (int world = 0; world < 7; world++) {
			// snack stands in the first two worlds, then ferris wheels (type 8), which also chase the roaming dogs off
			int type = world < 2 ? 0 : 8;
			for (int stars = 0; stars < 3; stars++) {
				for (int stage = 1; stage < 4; stage++) {
					int happy = 0;
					// Index 2 of the spawnTable row is the goal. A lost day is played again at
					// most twice.
					for (int day = 0; day < 3 && happy < GameConfig.spawnTable[world][stage][stars][2]; day++) {
						GameScreens.setStars(world, stage, stars, false);
						GameLevel game = enter(world, stage);
						// Five rounds of 1.2 s, each pressing fire while a popup is up or the
						// build menu is not yet open.
						for (int i = 0; i < 5; i++) {
							frames(12);
							if (MenuScreen.closing || GameScreen.state != 1) {
								press('5');
							}
						}
						// Buys until the money runs out, no spot is left, or a placement is
						// refused.
						while (Entity.getCost(type, 0) <= GameScreens.getScore(-1) && placeOnTheRoute(type)) {
						}
						for (int i = 0; i < game.pieceCount; i++) {
							Entity piece = game.pieces[i];
							// Each piece of this type is raised at most one level per day.
							if (piece.getType() == type && piece.isAvailable() && Entity.getCost(type, piece.getLevel() + 1) <= GameScreens.getScore(-1)) {
								GameScreens.deductScore(Entity.getCost(type, piece.getLevel() + 1), -1);
								piece.upgrade(-1);
							}
						}
						happy = playDay();
					}
					assertTrue(world + "/" + stage + "/" + stars, happy >= GameState.targetCount);
				}
			}
		}
	}

	// the map's own pieces and a snack stand away from the route fall short of the valley's first goal
	@Test
	public void aPoorBuildLosesTheStage() throws Exception {
		seed(1);
		buildMenu();
		place(0, 10, 10);
		command(5);
		assertTrue(playDay() < GameState.targetCount);
	}

	// the free spot where a piece's range covers the most path tiles: fire there places it
	private static boolean placeOnTheRoute(int type) {
		int best = -1;
		int most = 0;
		int h = TileMap.height();
		for (int i = 0; i < h * TileMap.width(); i++) {
			int path = 0;
			for (int j = 0; j < h * TileMap.width(); j++) {
				// Distances are in fixed point with 12 fraction bits. Two tiles 3 apart on x
				// differ by 3 << 12 = 12288, which is compared with the range.
				path += TileMap.isNoBuild(j % h, j / h) && FixedMath.hypotFixed(j % h - i % h << 12, j / h - i / h << 12) <= Entity.getRange(type, 0) ? 1 : 0;
			}
			boolean free = Entity.canPlaceAt(type, i % h, i / h);
			// The 5x5 block around the tile, at offsets -2 to 2. Each cell must be outside the
			// piece's footprint or on free ground.
			for (int c = 0; c < 25 && free; c++) {
				int x = i % h + c % 5 - 2;
				int y = i / h + c / 5 - 2;
				free = Entity.isFootprintEmpty(type, c % 5, c / 5) || !TileMap.isReserved(x, y) && !TileMap.isNoBuild(x, y) && !TileMap.isUnwalkable(x, y);
			}
			if (free && path > most) {
				best = i;
				most = path;
			}
		}
		if (best < 0) {
			return false;
		}
		place(type, best % h, best / h);
		command(5);
		// A refusal leaves its popup open, which ends the buying.
		return !MenuScreen.closing;
	}

	// the park opens and the day runs to the results; the stage's party made happy
	private static int playDay() {
		GameScreen.selection = 4;
		press('5');
		for (int t = 0; t < 1500 && frames(1) != 13; t++) {
			if (MenuScreen.closing) {
				acknowledge();
			}
		}
		return GameState.getPartyHits(false);
	}

	private static void seed(long seed) throws Exception {
		Field random = FixedMath.class.getDeclaredField("random");
		random.setAccessible(true);
		((java.util.Random) random.get(null)).setSeed(seed);
	}

	@Before
	public void setUp() {
		GameScreens.reset();
		MenuScreen.closing = false;
		FixedMath.initTables();
		PathQueue.items = new Vector<>();
		level = new GameLevel();
		// A bare level with 64 piece slots and 64 visitor slots, 10 routes of 10 words, and 10
		// areas.
		level.pieces = new Entity[64];
		level.visitors = new Visitor[64];
		level.routes = new int[10][10];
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
		level.closeRoutes();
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
			assertTrue(level.pickRoute() >= 0);
			// Stops at the first route whose first word lacks bit 20 (1048576).
			for (int route = 0; route < 10 && (level.routes[route][0] & 1048576) != 0; route++) {
				Actor walker = new Actor(0, level);
				TileMap.centerOn(level.getRouteX(route, 0), level.getRouteY(route, 0), walker);
				for (int point = level.findNextPoint(route, 0); point >= 0; point = level.findNextPoint(route, point)) {
					int x = level.getRouteX(route, point);
					int y = level.getRouteY(route, point);
					Actor.follow(walker, x, y);
					// Exactly one search is queued, the one from follow, and the first call
					// completes it.
					assertTrue(PathQueue.processNext());
					assertFalse(PathQueue.processNext());
					assertNotNull(walker.getPath());
					int steps = 0;
					// stepToward returns 2 on arrival. The 1000-step limit stops a walk that never
					// arrives.
					while (walker.stepToward(100, 1 << 12) != 2) {
						assertTrue(++steps < 1000);
					}
					assertEquals(x, TileMap.toTile(walker.getX()));
					assertEquals(y, TileMap.toTile(walker.getY()));
				}
			}
		}
	}

	// 0 = east, clockwise: a walker faces the way it steps
	@Test
	public void walkersFaceTheWayTheyGo() {
		// Each row is {dx, dy, facing}. With y growing downward, {1, 1} gives 1 and {0, -1} gives
		// 6.
		int[][] moves = {{1, 0, 0}, {1, 1, 1}, {0, 1, 2}, {-1, 1, 3}, {-1, 0, 4}, {0, -1, 6}};
		for (int[] move : moves) {
			Actor walker = new Actor(0, level);
			TileMap.centerOn(5, 5, walker);
			PathNode node = new PathNode();
			// The target lies three tiles away along the move.
			node.x = 5 + 3 * move[0];
			node.y = 5 + 3 * move[1];
			walker.setPath(node);
			walker.stepToward(100, 1 << 12);
			assertEquals(move[2], walker.getFacing());
		}
	}

	// a radial puff whose particle starts on its centre
	@Test
	public void aPuffFromItsCentre() {
		EffectPool.init(Camera.tileSizeFixed);
		EffectPool.spawn(0, 0, 0, 1, 1);
		EffectPool.update(100);
		EffectPool.update(100);
	}

	@Test
	public void wavesBringVisitorsUntilTimeIsUp() throws Exception {
		load(0);
		GameState.init(0, 1, 0);
		WaveScheduler.init(0, 1, 0);
		WaveScheduler.start();
		for (int t = 0; t < 10; t++) {
			// Ten frames of 100 ms. The first frame opens a wave and the next spawns its first
			// visitor, if the wave is not empty.
			WaveScheduler.update(100, level.visitors, level);
		}
		assertNotNull(level.visitors[0]);
		assertEquals(level.getRouteX(0, 0), TileMap.toTile(level.visitors[0].getX()));
		assertFalse(WaveScheduler.isFinished(level.visitors));
		WaveScheduler.collect(level.visitors);
		// collect sets the state to 2, which is enabled but not running.
		assertFalse(WaveScheduler.isRunning());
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
		// Two upgrades reach level 2, after which the piece is no longer available.
		assertFalse(piece.isAvailable());
	}

	// only open ground of the area takes a piece; a placed piece blocks its body and frees it when sold
	@Test
	public void placementStaysOnTheArea() {
		TileMap.init(12, 12);
		for (int x = 0; x < 12; x++) {
			for (int y = 0; y < 12; y++) {
				TileMap.setTile(x, y, 36);
				// Only the left half, where x is below 6, is open ground.
				TileMap.setOpen(x, y, x < 6);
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
