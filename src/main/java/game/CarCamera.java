/*
 * Chase camera that keeps its eye followDistance units behind a PhysicsBody, along the reverse of
 * its forward vector, and heightOffset units above it. Each update widens the field of view by the
 * excess speed. When the heading has changed since the last frame, it places the eye along the
 * normalised sum of the old and new directions.
 */
package game;

import unnamed.Camera;
import unnamed.Util;
import unnamed.Vector3;
import unnamed.VectorMath;

public final class CarCamera extends Camera {
	private PhysicsBody target;

	private float followDistance;
	private float heightOffset;
	private Vector3 previousLookAt;

	public CarCamera(PhysicsBody target) {
		followDistance = 9.5f;
		heightOffset = 4.0f;

		this.target = target;
		// The first direction is the negated position. For example, a target at (0,0,2) gives
		// lookAt (0,0,-2) and an eye at (0,0,2)+(0,0,-19) = (0,0,-17), then raised to y 4.
		lookAt = VectorMath.scale(this.target.getPosition(), -1);
		eye = VectorMath.add(this.target.getPosition(), 
				VectorMath.scale(lookAt, followDistance));
		eye.y += heightOffset;

		setup();
	}

	/**
	 * 镜头始终对准跟随的物体
	 */
	public void update() {
		previousLookAt = lookAt;
		// 速度超过限制时加大视野
		if (target.speed > target.speedLimit) {
			// Example: speed 120 against a limit of 100 gives a 100 degree field of view; the
			// aspect ratio comes from the Util screen size, with near plane 1 and far plane 1000.
			setPerspective(90.0f + (target.speed - target.speedLimit) / 2.0f,
					(float) Util.screenWidth / (float) Util.screenHeight, 1, 1000);
		} else {
			setPerspective(90.0f, (float) Util.screenWidth / (float) Util.screenHeight, 1, 1000);
		}
		
		lookAt = VectorMath.scale(target.forward, -1);
		if (previousLookAt.matches(lookAt)) {
			eye = VectorMath.add(target.getPosition(),
					VectorMath.scale(lookAt, followDistance));
		} else {
			// 方向变化时取新旧方向的平均值
			final Vector3 bias = VectorMath.add(previousLookAt, lookAt);
			// Normalising keeps the eye followDistance from the target whatever the length of the
			// summed vector.
			bias.normalize();
			eye = VectorMath.add(target.getPosition(),
					VectorMath.scale(bias, followDistance));
			// The blended direction is stored, so it becomes previousLookAt next frame and the
			// view eases into a turn over several frames.
			lookAt = bias;
		}
		eye.y += heightOffset;
		clampEye();
		apply();
	}
}
