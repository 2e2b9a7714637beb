/*
 * Builds tracks and cars straight from the script tables, without the MIDlet, and steps them at a
 * fixed FRAME of 70 ms. The tests check that tracks link into loops, lap counting, wrong way, the
 * shortcut and its cooldown, sliding at the edge, opponents' laps, ranking, cameras and contact.
 * loadTables fills the GameState singleton with the car and track tables, which track() and car()
 * read in every test. The static collisionsEnabled flag stays false so cars pass through each
 * other; only the contact test turns it on, and it restores the flag in finally. drive() is a
 * small steering loop that holds LEFT or RIGHT towards a point half a piece ahead.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

import unnamed.ModelNode;
import unnamed.ScriptLoader;
import unnamed.Vector3;
import unnamed.VectorMath;

/**
 * The race's rules on Track, TrackPiece, PhysicsBody and VehicleView, without the MIDlet: the
 * tracks link into loops, the player's car drives (by its keys) from piece to piece and counts
 * laps, wrong way, the shortcut, the slide off the edge, and the opponents' own laps.
 */
public class RaceRulesTest {
	/**
	 * Milliseconds per advance step; it also bounds finish times as frames * FRAME.
	 */
	static final int FRAME = 70;

	@BeforeClass
	public static void loadTables() {
		GameState game = GameState.getInstance();
		ScriptLoader loader = ScriptLoader.getInstance();
		// Both tables must load before release. getShortData is read after each load, because the
		// loader keeps only the latest table.
		assertTrue(loader.load("/data/script/cars", "2d"));
		game.carData = loader.getShortData();
		assertTrue(loader.load("/data/script/tracks", "2d"));
		game.trackData = loader.getShortData();
		loader.release();
		game.models = new ModelNode[20];
		game.models[19] = new ModelNode("effect", new short[] { 0, 1, 2, 3 });
		// Off by default so the tests' cars never push each other; only the contact test turns it
		// on.
		BaseScreen.collisionsEnabled = false;
	}

	static Track track(int n) {
		short[] config = GameState.getInstance().trackData[n];
		Track track = new Track();
		// Entries 2 and 3 of the track's row go to setup; a table that fails setup fails the test
		// here.
		assertTrue(track.setup((byte) n, config[2], config[3], (byte) 0));
		return track;
	}

	/** The player's car on track n, as RaceScene sets it up, then handed to the player. */
	static VehicleView car(Track track) {
		VehicleView playerCar = new VehicleView();
		playerCar.setModel(0);
		playerCar.setTrack(track);
		track.attachVehicle(playerCar);
		// The phase calls keep this order: speed level 1 is set in phase 0, and reset and
		// updateBody run in phase 1 before the car returns to phase 0.
		playerCar.setPhase((byte) 0);
		playerCar.setSpeedLevel((byte) 1);
		playerCar.setPhase((byte) 1);
		playerCar.reset();
		playerCar.updateBody();
		playerCar.setPhase((byte) 0);
		return playerCar;
	}

	/** One frame of the player's car, steered by its keys towards the road ahead. */
	static void drive(VehicleView playerCar, Track track) {
		TrackPiece p = playerCar.getPiece();
		float t = p.progressOf(playerCar.position, true);
		// Aims half a piece ahead: at t = 0.3 it aims at 0.8 on the same piece, and at t = 0.7 at
		// 0.2 on the next piece.
		Vector3 aim = t < 0.5f ? p.pointAt(Math.min(1.0f, t + 0.5f), 0) : p.next.pointAt(t - 0.5f, 0);
		Vector3 to = VectorMath.subtract(aim, playerCar.position);
		// Heading error is the bearing to the aim point minus the car's heading, both from
		// atan2(x, z), normalized into (-180, 180]; 190 becomes -170.
		float error = (float) Math.toDegrees(Math.atan2(to.x, to.z) - Math.atan2(playerCar.direction.x, playerCar.direction.z));
		while (error > 180) error -= 360;
		while (error <= -180) error += 360;
		// A 4-degree dead band leaves both keys up when the error is small; a negative error holds
		// RIGHT.
		hold(playerCar, Phone.RIGHT, error < -4);
		hold(playerCar, Phone.LEFT, error > 4);
		playerCar.advance(FRAME);
		track.update();
	}

