package game;

import static org.junit.Assert.fail;

/**
 * Starts the real MIDlet in MicroEmulator without a display, once per JVM (each test class runs
 * in its own JVM), and plays keys and taps the way the phone delivers them.
 */
public final class Phone {
	/**
	 * Key codes as the phone delivers them: negative for the arrows and soft keys, while digits
	 * come as their chars, like '0'.
	 */
	public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

	private static boolean started;

	private Phone() {
	}

	public static synchronized void start() {
		// Started at most once per JVM, so later calls return at once.
		if (!started) {
			started = true;
			// The headless emulator blocks, so it runs on a daemon thread that does not keep the
			// JVM alive. The system class loader makes the tests share the MIDlet's statics,
			// memory RMS starts each JVM with no saved records, and 640x360 is the screen the tap
			// coordinates assume.
			Thread host = new Thread(() -> org.microemu.app.Headless.main(new String[] { "--appclassloader", "system",
					"--rms", "memory", "--resizableDevice", "640", "360", "game.Midlet3D" }));
			host.setDaemon(true);
			host.start();
			waitFor("the canvas", 20000, () -> AppHost.getInstance() != null);
		}
	}

	/** Plays the opening to the main menu (GameScreen state 2) and returns the game screen. */
	public static GameScreen toMainMenu() {
		start();
		waitForState(5, 20000);
		tap(300, 280);
		waitForState(13, 3000);
		key(LEFT_SOFT);
		waitForState(6, 3000);
		key(RIGHT_SOFT);
		waitForState(9, 30000);
		GameScreen screen = (GameScreen) game().world;
		waitFor("the cover", 5000, () -> screen.state == 1);
		key('0');
		waitFor("the main menu", 5000, () -> screen.state == 2 && screen.getWidget("mainmenu").isVisible());
		return screen;
	}

	/** A private field of o, looked up on its class and the classes above. */
	public static Object field(Object o, String name) {
		// getDeclaredField sees only the class's own fields, hence the walk up the superclasses.
		for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass()) {
			try {
				java.lang.reflect.Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f.get(o);
			} catch (NoSuchFieldException next) {
				// look further up
			} catch (IllegalAccessException ex) {
				throw new RuntimeException(ex);
			}
		}
		throw new IllegalArgumentException(name);
	}

	/** The text a widget shows. */
	public static String text(unnamed.Widget w) {
		return (String) field(w, "text");
	}

	public static GameState game() {
		return GameState.getInstance();
	}

	/** Press and release between two frames, as a quick key press on the phone. */
	public static void key(int keyCode) {
		AppHost.getInstance().keyPressed(keyCode);
		AppHost.getInstance().keyReleased(keyCode);
		// Three frames let the game handle the key before the caller checks anything.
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
		// 80 ms a frame, so 3 frames are 240 ms.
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
		// Polled every 50 ms, and the test fails when the time runs out.
		fail("timed out waiting for " + what);
	}

	public static void waitForState(int gameState, long timeoutMs) {
		waitFor("game state " + gameState + " (now " + game().getState() + ")", timeoutMs, () -> game().getState() == gameState);
	}
}
