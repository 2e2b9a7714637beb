/*
 * Camera moved directly by held input: in mode 0, while active, each update applies fixed steps of
 * moveSpeed (10) or turnSpeed (5) to move, turn, strafe and tilt.
 */
package game;

import unnamed.Camera;
import unnamed.Vector3;
import unnamed.VectorMath;

public final class Scene3D extends Camera {
	private float moveSpeed;
	private int turnSpeed;
	
	public Scene3D(byte type) {
		lookAt.scale(-1);
		mode = 0;
		moveSpeed = 10.0f;
		turnSpeed = 5;
	}

	public void update() {
		if (mode == 0) {
			if (active) {
				pollInput();

				// 翻滚， 加速，减速
				if (isHeld(4100)) {
					moveForward(-moveSpeed);
				}
				if (isHeld(8448)) {
					moveForward(moveSpeed);
				}

				// 水平移动视角
				if (isHeld(16400)) {
					turn(-turnSpeed);
				}
				if (isHeld(32832)) {
					turn(turnSpeed);
				}

				// 水平移动照相机
				if (isHeld(2)) {
					strafe(moveSpeed);
				}
				if (isHeld(8)) {
					strafe(-moveSpeed);
				}

				// 倾斜观察角度
				if (isHeld(128)) {
					tilt(moveSpeed);
				}
				if (isHeld(512)) {
					tilt(-moveSpeed);
				}
			}

			// The pivot is perpendicular to both lookAt and upVector, and node is oriented by
			// angle 0 about it.
			final Vector3 pivot = VectorMath.cross(lookAt, upVector);
			node.setOrientation(0.0f, pivot.x, pivot.y, pivot.z);
		}
	}
}
