/*
 * Checks engine rules directly against their results. The script loader reads object rows, nested
 * short tables and a streamed 2D table, and reports failure for a missing file. Key codes map to
 * bit masks, and a View tracks pressed, held and triggered states across pollInput calls and hands
 * input to a listener child. Vector math, text lookup, formatting and random ranges are checked
 * too.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The rules the opening rests on: the script formats, the key masks and the vector math. */
public class EngineRulesTest {
	@Test
	public void scriptFormats() {
		ScriptLoader loader = ScriptLoader.getInstance();
		assertTrue(loader.load("/data/script/mesh", "cwa"));
		Object[][] rows = loader.getData();
		assertEquals(20, rows.length);
		assertEquals("stage", rows[0][1]);
		assertEquals("null", rows[12][1]);
		assertEquals(Integer.valueOf(3), rows[8][3]);
		loader.release();

		assertTrue(loader.load("/data/script/plus", "3d"));
		short[][][] tables = loader.getTables();
		assertEquals(3, tables.length);
		assertEquals(3, tables[2].length);
		assertEquals(10, tables[2][0].length);
		loader.release();

		// The streamed form reads one table per readShortTable call, and the test expects null
		// from the second call before close.
		assertTrue(loader.open("/data/script/tracks", "2d"));
		short[][] tracks = loader.readShortTable();
		assertEquals(12, tracks.length);
		assertNull(loader.readShortTable());
		loader.close();

		assertFalse(loader.load("/data/script/none", "2d"));
	}

	@Test
	public void keyMasks() {
		// Digits take their own bit ('0' is 1, '9' is 512), '*' and '#' take bits 10 and 11, codes
		// -1 to -7 take bits 12 to 18, and 'a' gives 0.
		int[] codes = { '0', '9', '*', '#', -1, -2, -3, -4, -5, -6, -7, 'a' };
		int[] masks = { 1, 512, 1024, 2048, 4096, 8192, 16384, 32768, 65536, 131072, 262144, 0 };
		for (int i = 0; i < codes.length; i++) {
			assertEquals("key " + codes[i], masks[i], View.keyMask(codes[i]));
		}
		View view = new View() {
		};
		view.onKeyPressed('2');
		view.onPointerPressed(10, 10);
		view.pollInput();
		// 4100 is 4096 plus 4, the masks of -1 and of '2'.
		assertTrue(view.isKeyPressed(4100));   // UP or 2
		assertTrue(view.isHeld(4));
		assertTrue(view.isTouched(0, 0, 11, 11));
		// The rectangle starts at x 11, just past the touch at 10.
		assertFalse(view.isTouched(11, 0, 5, 5));
		view.onKeyReleased('2');
		view.onPointerReleased(10, 10);
		view.pollInput();
		// After release and a poll, pressed and held clear while triggered turns true.
		assertFalse(view.isKeyPressed(4));
		assertFalse(view.isHeld(4));
		assertTrue(view.isKeyTriggered(4));
		assertTrue(view.isTouchTriggered(0, 0, 11, 11));
	}

	@Test
	public void inputIsHandedOnToTheChild() {
		View parent = new View() {
		};
		View child = new View() {
		};
		// Setting the listener marks the child active, so -5 reaches it as mask 65536; null
		// deactivates it.
		parent.setInputListener(child);
		assertTrue(child.active);
		parent.onKeyPressed(-5);
		child.pollInput();
		assertTrue(child.isKeyPressed(65536));
		parent.setInputListener(null);
		assertFalse(child.active);
	}

	@Test
	public void vectorMath() {
		Vector3 a = new Vector3(1, 2, 3);
		Vector3 b = new Vector3(4, 5, 6);
		Vector3 c = VectorMath.cross(a, b);
		// (1,2,3) x (4,5,6) = (2*6-3*5, 3*4-1*6, 1*5-2*4) = (-3,6,-3), and a.b = 4+10+18 = 32.
		assertArrayEquals(new float[] { -3, 6, -3 }, new float[] { c.x, c.y, c.z }, 1e-6f);
		assertEquals(0.0f, c.dot(a), 1e-6f);
		assertEquals(32.0f, a.dot(b), 1e-6f);
		Vector3 d = VectorMath.subtract(b, a);
		assertTrue(d.matches(new Vector3(3, 3, 3)));
		assertEquals(1.0f, d.normalize().length(), 1e-6f);
		assertTrue(VectorMath.scale(a, 2).matches(new Vector3(2, 4, 6)));
		assertTrue(a.matches(new Vector3(1, 2, 3)));   // the static forms leave their arguments
		assertEquals(0.5f, VectorMath.cosDeg(60.0f), 1e-6f);
		assertEquals(0.5f, VectorMath.sinDeg(30.0f), 1e-6f);
		// Normalizing the zero vector leaves it zero.
		assertTrue(new Vector3().normalize().matches(new Vector3()));
	}

	@Test
	public void textsAndFormats() {
		assertTrue(Util.isLanguage("chs"));
		assertEquals(Util.getText(71).replace("{0}", "50000"), Util.format(71, 50000));
		String two = Util.format(27, new String[] { "A", "B" });
		assertFalse(two.contains("{"));
		// One hundred draws of random(3) must each fall in 0 to 2.
		for (int i = 0; i < 100; i++) {
			int r = Util.random(3);
			assertTrue(r >= 0 && r < 3);
		}
	}
}
