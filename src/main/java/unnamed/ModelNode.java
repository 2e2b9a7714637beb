package unnamed;

import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Node;

/**
 * A model of the scene: a named node with a run of animation frames, a position, a turn about the
 * up axis and on/off flags for its parts (flag i hides part i). render() steps the animation and
 * draws the current frame.
 */
public final class ModelNode implements Layer {
	public Vector3 position = new Vector3();

	private String name;
	private final short[] frames;
	private Node[] nodes;
	private int frame;
	private float angle;
	/**
	 * Bit i set means part i is hidden. Parts 0..31 fit.
	 */
	private int hiddenParts;

	public ModelNode(String name, short[] frames) {
		this.name = name;
		this.frames = frames;
	}

	public void setName(String name) {
		this.name = name;
	}

	/** One node a frame. */
	public void build() {
		nodes = new Node[frames.length];
		for (int i = 0; i < nodes.length; i++) {
			nodes[i] = new Node();
		}
	}

	/** Back to the first frame. */
	public void init() {
		// The nodes are built on first use.
		if (nodes == null) {
			build();
		}
		frame = 0;
	}

	/** Back to the first frame, unturned, with every part shown. */
	public void reset() {
		init();
		angle = 0.0f;
		hiddenParts = 0;
	}

	public void rotate(float degrees) {
		// The angle stays within -360..360, and a negative angle stays negative: -30 turned by
		// -350 gives -20.
		angle = (angle + degrees) % 360.0f;
	}

	public float getAngle() {
		return angle;
	}

	public void setFlag(int part, boolean on) {
		if (on) {
			hiddenParts &= ~(1 << part);
		} else {
			hiddenParts |= 1 << part;
		}
	}

	public void render(Graphics3D g3d) {
		if (nodes == null) {
			build();
		}
		// A model with no frames draws nothing.
		if (nodes.length == 0) {
			return;
		}
		Node node = nodes[frame];
		node.setTranslation(position.x, position.y, position.z);
		// The angle is in degrees, about the y axis.
		node.setOrientation(angle, 0.0f, 1.0f, 0.0f);
		g3d.render(node, null);
		// The frame advances after drawing and wraps back to 0 past the last one.
		frame = (frame + 1) % nodes.length;
	}
}
