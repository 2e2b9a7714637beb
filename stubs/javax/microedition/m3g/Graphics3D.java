/*
 * Stand-in for the phone's Mobile 3D Graphics API (JSR-184), which no registry serves: only the
 * members the game calls. It checks that rendering happens into a bound target and draws nothing.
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

	private Graphics3D() {
	}

	/**
	 * A null target is taken here, unlike M3G, which throws NullPointerException.
	 */
	public void bindTarget(Object target) {
		if (this.target != null) {
			throw new IllegalStateException("target already bound");
		}
		this.target = target;
	}

	public void releaseTarget() {
		target = null;
	}

	/**
	 * Ignores the camera and transform, which M3G keeps for later renders.
	 */
	public void setCamera(Camera camera, Object transform) {
	}

	/** Draws nothing; a node can only be rendered into a bound target. */
	public void render(Node node, Object transform) {
		if (target == null) {
			throw new IllegalStateException("no target bound");
		}
	}
}
