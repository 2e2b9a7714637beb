/*
 * Drives the headless game from the track map into the garage, through buying car 1 and upgrading
 * it, and back out, using Phone's keys and taps. Each check reads GameScreen state, widget texts
 * or SaveData fields. The test writes SaveData fields directly so the screens read a known player.
 * The steps must run in order, because each one starts on the screen state the previous step left.
 * The screen field is the GameScreen under test, and backFromRace swaps it for the one the game
 * rebuilds.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import unnamed.MenuGroup;
import unnamed.Util;
import unnamed.Widget;

/** The track map, the garage and the upgrades, by keys and taps (issue 3). */
public class GarageTest {
	/**
	 * Replaced by backFromRace, because returning from a race gives the game a new world object;
	 * waitState always polls whichever screen is current.
	 */
	private GameScreen screen;

	private void waitState(int s) {
		// The message is built once, when the call starts, so "now" reports the state at that
		// moment rather than at the timeout.
		Phone.waitFor("screen state " + s + " (now " + screen.state + ")", 5000, () -> screen.state == s);
	}

	/** Comes back from a lost race to the track map: a fresh GameScreen that reads the player anew. */
	private void backFromRace() {
		// Marks the race as lost before game state 11 is entered, so the map is rebuilt as it
		// would be after a real lost race.
		screen.result = 2;
		RaceScene.confirmChoice = 0;
		Phone.game().setState((byte) 11);
		// Waits both for a different world object and for game state 9; checking only the state
		// could pass on the old screen before the switch.
		Phone.waitFor("a new map", 10000, () -> Phone.game().world != screen && Phone.game().getState() == 9);
		screen = (GameScreen) Phone.game().world;
		waitState(6);
	}

	private static String prize(int track, int level, int factor) {
		short[] t = Phone.game().trackData[track];
		// Text 27 is filled with the level's name (text 9 + level) and the track's prize entry at
		// 10 + level times factor; for level 1 on track 3 that is trackData[3][11] * 10000.
		return Util.format(27, new String[] { Util.getText(9 + level), t[10 + level] * factor + "" });
	}

