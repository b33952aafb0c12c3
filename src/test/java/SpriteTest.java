/*
 * Writes a hand-built sprite definition once before all tests, then checks that SpriteLoader
 * parses it into a SpriteDefinition and that Sprite picks frames and boxes from elapsed time. The
 * tests share only that written file, and each reloads it through SpriteLoader.load. The last test
 * also loads a definition that is not written here.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;

import org.junit.BeforeClass;
import org.junit.Test;

public class SpriteTest {
	/**
	 * Packs 15 into the upper 16 bits and 1 into the lower, matching the directory "15" and file
	 * "1" written in writeDefinition.
	 */
	static final int ID = 15 << 16 | 1;

	// two frames (100 ms, 200 ms) with boxes, and an x layer moving 0 -> 10 over the first 100 ms
	@BeforeClass
	public static void writeDefinition() throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream d = new DataOutputStream(bytes);
		d.write(new byte[] {3, 2, 1, 0});
		// These shorts surface as offsetX -5 and cellHeight 30 in the first test.
		d.writeShort(-5);
		d.writeShort(-6);
		d.writeShort(40);
		d.writeShort(30);
		d.write(new byte[] {(byte) 255, (byte) 255});
		// Frame durations 100 and 200 give starts {0, 100} and totalLength 300.
		d.writeShort(100);
		d.writeShort(200);
		d.writeByte(1);
		d.writeShort(-4);
		d.writeShort(-3);
		d.writeShort(50);
		d.writeShort(60);
		for (int layer = 0; layer < 6; layer++) {
			// Only layer 1 gets two keyframes; the others get none, so sampling layer 3 yields
			// 1024 in the first test.
			d.writeByte(layer == 1 ? 2 : 0);
			if (layer == 1) {
				d.write(new byte[] {0, 0, 0, 0, 0});
				d.write(new byte[] {0, 100, 1, 0, 10});
			}
		}
		// frame 0: a filled rect, two boxes; frame 1: a triangle and a clip, one box
		d.write(new byte[] {1, 2, 0x12, 0x34, 0x56});
		d.writeShort(1);
		d.writeShort(2);
		d.writeShort(3);
		d.writeShort(4);
		// Box count 2, then four shorts per box; the second box has x -20 and height 11.
		d.writeByte(2);
		for (int v : new int[] {0, 0, 10, 10, -20, 5, 7, 11}) {
			d.writeShort(v);
		}
		d.write(new byte[] {2, 6, 0, 0, (byte) 255, 3});
		for (int v : new int[] {0, 0, 8, 0, 0, 8}) {
			d.writeShort(v);
		}
		d.writeByte(7);
		for (int v : new int[] {1, 1, 20, 20}) {
			d.writeShort(v);
		}
		d.writeByte(1);
		for (int v : new int[] {3, 4, 5, 6}) {
			d.writeShort(v);
		}
		// getResource("/") resolves the class-path root, so the bytes land there as 15/1.
		File dir = new File(new File(SpriteTest.class.getResource("/").toURI()), "15");
		dir.mkdirs();
		FileOutputStream out = new FileOutputStream(new File(dir, "1"));
		out.write(bytes.toByteArray());
		out.close();
	}

	@Test
	public void parsesPartsLayersAndBoxes() {
		SpriteDefinition def = SpriteLoader.load(ID, true);
		assertEquals(300, def.totalLength);
		assertArrayEquals(new int[] {0, 100}, def.starts);
		assertEquals(-5, def.offsetX);
		assertEquals(30, def.cellHeight);
		assertEquals(-4, def.anchorX);
		assertEquals(60, def.boundsHeight);
		assertArrayEquals(new int[] {2, 0x123456, 1, 2, 3, 4}, def.parts[0].commands[0]);
		assertArrayEquals(new int[] {6, 0xff, 3, 0, 0, 8, 0, 0, 8}, def.parts[1].commands[0]);
		assertArrayEquals(new int[] {7, 1, 1, 20, 20}, def.parts[1].commands[1]);
		// Halfway between the keys at 0 and 100 gives 5; past the last key the value holds at 10.
		assertEquals(5, def.sampleLayer(1, 50, false));
		assertEquals(10, def.sampleLayer(1, 250, false));
		assertEquals(1024, def.sampleLayer(3, 0, false));
	}

	@Test
	public void selectsFrameByTime() {
		SpriteDefinition def = SpriteLoader.load(ID, true);
		Sprite loop = new Sprite(def, true);
		// 150 ms falls in frame 1 (100 to 300); adding 200 makes 350, which wraps to 50 and
		// selects frame 0.
		loop.update(150);
		assertEquals(1, loop.getFrame());
		loop.update(200);
		assertEquals(0, loop.getFrame());
		assertFalse(loop.isFinished());
		Sprite once = new Sprite(def, false);
		// Without looping, 350 ms stops on the last frame and reports finished.
		once.update(350);
		assertEquals(1, once.getFrame());
		assertTrue(once.isFinished());
		once.setFrame(0);
		assertEquals(0, once.getFrame());
		assertEquals(300, once.getCost());
	}

	@Test
	public void looksUpBoxesOfTheCurrentFrame() {
		Sprite spr = new Sprite(SpriteLoader.load(ID, true));
		assertEquals(-20, spr.getBox(1).x);
		assertEquals(11, spr.getBox(1).height);
		spr.setFrame(1);
		assertEquals(1, spr.getBoxes().length);
		assertEquals(6, spr.getBox(0).height);
		// the HUD timer's digit slots in the shipped art
		Sprite timer = new Sprite(SpriteLoader.load(131578, false));
		assertEquals(4, timer.getBoxes().length);
		assertEquals(13, timer.getBox(3).x);
	}
}
