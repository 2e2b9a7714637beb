package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Test;

/**
 * The chase and the losses of each race type through the real RaceScene in the MIDlet, each to its
 * result and back to the game screen (the tutorial's races, TutorialTest, win the other two). Where the real-time race would take minutes, the test moves the race on by
 * its numbers (the car's distance, the race timer) and lets RaceScene do the rest.
 */
public class RaceTest {
	private RaceScene race;

	/**
	 * Gets to a settled game screen from wherever the last test left the MIDlet: no world yet goes
	 * through the main menu, and any other world goes through state 11. Only then are the race's
	 * kind, mode and track set.
	 */
	private RaceScene start(int mode, int track) {
		if (Phone.game().world == null) {
			Phone.toMainMenu();
		} else if (!(Phone.game().world instanceof GameScreen)) {
			Phone.game().setState((byte) 11);
		}
		Phone.waitFor("the game screen", 10000, () -> Phone.game().world instanceof GameScreen && Phone.game().getState() == 9);
		GameScreen screen = (GameScreen) Phone.game().world;
		screen.kind = 0;
		screen.gameMode = (byte) mode;
		screen.trackIndex = (byte) track;
		SaveData player = SaveData.getInstance();
		// The tutorial is marked past, as TutorialTest does with step 22, so the chosen mode and
		// track are raced.
		player.currentCar = 0;
		player.tutorialDone = true;
		player.tutorialStep = 22;
		Phone.game().setState((byte) 12);
		Phone.waitFor("the race", 10000, () -> Phone.game().world instanceof RaceScene && Phone.game().getState() == 9);
		race = (RaceScene) Phone.game().world;
		return race;
	}

	private void waitRaceState(int s, long ms) {
		Phone.waitFor("race state " + s + " (now " + race.state + ")", ms, () -> race.state == s);
	}

	/** Taps through the result (and the ranking) back to a game screen; returns its result. */
	private int backToMap() {
		Phone.waitFor("the game screen", 15000, () -> {
			if (Phone.game().world == race) {
				// Taps only while the race is still the world, so no stray tap lands on the new
				// game screen.
				Phone.tap(320, 180);
			}
			return Phone.game().world instanceof GameScreen && Phone.game().getState() == 9;
		});
		return Phone.game().world.result;
	}

	/**
	 * The timer is private to RaceScene, so reflection sets it. The value is in milliseconds.
	 */
	private void setTimer(int ms) throws Exception {
		Field timer = RaceScene.class.getDeclaredField("timer");
		timer.setAccessible(true);
		timer.setInt(race, ms);
	}

	@Test
	public void chaseRunsOutTheClock() throws Exception {
		start(2, 0);
		waitRaceState(5, 5000);
		waitRaceState(6, 15000);
		waitRaceState(7, 20000);
		assertEquals(0, race.playerCar.rank);
		// 1.5 s left lets the clock run out within the 5 s wait, while the player still leads
		// (rank counts from 0).
		setTimer(1500);
		waitRaceState(8, 5000);
		assertEquals(1, race.result);
		assertEquals(1, backToMap());
	}

	@Test
	public void losses() throws Exception {
		// race: an opponent is ahead at the finish
		start(0, 1);
		waitRaceState(7, 10000);
		race.opponents[4].distance = 100;
		// One unit short of two segment lengths, the finish distance for a two-lap race, so the
		// car finishes on the next update.
		race.playerCar.distance = (short) (2 * race.playerCar.track.segmentLength() - 1);
		waitRaceState(8, 20000);
		assertEquals(1, race.playerCar.rank);
		// Result 1 is a win and 2 a loss; rank 1 is second place.
		assertEquals(2, race.result);
		assertEquals(2, backToMap());

		// overtake: the time runs out behind
		start(1, 1);
		waitRaceState(7, 20000);
		race.opponents[0].distance = 100;
		setTimer(1500);
		waitRaceState(8, 5000);
		assertEquals(2, race.result);
		assertEquals(2, backToMap());

		// chase: 10 s behind
		start(2, 1);
		waitRaceState(7, 30000);
		race.opponents[0].distance = 100;
		// 9 s is still short of the 10 s gap, so the race must still be on; the 3 s wait then sees
		// the loss.
		Phone.sleep(9000);
		assertEquals(7, race.state);
		waitRaceState(8, 3000);
		assertEquals(2, race.result);
		assertEquals(2, backToMap());
	}
}
