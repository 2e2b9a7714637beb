/*
 * Stand-in for the phone's Mobile 3D Graphics API (JSR-184), which no registry serves: only the
 * members the game calls. It draws nothing.
 */
package javax.microedition.m3g;

public class Camera extends Node {
	/**
	 * Empty body with no checks, unlike M3G, which rejects fovy outside (0, 180) and a
	 * non-positive aspect, near or far.
	 */
	public void setPerspective(float fovy, float aspectRatio, float near, float far) {
	}
}
