package unnamed;

import javax.microedition.m3g.Graphics3D;

/**
 * Something a screen renders into its 3D viewport every frame: a camera or a model.
 */
public interface Layer {
	/**
	 * ModelNode also steps its animation one frame per call.
	 */
	void render(Graphics3D g3d);
}
