import static org.junit.Assert.*;

import org.junit.Test;

// The trial gate as the player meets it (GameHarness boots the game in the host). Screens: 30 start, 31 time out,
// 32 "get the full game" from the main menu, 0 main menu; soft keys 24 buy, 6 exit, 5 back, 1 OK.
public class TrialTest {
	static final String URL = "http://example.com/buy", LINK = "Park-Buy-Link: " + URL;
	static final int SOFT_LEFT = GameHarness.SOFT_LEFT, SOFT_RIGHT = GameHarness.SOFT_RIGHT;

	@Test
	public void launchesPastTheLimitShowTheUpgradeScreenAndRefusePlay() throws Exception {
		GameHarness h = new GameHarness(LINK, "Park-Trial-Launches: 2");
		// A launch limit of 2 allows exactly two launches that pass the start screen with OK into
		// the main menu.
		for (int launch = 1; launch <= 2; launch++) {
			h.boot().skipLogo().waitScreen(30);
			h.keys(SOFT_LEFT);
			h.waitScreen(0);
		}
		h.boot().skipLogo().waitScreen(30);
		assertEquals(1, Device.getTrialMenu().state);
		assertArrayEquals(new int[] {24, 6}, Device.softKeys);
		// On a refused launch, arrow and digit keys are ignored and the start screen stays up.
		h.keys(GameHarness.UP, GameHarness.DOWN, '2', '8', '0');
		h.frames(10);
		assertEquals(30, h.screen());
		h.keys(SOFT_RIGHT);
		assertTrue(h.ended());
		assertFalse(h.seen.contains(0));
		assertTrue(h.requests.isEmpty());
		// The refused third launch is still counted, so the stored count is 3, not 2.
		assertArrayEquals(new byte[] {3}, h.rms.openRecordStore("pc", false).getRecord(1));
		h.boot().skipLogo().waitScreen(30);
		assertEquals(1, Device.getTrialMenu().state);
		// however many starts: the stored count does not wrap round
		h.rms.openRecordStore("pc", false).setRecord(1, new byte[] {126}, 0, 1);
		for (int launch = 0; launch < 3; launch++) {
			// 126 plus three starts passes 127, the largest byte value, so a wrapping count would
			// turn negative and reopen play.
			assertEquals(1, (int) h.call(() -> new TrialMenu().state));
		}
	}

	// the play-time limit counts only time spent playing; when it runs out the upgrade screen comes up
	@Test
	public void playPastTheTimeLimitEndsOnTheUpgradeScreen() throws Exception {
		GameHarness h = new GameHarness(LINK, "Park-Trial-Seconds: 2").boot().skipLogo();
		h.waitScreen(30);
		h.keys(SOFT_LEFT);
		h.waitScreen(0);
		h.startStage();
		Thread.sleep(2500);
		// 2.5 s of play already exceeds the 2 s limit, yet the state stays 0 until the park is
		// opened.
		assertEquals(0, Device.getTrialMenu().state);
		h.openPark();
		h.until(() -> h.screen() == 31, 6000);
		assertTrue(Device.getTrialMenu().elapsed > 2000);
		// Once time runs out, saving stays blocked.
		assertTrue(FlowHandler.isSaveBlocked());
		assertArrayEquals(new int[] {24, 6}, Device.softKeys);
		h.keys(SOFT_RIGHT);
		assertTrue(h.ended());
		assertTrue(h.requests.isEmpty());
	}

	@Test
	public void theUpgradeScreenRequestsTheBuyLink() throws Exception {
		// Five launches keep this run under the limit, so the upgrade screen is reached from menu
		// item 0.
		GameHarness h = new GameHarness(LINK, "Park-Trial-Launches: 5").boot().skipLogo();
		h.waitScreen(30);
		h.keys(SOFT_LEFT);
		h.waitScreen(0);
		h.select(0);
		h.waitScreen(32);
		assertArrayEquals(new int[] {24, 5}, Device.softKeys);
		h.keys(SOFT_LEFT);
		assertEquals(URL, h.requests.get(0));
		assertTrue(h.ended());
	}

	// "nolink": the upgrade screen offers no buy key, only back
	@Test
	public void noLinkOffersNoBuyKey() throws Exception {
		GameHarness h = new GameHarness("Park-Buy-Link: nolink").boot().skipLogo();
		h.waitScreen(30);
		h.keys(SOFT_LEFT);
		h.waitScreen(0);
		h.select(0);
		h.waitScreen(32);
		// -1 means no left key, so left and fire do nothing and only back leaves the screen.
		assertArrayEquals(new int[] {-1, 5}, Device.softKeys);
		h.keys(SOFT_LEFT, GameHarness.FIRE, SOFT_RIGHT);
		h.waitScreen(0);
		assertTrue(h.requests.isEmpty());
	}

	// the cheat keys on the main menu work only with property 16 (Park-Cheats): locked endless maps open
	@Test
	public void cheatSequenceNeedsProperty16() throws Exception {
		for (boolean cheats : new boolean[] {false, true}) {
			GameHarness h = new GameHarness(cheats ? new String[] {"Park-Cheats: on"} : new String[0]).boot().skipLogo();
			h.waitScreen(0);
			h.keys('6', '4', '4', '4', '8', '2', '4', '3', '2', '8');
			assertEquals(cheats, GameLevel.rmsDisabled);
			h.select(3);
			h.waitScreen(20);
			// Item 1 has style 0 when open and 1 when locked.
			assertEquals(cheats ? 0 : 1, h.menu().itemStyles[1]);
		}
	}
}
