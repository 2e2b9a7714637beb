package game;

import javax.microedition.m3g.Graphics3D;

import unnamed.ModelNode;
import unnamed.Util;
import unnamed.Vector3;
import unnamed.VectorMath;
import unnamed.View;

/**
 * A car: its pose, speed, boost gauge and progress along the chain of track pieces. On its own
 * (advance) it drives its lane of the piece chain: an opponent, or the player's car while the
 * player does not steer (VehicleView phase 1). VehicleView adds the player's steering.
 *
 * Headings are as TrackPiece's: direction (sin a, 0, cos a); turning by a positive angle turns
 * right. The boost gauge holds 60000 a bar, 180000 full: the player's fills while
 * driving (a bar in 15 s); a boost (motion state 7) spends one bar in 3 s at 1.3 times the top
 * speed. Motion states: 0 coasting, 1 driving, 2 braking (a drift: the car slides and turns
 * half as much again), 4 and 5 at the steering limit right
 * and left, 7 boosting.
 */
public class PhysicsBody extends View
{
	/** Top speed of a boost, times the normal one. */
	private static final float BOOST = 1.3f;
	/** Gauge filled a millisecond of driving, and spent a millisecond of boost. */
	private static final int FILL_RATE = 4, SPEND_RATE = 20;
	/** A sliding car turns this much more. */
	private static final float DRIFT = 1.5f;
	/** Side offset of the two lanes. */
	private static final float LANE = 6.0f;
	/** The most the player's car drives on its own, below any opponent's boost. */
	private static final float AUTO_SPEED = 30.0f;

	public float speed, speedLimit, steerAngle, steerRate, maxSteer, acceleration, topSpeed, baseTopSpeed, reverseSpeed;
	public Vector3 position = new Vector3(), direction = Vector3.DEFAULT_DIRECTION.copy(), forward = Vector3.DEFAULT_DIRECTION.copy(),
		up = Vector3.UP.copy(), moveDirection = Vector3.DEFAULT_DIRECTION.copy();
	public Transform transform = new Transform();
	public TrackPiece piece;
	public Track track;
	/** Pieces passed since the start piece (a lap is track.segmentLength()); falls driving the wrong way. */
	public short distance;
	public boolean wrongWay, crashed;
	/** finishTime is the race time when the laps were done, 0 before. */
	public int boostGauge, shortcutDelay, finishTime;
	public byte rank, bodyType;
	public short[] attributes;
	public ModelNode effectModel;
	/** Laps of the race: the distance that finishes it is laps * track.segmentLength(). */
	public int laps = 1;

	private int car;
	private ModelNode model;
	private byte motion;
	private boolean sliding;
	private int boostEnd;
	private int clock;

	// the lane driven on its own: the piece, the fraction along it and the side offset
	private TrackPiece lanePiece;
	private float laneT, laneOffset;
	// the pose follows the lane until the body is steered (placeOnTrack)
	private boolean onLane;
	// steered since the lane was last set: the lane is taken up again from lastPosition
	private boolean steered;
	private final Vector3 lastPosition = new Vector3();

	/** Where the model is drawn: a copy of the pose, synced by updateBody(). */
	public static final class Transform
	{
		public Vector3 position = new Vector3(), direction = Vector3.DEFAULT_DIRECTION.copy(), up = Vector3.UP.copy();
		public float yaw;

		/** Recomputes the yaw from direction. */
		public void update()
		{
			yaw = (float)Math.toDegrees(Math.atan2(direction.x, direction.z));
		}
	}

///////////////////////////////////////////////////////////////////////////////////
// set up

	/** An opponent: car (row of the car table) driving its lane at speed (world units a second). */
	public void place(int car, int speed)
	{
		// Column 3 of the car row sets the acceleration: 100 gives 57.9.
		attributes = GameState.getInstance().carData[car];
		acceleration = attributes[3] * 0.579f;
		topSpeed = baseTopSpeed = speedLimit = speed;
		setupModel(car);
		// reset leaves motion 0, so the opponent is set to driving after it.
		reset();
		motion = 1;
	}

	public void setTrack(Track t)
	{
		track = t;
		GameState game = GameState.getInstance();
		// Without a world or track data the race stays at one lap.
		if (game.world != null && game.trackData != null)
			laps = game.trackData[game.world.trackIndex][7];
	}

	/** Puts the body in the middle of p on lane 0 (left) or 1 (right); distance becomes p's index. */
	public void attachTo(TrackPiece p, int lane)
	{
		piece = lanePiece = p;
		laneT = p.getStartPos();
		// Positive offsets lie to the right, so lane 0 takes the negative one.
		laneOffset = lane == 0 ? -LANE : LANE;
		distance = p.getIndex();
		steered = false;
		lanePose();
		updateBody();
	}

