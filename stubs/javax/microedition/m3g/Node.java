/*
 * Stand-in for the phone's Mobile 3D Graphics API (JSR-184), which no registry serves: only the
 * members the game calls. It keeps a node's translation and draws nothing.
 */
package javax.microedition.m3g;

public class Node {
	private final float[] translation = new float[3];

	public void setTranslation(float tx, float ty, float tz) {
		translation[0] = tx;
		translation[1] = ty;
		translation[2] = tz;
	}

	/**
	 * A shorter array throws ArrayIndexOutOfBoundsException here; M3G throws
	 * IllegalArgumentException.
	 */
	public void getTranslation(float[] xyz) {
		System.arraycopy(translation, 0, xyz, 0, 3);
	}

	/**
	 * Empty body: unlike M3G, the orientation is not kept.
	 */
	public void setOrientation(float angle, float ax, float ay, float az) {
	}
}
