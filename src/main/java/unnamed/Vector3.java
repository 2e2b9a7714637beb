/*
 * Holds a point or a direction as three public floats; set() is the only writer, and every
 * in-place method ends in it so that calls can chain.
 */
package unnamed;

/**
 * A mutable 3D vector. add, scale and normalize work in place and return this.
 */
public final class Vector3 {
	/**
	 * These constants are shared instances: add, scale, normalize or set on one of them changes it
	 * for every user, so call copy() first.
	 */
	public static final Vector3 UP = new Vector3(0.0f, 1.0f, 0.0f);
	public static final Vector3 X = new Vector3(1.0f, 0.0f, 0.0f);
	public static final Vector3 Z = new Vector3(0.0f, 0.0f, 1.0f);
	public static final Vector3 DEFAULT_POSITION = new Vector3(0.0f, 0.0f, 0.0f);
	public static final Vector3 DEFAULT_DIRECTION = new Vector3(0.0f, 0.0f, -1.0f);

	public float x, y, z;

	public Vector3() {
	}

	public Vector3(float x, float y, float z) {
		set(x, y, z);
	}

	public Vector3 set(float x, float y, float z) {
		this.x = x;
		this.y = y;
		this.z = z;
		return this;
	}

	public Vector3 copy() {
		return new Vector3(x, y, z);
	}

	public Vector3 copyFrom(Vector3 v) {
		return set(v.x, v.y, v.z);
	}

	public Vector3 add(Vector3 v) {
		return set(x + v.x, y + v.y, z + v.z);
	}

	public Vector3 scale(float f) {
		return set(x * f, y * f, z * f);
	}

	/** A zero vector stays zero. */
	public Vector3 normalize() {
		// For (3, 0, 4) the length is 5 and the result is (0.6, 0, 0.8).
		float len = length();
		return len > 0.0f ? scale(1.0f / len) : this;
	}

	public float dot(Vector3 v) {
		return x * v.x + y * v.y + z * v.z;
	}

	public float length() {
		return (float) Math.sqrt(dot(this));
	}

	/**
	 * Compares exactly, with no tolerance.
	 */
	public boolean matches(Vector3 v) {
		return x == v.x && y == v.y && z == v.z;
	}
}
