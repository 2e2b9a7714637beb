package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A rectangle of a widget screen, placed relative to its parent. A visible widget draws its
 * frames (UI images of ResourceCache; several frame slots take turns), then its text in its
 * colour, then its children in order. A widget is a View, so a screen can hand it input.
 *
 * The text of a text area breaks at "\" and at the widget's width; a digit string set with a font
 * strip is drawn with the strip's glyphs, glyph d at d × glyph width. The offset shifts the window
 * that the widget shows of its frame image (strips of glyphs or animation steps); the step, when
 * set, is the width of that window.
 */
public class Widget extends View {
	/** How long each frame slot shows before the next, when a widget has more than one. */
	private static final int FRAME_TIME = 300;

	/** The outline of the focused entry of a menu. */
	private static final int FOCUS_COLOR = 0xffcc00;

	String id;
	int x, y, width, height;
	boolean visible = true;
	/** Centre the text lines horizontally. */
	boolean centered;
	/** -1: no fill behind the frames. */
	int fill = -1;
	/** Set by a MenuGroup: drawn shifted by dx, with the focus outline. */
	int dx;
	boolean focused;

	private final Vector children = new Vector();
	/**
	 * A slot of -1 is empty and skipped.
	 */
	private int[] frames = new int[0];
	private int color = 0xffffff;
	private byte style = Style.NORMAL;
	private String text;
	/**
	 * fontFrame -1 makes image() return null, so no digits are drawn.
	 */
	private int fontFrame = -1, glyphWidth, glyphHeight;
	private String digits;
	private int offsetX, offsetY, step;
	private int repeatDelay;

	void add(Widget child) {
		children.addElement(child);
	}

	/** The widget of this id below this one, nearest first (breadth first); null if none. */
	public Widget find(String id) {
		Vector level = children;
		// This widget's own id is not checked. The shallowest match wins, and siblings are
		// searched in order.
		while (level.size() > 0) {
			Vector next = new Vector();
			for (int i = 0; i < level.size(); i++) {
				Widget w = (Widget) level.elementAt(i);
				if (id.equals(w.id)) {
					return w;
				}
				for (int j = 0; j < w.children.size(); j++) {
					next.addElement(w.children.elementAt(j));
				}
			}
			level = next;
		}
		return null;
	}

	/** The direct child of this id; null if none. */
	public Widget child(String id) {
		for (int i = 0; i < children.size(); i++) {
			Widget w = (Widget) children.elementAt(i);
			if (id.equals(w.id)) {
				return w;
			}
		}
		return null;
	}

	public Widget getChild(int i) {
		return i >= 0 && i < children.size() ? (Widget) children.elementAt(i) : null;
	}

	public boolean isVisible() {
		return visible;
	}

	public void setVisible(boolean v) {
		visible = v;
	}

	public void setColor(int c) {
		color = c;
	}

	public void setStyle(byte s) {
		style = s;
	}

	public void setText(String s) {
		text = s;
		// Text and digits exclude each other: setting one clears the other.
		digits = null;
	}

	/** Shows the digits of s with the font strip of ResourceCache frame fontImage. */
	public void setText(int fontImage, String s, int w, int h) {
		fontFrame = fontImage;
		digits = s;
		glyphWidth = w;
		glyphHeight = h;
		text = null;
	}

	/** Frame slot i shows UI image frame. */
	public void setSequence(int i, int frame) {
		if (i >= frames.length) {
			int[] grown = new int[i + 1];
			// New slots start empty: setSequence(3, 7) on no slots gives -1, -1, -1, 7.
			for (int k = 0; k < grown.length; k++) {
				grown[k] = k < frames.length ? frames[k] : -1;
			}
			frames = grown;
		}
		frames[i] = frame;
	}

	public void setY(int y) {
		this.y = y;
	}

	public int getY() {
		return y;
	}

	public void setOffset(int x, int y) {
		offsetX = x;
		offsetY = y;
	}

	public void setOffsetX(int x) {
		offsetX = x;
	}

	public void setStep(int s) {
		step = s;
	}

	/** How long a held key waits before it repeats, for a widget that takes keys; 0 never. */
	public void setRepeatDelay(int ms) {
		repeatDelay = ms;
	}

	int getRepeatDelay() {
		return repeatDelay;
	}

