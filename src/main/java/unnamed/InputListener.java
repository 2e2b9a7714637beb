package unnamed;

/**
 * Receives the canvas input. A View hands what it receives on to its child listener.
 */
public interface InputListener {
	/**
	 * View.setInputListener calls this with false on the old listener and true on the new one.
	 */
	void activate(boolean on);

	void onKeyPressed(int keyCode);

	void onKeyReleased(int keyCode);

	void onPointerPressed(int x, int y);

	void onPointerReleased(int x, int y);

	void onPointerDragged(int x, int y);
}
