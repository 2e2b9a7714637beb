package game;

import javax.microedition.m3g.Graphics3D;

import unnamed.ModelNode;
import unnamed.Vector3;
import unnamed.View;

/** SKELETON */
public class PhysicsBody extends View {
	public float speed, speedLimit, steerAngle, steerRate, maxSteer, acceleration, topSpeed, baseTopSpeed, reverseSpeed;
	public Vector3 position = new Vector3(), direction = new Vector3(0, 0, -1), forward = new Vector3(0, 0, -1), up = Vector3.UP.copy(), moveDirection = new Vector3(0, 0, -1);
	public Transform transform = new Transform();
	public TrackPiece piece;
	public Track track;
	public short distance;
	public boolean wrongWay, crashed;
	public int timeLimit, timerDelay, finishTime;
	public byte rank, bodyType;
	public short[] attributes;
	public ModelNode effectModel;

	public static final class Transform {
		public Vector3 position = new Vector3(), direction = new Vector3(), up = Vector3.UP.copy();
		public void update() { }
	}

	public void advance(int dt) { }
	public void updateBody() { }
	public void updateWheels() { }
	public void render(Graphics3D g3d) { }
	public void release() { }
	public void reset() { }
	public void setTrack(Track t) { track = t; }
	public void setSpeedLevel(byte b) { }
	public void place(int car, int speed) { }
	public void attachTo(TrackPiece p, int lane) { }
	public String name() { return ""; }
	public int totalDistance() { return 0; }
	public Vector3 getPosition() { return position; }
	public Vector3 getHeading() { return position; }
	public Vector3 getForward() { return forward; }
	public TrackPiece getPiece() { return piece; }
	public float getSpeed() { return speed; }
	public void setSpeed(float s) { speed = s; }
	public byte getMotionState() { return 0; }
	public void setMotionState(byte s) { }
	public void setSliding(boolean s) { }
	public void turn(float deg) { }
	public void move(float d) { }
	public void updateDistance(int dt) { }
	public void placeOnTrack(float pos, float heading) { }
	public void setupModel(int id) { }
}
