package game;

import static org.junit.Assert.fail;

/**
 * Starts the real MIDlet in MicroEmulator without a display, once per JVM (each test class runs
 * in its own JVM), and plays keys and taps the way the phone delivers them.
 */
public final class Phone {
	public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

	private static boolean started;

	private Phone() {
	}

	public static synchronized void start() {
		if (!started) {
			started = true;
			Thread host = new Thread(() -> org.microemu.app.Headless.main(new String[] { "--appclassloader", "system",
					"--rms", "memory", "--resizableDevice", "640", "360", "game.Midlet3D" }));
			host.setDaemon(true);
			host.start();
			waitFor("the canvas", 20000, () -> AppHost.getInstance() != null);
		}
	}

	public static GameState game() {
		return GameState.getInstance();
	}

	/** Press and release between two frames, as a quick key press on the phone. */
	public static void key(int keyCode) {
		AppHost.getInstance().keyPressed(keyCode);
		AppHost.getInstance().keyReleased(keyCode);
		frames(3);
	}

	public static void press(int keyCode) {
		AppHost.getInstance().keyPressed(keyCode);
	}

	public static void release(int keyCode) {
		AppHost.getInstance().keyReleased(keyCode);
	}

	public static void tap(int x, int y) {
		AppHost.getInstance().pointerPressed(x, y);
		AppHost.getInstance().pointerReleased(x, y);
		frames(3);
	}

	/** Waits about n game frames. */
	public static void frames(int n) {
		sleep(n * 80L);
	}

	public static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException ex) {
			throw new RuntimeException(ex);
		}
	}

	public interface Condition {
		boolean holds() throws Exception;
	}

	public static void waitFor(String what, long timeoutMs, Condition condition) {
		long end = System.currentTimeMillis() + timeoutMs;
		while (System.currentTimeMillis() < end) {
			try {
				if (condition.holds()) {
					return;
				}
			} catch (Exception notYet) {
				// the screen is still being built
			}
			sleep(50);
		}
		fail("timed out waiting for " + what);
	}

	public static void waitForState(int gameState, long timeoutMs) {
		waitFor("game state " + gameState + " (now " + game().getState() + ")", timeoutMs, () -> game().getState() == gameState);
	}
}
