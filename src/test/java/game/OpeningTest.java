package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

import unnamed.MenuGroup;

/** The opening, from the splash to the main menu, played with a phone's keys and taps. */
public class OpeningTest {
	@Test
	public void opensToTheMainMenu() {
		Vector<Byte> seen = new Vector<Byte>();
		Phone.start();
		long end = System.currentTimeMillis() + 15000;
		// Each game state is recorded once, in the order first seen, so the check is on order and
		// not on timing.
		while (Phone.game().getState() != 5 && System.currentTimeMillis() < end) {
			Byte s = Byte.valueOf(Phone.game().getState());
			if (!seen.contains(s)) {
				seen.addElement(s);
			}
			Phone.sleep(20);
		}
		// the splash on orange, then the title fading in, then the caution screen
		assertTrue("splash then title, saw " + seen, seen.indexOf(Byte.valueOf((byte) 8)) < seen.indexOf(Byte.valueOf((byte) 7)));
		assertEquals(5, Phone.game().getState());

		Phone.key(Phone.FIRE);
		assertEquals("only the 0 key or the prompt skips the caution", 5, Phone.game().getState());
		// The tap at 300,280 hits the prompt that leaves the caution screen.
		Phone.tap(300, 280);
		Phone.waitForState(13, 2000);

		// the phone series: down toggles, a tap on an entry toggles, the left soft key confirms
		boolean series = BaseScreen.symbian3;
		Phone.key(Phone.DOWN);
		assertEquals(!series, BaseScreen.symbian3);
		// A tap on this entry flips the value back to what it was before the down key.
		Phone.tap(200, 190);
		assertEquals(series, BaseScreen.symbian3);
		Phone.key(Phone.LEFT_SOFT);
		Phone.waitForState(6, 2000);

		// with music: loading, then the game screen on the cover
		Phone.key(Phone.LEFT_SOFT);
		// Left soft picks music on, which sets sound level 1.
		Phone.waitFor("music on", 3000, () -> Phone.game().settings[0] == 1);
		Phone.waitForState(9, 20000);
		GameScreen screen = (GameScreen) Phone.game().world;
		Phone.waitFor("the cover", 5000, () -> screen.state == 1);

		Phone.key('0');
		Phone.waitFor("the main menu", 5000, () -> screen.state == 2 && screen.getWidget("mainmenu").isVisible());
		MenuGroup menu = (MenuGroup) screen.getWidget("mainmenu").find("gl0");
		assertEquals(0, menu.getSelectedIndex());
		for (int i = 1; i < 6; i++) {
			Phone.key(Phone.RIGHT);
			assertEquals("six entries", i, menu.getSelectedIndex());
		}
		assertFalse(screen.isMessageShown());
	}
}