	/**
	 * Puts the body on its piece, the fraction pos along it, heading heading degrees, or the
	 * opposite if direction (set by the caller) points back along the piece.
	 */
	public void placeOnTrack(float pos, float heading)
	{
		lanePiece = piece;
		laneT = pos;
		laneOffset = 0.0f;
		onLane = true;
		steered = false;
		position = piece.pointAt(pos, 0.0f);
		Vector3 d = TrackPiece.heading(heading);
		// The caller's direction only chooses the sense: a heading pointing against it is
		// reversed.
		direction = d.dot(direction) < 0.0f ? VectorMath.scale(d, -1.0f) : d;
		moveDirection = direction;
		updateBody();
	}

	/** The car's model: car is the row of the car table. */
	public void setupModel(int id)
	{
		car = id;
		// Column 11 of the car row picks the model variant; without attributes the id itself is
		// used.
		model = new ModelNode("car" + id, new short[] { attributes != null ? attributes[11] : (short)id });
		model.init();
		speedLimit = baseTopSpeed;
	}

	/** Stops the body where it is: no speed, not boosting or sliding, time and result cleared. */
	public void reset()
	{
		speed = 0.0f;
		steerAngle = 0.0f;
		topSpeed = baseTopSpeed;
		motion = 0;
		sliding = false;
		crashed = false;
		finishTime = 0;
		clock = 0;
	}

	/** 1 drives normally; 7 boosts (while the gauge holds a bar). */
	public void setSpeedLevel(byte level)
	{
		setMotionState(level);
	}

	public void release()
	{
		model = null;
		effectModel = null;
		piece = lanePiece = null;
		track = null;
	}

///////////////////////////////////////////////////////////////////////////////////
// driving

	/** Drives the lane on its own for timeDelta ms, following the piece chain. */
	public void advance(int timeDelta)
	{
		if (lanePiece == null)
			return;
		// clock counts the body's own time since reset, and finishTime is taken from it.
		clock += timeDelta;
		// This must run before the step, so a steered body goes on from where it was drawn rather
		// than from its old lane.
		takeUpLane();

		// The player's car cruises at half its top speed, capped: top 100 gives min(50, 30) = 30.
		// An opponent that is not braking or boosting boosts once its gauge holds 60000.
		if (bodyType == 1)
		{
			// the player's car on its own (intros, after the finish) cruises and keeps its gauge
			setMotionState((byte)1);
			topSpeed = Math.min(baseTopSpeed * 0.5f, AUTO_SPEED);
		}
		else if (motion != 7 && motion != 2 && boostGauge >= 60000)
			// an opponent's full bar of gauge goes into a boost
			setMotionState((byte)7);
		else if (motion == 0)
			motion = 1;
		updateSpeed(timeDelta);

		float step = speed * timeDelta / 1000.0f;
		// Leftover travel carries into the next piece, so a long frame can cross several pieces.
		// Each crossing counts one distance, and finishTime is set only once.
		while (step > 0.0f)
		{
			float length = lanePiece.laneLength(laneOffset);
			float rest = (1.0f - laneT) * length;
			if (step < rest)
			{
				laneT += step / length;
				break;
			}
			step -= rest;
			laneT = 0.0f;
			lanePiece = piece = lanePiece.next;
			distance++;
			if (finishTime == 0 && track != null && distance >= laps * track.segmentLength())
				finishTime = clock;
		}
		lanePose();
		// A body driving its own lane always follows the chain forward.
		wrongWay = false;
	}

	/**
	 * The speed for the next timeDelta ms by the motion state: driving accelerates to the top
	 * speed, braking slows to a stop, a boost raises the top speed until a bar of the gauge is
	 * spent. The gauge fills while driving.
	 */
	public void updateSpeed(int timeDelta)
	{
		float dt = timeDelta / 1000.0f;
		if (motion == 7)
		{
			// A boost accelerates at twice the driving rate (which is half the acceleration).
			if (speed < topSpeed)
				speed = Math.min(topSpeed, speed + acceleration * 2.0f * dt);
			// 20 a millisecond spends a 60000 bar in 3000 ms. Driving fills 4 a millisecond, so a
			// bar in 15000 ms.
			boostGauge -= timeDelta * SPEND_RATE;
			if (boostGauge <= boostEnd)
			{
				boostGauge = boostEnd;
				setMotionState((byte)1);
			}
		}
		else if (motion == 2)
		{
			speed -= acceleration * 0.5f * dt;
			if (speed < 0.0f)
				speed = 0.0f;
		}
		else if (motion != 0)
		{
			// Below the top speed the car gains half its acceleration a second; above it, it loses
			// the whole acceleration.
			if (speed < topSpeed)
				speed += acceleration * 0.5f * dt;
			else
				speed -= acceleration * dt;
		}

		if (motion != 7 && speed > 0.0f && bodyType == 1)
		{
			boostGauge += timeDelta * FILL_RATE;
			if (boostGauge > 180000)
				boostGauge = 180000;
		}
		// After a boost the top speed drops back, and speed eases down rather than snapping.
		// Coasting (0) keeps its speed.
		if (speed > topSpeed && motion != 0)
			speed = Math.max(topSpeed, speed - acceleration * dt);
	}

