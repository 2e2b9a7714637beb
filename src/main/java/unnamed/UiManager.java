/*
 * Keeps one shared table that maps each screen id to its root widget, filled by parsing the layout
 * text line by line into widget trees. find() loads the table lazily, and draw() looks up a screen
 * and draws it from the screen's top left. clear() only drops the table. A missing layout file is
 * logged and leaves an empty table, so every find() returns null until clear() allows another try.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * The widget screens, built from the layout data /data/ui/layout (its format is described at its
 * top) on the first find() after a clear(). A screen's root widget covers the whole screen and
 * starts hidden.
 */
public final class UiManager {
	private static final String LAYOUT = "/data/ui/layout";

	private static UiManager instance;

	public static UiManager getInstance() {
		if (instance == null) {
			instance = new UiManager();
		}
		return instance;
	}

	private Hashtable screens;

	private UiManager() {
	}

	/** The root widget of the screen; null for a screen the layout data does not have. */
	public synchronized Widget find(String screen) {
		if (screens == null) {
			screens = load(LAYOUT);
		}
		return (Widget) screens.get(screen);
	}

	/** Drops the screens, so the next find() builds them afresh. */
	public synchronized void clear() {
		screens = null;
	}

	/** Draws the screen if it is visible. */
	public void draw(Graphics g, String screen) {
		Widget root = find(screen);
		if (root != null) {
			root.draw(g, 0, 0);
		}
	}

	private static Hashtable load(String path) {
		Hashtable result = new Hashtable();
		String text = Util.readText(path);
		if (text == null) {
			Util.logError(null, path);
			return result;
		}
		// parents[d] is the last widget read at depth d, with the screen root at 0. A widget line
		// of depth d joins parents[d - 1], so depths run from 1 to 15 and a parent line must come
		// before its children.
		Widget[] parents = new Widget[16];
		int start = 0;
		while (start < text.length()) {
			int end = text.indexOf('\n', start);
			if (end < 0) {
				end = text.length();
			}
			String[] f = split(text.substring(start, end));
			start = end + 1;
			if (f.length == 0 || f[0].startsWith("#")) {
				continue;
			}
			if ("screen".equals(f[0])) {
				// The third field names the root's type unless it holds '='. For example, "screen
				// title menu hide" makes a MenuGroup, while "screen title c=ff0000" makes a plain
				// Widget. Attributes are applied from that field on, and a bare type name matches
				// no key.
				Widget root = create(f.length > 2 && f[2].indexOf('=') < 0 ? f[2] : "w");
				root.id = f[1];
				root.width = 640;
				root.height = 360;
				root.visible = false;
				applyAttributes(root, f, 2);
				result.put(root.id, root);
				parents[0] = root;
			} else {
				// Widget line fields are depth, type, id, x, y, width and height, then the
				// attributes.
				int depth = Integer.parseInt(f[0]);
				Widget w = create(f[1]);
				w.id = f[2];
				w.x = Integer.parseInt(f[3]);
				w.y = Integer.parseInt(f[4]);
				w.width = Integer.parseInt(f[5]);
				w.height = Integer.parseInt(f[6]);
				applyAttributes(w, f, 7);
				parents[depth - 1].add(w);
				parents[depth] = w;
			}
		}
		return result;
	}

	private static Widget create(String type) {
		if ("menu".equals(type)) {
			return new MenuGroup();
		}
		if ("gauge".equals(type)) {
			return new Gauge();
		}
		return new Widget();
	}

	private static void applyAttributes(Widget w, String[] f, int from) {
		for (int i = from; i < f.length; i++) {
			String a = f[i];
			int eq = a.indexOf('=');
			String key = eq < 0 ? a : a.substring(0, eq);
			// A bare key gets an empty value; only hide and center work without one.
			String value = eq < 0 ? "" : a.substring(eq + 1);
			if ("hide".equals(key)) {
				w.visible = false;
			} else if ("center".equals(key)) {
				w.centered = true;
			} else if ("f".equals(key)) {
				String[] frames = split(value.replace(',', ' '));
				for (int k = 0; k < frames.length; k++) {
					w.setSequence(k, Integer.parseInt(frames[k]));
				}
			} else if ("t".equals(key)) {
				w.setText(Util.getText(Integer.parseInt(value)));
			} else if ("s".equals(key)) {
				w.setText(value.replace('_', ' '));
			} else if ("c".equals(key)) {
				w.setColor(Integer.parseInt(value, 16));
			} else if ("bg".equals(key)) {
				w.fill = Integer.parseInt(value, 16);
			} else if ("items".equals(key) && w instanceof MenuGroup) {
				// For example, items=opt,1,3 makes the menu's entries the widgets opt1, opt2 and
				// opt3.
				String[] p = split(value.replace(',', ' '));
				((MenuGroup) w).items = p[0];
				((MenuGroup) w).first = Integer.parseInt(p[1]);
				((MenuGroup) w).count = Integer.parseInt(p[2]);
			}
		}
	}

	private static String[] split(String line) {
		Vector v = new Vector();
		int start = -1;
		for (int i = 0; i <= line.length(); i++) {
			// Any character up to a space, such as a tab or a carriage return, separates fields,
			// and a run of them counts as one separator.
			boolean space = i == line.length() || line.charAt(i) <= ' ';
			if (space && start >= 0) {
				v.addElement(line.substring(start, i));
				start = -1;
			} else if (!space && start < 0) {
				start = i;
			}
		}
		String[] a = new String[v.size()];
		v.copyInto(a);
		return a;
	}
}
