/*
 * Leaves its arguments untouched, unlike the in-place methods of Vector3.
 */
package unnamed;

/**
 * Vector operations that return new vectors, and trigonometry in degrees.
 */
public final class VectorMath {
	private VectorMath() {
	}

	public static Vector3 add(Vector3 a, Vector3 b) {
		return new Vector3(a.x + b.x, a.y + b.y, a.z + b.z);
	}

	public static Vector3 subtract(Vector3 a, Vector3 b) {
		return new Vector3(a.x - b.x, a.y - b.y, a.z - b.z);
	}

	public static Vector3 scale(Vector3 v, float f) {
		return new Vector3(v.x * f, v.y * f, v.z * f);
	}

	/**
	 * cross(X, UP) gives (0, 0, 1), and swapping the arguments negates the result.
	 */
	public static Vector3 cross(Vector3 a, Vector3 b) {
		return new Vector3(a.y * b.z - a.z * b.y, a.z * b.x - a.x * b.z, a.x * b.y - a.y * b.x);
	}

	/**
	 * Converts to radians first, so sinDeg(90) is 1 up to float rounding.
	 */
	public static float sinDeg(float degrees) {
		return (float) Math.sin(Math.toRadians(degrees));
	}

	public static float cosDeg(float degrees) {
		return (float) Math.cos(Math.toRadians(degrees));
	}
}