	static void hold(VehicleView playerCar, int key, boolean down) {
		// Sends a press or release only when the wanted state differs, so a held key is not
		// pressed again each frame.
		boolean held = playerCar.isHeld(unnamed.View.keyMask(key));
		if (down && !held) playerCar.onKeyPressed(key);
		if (!down && held) playerCar.onKeyReleased(key);
	}

	@Test
	public void everyTrackLinksIntoOneLoop() {
		for (int n = 0; n < 12; n++) {
			Track track = track(n);
			int length = track.segmentLength();
			assertTrue("track " + n, length >= 12);
			TrackPiece p = track.startPiece;
			// After length steps the walk must be back at the start piece, so the start piece's
			// own index equals the length; with 12 pieces the indexes read 1 to 11, then 12 at the
			// start.
			for (int i = 1; i <= length; i++) {
				assertNotNull("track " + n + " piece " + i, p.next);
				assertTrue(p.next.previous == p);
				p = p.next;
				assertEquals(i, p.getIndex());
			}
			assertTrue("track " + n + " closes", p == track.startPiece);
			// Types up to 6 are what the shortcut test treats as straight pieces.
			assertTrue(track.startPiece.getType() <= 6 && track.startPiece.next.next.getType() <= 6);
		}
	}

	@Test
	public void carDrivesLapsOnEveryTrack() {
		for (int n = 0; n < 12; n++) {
			Track track = track(n);
			VehicleView playerCar = car(track);
			int frames = 0;
			int readout = playerCar.displaySpeed();
			// Distance counts pieces entered; the loop stops at two laps or 20000 frames.
			while (playerCar.distance < 2 * track.segmentLength() && frames++ < 20000) {
				drive(playerCar, track);
				assertTrue(playerCar.getPiece().isOnTrack(playerCar.position));
			}
			// the speed readout moves with the speed
			assertEquals((int) (playerCar.speed * 1.728), playerCar.displaySpeed());
			// The readout is speed * 1.728 truncated; speed 50 reads 86.
			assertTrue(playerCar.displaySpeed() > readout);
			// The loop stops as soon as the count reaches two laps, so it must equal that count
			// exactly and end on the start piece.
			assertEquals(2 * track.segmentLength(), playerCar.distance);
			assertTrue(playerCar.getPiece() == track.startPiece);
		}
	}

	@Test
	public void wrongWayCountsBack() {
		Track track = track(0);
		VehicleView playerCar = car(track);
		// Turned around, the car crosses backwards into the piece before the start, which drops
		// the distance to -1; the loop stops at the first change.
		playerCar.turn(180);
		for (int i = 0; i < 40 && playerCar.distance == 0; i++) {
			playerCar.advance(FRAME);
			track.update();
		}
		assertTrue(playerCar.wrongWay);
		assertEquals(-1, playerCar.distance);
		assertTrue(playerCar.getPiece() == track.startPiece.previous);
	}

	@Test
	public void shortcutJumpsBackToTheLastStraight() {
		Track track = track(2);
		VehicleView playerCar = car(track);
		TrackPiece straight = null;
		// Drives until the car is past the middle of a non-straight piece, remembering the last
		// straight it passed.
		while (playerCar.getPiece().getType() <= 6 || straight == null || playerCar.getPiece().progressOf(playerCar.position, true) < 0.5f) {
			if (playerCar.getPiece().getType() <= 6) straight = playerCar.getPiece();
			drive(playerCar, track);
		}
		// The shortcut takes away as many pieces as it jumps; from piece 9 back to straight 7, the
		// distance drops by 2.
		int jump = playerCar.getPiece().getIndex() - straight.getIndex();
		short distance = playerCar.distance;
		playerCar.onKeyPressed('0');
		playerCar.onKeyReleased('0');
		playerCar.advance(FRAME);
		assertTrue(jump > 0);
		assertTrue(playerCar.getPiece() == straight);
		assertEquals(distance - jump, playerCar.distance);
		assertTrue(VectorMath.subtract(playerCar.position, straight.getCenter()).length() < 6);
		assertTrue(straight.getDirection().dot(playerCar.direction) > 0.99f);

		// within the cooldown a second shortcut does nothing
		playerCar.speed = 80;
		// Speed 80 makes sure the car leaves the straight within 40 frames, so the second shortcut
		// can be seen to keep it on the later piece.
		for (int i = 0; i < 40 && playerCar.getPiece() == straight; i++) {
			drive(playerCar, track);
		}
		TrackPiece later = playerCar.getPiece();
		assertTrue(later != straight);
		playerCar.onKeyPressed('0');
		playerCar.onKeyReleased('0');
		playerCar.advance(FRAME);
		assertTrue(playerCar.getPiece() == later);
	}

