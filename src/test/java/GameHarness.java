import java.io.File;
import java.io.FileWriter;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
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
 * Boots ParkMidlet in MicroEmulator's headless host (240x320, in-memory RMS kept across boots, JAD properties given),
 * the way org.microemu.app.Headless does. The game loop runs on the host's event thread; every harness call runs
 * between two frames on that thread, so tests read and change the game without races.
 */
public class GameHarness {
	// left soft, right soft, fire, up, down, left, right (key codes of the J2SE device)
	public static final int SOFT_LEFT = -6, SOFT_RIGHT = -7, FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;
	/** URLs the game passed to platformRequest. */
	public final List<String> requests = new Vector<>();
	public final RecordStoreManager rms = new MemoryRecordStoreManager();
	public ParkMidlet midlet;
	private final String[] properties;

	/** Properties as JAD lines, e.g. "Park-Trial-Launches: 2"; null values of park.jad's trial lines drop them. */
	public GameHarness(String... properties) {
		this.properties = properties;
	}

	/** Starts the game (a fresh MIDlet on the same records) and runs frames until it shows a screen. */
	public GameHarness boot() throws Exception {
		if (midlet != null) {
			quit();
		}
		for (String f : new String[] {"trialMenu", "highScores"}) {
			Field field = Device.class.getDeclaredField(f);
			field.setAccessible(true);
			field.set(null, null);
		}
		GameMidlet.instance = null;
		MenuScreen.closing = false;
		GameLevel.rmsDisabled = false;
		File jad = File.createTempFile("park", ".jad");
		jad.deleteOnExit();
		try (FileWriter out = new FileWriter(jad)) {
			out.write("MIDlet-1: Park Tycoon,,ParkMidlet\nMIDlet-Name: Park Tycoon\nMIDlet-Vendor: test\nMIDlet-Version: 1.0.0\n");
			for (String p : properties) {
				out.write(p + "\n");
			}
		}
		Common common = new Common(new HeadlessContext());
		List<String> args = new ArrayList<>(Arrays.asList("--usesystemclassloader", "--resizableDevice", "240", "320",
				"--propertiesjad", jad.getPath(), "ParkMidlet"));
		common.initParams(args, new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false),
				J2SEDevice.class);
		common.setRecordStoreManager(rms);
		common.initMIDlet(true);
		until(() -> GameMidlet.instance != null, 5000);
		midlet = (ParkMidlet) GameMidlet.instance;
		until(() -> midlet.flow != null && midlet.flow.currentIndex >= 0, 10000);
		return this;
	}

	/** Runs fn on the game's thread between two frames and returns its result. */
	public <T> T call(java.util.concurrent.Callable<T> fn) throws Exception {
		if (destroyed()) {
			return fn.call();
		}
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
		if (!done.await(10, TimeUnit.SECONDS)) {
			throw new AssertionError("the game's thread is stuck");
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

	/** Runs n frames (at least; a stopped game runs none). */
	public void frames(int n) throws Exception {
		for (int i = 0; i < n; i++) {
			run(() -> {
			});
		}
	}

	/** Runs frames until cond holds (checked on the game's thread); fails after ms of real time. */
	public void until(BooleanSupplier cond, int ms) throws Exception {
		long end = System.currentTimeMillis() + ms;
		while (!(midlet == null ? cond.getAsBoolean() : call(cond::getAsBoolean))) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out; screen " + (midlet == null || midlet.flow == null ? -1 : midlet.flow.currentIndex));
			}
			Thread.sleep(10);
		}
	}

	/** The flow's current screen (list) id, -1 while moving between screens. */
	public int screen() throws Exception {
		return call(() -> midlet.flow.activeIndex == midlet.flow.currentIndex && !midlet.flow.timed ? midlet.flow.currentIndex : -1);
	}

	/** Runs frames until the flow settles on a screen and returns it. */
	public int waitScreen(int id) throws Exception {
		AnimatedSprite f = midlet.flow;
		until(() -> f.activeIndex == id && f.currentIndex == id && !f.timed
				&& System.currentTimeMillis() - f.startMillis >= f.owner.getDelay(id), 10000);
		return id;
	}

	/** Presses and releases each key through the canvas (as the host does), a few frames apart. */
	public void keys(int... codes) throws Exception {
		for (int code : codes) {
			run(() -> MainCanvas.instance.keyPressed(code));
			frames(2);
			run(() -> MainCanvas.instance.keyReleased(code));
			frames(2);
		}
	}

	/** The current menu's cursor, -1 on a screen without a menu. */
	public int cursor() throws Exception {
		return call(() -> midlet.flow.currentFrame == null ? -1 : midlet.flow.currentFrame.cursorIndex);
	}

	/** Moves the current menu's cursor down to item ord and selects it. */
	public void select(int ord) throws Exception {
		for (int i = 0; i < 30 && cursor() != ord; i++) {
			keys(cursor() < ord ? DOWN : UP);
		}
		if (cursor() != ord) {
			throw new AssertionError("menu item " + ord + " not reachable");
		}
		keys(FIRE);
	}

	/** The host pauses and resumes the MIDlet (pauseApp, then startApp). */
	public void pause() throws Exception {
		run(() -> MIDletBridge.getMIDletAccess(midlet).pauseApp());
	}

	public void resume() throws Exception {
		MIDletBridge.getMIDletAccess(midlet).startApp();
		frames(2);
	}

	/** The game has ended (it asked to quit, or the host destroyed it); frames no longer run. */
	public boolean destroyed() throws Exception {
		Field f = GameMidlet.class.getDeclaredField("destroyed");
		f.setAccessible(true);
		return f.getBoolean(midlet);
	}

	/** Stops the game as the host does on exit. */
	public void quit() throws Exception {
		if (!destroyed()) {
			run(() -> {
				try {
					MIDletBridge.getMIDletAccess(midlet).destroyApp(true);
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			});
		}
		midlet = null;
	}

	private class HeadlessContext implements EmulatorContext {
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
			return false;
		}
	}
}
