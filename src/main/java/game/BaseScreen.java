package game;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.m3g.Graphics3D;

import unnamed.Camera;
import unnamed.Layer;
import unnamed.ScriptLoader;
import unnamed.UiManager;
import unnamed.Util;
import unnamed.View;
import unnamed.Widget;

/**
 * The base of the game's screens: the 3D layers and camera, the widget screens, the message box
 * and the purchase screen. GameState hands the race parameters from one screen to the next in
 * kind, gameMode, trackIndex and result.
 */
public abstract class BaseScreen extends View {
	// ===========================================================================
	// shared by all screens
	// ===========================================================================
	/** Set while the game itself hides the canvas, so hiding does not pause. */
	public static boolean suspended;
	/** The phone series picked at start: false S60V5, true Symbian^3, which also draws the race backdrop. */
	public static boolean optionFlag;
	/** The option of the settings screen: on (GameState.settings[1] 0) the player's car bumps into opponents. */
	public static boolean collisionsEnabled = true;
	/** The "more" page, the setting "more" of /data/settings. */
	public static final String PLATFORM_URL = setting("more");

	private static String setting(String name) {
		ScriptLoader loader = ScriptLoader.getInstance();
		String value = null;
		if (loader.load("/data/settings", "cwa")) {
			Object[][] rows = loader.getData();
			for (int i = 0; i < rows.length; i++) {
				if (name.equals(rows[i][0])) {
					value = (String) rows[i][1];
				}
			}
			loader.release();
		}
		return value;
	}

	public static void clearCache() {
		UiManager.getInstance().clear();
	}

	/** Waits until the canvas has no paint pending. */
	public static void waitIdle() {
		if (AppHost.getInstance() != null) {
			AppHost.getInstance().serviceRepaints();
		}
	}

	// ===========================================================================
	// screen state
	// ===========================================================================
	public byte kind, gameMode, trackIndex, result;
	protected byte state;
	protected byte selection;
	protected short viewX, viewY, screenWidth, screenHeight;
	protected int frameCount, tickCount, elapsed, blinkTimer;
	protected boolean moneyPrompt;
	protected byte billingType;

	public abstract boolean init(byte[] data);

	public abstract void render(int delta, Graphics g);

	/** Moves to another state of the screen, leaving the current one first. */
	protected abstract void exitState(byte next);

	protected SaveData getPlayer() {
		return SaveData.getInstance();
	}

	// ===========================================================================
	// 3D layers
	// ===========================================================================
	protected Graphics3D viewport = Graphics3D.getInstance();
	protected Camera sun;
	private final Vector layers = new Vector();

	public void addLayer(Layer layer) {
		if (!layers.contains(layer)) {
			layers.addElement(layer);
		}
	}

	public void removeLayer(Layer layer) {
		layers.removeElement(layer);
	}

	public void clearLayers() {
		layers.removeAllElements();
		sun = null;
	}

	public void setCamera(Camera camera) {
		sun = camera;
	}

	/** Binds the viewport to g and renders the layers, the current camera's first. */
	public void drawLayers(Graphics g) {
		graphics = g;
		viewport.releaseTarget();
		viewport.bindTarget(g);
		beginFrame();
		for (int i = 0; i < layers.size(); i++) {
			Layer layer = (Layer) layers.elementAt(i);
			if (!(layer instanceof Camera)) {
				layer.render(viewport);
			}
		}
	}

	/** Starts the 3D frame with the current camera. */
	public void beginFrame() {
		if (sun != null) {
			sun.render(viewport);
		}
	}

	// ===========================================================================
	// widget screens (SKELETON: finished with the menus issue)
	// ===========================================================================
	private Graphics graphics;

	public Widget getWidget(String name) {
		return UiManager.getInstance().find(name);
	}

	public Widget widget(String name) {
		return getWidget(name);
	}

	public void showScreen(String name, boolean visible) {
		getWidget(name).setVisible(visible);
	}

	public void selectIndex(String name, int index) {
	}

	public void layout() {
	}

	public void clearScreen(Graphics g) {
		graphics = g;
		Util.fillRect(g, 0, 0, Util.screenWidth, Util.screenHeight, 0, 0);
	}

	public void endFrame() {
	}

	public void drawOverlay(Graphics g, int delta) {
	}

	/** Draws the screen as it last was, without taking input or moving on. */
	public void paint(Graphics g) {
		clearScreen(g);
		endFrame();
	}

	public void setTitle(int frame) {
	}

	public void setBackground(int frame) {
	}

	public void setHint(int frame) {
	}

	public void showMessage(String text, byte type) {
	}

	public void closeMessage() {
	}

	public boolean isMessageShown() {
		return false;
	}

	public boolean isConfirmSelected() {
		return false;
	}

	public void showPurchase(int item, int price, int count, int textId, int arg) {
	}

	public void updatePurchase() {
	}

	/** Leaves the screen: layers and the input listener are dropped. */
	public void release() {
		clearLayers();
		setInputListener(null);
	}
}
