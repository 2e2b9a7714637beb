package game;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Graphics3D;

import billing.OperatorBilling;
import unnamed.Camera;
import unnamed.Layer;
import unnamed.MenuGroup;
import unnamed.ResourceCache;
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
	public static boolean symbian3;
	/** The option of the settings screen: on (GameState.settings[1] 0) the player's car bumps into opponents. */
	public static boolean collisionsEnabled = true;
	/** The "more" page, the setting "more" of /data/settings. */
	public static final String PLATFORM_URL = setting("more");

	/**
	 * Returns the value of the last row whose first column equals name. It is null when no row
	 * matches or the file does not load; the loader is released only after a load that succeeded.
	 */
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
		// serviceRepaints blocks until pending paints are done. Before a host exists there is
		// nothing to wait for.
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
	protected Camera currentCamera;
	private final Vector layers = new Vector();

	/**
	 * A layer is held once. The order of adding is the order of drawing.
	 */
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
		// Dropping the camera with the layers means beginFrame sets no camera until setCamera is
		// called again.
		currentCamera = null;
	}

	public void setCamera(Camera camera) {
		currentCamera = camera;
	}

	/** Binds the viewport to g and renders the layers, the current camera's first. */
	public void drawLayers(Graphics g) {
		graphics = g;
		// M3G refuses a second bindTarget while a target is bound, so whatever is still bound is
		// released first.
		viewport.releaseTarget();
		viewport.bindTarget(g);
		// The camera has to be set before any layer renders through it.
		beginFrame();
		for (int i = 0; i < layers.size(); i++) {
			Layer layer = (Layer) layers.elementAt(i);
			// Camera layers are skipped because beginFrame has already set the current camera.
			if (!(layer instanceof Camera)) {
				layer.render(viewport);
			}
		}
	}

	/** Starts the 3D frame with the current camera. */
	public void beginFrame() {
		if (currentCamera != null) {
			currentCamera.render(viewport);
		}
	}

	// ===========================================================================
	// widget screens
	// ===========================================================================
	/** The widget screens in drawing order; the message box and the purchase screen go on top. */
	private static final String[] SCREENS = { "g0", "mainmenu", "world", "garage", "upgrade", "config", "help", "movie",
			"match", "rank", "pause", "dialog" };

	/** The paid amount of game money of purchase 1. */
	static final int PURCHASED_MONEY = 1000000;

	private Graphics graphics;
	private int titleFrame = -1, backgroundFrame = -1, hintFrame = -1;
	/** The screen the title came with: hiding it takes the title away. */
	private String titleScreen;
	/** -1 no message, 0 one that only tells, 1 one that asks yes or no. */
	private byte messageType = -1;
	/** -1 no purchase screen, else the item shown. */
	private int purchaseItem = -1;
	private int purchaseArg;
	private byte purchaseReturn;

	public Widget getWidget(String name) {
		return UiManager.getInstance().find(name);
	}

	/**
	 * Hiding the screen that owns the title drops the title. The first other screen shown after
	 * setTitle (never g0 or dialog) becomes the owner.
	 */
	public void showScreen(String name, boolean visible) {
		getWidget(name).setVisible(visible);
		if (!visible && name.equals(titleScreen)) {
			titleFrame = -1;
			titleScreen = null;
		} else if (visible && titleScreen == null && titleFrame >= 0 && !"g0".equals(name) && !"dialog".equals(name)) {
			titleScreen = name;
		}
	}

	/** Focuses entry index of the screen's menu. */
	public void selectIndex(String name, int index) {
		Widget screen = getWidget(name);
		if (screen instanceof MenuGroup) {
			((MenuGroup) screen).setSelectedIndex((byte) index);
		}
	}

	/** Ends a screen's init: the money readout screen is always shown. */
	public void layout() {
		showScreen("g0", true);
	}

	/** Clears the frame to black and draws the background frame. */
	public void clearScreen(Graphics g) {
		graphics = g;
		Util.fillRect(g, 0, 0, Util.screenWidth, Util.screenHeight, 0, 0);
		drawFrame(g, backgroundFrame, 0, 0);
	}

	/** Draws the visible widget screens on the frame begun by clearScreen or drawLayers. */
	public void endFrame() {
		// Without a clearScreen or drawLayers first there is no Graphics, so nothing is drawn.
		if (graphics == null) {
			return;
		}
		// Later names in SCREENS draw over earlier ones.
		for (int i = 0; i < SCREENS.length; i++) {
			UiManager.getInstance().draw(graphics, SCREENS[i]);
		}
	}

	/** The left and right keys move the focus of a yes/no message; then the top layer is drawn. */
	public void drawOverlay(Graphics g, int delta) {
		if (messageType == 1) {
			MenuGroup box = (MenuGroup) getWidget("msgbox");
			if (isKeyPressed(16400)) {
				box.setSelectedIndex((byte) 0);
			} else if (isKeyPressed(32832)) {
				box.setSelectedIndex((byte) 1);
			}
		}
		drawTop(g);
	}

	private void drawTop(Graphics g) {
		// The title and hint are hidden while the purchase screen is up. The message box is drawn
		// last, so a billing failure shows over the purchase screen.
		if (purchaseItem < 0) {
			Image title = ResourceCache.getInstance().image(titleFrame);
			if (title != null) {
				// The title is centred: a 200 wide title on a 640 wide screen goes at x 220.
				drawFrame(g, titleFrame, (Util.screenWidth - title.getWidth()) >> 1, 4);
			}
			Image hint = ResourceCache.getInstance().image(hintFrame);
			if (hint != null) {
				drawFrame(g, hintFrame, 0, Util.screenHeight - hint.getHeight());
			}
		}
		UiManager.getInstance().draw(g, "purchase");
		UiManager.getInstance().draw(g, "msgbox");
	}

	private static void drawFrame(Graphics g, int frame, int x, int y) {
		Image img = ResourceCache.getInstance().image(frame);
		if (img != null) {
			Util.drawImage(g, img, x, y);
		}
	}

	/** Draws the screen as it last was, without taking input or moving on. */
	public void paint(Graphics g) {
		clearScreen(g);
		endFrame();
		drawTop(g);
	}

	/** UI image frame of the title, -1 for none. */
	public void setTitle(int frame) {
		// The owner is kept only while its screen is still visible. Otherwise the next screen
		// shown claims the new title.
		if (titleScreen == null || !getWidget(titleScreen).isVisible()) {
			titleScreen = null;
		}
		titleFrame = frame;
	}

	public void setBackground(int frame) {
		backgroundFrame = frame;
	}

	public void setHint(int frame) {
		hintFrame = frame;
	}

	/** type 0 only tells (an ok button), type 1 asks yes or no, with yes focused. */
	public void showMessage(String text, byte type) {
		Widget box = getWidget("msgbox");
		box.find("ta0").setText(text);
		box.find("bt0").setVisible(type == 1);
		box.find("bt1").setVisible(type == 1);
		// The ok button bt2 shows only without yes/no. Focus goes to yes (0) for type 1, else to
		// ok (2).
		box.find("bt2").setVisible(type != 1);
		((MenuGroup) box).setSelectedIndex((byte) (type == 1 ? 0 : 2));
		box.setVisible(true);
		messageType = type;
	}

	public void closeMessage() {
		getWidget("msgbox").setVisible(false);
		messageType = -1;
	}

	public boolean isMessageShown() {
		return messageType >= 0;
	}

	/** Yes is focused in a yes/no message. */
	public boolean isConfirmSelected() {
		return messageType == 1 && ((MenuGroup) getWidget("msgbox")).getSelectedIndex() == 0;
	}

	// ===========================================================================
	// the purchase screen
	// ===========================================================================
	/**
	 * Shows purchase item (0 the full game, 1 game money, 2 the cars from arg on, 3 the race's
	 * nitro) with text textId, its {0} the price and {1} the count of messages. Back returns to the
	 * state the screen was in.
	 */
	public void showPurchase(int item, int price, int count, int textId, int arg) {
		purchaseItem = item;
		purchaseArg = arg;
		// The current state is kept so that leaving returns to it through exitState.
		purchaseReturn = state;
		Widget screen = getWidget("purchase");
		screen.find("ta0").setText(Util.format(textId, new String[] { "" + price, "" + count }));
		screen.setVisible(true);
	}

	/**
	 * The purchase screen's frame: confirm (left soft key, fire, 5 or a tap on (0,290,80,70)) asks
	 * the operator's billing; back (right soft key or a tap on (560,290,80,70)) leaves.
	 */
	public void updatePurchase() {
		if (purchaseItem < 0) {
			return;
		}
		// While the failure message is open, confirm or a tap on its button only closes it; the
		// purchase screen stays.
		if (isMessageShown()) {
			if (isKeyPressed(196640) || isTouched(0, 290, 80, 70) || isTouched(270, 185, 100, 50)) {
				closeMessage();
			}
		} else if (isKeyPressed(196640) || isTouched(0, 290, 80, 70)) {
			// The item is granted and the screen left only when pay returns true. Otherwise text
			// 119 shows and the screen stays open.
			if (OperatorBilling.pay(purchaseItem)) {
				grant(purchaseItem);
				leavePurchase();
			} else {
				showMessage(Util.getText(119), (byte) 0);
			}
		} else if (isKeyPressed(262144) || isTouched(560, 290, 80, 70)) {
			leavePurchase();
		}
	}

	/** Gives the player a paid item and saves. */
	private void grant(int item) {
		switch (item) {
		case 0:
			GameState.getInstance().soundMode = 1;
			GameState.getInstance().saveSettings();
			break;
		case 1:
			getPlayer().addMoney(PURCHASED_MONEY);
			break;
		case 2:
			// Column 0 of every car row from purchaseArg to the last is set to 1.
			for (int i = purchaseArg; i < getPlayer().cars.length; i++) {
				getPlayer().cars[i][0] = 1;
			}
			break;
		// The cast requires item 3 to be shown only from a RaceScene; from any other screen it
		// throws ClassCastException.
		case 3:
			((RaceScene) this).playerCar.nitro = true;
			break;
		}
		// Every item is saved, including item 0, which has also saved the settings.
		getPlayer().save();
	}

	private void leavePurchase() {
		purchaseItem = -1;
		getWidget("purchase").setVisible(false);
		exitState(purchaseReturn);
	}

	/** Leaves the screen: layers and the input listener are dropped. */
	public void release() {
		clearLayers();
		setInputListener(null);
	}
}
