package unnamed;

import javax.microedition.lcdui.Image;

/**
 * The numbered UI frames /data/ui/N.png, loaded on first use into a fixed number of slots.
 */
public final class ResourceCache {
	private static ResourceCache instance;

	public static ResourceCache getInstance() {
		if (instance == null) {
			instance = new ResourceCache();
		}
		return instance;
	}

	private Image[] slots = new Image[0];

	private ResourceCache() {
	}

	public void allocate(int count) {
		// Drops every loaded frame and sets the valid ids to 0..count-1. Before this call, every
		// id gives null.
		slots = new Image[count];
	}

	/** Drops every loaded frame. */
	public static void clear() {
		if (instance != null) {
			// Keeps the slot count, so ids valid before stay valid.
			instance.slots = new Image[instance.slots.length];
		}
	}

	/** Frame id, or null for an id outside the slots or a missing file. */
	public Image image(int id) {
		if (id < 0 || id >= slots.length) {
			return null;
		}
		if (slots[id] == null) {
			// A missing file leaves the slot null, so it is tried again on every call.
			slots[id] = Util.loadImage("/data/ui/", "" + id);
		}
		return slots[id];
	}
}
