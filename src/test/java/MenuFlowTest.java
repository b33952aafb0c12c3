import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Arrays;

import org.junit.Test;

// The engine's jobs through the game as the host runs it (GameHarness), no trial properties: no gate.
// Screens: 25, 26 logos, 0 main menu, 4 options, 7 reset question, 9 exit question, 21 more games, 33 a stage, 15 pause menu.
public class MenuFlowTest {
	static final int SOFT_LEFT = GameHarness.SOFT_LEFT, SOFT_RIGHT = GameHarness.SOFT_RIGHT;

	@Test
	public void startsPastLogosAndLoadingToTheMainMenu() throws Exception {
		GameHarness h = new GameHarness().boot();
		h.waitScreen(0);
		assertEquals("[25, 26, 0]", h.seen.toString());
		assertEquals(Device.getString(19), h.menu().itemLines[2][0]);
		assertArrayEquals(new int[] {0, 6}, Device.softKeys);
	}

	// main menu item -> the screen it names (2 Play opens the world map, after the intro the first time)
	@Test
	public void everyMainMenuItemOpensItsScreenAndBackReturns() throws Exception {
		GameHarness h = new GameHarness().boot().skipLogo();
		h.waitScreen(0);
		// Each pair is a main menu item and the screen it opens. Item 2, Play, leads to the world
		// map, screen 41.
		int[][] items = {{2, 41}, {3, 20}, {4, 21}, {5, 27}, {8, 4}, {11, 1}, {13, 3}, {15, 9}};
		for (int[] item : items) {
			h.select(item[0]);
			if (item[1] == 41) {
				// The first Play may show screen 45 before the map, so either screen ends the
				// wait. Its left soft key then moves on to 41.
				h.until(() -> h.screen() == 45 || h.screen() == 41, 5000);
				if (h.screen() == 45) {
					h.waitScreen(45);
					h.keys(SOFT_LEFT);
				}
			}
			h.waitScreen(item[1]);
			h.keys(SOFT_RIGHT);
			h.waitScreen(0);
			// Back from any screen must leave the cursor on the item that was chosen.
			assertEquals(item[0], h.menu().cursorIndex);
		}
	}

	// sound: left/right on the options' sound item, 0 is off; the level stays when the options are left and entered again, and after a restart
	@Test
	public void soundOptionChangesAndStays() throws Exception {
		GameHarness h = new GameHarness().boot().skipLogo();
		h.waitScreen(0);
		h.select(8);
		h.waitScreen(4);
		// Four presses from the starting level bring the sound down to 0, which is off.
		h.keys(GameHarness.LEFT, GameHarness.LEFT, GameHarness.LEFT, GameHarness.LEFT);
		assertEquals(0, Device.getSoundLevel());
		h.keys(SOFT_RIGHT);
		h.waitScreen(0);
		h.select(8);
		h.waitScreen(4);
		// Item 5 of the options holds the sound level the options menu shows when entered again.
		assertEquals(0, h.menu().selectedIndexes[5]);
		h.keys(GameHarness.RIGHT);
		assertEquals(1, Device.getSoundLevel());
		// Booting the same harness again is a restart, so the level must come back from the
		// records.
		h.boot().skipLogo();
		h.waitScreen(0);
		assertEquals(1, Device.getSoundLevel());
	}