	@Test
	public void offTheEdgeTheCarSlidesBack() {
		Track track = track(0);
		VehicleView playerCar = car(track);
		playerCar.speed = 60;
		// At speed 60 and turned 50 degrees, the car heads for the edge; it must lose speed below
		// 50 at least once, stay on its piece and end within about 37 degrees of the piece's
		// direction (dot > 0.8).
		playerCar.turn(50);
		boolean slid = false;
		for (int i = 0; i < 30; i++) {
			playerCar.advance(FRAME);
			track.update();
			assertTrue(playerCar.getPiece().isOnTrack(playerCar.position));
			slid |= playerCar.speed < 50;
		}
		assertTrue(slid);
		assertTrue(playerCar.getPiece().getDirection().dot(playerCar.direction) > 0.8f);

		// left alone through the curves, the slides take speed away and never add any
		Track curvy = track(1);
		// With no keys held on the curvy track for 1000 frames, speed must never pass topSpeed.
		playerCar = car(curvy);
		for (int i = 0; i < 1000; i++) {
			playerCar.advance(FRAME);
			curvy.update();
			assertTrue("speed " + playerCar.speed, playerCar.speed <= playerCar.topSpeed);
		}
	}

	@Test
	public void opponentsDriveTheirLapsAndFinish() {
		// Tracks 0, 3, 6 and 9.
		for (int n = 0; n < 12; n += 3) {
			Track track = track(n);
			PhysicsBody[] cars = new PhysicsBody[2];
			for (int i = 0; i < 2; i++) {
				cars[i] = new PhysicsBody();
				cars[i].place(i, 60);
				cars[i].setTrack(track);
				cars[i].laps = 2;
				cars[i].attachTo(track.startPiece.next, i);
				// Attached on the piece after the start, so each car has already entered one
				// piece.
				assertEquals(1, cars[i].distance);
			}
			int frames = 0;
			while (cars[0].finishTime == 0 || cars[1].finishTime == 0) {
				for (PhysicsBody c : cars) {
					boolean racing = c.finishTime == 0;
					c.advance(FRAME);
					assertTrue(c.getPiece().isOnTrack(c.position));
					// On its finishing frame a car must be on the start piece with exactly two
					// laps of distance, matching laps = 2.
					if (racing && c.finishTime != 0) {
						assertTrue(c.getPiece() == track.startPiece);
						assertEquals(2 * track.segmentLength(), c.distance);
					}
				}
				assertTrue(++frames < 5000);
			}
			for (PhysicsBody c : cars) {
				// A finish time is positive and at most the elapsed frames times FRAME.
				assertTrue(c.finishTime > 0 && c.finishTime <= frames * FRAME);
				assertFalse(c.name().length() == 0);
			}
		}
	}

	@Test
	public void rankingByDistanceThenByTheGapToTheNextPiece() throws Exception {
		Track track = track(0);
		RaceScene race = new RaceScene();
		race.playerCar = car(track);
		race.opponents = new PhysicsBody[2];
		float[] along = { 0.2f, 0.8f };
		for (int i = 0; i < 2; i++) {
			race.opponents[i] = new PhysicsBody();
			race.opponents[i].place(i, 60);
			race.opponents[i].attachTo(track.startPiece, 0);
			race.opponents[i].position = track.startPiece.pointAt(along[i], 0);
			race.opponents[i].distance = 0;
		}
		java.lang.reflect.Field rankings = RaceScene.class.getDeclaredField("rankings");
		rankings.setAccessible(true);
		// sortRanking reads this array: one row of two per car, three cars here.
		rankings.set(race, new short[3][2]);
		java.lang.reflect.Method sort = RaceScene.class.getDeclaredMethod("sortRanking");
		sort.setAccessible(true);
		// all on the same piece: the one nearer the next piece is ahead
		sort.invoke(race);
		// Ranks are zero-based: 1 means one car is ahead of the player.
		assertEquals(1, race.playerCar.rank);
		short[][] order = (short[][]) rankings.get(race);
		assertEquals(1, order[0][0]);
		assertEquals(2, order[1][0]);
		assertEquals(0, order[2][0]);
		// more pieces passed wins over any gap
		race.playerCar.distance = 1;
		sort.invoke(race);
		assertEquals(0, race.playerCar.rank);
		// Distance -1 puts the player behind both opponents at distance 0, so rank 2, last.
		race.playerCar.distance = -1;
		sort.invoke(race);
		assertEquals(2, race.playerCar.rank);
	}

