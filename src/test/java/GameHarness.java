import java.io.File;
import java.io.FileWriter;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.RecordStoreManager;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.util.MemoryRecordStoreManager;

/**
 * Starts ParkMidlet in MicroEmulator's headless host as org.microemu.app.Headless does: 240x320, JAD properties as
 * given, an in-memory record store kept across boots. The game loop runs on the host's event thread; every harness
 * call runs there between two frames, so tests read and change the game without races. Frames run in real time.
 */
public class GameHarness {
	// key codes of the host's device
	public static final int SOFT_LEFT = -6, SOFT_RIGHT = -7, FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;
	/** URLs the game passed to platformRequest. */
	public final List<String> requests = new Vector<>();
	/** Screens (flow list ids) the game settled on, in order, as seen by the harness's waits. */
	public final List<Integer> seen = new Vector<>();
	/**
	 * Owned by the harness, not by a boot, so records survive a new launch.
	 */
	public final RecordStoreManager rms = new MemoryRecordStoreManager();
	public ParkMidlet midlet;
	private final String[] properties;
	private volatile boolean ended;
	// the game started last: one runs at a time
	private static GameHarness running;

	/** JAD lines, e.g. "Park-Trial-Launches: 2". */
	public GameHarness(String... properties) {
		this.properties = properties;
	}

	/** The game's classes without a launcher, for tests that step them by hand: a device with fonts and a display, records from the given store. */
	static void device(java.util.function.Supplier<RecordStoreManager> records) throws Exception {
		// The display needs the context, so parts[1] is filled after the proxy exists. The proxy
		// reads the array on every call.
		Object[] parts = {new J2SEFontManager(), null, new NoUiDisplayComponent()};
		EmulatorContext context = (EmulatorContext) java.lang.reflect.Proxy.newProxyInstance(GameHarness.class.getClassLoader(), new Class[] {EmulatorContext.class},
				(p, m, a) -> switch (m.getName()) {
					case "getDeviceFontManager" -> parts[0];
					case "getDeviceDisplay" -> parts[1];
					case "getDisplayComponent" -> parts[2];
					case "getResourceAsStream" -> GameHarness.class.getResourceAsStream((String) a[0]);
					default -> null;
				});
		parts[1] = new J2SEDeviceDisplay(context);
		J2SEDevice device = new J2SEDevice();
		device.init(context, org.microemu.device.impl.DeviceImpl.RESIZABLE_LOCATION);
		((J2SEDeviceDisplay) parts[1]).setDisplayRectangle(new org.microemu.device.impl.Rectangle(0, 0, 240, 320));
		((J2SEDeviceDisplay) parts[1]).setDisplayPaintable(new org.microemu.device.impl.Rectangle(0, 0, 240, 320));
		org.microemu.device.DeviceFactory.setDevice(device);
		MIDletBridge.setMicroEmulator((org.microemu.MicroEmulator) java.lang.reflect.Proxy.newProxyInstance(GameHarness.class.getClassLoader(),
				new Class[] {org.microemu.MicroEmulator.class}, (p, m, a) -> m.getName().equals("getRecordStoreManager") ? records.get() : null));
		new ParkMidlet();
		Device.initGraphics();
	}