	// reset progress asks first (No keeps the records), Yes clears them when the main menu comes back
	@Test
	public void resetProgressAsksAndClearsTheRecords() throws Exception {
		GameHarness h = new GameHarness().boot().skipLogo();
		h.waitScreen(0);
		// Saving once first gives the bytes of a new game to compare the reset against.
		h.run(() -> GameScreens.saveProgress());
		byte[] fresh = record(h, "rmsgame");
		h.run(() -> {
			HighScores.levelScores[1][0][0] = 500;
			HighScores.saveScores();
			GameScreens.addScore(1000, 0);
			GameScreens.saveProgress();
		});
		assertFalse(Arrays.equals(fresh, record(h, "rmsgame")));
		h.select(8);
		h.waitScreen(4);
		h.select(6);
		h.waitScreen(7);
		h.select(1);
		h.waitScreen(4);
		h.keys(SOFT_RIGHT);
		h.waitScreen(0);
		assertEquals(500, highScore(h));
		h.select(8);
		h.waitScreen(4);
		h.select(6);
		h.waitScreen(7);
		h.select(0);
		h.waitScreen(4);
		h.keys(SOFT_RIGHT);
		h.waitScreen(0);
		assertEquals(0, highScore(h));
		// worlds' money and unlocks back to a new game's, the tutorial bits cleared
		assertArrayEquals(Arrays.copyOf(fresh, 35), Arrays.copyOf(record(h, "rmsgame"), 35));
		assertArrayEquals(new byte[4], Arrays.copyOfRange(record(h, "rmsgame"), 35, 39));
		h.boot().skipLogo().waitScreen(0);
		assertEquals(0, HighScores.levelScores[1][0][0]);
	}

	private static byte[] record(GameHarness h, String name) throws Exception {
		return h.rms.openRecordStore(name, false).getRecord(1);
	}

	private static int highScore(GameHarness h) throws Exception {
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(record(h, "hs")));
		// The "hs" record is five ints per table, so skipping 4 * 5 = 20 bytes passes table 0. The
		// read int is then table 1's top score, the one set above.
		in.skipBytes(4 * 5);
		return in.readInt();
	}

	@Test
	public void moreGamesOpensThePromoLinkAndQuits() throws Exception {
		GameHarness h = new GameHarness().boot().skipLogo();
		h.waitScreen(0);
		h.select(4);
		h.waitScreen(21);
		h.select(0);
		h.until(() -> h.ended(), 5000);
		assertEquals(1, h.requests.size());
		assertTrue(h.requests.get(0).startsWith("http://"));
	}

	// exit asks: No returns to the menu, Yes shows the promo screen whose Exit quits, with no error on the host's thread
	@Test
	public void exitAsksAndQuits() throws Exception {
		Throwable[] thrown = new Throwable[1];
		// Errors thrown on any thread, including the host's, land here.
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> thrown[0] = e);
		GameHarness h = new GameHarness().boot().skipLogo();
		h.waitScreen(0);
		h.keys(SOFT_RIGHT);
		h.waitScreen(9);
		h.select(1);
		h.waitScreen(0);
		h.keys(SOFT_RIGHT);
		h.waitScreen(9);
		h.select(0);
		h.waitScreen(46);
		h.keys(SOFT_RIGHT);
		h.until(() -> h.ended(), 5000);
		// Gives the host's thread time to throw after the game has ended.
		Thread.sleep(200);
		assertNull(thrown[0]);
		// Unlike More games, quitting through the exit promo screen opens no link.
		assertTrue(h.requests.isEmpty());
	}

	// pauseApp stops the game (no frames: the day's clock stands), startApp resumes it where it was; paused mid-wave
	// it resumes to the pause menu, whose Resume goes back into the same stage and its running day
	@Test
	public void pauseAndResumeKeepTheGame() throws Exception {
		GameHarness h = new GameHarness().boot().skipLogo();
		h.waitScreen(0);
		h.startStage();
		h.openPark();
		GameLevel level = h.level();
		Entity[] pieces = level.pieces;
		h.pause();
		int day = h.call(() -> level.timeLeft);
		Thread.sleep(500);
		assertEquals(day, (int) h.call(() -> level.timeLeft));
		h.resume();
		h.waitScreen(15);
		// This is read while the pause menu shows, so the drop checked below comes only from the
		// resumed stage.
		day = level.timeLeft;
		h.select(3);
		h.waitScreen(33);
		h.frames(5);
		assertSame(level, h.level());
		assertSame(pieces, level.pieces);
		assertEquals(0, GameScreen.state);
		assertTrue(h.call(() -> level.timeLeft) < day);
	}
}