	@Test
	public void theFirstRaceIsWinnableAgainstTheFastestField() {
		Track track = track(0);
		VehicleView playerCar = car(track);
		short[] config = GameState.getInstance().trackData[0];
		PhysicsBody[] field = new PhysicsBody[5];
		TrackPiece p = track.startPiece;
		for (int i = 0; i < 5; i++) {
			field[i] = new PhysicsBody();
			field[i].place(i, config[4] + 9);
			field[i].setTrack(track);
			field[i].laps = config[7];
			field[i].attachTo(p.next, i % 2);
			// Two opponents per piece: cars 0 and 1 start on the piece after the start, cars 2 and
			// 3 one further, and car 4 one more.
			if (i % 2 == 1) p = p.next;
		}
		// The player drives the track's lap count (entry 7); no opponent may have finished by
		// then.
		while (playerCar.distance < config[7] * track.segmentLength()) {
			for (PhysicsBody c : field) c.advance(FRAME);
			drive(playerCar, track);
		}
		for (PhysicsBody c : field) assertEquals(0, c.finishTime);
	}

	@Test
	public void camerasFollowTheCarAndTheKeys() {
		Track track = track(0);
		VehicleView playerCar = car(track);
		CarCamera chase = new CarCamera(playerCar);
		for (int i = 0; i < 60; i++) {
			drive(playerCar, track);
			chase.update();
		}
		// behind the car, 4 above the point it follows, looking along its way
		Vector3 back = VectorMath.subtract(chase.eye, playerCar.getPosition());
		// The eye is 4 above the followed point; the horizontal offset against forward must be
		// below -8, so the eye is behind the car.
		assertEquals(4.0f, back.y, 0.01f);
		back.y = 0;
		assertTrue(back.dot(playerCar.forward) < -8.0f);
		// lookAt holds the reversed view direction, which the free camera check below also assumes
		// by negating it.
		assertTrue(chase.lookAt.dot(playerCar.forward) < -0.9f);

		// the free camera: up moves it along its view, right turns it
		Scene3D free = new Scene3D((byte) 0);
		free.activate(true);
		Vector3 eye = free.eye.copy();
		Vector3 view = VectorMath.scale(free.lookAt, -1.0f);
		free.onKeyPressed(Phone.UP);
		free.update();
		free.onKeyReleased(Phone.UP);
		// One update with UP held moves the eye 10 along the view.
		assertTrue(VectorMath.subtract(free.eye, eye).matches(VectorMath.scale(view, 10.0f)));
		free.onKeyPressed(Phone.RIGHT);
		free.update();
		// One update with RIGHT turns the view 5 degrees; min(1, …) keeps acos from receiving a
		// value just above 1 through rounding.
		assertEquals(5.0f, (float) Math.toDegrees(Math.acos(Math.min(1.0f, -free.lookAt.dot(view)))), 0.01f);
	}

	@Test
	public void withCollisionsOnContactSharesTheSpeed() {
		Track track = track(0);
		VehicleView playerCar = car(track);
		PhysicsBody other = new PhysicsBody();
		// The other car is placed 4.2 ahead with the same distance and speed 10, against the
		// player's 60.
		other.position = VectorMath.add(playerCar.position, VectorMath.scale(playerCar.direction, 4.2f));
		other.distance = playerCar.distance;
		other.setSpeed(10.0f);
		RaceScene race = new RaceScene();
		race.opponents = new PhysicsBody[] { other };
		// The race holding the other car becomes the game's world for this step; both globals are
		// reset in finally so later tests run without collisions.
		GameState.getInstance().world = race;
		BaseScreen.collisionsEnabled = true;
		try {
			playerCar.speed = 60.0f;
			Vector3 before = playerCar.position.copy();
			playerCar.advance(FRAME);
			assertEquals(playerCar.speed, other.getSpeed(), 0.001f);
			assertTrue(playerCar.speed < 40.0f);
			assertTrue("the car does not move into the other", VectorMath.subtract(playerCar.position, before).length() < 3.0f);
		} finally {
			BaseScreen.collisionsEnabled = false;
			GameState.getInstance().world = null;
		}
	}
}
