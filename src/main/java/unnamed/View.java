package unnamed;

/**
 * Collects key and pointer events as they arrive and freezes them into a per-frame snapshot in
 * pollInput(). Keys are tested by mask, one bit per key: NUM0..NUM9 1..512, STAR 1024, POUND 2048,
 * UP 4096, DOWN 8192, LEFT 16384, RIGHT 32768, FIRE 65536, left soft 131072, right soft 262144.
 * Every event is handed on to the child listener as well.
 */
public abstract class View implements InputListener {
	public boolean active;

	private InputListener child;

	// events since the last poll
	private int downEvents, upEvents, heldKeys;
	/**
	 * -1 means no position. inside() rejects it for any rectangle at non-negative x and y.
	 */
	private int pressX = -1, pressY = -1, releaseX = -1, releaseY = -1, pointerX = -1, pointerY = -1;
	private boolean pointerDown;

	// the frame's snapshot
	private int framePressed, frameReleased, frameHeld;
	private int tapX = -1, tapY = -1, liftX = -1, liftY = -1, holdX = -1, holdY = -1;

	/** The mask bit of a key code, 0 for keys the game does not use. */
	public static int keyMask(int keyCode) {
		// Digit keys map by character code: '5' gives 32.
		if (keyCode >= '0' && keyCode <= '9') {
			return 1 << (keyCode - '0');
		}
		switch (keyCode) {
		case '*': return 1024;
		case '#': return 2048;
		// Negative codes are matched as raw key codes, not through game actions.
		case -1: return 4096;
		case -2: return 8192;
		case -3: return 16384;
		case -4: return 32768;
		case -5: return 65536;
		case -6: return 131072;
		case -7: return 262144;
		}
		return 0;
	}

	public void activate(boolean on) {
		active = on;
		// Dropping pending input keeps a press made before the switch from counting after it.
		clearInput();
	}

	/** Hands later input on to the given listener; the old one is deactivated first. */
	public void setInputListener(InputListener listener) {
		// Handing over the current listener again does not deactivate and reactivate it.
		if (child == listener) {
			return;
		}
		if (child != null) {
			child.activate(false);
		}
		child = listener;
		if (child != null) {
			child.activate(true);
		}
	}

	public synchronized void onKeyPressed(int keyCode) {
		int mask = keyMask(keyCode);
		// Events accumulate until the next poll, so a press and release between two polls still
		// count as pressed that frame.
		downEvents |= mask;
		heldKeys |= mask;
		if (child != null) {
			child.onKeyPressed(keyCode);
		}
	}

	public synchronized void onKeyReleased(int keyCode) {
		int mask = keyMask(keyCode);
		upEvents |= mask;
		heldKeys &= ~mask;
		if (child != null) {
			child.onKeyReleased(keyCode);
		}
	}

	public synchronized void onPointerPressed(int x, int y) {
		pressX = pointerX = x;
		pressY = pointerY = y;
		pointerDown = true;
		if (child != null) {
			child.onPointerPressed(x, y);
		}
	}

	public synchronized void onPointerReleased(int x, int y) {
		releaseX = x;
		releaseY = y;
		pointerDown = false;
		if (child != null) {
			child.onPointerReleased(x, y);
		}
	}

	public synchronized void onPointerDragged(int x, int y) {
		pointerX = x;
		pointerY = y;
		if (child != null) {
			child.onPointerDragged(x, y);
		}
	}

	/** Freezes the input since the last call into this frame's snapshot. */
	public synchronized void pollInput() {
		framePressed = downEvents;
		frameReleased = upEvents;
		// OR-ing in downEvents makes a key tapped and released between polls count as held for one
		// frame.
		frameHeld = heldKeys | downEvents;
		downEvents = upEvents = 0;
		tapX = pressX;
		tapY = pressY;
		liftX = releaseX;
		liftY = releaseY;
		// Cleared so that a tap or lift counts in one frame only.
		pressX = pressY = releaseX = releaseY = -1;
		// The hold position exists only while the pointer is down.
		if (pointerDown) {
			holdX = pointerX;
			holdY = pointerY;
		} else {
			holdX = holdY = -1;
		}
	}

	/** Drops the pending input and the snapshot, so nothing counts as pressed this frame. */
	public synchronized void clearInput() {
		downEvents = upEvents = heldKeys = 0;
		framePressed = frameReleased = frameHeld = 0;
		pressX = pressY = releaseX = releaseY = -1;
		tapX = tapY = liftX = liftY = holdX = holdY = -1;
		pointerDown = false;
	}

	/** Starts a state afresh: input pending here and down the chain of listeners is dropped. */
	protected void onEnter() {
		clearInput();
		// Only listeners that are Views are cleared down the chain.
		if (child instanceof View) {
			((View) child).onEnter();
		}
	}

	/** A key of the mask went down this frame. */
	public boolean isKeyPressed(int mask) {
		return (framePressed & mask) != 0;
	}

	/** A key of the mask is down. */
	public boolean isHeld(int mask) {
		return (frameHeld & mask) != 0;
	}

	/** A key of the mask came up this frame. */
	public boolean isKeyTriggered(int mask) {
		return (frameReleased & mask) != 0;
	}

	/** The pointer went down inside the rectangle this frame. */
	public boolean isTouched(int x, int y, int w, int h) {
		return inside(tapX, tapY, x, y, w, h);
	}

	/** The pointer is down inside the rectangle. */
	public boolean isTouchHeld(int x, int y, int w, int h) {
		// A tap this frame counts as held even if the pointer is already up.
		return inside(holdX, holdY, x, y, w, h) || isTouched(x, y, w, h);
	}

	/** The pointer came up inside the rectangle this frame. */
	public boolean isTouchTriggered(int x, int y, int w, int h) {
		return inside(liftX, liftY, x, y, w, h);
	}

	private static boolean inside(int px, int py, int x, int y, int w, int h) {
		// The right and bottom edges are exclusive.
		return px >= x && py >= y && px < x + w && py < y + h;
	}
}
