package game;

import java.util.TimerTask;

/**
 * Repaints the canvas while the game thread is busy loading, so the progress screen moves.
 */
public final class RedrawTask extends TimerTask {
	private final GameState game;

	public RedrawTask(GameState game) {
		this.game = game;
	}

	public void run() {
		// The canvas is repainted only in state 10, and only once the host exists.
		if (game.getState() == 10 && AppHost.getInstance() != null) {
			AppHost.getInstance().repaint();
		}
	}
}
