package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A widget whose entries can be focused: entry i is the widget items + (first + i) below it (set
 * by the layout data). The focused entry is outlined. With an item spacing, the entries stand in
 * a row that scrolls so that the focused one is in its own place and entry k stands (k - focused)
 * × spacing to the side. Handed input, the left and right keys (and 4, 6) move the focus, round
 * from the last entry to the first; a held key repeats after the repeat delay.
 */
public class MenuGroup extends Widget {
	/**
	 * LEFT is the LEFT key's bit 16384 plus key 4's bit 16. RIGHT is 32768 plus key 6's bit 64.
	 */
	private static final int LEFT = 16400, RIGHT = 32832;

	String items = "st";
	int first, count;

	private byte selected;
	private int spacing;
	private int heldKey;
	private long repeatAt;

	public byte getSelectedIndex() {
		return selected;
	}

	/**
	 * An index outside 0..count-1 is ignored, and the focus stays where it was.
	 */
	public void setSelectedIndex(byte b) {
		if (b >= 0 && b < count) {
			selected = b;
		}
	}

	public void setItemSpacing(int px) {
		spacing = px;
	}

	public synchronized void onKeyPressed(int keyCode) {
		super.onKeyPressed(keyCode);
		// Only a key that moved the focus is kept for repeating. super runs first so that View
		// still records the key.
		if (move(keyMask(keyCode))) {
			heldKey = keyCode;
			repeatAt = Util.now() + getRepeatDelay();
		}
	}

	public synchronized void onKeyReleased(int keyCode) {
		super.onKeyReleased(keyCode);
		// Releasing some other key leaves the repeat running.
		if (keyCode == heldKey) {
			heldKey = 0;
		}
	}

	public void activate(boolean on) {
		super.activate(on);
		// Forgets the held key, so the focus does not keep moving after the input is handed
		// elsewhere.
		heldKey = 0;
	}

	private boolean move(int mask) {
		if (!active || count == 0) {
			return false;
		}
		if ((mask & LEFT) != 0) {
			// Adding count - 1 keeps the value non-negative: with 5 entries, 0 goes to 4.
			selected = (byte) ((selected + count - 1) % count);
		} else if ((mask & RIGHT) != 0) {
			selected = (byte) ((selected + 1) % count);
		} else {
			return false;
		}
		return true;
	}

	void draw(Graphics g, int px, int py) {
		synchronized (this) {
			// The repeat is checked while drawing, so it fires at most once a frame. The lock
			// keeps it in step with the key handlers.
			if (heldKey != 0 && getRepeatDelay() > 0 && Util.now() >= repeatAt) {
				move(keyMask(heldKey));
				repeatAt = Util.now() + getRepeatDelay();
			}
		}
		for (int i = 0; i < count; i++) {
			Widget entry = find(items + (first + i));
			if (entry != null) {
				entry.focused = i == selected;
				// With spacing 50 and entry 2 focused, entry 0 shifts by -100.
				entry.dx = (i - selected) * spacing;
			}
		}
		super.draw(g, px, py);
	}
}
