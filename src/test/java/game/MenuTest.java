package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import unnamed.MenuGroup;
import unnamed.Util;
import unnamed.Widget;

/** The main menu, settings, help, about and quit, by keys and taps (issue 3). */
public class MenuTest {
	private GameScreen screen;

	private void waitState(int s) {
		Phone.waitFor("screen state " + s + " (now " + screen.state + ")", 5000, () -> screen.state == s);
	}

	private MenuGroup menu() {
		return (MenuGroup) screen.getWidget("mainmenu").find("gl0");
	}

	/** Focuses entry i with the right key from entry 0 and confirms it with fire. */
	private void open(int entry) {
		Phone.waitFor("the menu", 3000, () -> screen.getWidget("mainmenu").isVisible());
		// Starts from whatever entry is focused, not entry 0, and steps right until the focus
		// lands on the entry.
		for (int i = menu().getSelectedIndex(); i != entry; i = menu().getSelectedIndex()) {
			Phone.key(Phone.RIGHT);
		}
		Phone.key(Phone.FIRE);
	}

	@Test
	public void menuScreens() {
		screen = Phone.toMainMenu();
		GameState game = Phone.game();
		assertEquals(5, ((Integer) Phone.field(screen, "titleFrame")).intValue());

		// settings by the second entry: fire cycles the sound level, a tap on the second row the option
		open(1);
		waitState(3);
		Widget config = screen.getWidget("config");
		assertTrue(config.isVisible());
		byte sound = game.settings[0];
		Phone.key(Phone.FIRE);
		// Text 79 + level names the sound level, and the label may lag the key, hence the wait.
		// Level 3 cycles to (3 + 1) % 4 = 0.
		Phone.waitFor("the sound label", 10000, () -> Util.getText(79 + (sound + 1) % 4).equals(Phone.text(config.find("st4"))));
		assertEquals((sound + 1) % 4, game.settings[0]);
		byte option = game.settings[1];
		// This tap hits the second row. It flips the option between 0 and 1 and also focuses the
		// row.
		Phone.tap(300, 210);
		assertEquals((option + 1) % 2, game.settings[1]);
		assertEquals(Util.getText(78 + game.settings[1]), Phone.text(config.find("st5")));
		assertEquals("the option turns collisions off", game.settings[1] == 0, BaseScreen.collisionsEnabled);
		assertEquals("the tapped row is focused", 1, ((MenuGroup) config).getSelectedIndex());
		Phone.key(Phone.UP);
		assertEquals(0, ((MenuGroup) config).getSelectedIndex());
		Phone.key(Phone.RIGHT_SOFT);
		waitState(2);
		assertFalse(config.isVisible());

		// help by a tap on the focused tab: three pages, the icons on the first only
		Phone.waitFor("the menu", 3000, () -> screen.getWidget("mainmenu").isVisible());
		assertEquals("back on the settings entry", 1, menu().getSelectedIndex());
		Phone.key(Phone.RIGHT);
		assertEquals(2, menu().getSelectedIndex());
		// A tap on the focused tab opens it as fire would.
		Phone.tap(317, 150);
		waitState(4);
		Widget help = screen.getWidget("help");
		assertEquals(Util.getText(83), Phone.text(help.find("ta0")));
		assertTrue(help.find("st5").isVisible());
		Phone.key(Phone.RIGHT);
		assertEquals(Util.getText(84), Phone.text(help.find("ta0")));
		assertFalse(help.find("st5").isVisible());
		Phone.tap(400, 200);
		assertEquals(Util.getText(122), Phone.text(help.find("ta0")));
		// Pages do not wrap: right on the last page keeps 3/3.
		assertEquals("< 3/3 >", Phone.text(help.find("st4")));
		Phone.key(Phone.RIGHT);
		assertEquals("< 3/3 >", Phone.text(help.find("st4")));
		// The tap at the bottom right corner is back.
		Phone.tap(600, 320);
		waitState(2);

		Phone.waitFor("the menu", 3000, () -> screen.getWidget("mainmenu").isVisible());
		assertEquals("back on the help entry", 2, menu().getSelectedIndex());

		// about
		open(3);
		waitState(5);
		assertTrue(Phone.text(screen.getWidget("help").find("ta0")).indexOf("service@mail.example") > 0);
		Phone.tap(600, 320);
		waitState(2);

		Phone.waitFor("the menu", 3000, () -> screen.getWidget("mainmenu").isVisible());
		assertEquals("back on the about entry", 3, menu().getSelectedIndex());

		// the "more" page goes to the platform; the menu stays
		open(4);
		// Still state 2: this entry hands over to the platform without leaving the menu.
		assertEquals(2, screen.state);
		assertTrue(screen.getWidget("mainmenu").isVisible());

		// quit asks: no keeps the game, yes ends it
		open(5);
		Phone.waitFor("the quit box", 3000, () -> screen.isMessageShown());
		// The box opens with yes focused, and right moves to no.
		assertTrue(screen.isConfirmSelected());
		Phone.key(Phone.RIGHT);
		assertFalse(screen.isConfirmSelected());
		Phone.key(Phone.FIRE);
		assertFalse(screen.isMessageShown());
		// Game state 9 means the game is still running after no.
		assertEquals(9, game.getState());
		Phone.key(Phone.FIRE);
		Phone.waitFor("the quit box", 3000, () -> screen.isMessageShown());
		// The tap at 220,210 answers yes, and the game goes to state 1.
		Phone.tap(220, 210);
		Phone.waitForState(1, 3000);
	}
}
