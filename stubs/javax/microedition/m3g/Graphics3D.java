/*
 * Stand-in for the phone's Mobile 3D Graphics API (JSR-184), which no registry serves: only the
 * members the game calls. It tracks the bound target and the camera and draws nothing.
 */
package javax.microedition.m3g;

public class Graphics3D {
	private static Graphics3D instance;

	public static Graphics3D getInstance() {
		if (instance == null) {
			instance = new Graphics3D();
		}
		return instance;
	}

	private Object target;
	private Camera camera;

	private Graphics3D() {
	}

	public void bindTarget(Object target) {
		if (this.target != null) {
			throw new IllegalStateException("target already bound");
		}
		this.target = target;
	}

	public void releaseTarget() {
		target = null;
	}

	public Object getTarget() {
		return target;
	}

	public void setCamera(Camera camera, Object transform) {
		this.camera = camera;
	}

	public Camera getCamera() {
		return camera;
	}

	/** Draws nothing; a node can only be rendered into a bound target. */
	public void render(Node node, Object transform) {
		if (target == null) {
			throw new IllegalStateException("no target bound");
		}
	}
}
