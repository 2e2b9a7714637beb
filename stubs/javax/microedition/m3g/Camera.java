/*
 * Stand-in for the phone's Mobile 3D Graphics API (JSR-184), which no registry serves: only the
 * members the game calls. It keeps the values it is given and draws nothing.
 */
package javax.microedition.m3g;

public class Camera extends Node {
	private final float[] perspective = new float[4];

	public void setPerspective(float fovy, float aspectRatio, float near, float far) {
		perspective[0] = fovy;
		perspective[1] = aspectRatio;
		perspective[2] = near;
		perspective[3] = far;
	}

	public int getProjection(float[] params) {
		System.arraycopy(perspective, 0, params, 0, 4);
		return 49;
	}
}
