/*
 * Hosts the game on a full-screen MIDP canvas. A single instance, built through createInstance,
 * makes the GameState singleton the current input screen and starts a thread that runs the frame
 * loop. Each pass of the loop measures elapsed time into frameDelta and lets GameState.updateState
 * run any blocking step. It requests a repaint only when that call reports no work, then sleeps
 * frameDelay milliseconds. paint hands frameDelta to GameState.render, key and pointer events go
 * to the current InputListener, and once the state falls to 1 or below the loop deactivates the
 * screen and ends the MIDlet.
 */
package game;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

import unnamed.InputListener;
import unnamed.Util;

public final class AppHost extends Canvas implements Runnable {
	// ===========================================================================
	// 单例构造
	// ===========================================================================
	private static AppHost instance = null;
	
	/**
	 * After the first call the existing instance is returned and the MIDlet argument is not used;
	 * getInstance returns null until this has run once.
	 */
	public static AppHost createInstance(MIDlet midlet) {
		if (instance == null) {
			instance = new AppHost(midlet);
		}
		
		return instance;
	}
	
	public static AppHost getInstance() {
		return instance;
	}
	
	// ===========================================================================
	// 主体属性
	// ===========================================================================
	private Thread gameThread;
	private MIDlet midlet;
	private InputListener currentScreen;
	private GameState game;
	private long lastTime;
	/**
	 * frameDelta is the milliseconds between the last two loop passes, cast to short, so a gap
	 * over 32767 ms wraps; frameDelay is the fixed sleep per pass, 66 ms.
	 */
	private short frameDelta, frameDelay;

	private AppHost(MIDlet midlet) {
    	setFullScreenMode(true);
    	this.midlet = midlet;
    	frameDelay = 66;

        game = GameState.getInstance();
        // Screen size is stored in Util before anything draws, because render centres its images
        // and text on these values.
        Util.screenWidth = getWidth();
        Util.screenHeight = getHeight();
        setScreen(game);
        // The thread starts last so the loop only sees fully assigned fields.
        gameThread = new Thread(this);
    	gameThread.start();
    }
	
	public MIDlet getMidlet() {
    	return midlet;
    }
	
    public void run() {
        lastTime = Util.now();

        // setScreen(game) above has already set state 3 through activate, so the loop runs until
        // quit sets state 1.
        while (game.getState() > 1) {
            frameDelta = (short) (Util.now() - lastTime);
            lastTime = Util.now();
            // updateState returns true after a loading step for states 10, 11 or 12, which changes
            // the state; the next pass then repaints.
            if (!game.updateState()) {
	            repaint();
            }
            
            try {
                Thread.sleep(frameDelay);
            } catch (Exception ignore) {
                // do nothing
            }
        }
        // Deactivating GameState calls its quit again, stopping music and releasing the world
        // before the MIDlet is destroyed.
        setScreen(null);
        midlet.notifyDestroyed();
    }

    protected void paint(Graphics graphics) {
        // Skips drawing once quit has set state 1.
        if (game.getState() > 1) {
            game.render(frameDelta, graphics);
        }
    }
    
    /**
     * The old screen is deactivated before the new one is activated; passing null only clears the
     * current screen.
     */
    private void setScreen(InputListener newScreen) {
        if (this.currentScreen != null) {
            this.currentScreen.activate(false);
            this.currentScreen = null;
        }

        if (newScreen != null) {
            newScreen.activate(true);
            this.currentScreen = newScreen;
        }
    }
    
    public void showNotify() {
    	super.showNotify();
    }

    protected void hideNotify() {
    	// Pauses when hidden, unless the game is quitting (state 1) or BaseScreen.suspended is
    	// set.
    	if (game.getState() != 1) {
	    	if (!BaseScreen.suspended) {
	            game.pause();
	    	}
    	}
    }

    protected void keyPressed(int keyCode) {
        // Events that arrive after setScreen(null) are dropped by this null check.
        if (currentScreen != null) {
            currentScreen.onKeyPressed(keyCode);
        }
    }

    protected void keyReleased(int keyCode) {
        if (currentScreen != null) {
            currentScreen.onKeyReleased(keyCode);
        }
    }
    
    protected void pointerPressed(int x, int y) {
		if (currentScreen != null) {
			currentScreen.onPointerPressed(x, y);
		}
	}
    
    protected void pointerReleased(int x, int y) {
		if (currentScreen != null) {
			currentScreen.onPointerReleased(x, y);
		}
	}
    
    protected void pointerDragged(int x, int y) {
		if (currentScreen != null) {
			currentScreen.onPointerDragged(x, y);
		}
	}

    public void openPlatformUrl() {
    	try {
    		// A failed platform request is only printed, and the game carries on.
    		midlet.platformRequest(BaseScreen.PLATFORM_URL);
    	} catch (ConnectionNotFoundException ex) {
    		ex.printStackTrace();
    	}
    }
}
