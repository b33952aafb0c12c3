import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

// The program's engine facade: screen, text, keys, soft-key commands, records, properties, sound state.
public final class Device {
	static final int STRINGS = 65539;
	// JAD properties read by id: 10 buy link, 11 play-time limit (s), 12 launch limit, 16 cheats
	private static final String[] PROPERTIES = {"Park-Buy-Link", "Park-Trial-Seconds", "Park-Trial-Launches", null, null, null, "Park-Cheats"};
	private static GameMidlet midlet;
	static MainCanvas canvas;
	static int width = 240, height = 320;
	static TextStyle softKeyStyle;
	// the game's text styles: screen (HUD), display (panels), storage (names)
	static TextStyle[] styles;
	private static Hashtable strings;
	// commands over the left and right soft key, -1 none
	static final int[] softKeys = {-1, -1};
	// commands defined by setup: id, label text id, icon, type (0 positive)
	private static int[] commandIds = new int[0], commandTexts, commandTypes;
	private static Image[] commandImages;
	/**
	 * Holds key and type pairs, so at most 16 events fit between frames; later ones are dropped
	 * until beginFrame empties it.
	 */
	private static int[] keyQueue = new int[32];
	private static int queued;
	private static long frameStart;
	static int frameTime = 50;
	static int soundLevel = 3;
	static final int[] volumes = new int[8];
	private static TrialMenu trialMenu;
	private static HighScores highScores;

	public static void attach(GameMidlet m) {
		midlet = m;
		canvas = new MainCanvas();
	}

