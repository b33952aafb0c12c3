/*
 * Drives the game's progress rules with no host screen. Before each test the records start empty
 * in a new in-memory store, the GameScreens statics are reset, FlowHandler's load steps run and
 * the high-score tables are read again. Helpers push commands, keys and frames straight into
 * FlowHandler and GameScreens to pick a stage or an endless run and play it to its end with a
 * chosen hit count or score, returning the command of the last frame. The tests check stars,
 * money, unlocks, high-score tables and saved layouts, and restart() rebuilds everything from the
 * records to show what was saved.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Field;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.util.MemoryRecordStoreManager;

public class ProgressTest {
	private static FlowHandler app;
	private static MemoryRecordStoreManager rms;

	@BeforeClass
	public static void host() throws Exception {
		// The lambda reads the static rms each time it is called, not now, so the store that
		// fresh() replaces before every test is the one it hands out.
		GameHarness.device(() -> rms);
	}

	// the game's statics as a fresh start has them, for the tests that follow
	@AfterClass
	public static void leave() {
		GameScreens.reset();
		GameScreens.setMode(0);
		MenuScreen.closing = false;
	}

	// fresh records, then the game as it starts
	@Before
	public void fresh() throws Exception {
		rms = new MemoryRecordStoreManager();
		// Both rmsDisabled and trial state 1 keep progress from being saved, as the cheats test
		// shows, so each test begins with saving allowed.
		GameLevel.rmsDisabled = false;
		Device.getTrialMenu().state = 0;
		MenuScreen.closing = false;
		GameScreens.reset();
		restart();
		// Grants every one of the low 24 unlock bits except 1048576 (1 << 20), with both flags
		// false.
		GameScreens.addUnlock(0xFFFFFF & ~1048576, false, false);
	}

	// a restart: the game object and its loading steps, the high-score tables read again
	private static void restart() {
		app = new FlowHandler(null, Device.styles[0], Device.styles[1], Device.styles[2]);
		// The loading steps run in order, from 0 up to the count getLoadSteps(4) gives.
		for (int step = 0; step < app.getLoadSteps(4); step++) {
			app.runLoadStep(4, step);
		}
		// A new HighScores fills levelScores again from the records, which is how the tests see
		// what was saved.
		new HighScores();
		GameScreens.initCorner();
	}

	/**
	 * Reads a private field by reflection; pass null as o for a static field.
	 */
	private static Object field(Object o, Class<?> c, String name) throws Exception {
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	/**
	 * Runs screen 33 one 100-unit frame at a time and stops at the first frame whose command is
	 * not -1. It returns that command, or -1 if count frames pass without one.
	 */
	private static int frames(int count) {
		int command = -1;
		for (int i = 0; i < count && command == -1; i++) {
			command = app.updateScreen(33, 100);
		}
		return command;
	}

	/**
	 * The key is sent with 0, then with 1 as key() does, with one frame between and two frames
	 * after.
	 */
	private static void press(int key) {
		app.handleInput(33, key, 0);
		frames(1);
		app.handleInput(33, key, 1);
		frames(2);
	}

	// a key on a screen of GameScreens (41, 42, 44, 45), then one frame of it; its command
	private static int key(int screen, int key) {
		GameScreens.onKeyEvent(0, key);
		GameScreens.onKeyEvent(1, key);
		return GameScreens.update(100, screen);
	}

	// the game screen's loading steps and entry
	private static GameLevel load() throws Exception {
		// Screen 33's setup is fourteen steps, 0 to 13, and they run before enterScreen; the
		// engine is then read from FlowHandler's private levelEngine field.
		for (int step = 0; step < 14; step++) {
			app.runSetupStep(33, step);
		}
		app.enterScreen(0, 33, null);
		return (GameLevel) field(app, FlowHandler.class, "levelEngine");
	}

	// world map -> the world -> stage select -> fire: the stage the select screen picks
	private static GameLevel enterStage(int world) throws Exception {
		// On the map (41) '5' must return 28 and on stage select (42) 26, and command 26 then
		// hands the chosen stage to FlowHandler.
		GameScreens.setMode(world);
		GameScreens.update(100, 41);
		assertEquals(28, key(41, '5'));
		GameScreens.update(100, 42);
		assertEquals(26, key(42, '5'));
		app.handleCommand(26);
		return load();
	}

	// popups read, the park opened; the time is up and the last visitors leave: its command
	private static int play(GameLevel game, Runnable during) throws Exception {
		return play(game, during, 2000);
	}

	private static int play(GameLevel game, Runnable during, int budget) throws Exception {
		// Twelve frames let the opening popups come up; if MenuScreen.closing is set after them,
		// one '5' press is sent.
		frames(12);
		if (MenuScreen.closing) {
			press('5');
		}
		// Mode 7 is the endless mode. Outside it, the park is opened by choosing selection 4 with
		// '5', as the layout test also does.
		if (GameScreens.getMode() != 7) {
			GameScreen.selection = 4;
			press('5');
		}
		during.run();
		// timeLeft is set to 500 after during runs, whatever the stage's own day length. Then up
		// to budget frames run until one returns a command.
		game.timeLeft = 500;
		int command = -1;
		for (int t = 0; t < budget && command == -1; t++) {
			command = frames(1);
		}
		return command;
	}

	// the stage that stage select picks, played with so many happy visitors
	private static int playStage(int world, int hits) throws Exception {
		return play(enterStage(world), () -> {
			// 300 points first, then hits for the last party slot, party - 1. At
			// spawnTable[0][1][0][2] hits world 0's first stage gives its star, and one fewer
			// gives none.
			GameState.addPoints(300, false);
			for (int i = 0; i < hits; i++) {
				GameState.recordVisit(GameState.party - 1);
				GameState.recordHit(GameState.party - 1);
			}
		});
	}

	// main menu Endless -> map list command -> length menu -> the run, its score, the end
	private static int endless(int mapCommand, int length, int score) throws Exception {
		app.handleCommand(10);
		app.handleCommand(mapCommand);
		// A ListMenu whose cursor is on length enters screen 16, and command 5 + length picks that
		// length; length 3 gives command 8, as in the endless timer test.
		ListMenu lengths = new ListMenu();
		lengths.cursorIndex = length;
		app.enterScreen(0, 16, lengths);
		app.handleCommand(5 + length);
		return play(load(), () -> {
			// Adding the difference makes the points equal score exactly, e.g. 500 - 0 at the
			// start of a run. With command 22 sent here play() gets 15, while the timer test,
			// which does not send it, gets -1 within 3000 frames.
			GameState.addPoints(score - GameState.getPoints(false), false);
			app.handleCommand(22);
		});
	}

	// the stages of a world are won in the order stage select gives them
	private static void winStages(int world, int count) throws Exception {
		for (int i = 0; i < count; i++) {
			// 13 is the command a stage returns at its end, whether it was won or lost.
			assertEquals(13, playStage(world, 100));
		}
	}

	/**
	 * Column 0 of the five rows of table index, top row first.
	 */
	private static int[] table(int index) {
		int[] rows = new int[5];
		for (int i = 0; i < 5; i++) {
			rows[i] = HighScores.levelScores[index][i][0];
		}
		return rows;
	}

	// the high-score screen's list of tables
	private static ListMenu tables() throws Exception {
		// FlowHandler's private highScores holds forms; forms[0] is the list of tables, one item
		// per table.
		return ((ListMenu[]) field(field(app, FlowHandler.class, "highScores"), HighScores.class, "forms"))[0];
	}

	// jobs

	@Test
	public void aStageWonGivesItsStarAndTheMoneyAndBothAreSaved() throws Exception {
		// The world's money before play, so the stage's earnings can be checked as an exact sum.
		int money = GameScreens.getScore(0);
		assertEquals(13, playStage(0, GameConfig.spawnTable[0][1][0][2]));
		assertEquals(1, GameScreens.getStars(0, 1));
		int earned = GameState.getPoints(false);
		assertTrue(earned >= 300);
		assertEquals(money + earned, GameScreens.getScore(0));
		// On results screen 44 the first '5' moves on, and the second returns 23 after a win; the
		// lost test gets -1 there with menu 15 open.
		GameScreens.update(100, 44);
		key(44, '5');
		assertEquals(23, key(44, '5'));
		// Stars and money must come back from the records, not from memory.
		restart();
		assertEquals(1, GameScreens.getStars(0, 1));
		assertEquals(1, GameScreens.getTotalStars(0));
		assertEquals(money + earned, GameScreens.getScore(0));
	}

	@Test
	public void aStageLostGivesNoStarAndSaysWhy() throws Exception {
		// One hit short of the goal still ends the stage with 13, but gives no star.
		assertEquals(13, playStage(0, GameConfig.spawnTable[0][1][0][2] - 1));
		assertEquals(0, GameScreens.getTotalStars(0));
		GameScreens.update(100, 44);
		key(44, '5');
		assertEquals(-1, key(44, '5'));
		assertTrue(MenuScreen.closing);
		assertEquals(15, MenuScreen.menuType);
		restart();
		assertEquals(0, GameScreens.getTotalStars(0));
	}

	@Test
	public void sixStarsOpenTheNextWorldAndNineItsEndlessMap() throws Exception {
		// Five wins give stages 1 to 3 stars 2, 2 and 1, five in all; initStages recomputes the
		// locks and world 1 stays locked.
		winStages(0, 5);
		assertEquals(2, GameScreens.getStars(0, 1));
		assertEquals(2, GameScreens.getStars(0, 2));
		assertEquals(1, GameScreens.getStars(0, 3));
		GameScreens.initStages();
		assertFalse(GameScreens.isUnlocked(1));
		// The sixth win makes six stars. The results screen then shows menu 6, and after twelve
		// more frames '5' returns 25 with the mode already at 1.
		winStages(0, 1);
		GameScreens.update(100, 44);
		key(44, '5');
		key(44, '5');
		assertEquals(6, MenuScreen.menuType);
		for (int i = 0; i < 12; i++) {
			GameScreens.update(100, 44);
		}
		assertEquals(25, key(44, '5'));
		assertEquals(1, GameScreens.getMode());
		GameScreens.update(100, 41);
		assertTrue(GameScreens.isUnlocked(1));
		assertEquals(28, key(41, '5'));
		assertEquals(1, GameScreens.getMode());
		GameScreens.update(100, 42);
		// Setup step 1 of screen 27 rebuilds the table list: item 1 is styled 1 below nine stars,
		// and at nine it is 0 and item 2 is 1.
		app.runSetupStep(27, 1);
		assertEquals(1, tables().itemStyles[1]);
		winStages(0, 3);
		assertEquals(9, GameScreens.getTotalStars(0));
		app.runSetupStep(27, 1);
		assertEquals(0, tables().itemStyles[1]);
		assertEquals(1, tables().itemStyles[2]);
		GameScreens.setMode(0);
		GameScreens.update(100, 41);
		// Back on world 0's map, '5' returns -1 and opens menu 202.
		assertEquals(-1, key(41, '5'));
		assertEquals(202, MenuScreen.menuType);
	}

	@Test
	public void theWorldMapShowsLocksAndStarsAfterARestart() throws Exception {
		winStages(0, 2);
		restart();
		GameScreens.setMode(0);
		GameScreens.update(100, 41);
		assertTrue(GameScreens.isUnlocked(0));
		assertFalse(GameScreens.isUnlocked(1));
		assertEquals(2, GameScreens.getTotalStars(0));
		// isVisited is private, so it is called by reflection with a null target as a static
		// method.
		java.lang.reflect.Method visited = GameScreens.class.getDeclaredMethod("isVisited", int.class);
		visited.setAccessible(true);
		assertEquals(true, visited.invoke(null, 0));
		assertEquals(false, visited.invoke(null, 1));
		key(41, '0');
		assertEquals(102, MenuScreen.menuType);
		// closing is cleared after each menu the map opens, before the next key is sent.
		MenuScreen.closing = false;
		key(41, '6');
		assertEquals(-1, key(41, '5'));
		assertEquals(203, MenuScreen.menuType);
		MenuScreen.closing = false;
		key(41, '4');
		assertEquals(28, key(41, '5'));
		GameScreens.update(100, 42);
		assertEquals(3, GameScreens.getSubMode());
	}

	// map commands 35 (mixed map) and 36 (world 0's map) fill tables 0 and 1
	@Test
	public void anEndlessScoreLandsInItsMapsTableInOrder() throws Exception {
		assertEquals(15, endless(35, 0, 500));
		assertEquals(15, endless(35, 2, 800));
		assertEquals(15, endless(36, 1, 300));
		// 500 then 800 on map 35 land highest first in table 0, 300 on map 36 in table 1, and a
		// new HighScores reads the same order back.
		assertArrayEquals(new int[] {800, 500, 0, 0, 0}, table(0));
		assertArrayEquals(new int[] {300, 0, 0, 0, 0}, table(1));
		new HighScores();
		assertArrayEquals(new int[] {800, 500, 0, 0, 0}, table(0));
		assertEquals(7, GameScreens.getMode());
		assertEquals(5000, GameScreens.getScore(0));
	}

	@Test
	public void theHighScoreScreenListsIt() throws Exception {
		endless(35, 0, 700);
		app.enterScreen(0, 37, null);
		// Screen 37 shows table 0 under string 147, rows "1. 700" then "2. 0". Sending handleInput
		// key 5 with 3 makes a following frame return -2.
		assertEquals(-1, app.updateScreen(37, 100));
		HighScores scores = (HighScores) field(app, FlowHandler.class, "highScores");
		assertEquals(Device.getString(147), ((String[]) field(scores.currentForm, ListMenu.class, "titleLines"))[0]);
		String[] rows = ((String[][]) field(scores.currentForm, ListMenu.class, "itemLines"))[0];
		assertEquals("1. 700", rows[0].trim());
		assertEquals("2. 0", rows[1].trim());
		app.handleInput(37, 5, 3);
		int command = -1;
		for (int i = 0; i < 5 && command == -1; i++) {
			command = app.updateScreen(37, 100);
		}
		assertEquals(-2, command);
	}

	// rules

	@Test
	public void theEndlessTimerCountsTheChosenLength() throws Exception {
		int[] timer = new int[1];
		app.handleCommand(10);
		app.handleCommand(35);
		ListMenu lengths = new ListMenu();
		lengths.cursorIndex = 3;
		app.enterScreen(0, 16, lengths);
		app.handleCommand(8);
		// Length 3 gives a timer of 25 at the start of play; 3000 frames pass with no command
		// while it counts down, and after tickTimer brings it to 0 the next frames return 15.
		assertEquals(-1, play(load(), () -> timer[0] = GameState.getTimer(), 3000));
		assertEquals(25, timer[0]);
		assertTrue(GameState.getTimer() < 25 && GameState.getTimer() > 0);
		for (int i = 0; i < 30; i++) {
			GameState.tickTimer();
		}
		assertEquals(0, GameState.getTimer());
		assertEquals(15, frames(3000));
	}

	@Test
	public void highScoresKeepTiesInOrderAndIgnoreScoresBelowTheTable() throws Exception {
		// Eight scores leave 1000, 900, 650, 400, 400. sizes[4] reads 1 after 1000 went to row 0.
		// Another 400, equal to the lowest row, is not added and reads -1. A second 650 goes to
		// row 3, after the first 650, and reads 4.
		int[] scores = {400, 900, 400, 100, 650, 50, 100, 1000};
		for (int score : scores) {
			endless(35, 0, score);
		}
		assertArrayEquals(new int[] {1000, 900, 650, 400, 400}, table(0));
		assertEquals(1, HighScores.sizes[4]);
		endless(35, 0, 400);
		assertEquals(-1, HighScores.sizes[4]);
		endless(35, 0, 650);
		assertEquals(4, HighScores.sizes[4]);
		assertArrayEquals(new int[] {1000, 900, 650, 650, 400}, table(0));
		new HighScores();
		assertArrayEquals(new int[] {1000, 900, 650, 650, 400}, table(0));
	}

	@Test
	public void starsArePackedPerStage() {
		// For world 2, stages 1 to 3 each store 0 to 3 stars and read them back unchanged.
		for (int stage = 1; stage <= 3; stage++) {
			for (int stars = 0; stars <= 3; stars++) {
				GameScreens.setStars(2, stage, stars, false);
				assertEquals(stars, GameScreens.getStars(2, stage));
			}
		}
		GameScreens.setStars(2, 1, 1, false);
		GameScreens.setStars(2, 2, 2, false);
		// With stages 1, 2 and 3 at 1, 2 and 3 the total is 6. Stage 0 reads 2, then 1 when stage
		// 2 drops to 1. Setting stage 0 to 3 leaves the total at 5 = 1 + 1 + 3.
		assertEquals(6, GameScreens.getTotalStars(2));
		assertEquals(2, GameScreens.getStars(2, 0));
		assertTrue(GameScreens.isUnlocked(0));
		GameScreens.setStars(2, 2, 1, false);
		assertEquals(1, GameScreens.getStars(2, 0));
		GameScreens.setStars(2, 0, 3, false);
		assertEquals(5, GameScreens.getTotalStars(2));
		assertEquals(0, GameScreens.getStars(7, 1));
		assertEquals(0, GameScreens.getTotalStars(1));
	}

	// the goal met exactly gives the stage's next star; no star past three, none for a stage without a party, none in endless mode
	@Test
	public void advanceLevelAwardsStarsByTheGoal() {
		// {1,0,0,1}: exactly targetCount hits on a starless stage give 1. {2,1,-1,1}: one short
		// keeps 1. {3,2,5,3}: extra hits still add only one. {1,3,0,3}: no fourth star. By the
		// last case stages 1 to 3 hold 3, 1 and 3, so the total less 7 is stage 0's share.
		GameScreens.setMode(1);
		// stage, its stars, hits past the goal, its stars after
		int[][] cases = {{1, 0, 0, 1}, {2, 1, -1, 1}, {3, 2, 5, 3}, {1, 3, 0, 3}, {0, 0, 99, 0}};
		for (int[] c : cases) {
			GameScreens.setStars(1, c[0], c[1], false);
			GameState.init(1, c[0], Math.min(2, c[1]));
			GameState.stars = c[1];
			for (int i = 0; i < GameState.targetCount + c[2]; i++) {
				// Hits go to party slot stage - 1, or slot 0 for stage 0.
				GameState.recordHit(c[0] == 0 ? 0 : c[0] - 1);
			}
			GameState.advanceLevel();
			assertEquals(c[3], c[0] == 0 ? GameScreens.getTotalStars(1) - 7 : GameScreens.getStars(1, c[0]));
		}
		GameScreens.setMode(7);
		GameState.init(7, 0, 0);
		GameState.addPoints(900, false);
		GameState.advanceLevel();
		// In mode 7, advanceLevel with 900 points leaves world 1's money at 5000.
		assertEquals(5000, GameScreens.getScore(1));
	}

	@Test
	public void cheatsAndAnExpiredTrialKeepProgressFromBeingSaved() throws Exception {
		// With rmsDisabled the win still unlocks stage 6 in memory, and with trial state 1 the
		// second win reaches two stars in memory. After a restart with neither set, nothing of
		// either was saved.
		GameLevel.rmsDisabled = true;
		winStages(0, 1);
		GameScreens.initStages();
		assertTrue(GameScreens.isUnlocked(6));
		GameLevel.rmsDisabled = false;
		Device.getTrialMenu().state = 1;
		winStages(0, 1);
		assertEquals(2, GameScreens.getTotalStars(0));
		Device.getTrialMenu().state = 0;
		restart();
		assertEquals(0, GameScreens.getTotalStars(0));
		assertFalse(GameScreens.isUnlocked(1));
	}

	@Test
	public void recordsRoundTrip() throws Exception {
		// One value of each saved kind. The records are 39 bytes (rmsgame), 140 (rmsvalue) and 8
		// tables × 5 rows × 4 bytes = 160 (hs), and restart must read each value back.
		GameScreens.setScore(1234567, 3);
		GameScreens.setStars(3, 2, 3, false);
		GameScreens.setDefense(4, 77, false, false);
		GameScreens.setSpeedRange(4, 5, 6, false, false);
		GameScreens.setCost(4, 12345, null, true);
		GameScreens.addUnlock(1 << 21, false, true);
		HighScores.levelScores[6][2][0] = 4242;
		HighScores.saveScores();
		assertEquals(39, Device.readRecord("rmsgame").length);
		assertEquals(140, Device.readRecord("rmsvalue").length);
		assertEquals(8 * 5 * 4, Device.readRecord("hs").length);
		restart();
		assertEquals(1234567, GameScreens.getScore(3));
		assertEquals(3, GameScreens.getStars(3, 2));
		assertTrue(GameScreens.hasUnlock(1 << 21));
		assertEquals(4242, HighScores.levelScores[6][2][0]);
		// stageCosts, stageDefense and stageRange are private statics, read with a null object.
		assertEquals(12345, ((int[]) field(null, GameScreens.class, "stageCosts"))[4]);
		assertEquals(77, ((int[]) field(null, GameScreens.class, "stageDefense"))[4]);
		assertEquals(6, ((int[]) field(null, GameScreens.class, "stageRange"))[4]);
	}

	// the pieces of a world are saved when the park opens and put back when the world is played again
	@Test
	public void theLayoutOfAWorldIsKeptAndRestored() throws Exception {
		GameLevel game = enterStage(0);
		// A kind-1 piece at tile 9,9 with variant 1. No rmslevel0 exists until the park opens, and
		// that writes the piece count as the record's first byte.
		game.pieces[game.addPiece(1, 9, 9, false, true)].setVariant(1);
		int count = game.pieceCount;
		assertNull(Device.readRecord("rmslevel0"));
		frames(12);
		GameScreen.selection = 4;
		press('5');
		assertEquals(count, Device.readRecord("rmslevel0")[0]);
		restart();
		game = enterStage(0);
		// After the restart, the count returns and exactly one piece matches tile 9,9, kind 1 and
		// state 1.
		assertEquals(count, game.pieceCount);
		int found = 0;
		for (int i = 0; i < game.pieceCount; i++) {
			Entity p = game.pieces[i];
			found += TileMap.toTile(p.getX()) == 9 && TileMap.toTile(p.getY()) == 9 && p.getKind() == 1 && p.getState() == 1 ? 1 : 0;
		}
		assertEquals(1, found);
	}

	@Test
	public void resetProgressClearsItForGood() throws Exception {
		winStages(0, 1);
		endless(35, 0, 500);
		assertNotNull(Device.readRecord("rmslevel0"));
		// Command 17, then setup steps 0 to 3 of screen 0, must wipe the stars, tables, layout
		// record and unlock 1, and put the money back to startMoney[0], all across a restart.
		app.handleCommand(17);
		for (int step = 0; step < 4; step++) {
			app.runSetupStep(0, step);
		}
		restart();
		assertEquals(0, GameScreens.getTotalStars(0));
		assertEquals(0, table(0)[0]);
		assertNull(Device.readRecord("rmslevel0"));
		assertEquals(GameConfig.startMoney[0], GameScreens.getScore(0));
		assertFalse(GameScreens.hasUnlock(1));
	}
}
