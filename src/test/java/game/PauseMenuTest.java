package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import billing.OperatorBilling;
import unnamed.Util;

/** The race's purchase (nitro) and its pause menu with every entry, by keys and taps. */
public class PauseMenuTest {
	private RaceScene race;

	private void waitRaceState(int s) {
		Phone.waitFor("race state " + s + " (now " + race.state + ")", 10000, () -> race.state == s);
	}

	private RaceScene startRace() {
		GameScreen screen = (GameScreen) Phone.game().world;
		// Track 0 in mode 0 is set on the screen before state 12 builds the race from it.
		screen.kind = 0;
		screen.gameMode = 0;
		screen.trackIndex = 0;
		Phone.game().setState((byte) 12);
		// The race is ready once the world is a RaceScene and the game is back in state 9.
		Phone.waitFor("the race", 10000, () -> Phone.game().world instanceof RaceScene && Phone.game().getState() == 9);
		race = (RaceScene) Phone.game().world;
		waitRaceState(7);
		return race;
	}

	@Test
	public void purchaseAndPauseMenu() {
		Phone.toMainMenu();
		startRace();

		// the race's item: refused by the default stand-in, granted when it answers paid
		Phone.key(Phone.RIGHT_SOFT);
		waitRaceState(12);
		// Left soft confirms the purchase. Unpaid, a message shows, and fire closes it.
		Phone.key(Phone.LEFT_SOFT);
		assertTrue(race.isMessageShown());
		Phone.key(Phone.FIRE);
		Phone.key(Phone.RIGHT_SOFT);
		waitRaceState(7);
		assertFalse(race.playerCar.nitro);
		// Paid only for the next confirm, then refusing again so later steps are not granted
		// anything.
		OperatorBilling.answerPaid(true);
		// The tap at 300,340 opens the purchase again, and the one at 40,320 confirms it.
		Phone.tap(300, 340);
		waitRaceState(12);
		Phone.tap(40, 320);
		waitRaceState(7);
		OperatorBilling.answerPaid(false);
		assertTrue(race.playerCar.nitro);
		assertTrue(race.getWidget("match").isVisible());

		// pause and resume by the first entry
		Phone.tap(600, 20);
		waitRaceState(10);
		assertTrue(race.getWidget("pause").isVisible());
		Phone.key(Phone.FIRE);
		waitRaceState(7);

		// settings: a tap on the first row cycles the sound level; back reopens the menu on it
		Phone.key(Phone.LEFT_SOFT);
		waitRaceState(10);
		Phone.tap(300, 160);
		waitRaceState(11);
		byte sound = Phone.game().settings[0];
		Phone.tap(300, 140);
		Phone.waitFor("the next sound level", 10000, () -> Phone.game().settings[0] == (sound + 1) % 4);
		Phone.key(Phone.RIGHT_SOFT);
		waitRaceState(10);
		// Back from settings reopens the menu on the settings entry, index 2.
		assertEquals(2, ((unnamed.MenuGroup) race.getWidget("pause")).getSelectedIndex());

		// help: three pages by the right key, back to the menu
		Phone.key(Phone.DOWN);
		Phone.key(Phone.FIRE);
		waitRaceState(13);
		Phone.key(Phone.RIGHT);
		Phone.key(Phone.RIGHT);
		assertEquals(Util.getText(122), Phone.text(race.getWidget("help").find("ta0")));
		Phone.key(Phone.RIGHT_SOFT);
		waitRaceState(10);

		// the second entry starts the race again
		Phone.tap(300, 120);
		// The new race must be a different object, since the old one is also a RaceScene in state
		// 9.
		Phone.waitFor("a new race", 10000, () -> Phone.game().world instanceof RaceScene && Phone.game().world != race
				&& Phone.game().getState() == 9);
		RaceScene first = race;
		race = (RaceScene) Phone.game().world;
		assertNotSame(first, race);
		waitRaceState(7);

		// back to the map asks, and counts as lost
		Phone.key(Phone.LEFT_SOFT);
		waitRaceState(10);
		Phone.tap(300, 240);
		assertTrue(race.isMessageShown());
		Phone.tap(200, 200);
		Phone.waitFor("the map", 10000, () -> Phone.game().world instanceof GameScreen
				&& ((GameScreen) Phone.game().world).state == 6);
		// Leaving by the map sets result 2, the lost race.
		assertEquals(2, Phone.game().world.result);

		// back to the main menu asks too
		startRace();
		Phone.key(Phone.LEFT_SOFT);
		waitRaceState(10);
		// The tap at 300,280 picks the main menu entry, and fire answers the question.
		Phone.tap(300, 280);
		Phone.key(Phone.FIRE);
		Phone.waitFor("the main menu", 10000, () -> Phone.game().world instanceof GameScreen
				&& ((GameScreen) Phone.game().world).state == 2);
	}
}