	public static void initGraphics() throws IOException {
		width = canvas.getWidth();
		height = canvas.getHeight();
		styles = new TextStyle[] {new TextStyle(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM), 0xFFFFFF, 0),
				new TextStyle(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL), 0, -1),
				new TextStyle(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL), 0xFFFFFF, 0)};
		softKeyStyle = new TextStyle(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL), 0xFFFFFF, 0);
		ListMenu.defaultHeaderFont = new TextStyle(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM), 0xFFFFFF, 0x203060);
		ListMenu.defaultListFont = new TextStyle(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL), 0, -1);
		ListMenu.defaultTextFont = new TextStyle(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL), 0xFFFFFF, -1);
		ListMenu.frameSprites = Renderer.createSprites(new int[] {65596, 65597, 65598, 65599, 65600, 65601, 65602, 65603, 65604});
		ListMenu.borderSprites = Renderer.createSprites(new int[] {65605, 65606, 65607, 65608, 65609, 65610, 65611, 65612});
		ListMenu.focusBorderSprites = Renderer.createSprites(new int[] {65569, 65570, 65571, 65572, 65573, 65574, 65575, 65576});
		ListMenu.arrowUpSource = new Sprite(SpriteLoader.loadSprites(new int[] {65577, 65578, 65579}), true);
		ListMenu.arrowDownSource = new Sprite(SpriteLoader.loadSprites(new int[] {65580, 65581, 65582}), true);
		// The padding leaves room for a scroll arrow plus 4 px.
		ListMenu.paddingX = ListMenu.paddingY = ListMenu.arrowUpSource.getHeight() + 4;
		byte[] sound = readRecord("sound");
		if (sound != null) {
			// The first byte of the sound record replaces the default level of 3.
			soundLevel = sound[0];
		}
	}

	public static void setActive(boolean active) {
		Display.getDisplay(midlet).setCurrent(active ? canvas : null);
	}

	public static void resetDisplay() {
		reset();
		setActive(true);
	}

	// 0 paused, 1 resumed, 2 a frame was updated
	public static void setPhase(int phase) {
		if (phase == 0) {
			// Pausing discards keys queued before the pause.
			queued = 0;
		} else {
			canvas.repaint();
		}
	}

	// hands the keys queued by the canvas to the game, in the game's thread
	public static void beginFrame() {
		frameStart = System.currentTimeMillis();
		int[] keys;
		int n;
		// Only the copy is made under the lock. handleInput runs outside it, so the canvas thread
		// can keep queuing meanwhile.
		synchronized (keyQueue) {
			keys = new int[queued];
			System.arraycopy(keyQueue, 0, keys, 0, n = queued);
			queued = 0;
		}
		for (int i = 0; i < n; i += 2) {
			midlet.handleInput(keys[i], keys[i + 1]);
		}
	}

	public static void endFrame() {
		canvas.serviceRepaints();
		long wait = frameStart + frameTime - System.currentTimeMillis();
		if (wait > 0) {
			try {
				// The 200 ms cap bounds the sleep if the clock jumps back.
				Thread.sleep(Math.min(wait, 200));
			} catch (InterruptedException e) {
			}
		}
	}

	static void queueKey(int key, int type) {
		synchronized (keyQueue) {
			if (queued < keyQueue.length) {
				keyQueue[queued++] = key;
				keyQueue[queued++] = type;
			}
		}
	}

	public static int getWidth() {
		return width;
	}

	public static int getHeight() {
		return height;
	}

	public static int getSoftKeyHeight() {
		return softKeyStyle == null ? 0 : softKeyStyle.textHeight() + 2;
	}

	public static int getBottomReserve() {
		return getSoftKeyHeight();
	}

	// the string table: lines "id text", a literal backslash-n pair breaks a line; null for ids it lacks
	public static String getString(int id) {
		if (strings == null) {
			// The table exists before loading starts, so a failed load is not retried and every
			// lookup then returns null.
			strings = new Hashtable();
			try {
				String text = new String(MainCanvas.loadBytes(STRINGS), "UTF-8");
				int pos = 0;
				while (pos < text.length()) {
					int end = text.indexOf('\n', pos);
					if (end < 0) {
						end = text.length();
					}
					int space = text.indexOf(' ', pos);
					// A line needs a non-empty id before its first space; other lines are skipped.
					// A non-numeric id throws and ends parsing, keeping the entries read so far.
					if (space > pos && space < end) {
						strings.put(Integer.valueOf(text.substring(pos, space)), text.substring(space + 1, end));
					}
					pos = end + 1;
				}
			} catch (Exception e) {
			}
		}
		return (String) strings.get(Integer.valueOf(id));
	}

	// fills the {0}, {1}.. slots of text
	public static String format(String text, String[] args) {
		for (int i = 0; i < args.length; i++) {
			String slot = "{" + i + "}";
			int pos;
			// Every occurrence is replaced. Slots are filled in order, so text inserted for {0}
			// that contains {1} is filled too.
			while ((pos = text.indexOf(slot)) >= 0) {
				text = text.substring(0, pos) + args[i] + text.substring(pos + slot.length());
			}
		}
		return text;
	}

	// '2' '4' '5' '6' '8' for up, left, fire, right, down; digits as themselves; 0 for other keys
	public static int getKeyAction(int key) {
		// Digit key codes equal the characters '0'..'9', so actions and digits share one value
		// space: UP and KEY_NUM2 both give '2'.
		if (key >= Canvas.KEY_NUM0 && key <= Canvas.KEY_NUM9) {
			return key;
		}
		// getGameAction throws on an invalid key code; such keys map to 0.
		try {
			switch (canvas.getGameAction(key)) {
			case Canvas.UP:
				return '2';
			case Canvas.LEFT:
				return '4';
			case Canvas.FIRE:
				return '5';
			case Canvas.RIGHT:
				return '6';
			case Canvas.DOWN:
				return '8';
			}
		} catch (Exception e) {
		}
		return 0;
	}

	// a command's type: 0 positive (left soft key, acts as fire), else back (right soft key)
	public static int getKeyType(int id) {
		int i = findCommand(id);
		// Unknown commands count as positive.
		return i < 0 ? 0 : commandTypes[i];
	}

	private static int findCommand(int id) {
		for (int i = 0; i < commandIds.length; i++) {
			if (commandIds[i] == id) {
				return i;
			}
		}
		return -1;
	}

	// defines command id: its label text, icon and type
	public static void setup(int id, int textId, Image icon, int type) {
		int i = findCommand(id);
		if (i < 0) {
			// The arrays grow by one for each new id. Redefining an id overwrites its entry in
			// place.
			i = commandIds.length;
			int[] ids = new int[i + 1], texts = new int[i + 1], types = new int[i + 1];
			Image[] icons = new Image[i + 1];
			if (i > 0) {
				System.arraycopy(commandIds, 0, ids, 0, i);
				System.arraycopy(commandTexts, 0, texts, 0, i);
				System.arraycopy(commandTypes, 0, types, 0, i);
				System.arraycopy(commandImages, 0, icons, 0, i);
			}
			commandIds = ids;
			commandTexts = texts;
			commandTypes = types;
			commandImages = icons;
		}
		commandIds[i] = id;
		commandTexts[i] = textId;
		commandImages[i] = icon;
		commandTypes[i] = type;
	}

	static String getCommandLabel(int id) {
		int i = findCommand(id);
		// For an undefined command the id itself is used as the text id.
		return getString(i < 0 ? id : commandTexts[i]);
	}

	static Image getCommandIcon(int id) {
		int i = findCommand(id);
		return i < 0 ? null : commandImages[i];
	}

	// puts command id over a soft key: position 0 by its type, 1 left, 2 or 3 right
	public static void setOption(int id, int position) {
		int side = position == 0 ? getKeyType(id) : position - 1;
		// Positions 2 and 3 both give the right key.
		softKeys[side == 0 ? 0 : 1] = id;
	}

	public static void reset() {
		softKeys[0] = softKeys[1] = -1;
	}

	public static byte[] readRecord(String name) {
		try {
			RecordStore store = RecordStore.openRecordStore(name, false);
			// Only record 1 is read; a missing store gives null.
			byte[] data = store.getNumRecords() > 0 ? store.getRecord(1) : null;
			store.closeRecordStore();
			return data;
		} catch (Exception e) {
			return null;
		}
	}

	// a store holds one record
	public static void writeRecord(String name, byte[] data, int record) {
		RecordStore store = null;
		try {
			store = RecordStore.openRecordStore(name, true);
			if (store.getNumRecords() > 0) {
				store.setRecord(1, data, 0, data.length);
			} else {
				store.addRecord(data, 0, data.length);
			}
		} catch (Exception e) {
		} finally {
			try {
				store.closeRecordStore();
			} catch (Exception e) {
			}
		}
	}

	public static String getAppProperty(int id) {
		// Valid ids are 10..16. Ids 13..15 have no property and give null.
		String name = PROPERTIES[id - 10];
		return name == null ? null : midlet.getAppProperty(name);
	}

	public static Image loadImage(int id) {
		return MainCanvas.loadImage(id);
	}

	public static DataInputStream openStream(int id) {
		return new DataInputStream(new ByteArrayInputStream(MainCanvas.loadBytes(id)));
	}

	// mixer channel volumes 0..127 (there are no sound files to play them)
	public static void setVolume(int channel, int volume) {
		// channel must be 0..7.
		volumes[channel] = volume;
	}

	// the sound level chosen in the options, 0 off
	public static int getSoundLevel() {
		return soundLevel;
	}

	// the trial's play-time clock
	public static void setPaused(boolean paused) {
		getTrialMenu().running = !paused;
	}

	public static TrialMenu getTrialMenu() {
		if (trialMenu == null) {
			trialMenu = new TrialMenu();
		}
		return trialMenu;
	}

	public static HighScores getHighScores() {
		if (highScores == null) {
			highScores = new HighScores();
		}
		return highScores;
	}
}