	/** Launches the game (a new MIDlet on the same records; ends the running one) and waits for its first screen. */
	public GameHarness boot() throws Exception {
		if (running != null) {
			running.quit();
		}
		running = this;
		// a launch starts a new VM: reset the statics the engine keeps per run
		for (String name : new String[] {"trialMenu", "highScores"}) {
			Field f = Device.class.getDeclaredField(name);
			f.setAccessible(true);
			f.set(null, null);
		}
		Device.soundLevel = 3;
		for (String name : new String[] {"unlockMask", "level", "currentScreen"}) {
			Field f = GameScreens.class.getDeclaredField(name);
			f.setAccessible(true);
			f.setInt(null, name.equals("currentScreen") ? -1 : 0);
		}
		GameMidlet.instance = null;
		MenuScreen.closing = false;
		GameLevel.rmsDisabled = false;
		seen.clear();
		ended = false;
		// The JAD holds the attributes the host needs to find ParkMidlet, followed by the test's
		// own lines.
		File jad = File.createTempFile("park", ".jad");
		jad.deleteOnExit();
		try (FileWriter out = new FileWriter(jad)) {
			out.write("MIDlet-1: Park Tycoon,,ParkMidlet\nMIDlet-Name: Park Tycoon\nMIDlet-Vendor: test\nMIDlet-Version: 1.0.0\n");
			for (String p : properties) {
				out.write(p + "\n");
			}
		}
		// ended is set here so call stops queueing work for a thread that no longer runs frames.
		Common host = new Common(new Context()) {
			public void notifyDestroyed(MIDletContext context) {
				ended = true;
				super.notifyDestroyed(context);
			}
		};
		host.initParams(new ArrayList<>(Arrays.asList("--usesystemclassloader", "--resizableDevice", "240", "320", "--propertiesjad",
				jad.getPath(), "ParkMidlet")), new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true,
				false), J2SEDevice.class);
		host.setRecordStoreManager(rms);
		midlet = null;
		host.initMIDlet(true);
		// GameMidlet.instance is polled for up to 5 s before the first screen is awaited.
		long end = System.currentTimeMillis() + 5000;
		while (GameMidlet.instance == null && System.currentTimeMillis() < end) {
			Thread.sleep(10);
		}
		midlet = (ParkMidlet) GameMidlet.instance;
		until(() -> midlet.flow != null && midlet.flow.currentIndex >= 0, 10000);
		return this;
	}

	/** The host destroys the game (as on closing the emulator); the game stays readable. */
	public void quit() throws Exception {
		if (midlet != null && !ended) {
			// destroyApp runs on the game's thread like any other host call. ended is set
			// afterwards, so later calls run in place.
			run(() -> {
				try {
					MIDletBridge.getMIDletAccess(midlet).destroyApp(true);
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			});
			ended = true;
		}
	}

	/** Skips the second logo (fire), as a player may. */
	public GameHarness skipLogo() throws Exception {
		waitScreen(26);
		keys(FIRE);
		return this;
	}

	/** The game called notifyDestroyed (it quit); no more frames run. */
	public boolean ended() {
		return ended;
	}

	/** Runs fn on the game's thread between two frames (in place once the game has ended). */
	public <T> T call(Callable<T> fn) throws Exception {
		// After the end no frames serve callSerially, so fn runs on this thread.
		if (ended) {
			return fn.call();
		}
		// Slot 0 holds the result and slot 1 a throwable from the game's thread, which is rethrown
		// below.
		Object[] result = new Object[2];
		CountDownLatch done = new CountDownLatch(1);
		Display.getDisplay(midlet).callSerially(() -> {
			try {
				result[0] = fn.call();
			} catch (Throwable e) {
				result[1] = e;
			}
			done.countDown();
		});
		// Polled every 10 ms; after about 1000 polls (10 s) the thread counts as stuck.
		for (int i = 0; !done.await(10, TimeUnit.MILLISECONDS); i++) {
			if (ended) {
				// the host stopped the game's thread
				return fn.call();
			}
			if (i == 1000) {
				throw new AssertionError("the game's thread is stuck");
			}
		}
		if (result[1] != null) {
			throw new AssertionError("failed on the game's thread", (Throwable) result[1]);
		}
		@SuppressWarnings("unchecked")
		T t = (T) result[0];
		return t;
	}

	public void run(Runnable r) throws Exception {
		call(() -> {
			r.run();
			return null;
		});
	}

	/** Lets at least n frames run (none while paused or ended). */
	public void frames(int n) throws Exception {
		for (int i = 0; i < n; i++) {
			run(() -> {
			});
		}
	}

	/** Runs frames until cond holds or the game ends; fails after ms of real time. */
	public void until(BooleanSupplier cond, int ms) throws Exception {
		long end = System.currentTimeMillis() + ms;
		while (!call(() -> {
			int id = screen();
			// Only a change of screen is added, so seen lists each visit once and in order; -1
			// (between screens) is never added.
			if (id >= 0 && (seen.isEmpty() || seen.get(seen.size() - 1) != id)) {
				seen.add(id);
			}
			return cond.getAsBoolean();
		})) {
			if (ended || System.currentTimeMillis() > end) {
				throw new AssertionError((ended ? "the game ended" : "timed out") + " on screen " + screen() + ", seen " + seen);
			}
			Thread.sleep(10);
		}
	}

	/** The screen (flow list id) the game shows, -1 while it moves between screens or loads. */
	public int screen() {
		AnimatedSprite f = midlet.flow;
		return f == null || f.activeIndex != f.currentIndex || f.timed ? -1 : f.currentIndex;
	}

	/** Waits until screen id is up and takes keys. */
	public void waitScreen(int id) throws Exception {
		AnimatedSprite f = midlet.flow;
		// Besides being shown, the screen must have been up for its delay; before that, keys may
		// be ignored.
		until(() -> screen() == id && System.currentTimeMillis() - f.startMillis >= f.owner.getDelay(id), 10000);
	}

	/** Presses and releases each key through the canvas as the host does, a frame apart. */
	public void keys(int... codes) throws Exception {
		for (int code : codes) {
			// A frame after the press and another after the release let the game see both edges.
			run(() -> MainCanvas.instance.keyPressed(code));
			frames(1);
			run(() -> MainCanvas.instance.keyReleased(code));
			frames(1);
		}
	}

	/** The shown menu, null on a custom screen. */
	public ListMenu menu() throws Exception {
		return call(() -> midlet.flow.currentFrame);
	}

	/** Moves the shown menu's cursor to item ord and presses fire. */
	public void select(int ord) throws Exception {
		// At most 20 steps; a cursor that never reaches ord fails below.
		for (int i = 0; i < 20 && menu().cursorIndex != ord; i++) {
			keys(menu().cursorIndex < ord ? DOWN : UP);
		}
		if (menu().cursorIndex != ord) {
			throw new AssertionError("menu item " + ord + " not reachable");
		}
		keys(FIRE);
	}

	/** From the main menu into the first stage of the first world (past the intro), in its build menu, popups closed. */
	public void startStage() throws Exception {
		select(2);
		// Screen 45 may come first, and its left soft key leads on to 41.
		until(() -> screen() == 45 || screen() == 41, 10000);
		if (screen() == 45) {
			waitScreen(45);
			keys(SOFT_LEFT);
		}
		waitScreen(41);
		keys(FIRE);
		waitScreen(42);
		keys(FIRE);
		waitScreen(33);
		// Either a popup or the build menu may come first. A popup is closed before the wait for
		// the menu.
		until(() -> MenuScreen.closing || GameScreen.state == 1, 5000);
		closePopup();
		until(() -> GameScreen.state == 1, 5000);
	}

	/** Closes the stage's popup (MenuScreen) if one is up, with the soft key it offers. */
	public void closePopup() throws Exception {
		for (int i = 0; i < 20 && call(() -> MenuScreen.closing); i++) {
			// The left soft key is used when one is set (softKeys[0] is not -1), otherwise the
			// right one.
			keys(call(() -> Device.softKeys[0]) != -1 ? SOFT_LEFT : SOFT_RIGHT);
		}
		// A 1 ms limit turns this into a check: a popup still up after 20 tries fails here.
		until(() -> !MenuScreen.closing, 1);
	}

	/** Presses key until cond holds (a popup or slide may still be ignoring keys). */
	public void press(int key, BooleanSupplier cond) throws Exception {
		for (int i = 0; i < 20 && !call(cond::getAsBoolean); i++) {
			keys(key);
		}
		until(cond, 1);
	}

	/** In a stage's build menu: builds the first piece on the first free spot found near the cursor and opens the park. */
	public void openPark() throws Exception {
		press(FIRE, () -> GameScreen.state == 2);
		closePopup();
		press(FIRE, () -> GameScreen.state == 3);
		closePopup();
		// A walk spiralling out from the cursor. Fire is tried at each step until the state leaves
		// 3.
		int[] path = {RIGHT, UP, UP, LEFT, LEFT, DOWN, DOWN, DOWN, DOWN, RIGHT, RIGHT, RIGHT, UP, UP, UP, UP, UP, LEFT, LEFT, LEFT, LEFT};
		for (int i = 0; call(() -> GameScreen.state) == 3; i++) {
			if (i == path.length) {
				throw new AssertionError("no free spot");
			}
			keys(path[i], FIRE);
			closePopup();
		}
		closePopup();
		keys(SOFT_RIGHT);
		closePopup();
		// build menu item 4 opens the park
		for (int i = 0; i < 8 && call(() -> GameScreen.selection) != 4; i++) {
			keys(RIGHT);
		}
		keys(FIRE);
		until(() -> GameScreen.state == 0, 5000);
	}

	/** The stage's level (FlowHandler's levelEngine). */
	public GameLevel level() throws Exception {
		Field f = FlowHandler.class.getDeclaredField("levelEngine");
		f.setAccessible(true);
		return (GameLevel) f.get(midlet.app);
	}

	/** The host pauses the MIDlet (pauseApp) and later resumes it (startApp). */
	public void pause() throws Exception {
		run(() -> MIDletBridge.getMIDletAccess(midlet).pauseApp());
	}

	public void resume() throws Exception {
		// startApp is called from this thread because no frames run while paused to serve call.
		MIDletBridge.getMIDletAccess(midlet).startApp();
		frames(2);
	}

	private class Context implements EmulatorContext {
		private final DisplayComponent component = new NoUiDisplayComponent();
		private final InputMethod input = new J2SEInputMethod();
		private final DeviceDisplay display = new J2SEDeviceDisplay(this);
		private final FontManager fonts = new J2SEFontManager();

		public DisplayComponent getDisplayComponent() {
			return component;
		}

		public InputMethod getDeviceInputMethod() {
			return input;
		}

		public DeviceDisplay getDeviceDisplay() {
			return display;
		}

		public FontManager getDeviceFontManager() {
			return fonts;
		}

		public InputStream getResourceAsStream(String name) {
			return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
		}

		public boolean platformRequest(String url) {
			requests.add(url);
			// URLs are only recorded. Returning false tells the game that it need not exit for the
			// request.
			return false;
		}
	}
}
