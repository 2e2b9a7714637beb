package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import unnamed.Util;

/** The scripted tutorial, its retry branches and the landing after a race (issue 3). */
public class TutorialTest {
	private GameScreen screen;
	private SaveData player;

	private void waitState(int s) {
		Phone.waitFor("screen state " + s + " (now " + screen.state + ")", 5000, () -> screen.state == s);
	}

	/**
	 * The text is read from the dialog's "ta0" widget and compared with text number text.
	 */
	private void dialogSays(int text) {
		Phone.waitFor("dialog " + text, 3000, () -> screen.getWidget("dialog").isVisible());
		assertEquals(Util.getText(text), Phone.text(screen.getWidget("dialog").find("ta0")));
	}

	/** What GameState does after a race: a new GameScreen gets the race's kind, mode, track and result. */
	private void raceEnds(int track, int result, int choice) {
		screen.kind = 0;
		screen.trackIndex = (byte) track;
		screen.result = (byte) result;
		RaceScene.confirmChoice = (byte) choice;
		GameScreen old = screen;
		Phone.game().setState((byte) 11);
		Phone.waitFor("a new screen", 10000, () -> Phone.game().world != old && Phone.game().getState() == 9);
		screen = (GameScreen) Phone.game().world;
	}

	private RaceScene race() {
		Phone.waitFor("the race", 10000, () -> Phone.game().world instanceof RaceScene && Phone.game().getState() == 9);
		RaceScene race = (RaceScene) Phone.game().world;
		// A race passes through earlier states before racing (state 7), so waiting for the world
		// alone is not enough.
		Phone.waitFor("the racing", 20000, () -> race.state == 7);
		return race;
	}

	/** Taps through the result (and the ranking) back to the game screen. */
	private void backFrom(RaceScene race) {
		Phone.waitFor("the game screen", 15000, () -> {
			if (Phone.game().world == race) {
				Phone.tap(320, 180);
			}
			return Phone.game().world instanceof GameScreen && Phone.game().getState() == 9;
		});
		screen = (GameScreen) Phone.game().world;
	}

	@Test
	public void tutorialAndProgress() {
		screen = Phone.toMainMenu();
		player = SaveData.getInstance();

		// step 0: the map's entry starts the warm-up race, type 0 on track 2 with car 17; an earlier
		// race left to the main menu does not change where a finished one lands
		RaceScene.confirmChoice = 1;
		Phone.key(Phone.FIRE);
		RaceScene first = race();
		RaceScene race = first;
		assertEquals(2, race.trackIndex);
		assertEquals(0, race.gameMode);
		assertEquals(17, player.currentCar);
		assertEquals(5, race.opponents.length);
		int money = player.money;
		// One unit short of laps × segmentLength, so the player crosses the line on the next
		// update, ahead of all five opponents.
		race.playerCar.distance = (short) (race.playerCar.laps * race.playerCar.track.segmentLength() - 1);
		Phone.waitFor("the finish", 20000, () -> first.state == 8);
		assertEquals(0, race.playerCar.rank);
		assertEquals(1, race.result);
		for (int i = 0; i < 5; i++) {
			assertTrue(race.opponents[i].finishTime > race.playerCar.finishTime);
		}
		// The pay is the track's column 10 value times 10000; a value of 5 pays 50000.
		assertEquals("a new track pays in full", money + Phone.game().trackData[2][10] * 10000, player.money);
		Phone.waitFor("the ranking", 10000, () -> first.state == 9);
		backFrom(race);
		waitState(6);
		money = player.money;

		// the map's dialogs, dismissed by key or tap
		dialogSays(85);
		assertEquals(0, screen.selection);
		Phone.key(Phone.RIGHT);
		assertEquals("the map stays on its track", 0, screen.selection);
		Phone.key(Phone.FIRE);
		dialogSays(86);
		Phone.tap(300, 150);
		dialogSays(87);
		// The 1500000 is paid while dialog 86 gives way to 87.
		assertEquals(money + 1500000, player.money);
		Phone.key(Phone.FIRE);
		// step 5 opens the garage on car 5, step 6 waits until it is bought
		waitState(7);
		assertEquals(5, screen.selection);
		assertEquals(6, player.tutorialStep);
		Phone.key(Phone.FIRE);
		Phone.key(Phone.FIRE);
		// After the two FIREs, car 5's first entry reads 1.
		assertEquals(1, player.cars[5][0]);
		Phone.key(Phone.FIRE);
		dialogSays(88);
		Phone.key(Phone.FIRE);
		dialogSays(89);
		Phone.tap(40, 320);

		// step 8: the second race, the overtake duel on track 0, won by holding the lead
		race = race();
		assertEquals(9, player.tutorialStep);
		assertEquals(1, race.gameMode);
		assertEquals(0, race.trackIndex);
		// A push of 6 is enough to hold the lead to the end.
		race.playerCar.distance += 6;
		RaceScene second = race;
		Phone.waitFor("the result", 20000, () -> second.state == 8);
		assertEquals(1, race.result);
		backFrom(race);
		waitState(6);
		dialogSays(90);
		assertEquals(6, player.currentCar);
		assertEquals(1, player.cars[6][0]);
		// losing the step 9 race retries it: 23 tells, 24 rewinds to 7 in the garage on car 5
		player.tutorialStep = 9;
		// Result 2 is a loss.
		raceEnds(0, 2, 0);
		assertEquals(23, player.tutorialStep);
		waitState(6);
		dialogSays(117);
		Phone.key(Phone.FIRE);
		waitState(7);
		assertEquals(7, player.tutorialStep);
		assertEquals(5, screen.selection);

		// losing the step 15 race: 25 tells, 26 rewinds to 14 on track 1 at difficulty 2
		player.tutorialStep = 15;
		raceEnds(1, 2, 0);
		assertEquals(25, player.tutorialStep);
		dialogSays(117);
		Phone.key(Phone.FIRE);
		waitState(7);
		assertEquals(14, player.tutorialStep);
		assertEquals(1, screen.trackIndex);
		assertEquals(2, screen.gameMode);

		// past the tutorial a win unlocks the next track and says so; the last one says all are done
		player.tutorialDone = true;
		player.tutorialStep = 22;
		// A win on track 2 with 2 unlocked moves the unlock, and the selection, on to 3.
		player.unlockedTrack = 2;
		raceEnds(2, 1, 0);
		waitState(6);
		assertEquals(3, player.unlockedTrack);
		assertEquals(3, screen.selection);
		assertEquals(Util.format(121, Util.getText(Phone.game().trackData[3][13])), Phone.text(screen.getWidget("msgbox").find("ta0")));
		Phone.key(Phone.FIRE);
		assertFalse(screen.isMessageShown());
		// Track 11 is the last of the 12 tracks, so a win there reports all tracks cleared.
		player.unlockedTrack = 11;
		raceEnds(11, 1, 1);
		waitState(2);
		Phone.waitFor("the menu", 3000, () -> screen.getWidget("mainmenu").isVisible());
		assertTrue(player.allTracksCleared);
		assertEquals(Util.getText(123), Phone.text(screen.getWidget("msgbox").find("ta0")));
	}
}