	/** Draws this widget and its children, the parent's top left at (px, py). */
	void draw(Graphics g, int px, int py) {
		if (!visible) {
			return;
		}
		// dx shifts this widget, and its children follow because they are placed from ax.
		int ax = px + x + dx;
		int ay = py + y;
		if (focused) {
			g.setColor(FOCUS_COLOR);
			// Two 1-px rings at 2 and 3 px outside the widget, since drawRect covers width + 1
			// pixels.
			g.drawRect(ax - 2, ay - 2, width + 3, height + 3);
			g.drawRect(ax - 3, ay - 3, width + 5, height + 5);
		}
		if (fill >= 0) {
			Util.fillRect(g, ax, ay, width, height, fill, 0);
		}
		drawFrame(g, ax, ay);
		if (digits != null) {
			drawDigits(g, ax, ay);
		}
		if (text != null && style == Style.NORMAL) {
			drawText(g, ax, ay);
		}
		for (int i = 0; i < children.size(); i++) {
			((Widget) children.elementAt(i)).draw(g, ax, ay);
		}
	}

	private void drawFrame(Graphics g, int ax, int ay) {
		int count = 0;
		for (int i = 0; i < frames.length; i++) {
			if (frames[i] >= 0) {
				count++;
			}
		}
		if (count == 0) {
			return;
		}
		// The non-empty slots take turns every 300 ms. With 2 slots at t = 700, 700 / 300 = 2 and
		// 2 % 2 = 0, so the first slot shows.
		int turn = (int) (Util.now() / FRAME_TIME % count);
		int frame = -1;
		for (int i = 0; i < frames.length && frame < 0; i++) {
			// Counts down to the turn-th non-empty slot, skipping empty ones.
			if (frames[i] >= 0 && turn-- == 0) {
				frame = frames[i];
			}
		}
		Image img = ResourceCache.getInstance().image(frame);
		if (img != null) {
			// The window width is step, else the widget width, else the image width. With step 20,
			// offsetX 40 shows the third step.
			int w = step > 0 ? step : width > 0 ? width : img.getWidth();
			int h = height > 0 ? height : img.getHeight();
			Util.drawImage(g, img, offsetX, offsetY, w, h, 0, ax, ay);
		}
	}

	private void drawDigits(Graphics g, int ax, int ay) {
		Image font = ResourceCache.getInstance().image(fontFrame);
		for (int i = 0; i < digits.length(); i++) {
			int d = digits.charAt(i) - '0';
			if (font != null && d >= 0 && d <= 9) {
				// A non-digit leaves a blank glyph-wide gap, because the position follows i.
				Util.drawImage(g, font, d * glyphWidth, 0, glyphWidth, glyphHeight, 0, ax + i * glyphWidth, ay);
			}
		}
	}

	private void drawText(Graphics g, int ax, int ay) {
		Vector lines = breakLines(text, width);
		int lineHeight = Util.fontHeight();
		// Centred vertically. When the lines overflow, they start at the top and run past the
		// bottom.
		int top = ay + Math.max(0, (height - lines.size() * lineHeight) / 2);
		for (int i = 0; i < lines.size(); i++) {
			String line = (String) lines.elementAt(i);
			// A centred line wider than the widget starts left of it.
			int left = centered ? ax + (width - Util.measureWidth(line)) / 2 : ax;
			Util.drawText(g, line, left, top + i * lineHeight, color, null);
		}
	}

	/** The lines of s: broken at "\" and wherever the next character would pass width. */
	static Vector breakLines(String s, int width) {
		Vector lines = new Vector();
		int start = 0;
		while (true) {
			int end = s.indexOf('\\', start);
			String part = end < 0 ? s.substring(start) : s.substring(start, end);
			// Width 0 turns wrapping off. A single character wider than width is left on its own
			// line rather than looping.
			while (width > 0 && part.length() > 1 && Util.measureWidth(part) > width) {
				int n = 1;
				// Takes the longest prefix that fits, at least one character, so the loop always
				// makes progress. Breaks may fall mid-word.
				while (n < part.length() && Util.measureWidth(part.substring(0, n + 1)) <= width) {
					n++;
				}
				lines.addElement(part.substring(0, n));
				part = part.substring(n);
			}
			lines.addElement(part);
			if (end < 0) {
				return lines;
			}
			start = end + 1;
		}
	}
}