	@Test
	public void mapGarageAndUpgrades() {
		screen = Phone.toMainMenu();
		SaveData player = SaveData.getInstance();
		player.tutorialDone = true;
		player.tutorialStep = 22;
		player.unlockedTrack = 3;
		player.money = 0;
		backFromRace();

		// the map: tracks 0..3, the newest focused with its full prize, older ones half
		Widget world = screen.getWidget("world");
		// With unlockedTrack 3, the map opens on the newest track.
		assertEquals(3, screen.selection);
		assertTrue(world.find("st5").getChild(0).find("st1").isVisible());
		assertFalse(world.find("st6").isVisible());
		byte[] levels = (byte[]) Phone.field(screen, "trackModes");
		assertEquals(prize(3, levels[3], 10000), Phone.text(world.find("ta0")));
		Phone.key(Phone.LEFT);
		assertEquals(2, screen.selection);
		assertEquals(prize(2, levels[2], 5000), Phone.text(world.find("ta0")));
		assertEquals(Util.getText(Phone.game().trackData[2][13]), Phone.text(world.find("st14")));
		assertFalse(world.find("st5").getChild(0).find("st1").isVisible());
		assertEquals(2, ((MenuGroup) world).getSelectedIndex());
		Phone.tap(540, 170);
		assertEquals(3, screen.selection);
		Phone.tap(540, 170);
		// A second tap at the same point stays on 3, because track 4 is locked.
		assertEquals("no track past the unlocked one", 3, screen.selection);

		// back asks first
		Phone.key(Phone.RIGHT_SOFT);
		assertTrue(screen.isMessageShown());
		// Fire confirms the back question and goes to the main menu (state 2); the next fire opens
		// the map again.
		Phone.key(Phone.FIRE);
		waitState(2);
		Phone.key(Phone.FIRE);
		waitState(6);

		// the garage on track 3: browse both ways with wrap-around
		Phone.key(Phone.FIRE);
		waitState(7);
		assertEquals(3, screen.trackIndex);
		Widget garage = screen.getWidget("garage");
		int last = player.cars.length - 1;
		// Left from car 0 wraps around to the last car.
		Phone.key(Phone.LEFT);
		assertEquals(last, screen.selection);
		assertEquals(Util.getText(39 + last) + "\\" + Util.getText(118), Phone.text(garage.find("ta0")));
		Phone.key(Phone.FIRE);
		assertEquals("\u6b64\u8f66\u672a\u5f00\u542f", Phone.text(screen.getWidget("msgbox").find("ta0")));
		Phone.key(Phone.FIRE);
		assertFalse(screen.isMessageShown());
		Phone.key(Phone.RIGHT);
		// Two rights from the last car wrap to car 0, then move to car 1.
		Phone.key(Phone.RIGHT);
		assertEquals(1, screen.selection);

		// buying car 1: not enough money, then enough after a yes
		int price = Phone.game().carData[1][2] * 10000;
		// The price is the car table's entry 2 times 10000; an entry of 3 would read 30000.
		assertEquals(Util.getText(40) + "\\" + Util.format(71, price), Phone.text(garage.find("ta0")));
		assertTrue(garage.find("st2").isVisible());
		Phone.key(Phone.FIRE);
		assertEquals(Util.getText(75), Phone.text(screen.getWidget("msgbox").find("ta0")));
		Phone.tap(300, 200);
		assertFalse(screen.isMessageShown());
		// Adds 5 more than the price so the purchase leaves exactly 5, as checked below.
		player.addMoney(price + 5);
		Phone.key(Phone.FIRE);
		// The confirm box opens with yes focused; right then fire chooses no.
		assertTrue(screen.isConfirmSelected());
		Phone.key(Phone.RIGHT);
		Phone.key(Phone.FIRE);
		assertEquals("no keeps the money", price + 5, player.money);
		Phone.key(Phone.FIRE);
		Phone.tap(220, 200);
		// Entry 0 of a car's row is its owned flag.
		assertEquals(1, player.cars[1][0]);
		assertEquals(5, player.money);
		assertEquals(Util.format(74, Util.getText(40)), Phone.text(screen.getWidget("msgbox").find("ta0")));
		assertFalse(garage.find("st2").isVisible());
		Phone.key(Phone.FIRE);

		// upgrades of car 1: the price from /data/script/plus, x100 below level 7, x1000 from 7, capped at 10
		Phone.key('0');
		// The 0 key opens the upgrades (state 8) for the selected car, which also becomes
		// currentCar.
		waitState(8);
		assertEquals(1, player.currentCar);
		short[][] prices = (short[][]) Phone.field(screen, "upgradePrices");
		Widget upgrade = screen.getWidget("upgrade");
		assertEquals(Util.format(69, prices[0][0] * 100), Phone.text(upgrade.find("st1")));
		Phone.key(Phone.FIRE);
		assertEquals(Util.getText(75), Phone.text(screen.getWidget("msgbox").find("ta0")));
		Phone.key(Phone.FIRE);
		// After the failed try the money is 5, so it becomes 10000005; that is why the expected
		// balance below starts from 10000005.
		player.addMoney(10000000);
		Phone.key(Phone.FIRE);
		assertEquals(1, player.cars[1][1]);
		assertEquals(10000005 - prices[0][0] * 100, player.money);
		assertEquals(15, ((int[]) Phone.field(upgrade.find("st6").getChild(0).find("st0"), "frames"))[0]);
		assertEquals(14, ((int[]) Phone.field(upgrade.find("st6").getChild(0).find("st1"), "frames"))[0]);
		// A tap on the second row buys it directly; entries 1 to 3 of the car's row are the three
		// upgrade levels.
		Phone.tap(300, 257);
		assertEquals(1, player.cars[1][2]);
		// Level 7 is set directly, so the next price uses the x1000 step: prices[2][7] * 1000.
		player.cars[1][3] = 7;
		Phone.key(Phone.DOWN);
		assertEquals(2, ((MenuGroup) upgrade).getSelectedIndex());
		assertEquals(Util.format(69, prices[2][7] * 1000), Phone.text(upgrade.find("st1")));
		int money = player.money;
		Phone.key(Phone.FIRE);
		assertEquals(8, player.cars[1][3]);
		assertEquals(money - prices[2][7] * 1000, player.money);
		// At level 10 a purchase only shows text 70, and the level stays at 10.
		player.cars[1][3] = 10;
		Phone.key(Phone.FIRE);
		assertEquals(Util.getText(70), Phone.text(screen.getWidget("msgbox").find("ta0")));
		assertEquals(10, player.cars[1][3]);
		Phone.key(Phone.FIRE);
		Phone.key(Phone.RIGHT_SOFT);
		waitState(7);

		// car 0 prices its upgrades by its own table, table 0 of /data/script/plus, not car 1's
		player.cars[0][0] = 1;
		Phone.key(Phone.LEFT);
		Phone.key('0');
		waitState(8);
		assertEquals(0, player.currentCar);
		// Car 0's first price is its table entry 10 times 100, that is 1000.
		assertEquals(Util.format(69, 10 * 100), Phone.text(upgrade.find("st1")));
		Phone.key(Phone.RIGHT_SOFT);
		waitState(7);

		// leaving the garage: to the map once past tutorial step 17; before it the tutorial is abandoned
		Phone.key(Phone.RIGHT_SOFT);
		waitState(6);
		Phone.key(Phone.FIRE);
		waitState(7);
		// Step 16 is below 17, so leaving goes to the main menu; the tutorial is reset, which
		// clears the money and car 5's owned flag.
		player.tutorialStep = 16;
		player.cars[5][0] = 1;
		Phone.tap(600, 320);
		waitState(2);
		assertEquals(0, player.tutorialStep);
		assertEquals(0, player.money);
		assertEquals(0, player.cars[5][0]);
	}
}
