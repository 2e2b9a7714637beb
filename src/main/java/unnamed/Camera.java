package unnamed;

import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Node;

/**
 * A view into the 3D scene. eye is the camera position; lookAt is the camera's back axis (it
 * looks along -lookAt, as an M3G camera looks along -Z); upVector its up. apply() hands the
 * vectors to the M3G camera node; updateTransform() reads the node's translation back into eye.
 */
public abstract class Camera extends View implements Layer {
	public Vector3 eye = new Vector3(0.0f, 0.0f, 0.0f);
	public Vector3 lookAt = Vector3.DEFAULT_DIRECTION.copy();
	public Vector3 upVector = Vector3.UP.copy();
	public byte mode;

	public javax.microedition.m3g.Camera camera;
	public Node node;

	private float pitch;

	protected Camera() {
		setup();
	}

	/** Creates the M3G camera node once. */
	public void setup() {
		// The node is created only once; calling setup again only reapplies the vectors.
		if (camera == null) {
			camera = new javax.microedition.m3g.Camera();
			node = camera;
		}
		apply();
	}

	public void setPerspective(float fov, float aspect, float near, float far) {
		camera.setPerspective(fov, aspect, near, far);
	}

	/** Places the camera node at eye, turned from the default -Z view towards -lookAt. */
	public void apply() {
		camera.setTranslation(eye.x, eye.y, eye.z);
		// Only the turn about Y is set: lookAt (0, 0, 1) gives 0, which is the default -Z view.
		float yaw = (float) Math.toDegrees(Math.atan2(lookAt.x, lookAt.z));
		camera.setOrientation(yaw, 0.0f, 1.0f, 0.0f);
	}

	/** Keeps the eye above the ground. */
	public void clampEye() {
		if (eye.y < 1.0f) {
			eye.y = 1.0f;
		}
	}

	/** Per-frame step of the camera; the plain camera stays where it is put. */
	public void update() {
	}

	public void updateTransform() {
		float[] t = new float[3];
		camera.getTranslation(t);
		eye.set(t[0], t[1], t[2]);
	}

	/** Moves the eye along the view; a negative distance moves forward. */
	public void moveForward(float distance) {
		eye.add(VectorMath.scale(lookAt, distance));
		apply();
	}

	/** Turns the view about the up axis by degrees. */
	public void turn(float degrees) {
		float s = VectorMath.sinDeg(degrees);
		float c = VectorMath.cosDeg(degrees);
		// This rotates about Y: lookAt (0, 0, 1) turned 90 becomes (1, 0, 0).
		lookAt.set(lookAt.x * c + lookAt.z * s, lookAt.y, -lookAt.x * s + lookAt.z * c);
		apply();
	}

	/** Moves the eye sideways. */
	public void strafe(float distance) {
		// With up (0, 1, 0) and lookAt (0, 0, 1), cross(up, lookAt) is (1, 0, 0).
		eye.add(VectorMath.cross(upVector, lookAt).normalize().scale(distance));
		apply();
	}

	/** Tilts the view up or down, within 80 degrees either way. */
	public void tilt(float degrees) {
		// pitch is kept in its own field, and the clamp applies to that sum.
		float next = Math.max(-80.0f, Math.min(80.0f, pitch + degrees));
		float flat = (float) Math.sqrt(lookAt.x * lookAt.x + lookAt.z * lookAt.z);
		// A view straight up or down has no flat direction, so neither lookAt nor pitch changes.
		if (flat > 0.0f) {
			lookAt.set(lookAt.x / flat * VectorMath.cosDeg(next), VectorMath.sinDeg(next), lookAt.z / flat * VectorMath.cosDeg(next));
			pitch = next;
		}
		apply();
	}

	/** Makes this the camera of the frame being drawn. */
	public void render(Graphics3D g3d) {
		g3d.setCamera(camera, null);
	}
}
