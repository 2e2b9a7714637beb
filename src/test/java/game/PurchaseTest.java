package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

import billing.OperatorBilling;
import unnamed.Util;

/** The purchase screens through the billing stand-in (issue 5). */
public class PurchaseTest {
	private GameScreen screen;

	private void waitState(int s) {
		Phone.waitFor("screen state " + s + " (now " + screen.state + ")", 5000, () -> screen.state == s);
	}

	private String shown(String screenName) {
		return Phone.text(screen.getWidget(screenName).find("ta0"));
	}

	/** Confirms the purchase screen; unpaid, the player is told and stays on it. */
	private void refused(int state) {
		// Confirms at the bottom left.
		Phone.tap(40, 320);
		assertTrue(screen.isMessageShown());
		Phone.key(Phone.FIRE);
		assertFalse(screen.isMessageShown());
		assertEquals(state, screen.state);
	}

	private void browseTo(int car) {
		while (screen.selection != car) {
			Phone.key(Phone.RIGHT);
		}
	}

	@Test
	public void purchases() throws Exception {
		// Refusing before the game starts, so the first purchase below is refused.
		OperatorBilling.answerPaid(false);
		screen = Phone.toMainMenu();
		SaveData player = SaveData.getInstance();
		GameState game = Phone.game();
		player.tutorialDone = true;
		player.tutorialStep = 22;
		player.cars[0][0] = 1;
		player.currentCar = 0;
		Phone.key(Phone.FIRE);
		waitState(6);
		Phone.key(Phone.FIRE);
		waitState(7);

		// unpaid: an owned car leads to purchase 0, refused by default; back returns to the garage
		assertEquals(0, game.soundMode);
		Phone.key(Phone.FIRE);
		waitState(9);
		assertTrue(screen.getWidget("purchase").isVisible());
		assertEquals(Util.format(95, new String[] { "2", "1" }), shown("purchase"));
		refused(9);
		assertEquals(0, game.soundMode);
		Phone.key(Phone.RIGHT_SOFT);
		waitState(7);
		assertFalse(screen.getWidget("purchase").isVisible());

		// paid: the game is paid, kept in the config record, and SaveData.save writes
		OperatorBilling.answerPaid(true);
		Phone.key(Phone.FIRE);
		waitState(9);
		Phone.key(Phone.LEFT_SOFT);
		waitState(7);
		assertEquals(1, game.soundMode);
		assertTrue(java.util.Arrays.asList(RecordStore.listRecordStores()).contains("pfs2_driver"));

		// purchase 1 after "not enough money": refused, then paid
		OperatorBilling.answerPaid(false);
		// With no money, buying car 1 shows "not enough money" and then leads to purchase 1.
		player.money = 0;
		browseTo(1);
		Phone.key(Phone.FIRE);
		assertEquals(Util.getText(75), shown("msgbox"));
		Phone.key(Phone.FIRE);
		waitState(10);
		assertEquals(Util.format(96, new String[] { "2", "1" }), shown("purchase"));
		refused(10);
		assertEquals(0, player.money);
		OperatorBilling.answerPaid(true);
		Phone.key(Phone.FIRE);
		waitState(7);
		assertEquals(BaseScreen.PURCHASED_MONEY, player.money);

		// purchase 2: the cars from 26 on, refused, then paid
		OperatorBilling.answerPaid(false);
		// Cars from 26 on are locked behind purchase 2. Paying unlocks all of them, while car 25
		// stays locked.
		browseTo(26);
		Phone.key(Phone.FIRE);
		waitState(11);
		assertEquals(Util.format(97, new String[] { "2", "2" }), shown("purchase"));
		refused(11);
		assertEquals(0, player.cars[26][0]);
		Phone.tap(600, 320);
		waitState(7);
		OperatorBilling.answerPaid(true);
		Phone.key(Phone.FIRE);
		waitState(11);
		Phone.key(Phone.FIRE);
		waitState(7);
		for (int i = 26; i < player.cars.length; i++) {
			assertEquals(1, player.cars[i][0]);
		}
		assertEquals(0, player.cars[25][0]);

		// the race-type restrictions, then an owned car starts the race
		browseTo(0);
		// For mode m, the first car with carData[car][13] == m - 1 is refused with text 117 - m,
		// so mode 1 shows 116 and mode 2 shows 115.
		for (int mode = 1; mode <= 2; mode++) {
			screen.gameMode = (byte) mode;
			for (int car = 0; car < 30; car++) {
				if (game.carData[car][13] == mode - 1) {
					player.cars[car][0] = 1;
					browseTo(car);
					Phone.key(Phone.FIRE);
					assertEquals(Util.getText(117 - mode), shown("msgbox"));
					Phone.key(Phone.FIRE);
					break;
				}
			}
		}
		screen.gameMode = 0;
		Phone.key(Phone.FIRE);
		Phone.waitFor("the race", 5000, () -> game.getState() == 12 || game.world instanceof RaceScene);
		assertEquals(screen.selection, player.currentCar);

		// back from the race, the paid player's progress is saved (needsReload)
		Phone.waitFor("the racing", 20000, () -> game.world instanceof RaceScene && ((RaceScene) game.world).state == 7);
		// A distinct value to find in the saved record.
		player.money = 4321;
		Phone.key(Phone.LEFT_SOFT);
		Phone.tap(300, 240);
		Phone.tap(200, 200);
		Phone.waitFor("the map", 10000, () -> game.world instanceof GameScreen && ((GameScreen) game.world).state == 6);
		javax.microedition.rms.RecordStore store = javax.microedition.rms.RecordStore.openRecordStore("pfs2_driver", false);
		java.io.DataInputStream saved = new java.io.DataInputStream(new java.io.ByteArrayInputStream(store.getRecord(1)));
		// The record holds 4 bytes per car before the money int.
		saved.skip(player.cars.length * 4);
		assertEquals(4321, saved.readInt());
		// Cleared once the progress is saved on the way back from the race.
		assertFalse(game.needsReload);
	}
}