	/** Moves along moveDirection by d. */
	public void move(float d)
	{
		steer();
		position = VectorMath.add(position, VectorMath.scale(moveDirection, d));
	}

	/** Turns the heading by deg degrees, positive to the right; half as much again while sliding. */
	public void turn(float deg)
	{
		steer();
		// The angle is subtracted because right turns lower the heading. Heading 90 turned 10
		// gives 80, or 75 while sliding.
		float a = (float)Math.toDegrees(Math.atan2(direction.x, direction.z)) - (sliding ? deg * DRIFT : deg);
		direction = TrackPiece.heading(a);
	}

	public byte getMotionState() { return motion; }

	/** Entering 7 starts a boost that ends when a bar is spent; 4 and 5 do not end a boost. */
	public void setMotionState(byte s)
	{
		// While boosting, the steering-limit states and a repeated 7 leave the boost and boostEnd
		// as they are.
		if (motion == 7 && (s == 4 || s == 5 || s == 7))
			return;
		if (s == 7)
		{
			// A gauge of 150000 ends the boost at 90000. Below one bar the boost spends what is
			// left, down to 0.
			boostEnd = boostGauge - 60000;
			if (boostEnd < 0)
				boostEnd = 0;
			topSpeed = baseTopSpeed * BOOST;
		}
		else
			topSpeed = baseTopSpeed;
		motion = s;
	}

	public void setSliding(boolean s) { sliding = s; }

///////////////////////////////////////////////////////////////////////////////////
// the model

	/** Syncs the drawn pose (transform, model) with position and direction. */
	public void updateBody()
	{
		// A body still on its lane snaps to the lane before the pose is copied.
		if (onLane && !steered && lanePiece != null)
			lanePose();
		// takeUpLane resumes the lane from this point after steering.
		lastPosition.copyFrom(position);
		forward = direction.copy();
		transform.position.copyFrom(position);
		transform.direction.copyFrom(direction);
		transform.up.copyFrom(up);
		transform.update();
		if (model != null)
		{
			model.position.copyFrom(position);
			// The model is turned by the difference, so it ends at the transform's yaw.
			model.rotate(transform.yaw - model.getAngle());
		}
	}

	/** The effects model shows the boost (part 0) and the slide (part 1) at the car. */
	public void updateEffects()
	{
		if (effectModel != null)
		{
			effectModel.position.copyFrom(position);
			effectModel.setFlag(0, motion == 7);
			effectModel.setFlag(1, sliding);
		}
	}

	public void render(Graphics3D g3d)
	{
		if (model != null)
			model.render(g3d);
		if (effectModel != null && (motion == 7 || sliding))
			effectModel.render(g3d);
	}

///////////////////////////////////////////////////////////////////////////////////
// accessors

	/** The car's name text. */
	public String name() { return Util.getText(39 + car); }

	/** The top of the speed readout: the boosted top speed as displaySpeed() shows it. */
	public int topDisplaySpeed() { return (int)(baseTopSpeed * BOOST * 1.728f) + 1; }

	public Vector3 getPosition() { return position; }

	public Vector3 getForward() { return forward; }

	public TrackPiece getPiece() { return piece; }

	public float getSpeed() { return speed; }

	public void setSpeed(float s) { speed = s; }

///////////////////////////////////////////////////////////////////////////////////
// private

	private void steer()
	{
		// Any steering leaves the lane pose until the lane is set again.
		steered = true;
		onLane = false;
	}

	// after being steered (or moved by Track.update), the lane goes on from where the car is
	private void takeUpLane()
	{
		if (steered)
		{
			lanePiece = piece;
			// The clamped progress of the last drawn point is used, and the lane goes back to the
			// centre line.
			laneT = piece.progressOf(lastPosition, true);
			laneOffset = 0.0f;
			steered = false;
		}
		else if (piece != lanePiece)
		{
			// A body that crossed into the next piece starts at its beginning; any other piece is
			// entered at its middle.
			laneT = piece == lanePiece.next ? 0.0f : piece.getStartPos();
			lanePiece = piece;
		}
	}

	private void lanePose()
	{
		position = lanePiece.pointAt(laneT, laneOffset);
		direction = TrackPiece.heading(lanePiece.headingAt(laneT));
		moveDirection = direction;
	}
}
