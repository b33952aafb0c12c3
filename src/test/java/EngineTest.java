/*
 * Tests the engine's helpers one at a time: the string table and placeholder formatting, key and
 * soft-key mapping, record storage, list menu layout, the tiled background fill and the flow's
 * screen commands. Tests that lay out or paint first build the headless device through
 * GameHarness.device, and the record test installs its own in-memory store.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Proxy;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;
import org.microemu.util.MemoryRecordStoreManager;

public class EngineTest {
	@Test
	public void stringTableAndFormat() {
		assertEquals("Back", Device.getString(5));
		assertNull(Device.getString(11));
		// The string holds a backslash and an n as two characters, not a newline.
		assertTrue(Device.getString(12).contains("\\n"));
		// Every occurrence of a placeholder is replaced, so {0} used twice gives 20 twice.
		assertEquals("Cost: 20, 20", Device.format("Cost: {0}, {0}", new String[] {"20"}));
		assertEquals("It costs 5, you have 3.", Device.format(Device.getString(78), new String[] {"5", "3"}));
	}

	@Test
	public void digitsAndCommands() {
		assertEquals('7', Device.getKeyAction('7'));
		// Command 990 is registered with type 2, while 19 was never set up, so its type stays 0.
		Device.setup(990, 13, null, 2);
		assertEquals(2, Device.getKeyType(990));
		assertEquals("Back", Device.getCommandLabel(990));
		assertEquals(0, Device.getKeyType(19));
		Device.reset();
		Device.setOption(990, 0);
		Device.setOption(19, 0);
		assertArrayEquals(new int[] {19, 990}, Device.softKeys);
		Device.setOption(1, 3);
		assertEquals(1, Device.softKeys[1]);
		Device.reset();
		assertArrayEquals(new int[] {-1, -1}, Device.softKeys);
	}

	@Test
	public void recordRoundTrip() {
		MemoryRecordStoreManager rms = new MemoryRecordStoreManager();
		// Only getRecordStoreManager answers, with the in-memory store; every other emulator call
		// returns null.
		MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class[] {MicroEmulator.class}, (p, m, a) -> m.getName().equals("getRecordStoreManager") ? rms : null));
		assertNull(Device.readRecord("rmsgame"));
		Device.writeRecord("rmsgame", new byte[] {1, 2, 3}, 0);
		// A second write under the same name replaces the whole record, so {4} is read back, not
		// {4, 2, 3}.
		Device.writeRecord("rmsgame", new byte[] {4}, 0);
		assertArrayEquals(new byte[] {4}, Device.readRecord("rmsgame"));
	}

	// a wrapped text taller than its view, then a selectable item: the layout scrolls to the item
	@Test
	public void aLongTextMenuScrollsToItsItem() throws Exception {
		GameHarness.device(MemoryRecordStoreManager::new);
		ListMenu menu = new ListMenu();
		menu.init(1, 2, 0);
		menu.setItem(0, 1, Device.getString(216), (Image[]) null, 0);
		menu.setItem(1, 0, Device.getString(5), (Image[]) null, 0);
		menu.resize(0, 0, 240, 120);
		assertTrue(menu.contentHeight > menu.viewHeight);
		assertEquals(1, menu.cursorIndex);
	}

	// the background fill covers the rectangle it is given and leaves the caller's clip
	@Test
	public void backgroundFillAtItsPlace() throws Exception {
		GameHarness.device(MemoryRecordStoreManager::new);
		Image image = Image.createImage(240, 320);
		Graphics g = image.getGraphics();
		g.setClip(5, 5, 100, 100);
		Renderer.fillTiledBackground(g, 0xff00ff00, 40, 50, 20, 10);
		assertArrayEquals(new int[] {5, 5, 100, 100}, new int[] {g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight()});
		int[] pixels = new int[2];
		// Pixel (45, 55) lies in the fill at x 40..59 and y 50..59; pixel (10, 5) is inside the
		// clip but outside the fill, so it keeps the new image's white.
		image.getRGB(pixels, 0, 1, 45, 55, 1, 1);
		image.getRGB(pixels, 1, 1, 10, 5, 1, 1);
		assertEquals(0x00ff00, pixels[0] & 0xffffff);
		assertEquals(0xffffff, pixels[1] & 0xffffff);
	}

	// the flow's commands: >= 0 through its map, -2 the screen's next, -3 back through the history
	@Test
	public void flowCommands() {
		AnimatedSprite flow = new AnimatedSprite(ParkMidlet.FLOW, null);
		assertEquals(25, flow.activeIndex);
		flow.currentIndex = 41;
		// With recording on, each move is pushed onto the history, which is why two moves leave
		// historyLen at 2.
		flow.recording = true;
		go(flow, 28);
		assertEquals(42, flow.activeIndex);
		flow.currentIndex = 42;
		flow.nextList = new short[] {26};
		go(flow, -2);
		assertEquals(52, flow.activeIndex);
		assertEquals(2, flow.historyLen);
		flow.currentIndex = 52;
		flow.applyCommand(-3);
		assertEquals(42, flow.activeIndex);
		flow.currentIndex = 42;
		go(flow, 16);
		assertEquals(33 + 256, flow.activeIndex);
	}

	/**
	 * The flow was built without a handler, so the NullPointerException that comes after the move
	 * is ignored; activeIndex is already set by then.
	 */
	private static void go(AnimatedSprite flow, int code) {
		try {
			flow.applyCommand(code);
		} catch (NullPointerException e) {
			// no handler in this test: its handleCommand follows the move
		}
	}
}
