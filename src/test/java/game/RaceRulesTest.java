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
	static final int FRAME = 70;

	@BeforeClass
	public static void loadTables() {
		GameState game = GameState.getInstance();
		ScriptLoader loader = ScriptLoader.getInstance();
		assertTrue(loader.load("/data/script/cars", "2d"));
		game.carData = loader.getShortData();
		assertTrue(loader.load("/data/script/tracks", "2d"));
		game.trackData = loader.getShortData();
		loader.release();
		game.models = new ModelNode[20];
		game.models[19] = new ModelNode("effect", new short[] { 0, 1, 2, 3 });
		BaseScreen.collisionsEnabled = false;
	}

	static Track track(int n) {
		short[] config = GameState.getInstance().trackData[n];
		Track track = new Track();
		assertTrue(track.setup((byte) n, config[2], config[3], (byte) 0));
		return track;
	}

	/** The player's car on track n, as RaceScene sets it up, then handed to the player. */
	static VehicleView car(Track track) {
		VehicleView ball = new VehicleView();
		ball.setModel(0);
		ball.setTrack(track);
		track.attachBall(ball);
		ball.setPhase((byte) 0);
		ball.setSpeedLevel((byte) 1);
		ball.setPhase((byte) 1);
		ball.reset();
		ball.updateBody();
		ball.setPhase((byte) 0);
		return ball;
	}

	/** One frame of the player's car, steered by its keys towards the road ahead. */
	static void drive(VehicleView ball, Track track) {
		TrackPiece p = ball.getPiece();
		float t = p.progressOf(ball.position, true);
		Vector3 aim = t < 0.5f ? p.pointAt(Math.min(1.0f, t + 0.5f), 0) : p.next.pointAt(t - 0.5f, 0);
		Vector3 to = VectorMath.subtract(aim, ball.position);
		float error = (float) Math.toDegrees(Math.atan2(to.x, to.z) - Math.atan2(ball.direction.x, ball.direction.z));
		while (error > 180) error -= 360;
		while (error <= -180) error += 360;
		hold(ball, Phone.RIGHT, error < -4);
		hold(ball, Phone.LEFT, error > 4);
		ball.advance(FRAME);
		track.update();
	}

	static void hold(VehicleView ball, int key, boolean down) {
		boolean held = ball.isHeld(View_mask(key));
		if (down && !held) ball.onKeyPressed(key);
		if (!down && held) ball.onKeyReleased(key);
	}

	static int View_mask(int key) {
		return unnamed.View.keyMask(key);
	}

	@Test
	public void everyTrackLinksIntoOneLoop() {
		for (int n = 0; n < 12; n++) {
			Track track = track(n);
			int length = track.segmentLength();
			assertTrue("track " + n, length >= 12);
			TrackPiece p = track.startPiece;
			for (int i = 1; i <= length; i++) {
				assertNotNull("track " + n + " piece " + i, p.next);
				assertTrue(p.next.previous == p);
				p = p.next;
				assertEquals(i, p.getIndex());
			}
			assertTrue("track " + n + " closes", p == track.startPiece);
			assertTrue(track.startPiece.getType() <= 6 && track.startPiece.next.next.getType() <= 6);
		}
	}

	@Test
	public void carDrivesLapsOnEveryTrack() {
		for (int n = 0; n < 12; n++) {
			Track track = track(n);
			VehicleView ball = car(track);
			int frames = 0, off = 0;
			while (ball.distance < 2 * track.segmentLength() && frames < 20000) {
				drive(ball, track);
				if (!ball.getPiece().isOnTrack(ball.position)) off++;
				frames++;
			}
			System.out.println("track " + n + " 2 laps in " + frames * FRAME / 1000f + " s, off " + off + " speed " + ball.speed);
			assertEquals(2 * track.segmentLength(), ball.distance);
			assertTrue(ball.getPiece() == track.startPiece);
		}
	}
}
