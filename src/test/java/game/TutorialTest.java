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

	@Test
	public void tutorialAndProgress() {
		screen = Phone.toMainMenu();
		player = SaveData.getInstance();
		// losing the step 9 race retries it: 23 tells, 24 rewinds to 7 in the garage on car 5
		player.tutorialStep = 9;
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
		player.unlockedTrack = 2;
		raceEnds(2, 1, 0);
		waitState(6);
		assertEquals(3, player.unlockedTrack);
		assertEquals(3, screen.selection);
		assertEquals(Util.format(121, Util.getText(Phone.game().trackData[3][13])), Phone.text(screen.getWidget("msgbox").find("ta0")));
		Phone.key(Phone.FIRE);
		assertFalse(screen.isMessageShown());
		player.unlockedTrack = 11;
		raceEnds(11, 1, 1);
		waitState(2);
		Phone.waitFor("the menu", 3000, () -> screen.getWidget("mainmenu").isVisible());
		assertTrue(player.allTracksCleared);
		assertEquals(Util.getText(123), Phone.text(screen.getWidget("msgbox").find("ta0")));

		// the tutorial from step 1 (after the warm-up race of step 0) to its second race: the map's
		// dialogs, dismissed by key or tap
		Phone.key(Phone.FIRE);
		assertFalse(screen.isMessageShown());
		player.tutorialDone = false;
		player.tutorialStep = 1;
		player.money = 0;
		player.cars[5][0] = 0;
		Phone.key(Phone.FIRE);
		waitState(6);
		dialogSays(85);
		assertEquals(0, screen.selection);
		Phone.key(Phone.RIGHT);
		assertEquals("the map stays on its track", 0, screen.selection);
		Phone.key(Phone.FIRE);
		dialogSays(86);
		Phone.tap(300, 150);
		dialogSays(87);
		assertEquals(1500000, player.money);
		Phone.key(Phone.FIRE);
		// step 5 opens the garage on car 5, step 6 waits until it is bought
		waitState(7);
		assertEquals(5, screen.selection);
		assertEquals(6, player.tutorialStep);
		Phone.key(Phone.FIRE);
		Phone.key(Phone.FIRE);
		assertEquals(1, player.cars[5][0]);
		Phone.key(Phone.FIRE);
		dialogSays(88);
		Phone.key(Phone.FIRE);
		dialogSays(89);
		Phone.tap(40, 320);
		Phone.waitFor("the step 8 race", 3000, () -> player.tutorialStep == 9);
		Phone.waitFor("the race", 10000, () -> Phone.game().world instanceof RaceScene);
	}
}
