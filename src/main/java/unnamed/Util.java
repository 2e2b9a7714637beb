package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Screen size, time, random numbers, the text pack, fonts, and text and image drawing.
 *
 * The text pack (/data/text, UTF-8) holds the pack's language on its first line and text id n on
 * line n + 2. {0}, {1}... in a text are filled in by format(). The loading hints are the lines of
 * /data/hint.
 */
public final class Util {
	public static int screenWidth;
	public static int screenHeight;

	private static final Random random = new Random();
	private static String language;
	private static String[] texts;
	private static String[] hints;
	private static Font font;

	private Util() {
	}

	public static long now() {
		return System.currentTimeMillis();
	}

	/** 0..n-1 */
	public static int random(int n) {
		// Masking the sign bit keeps the result non-negative. n must be above 0, or % throws
		// ArithmeticException.
		return (random.nextInt() & 0x7fffffff) % n;
	}

	// ===========================================================================
	// texts
	// ===========================================================================

	/** Reads a text pack; false when the resource is missing. */
	public static boolean loadTexts(String path) {
		String[] lines = readLines(path);
		if (lines == null || lines.length == 0) {
			return false;
		}
		language = lines[0].trim();
		texts = new String[lines.length - 1];
		System.arraycopy(lines, 1, texts, 0, texts.length);
		return true;
	}

	public static boolean isLanguage(String code) {
		if (texts == null) {
			// If the pack is missing, texts stays null, the load is retried on each call, and
			// every code compares false.
			loadTexts("/data/text");
		}
		return code.equals(language);
	}

	public static String getText(int id) {
		if (texts == null) {
			loadTexts("/data/text");
		}
		// An unknown id or a missing pack gives "", never null.
		return texts != null && id >= 0 && id < texts.length ? texts[id] : "";
	}

	public static String format(int id, int value) {
		return format(id, new String[] { String.valueOf(value) });
	}

	public static String format(int id, String value) {
		return format(id, new String[] { value });
	}

	public static String format(int id, String[] values) {
		String text = getText(id);
		for (int i = 0; i < values.length; i++) {
			String key = "{" + i + "}";
			// Only the first occurrence of each placeholder is filled: "{0} of {0}" with 3 gives
			// "3 of {0}". A value containing "{1}" is filled by the later pass.
			int at = text.indexOf(key);
			if (at >= 0) {
				text = text.substring(0, at) + values[i] + text.substring(at + key.length());
			}
		}
		return text;
	}

	public static String getLoadingMessage() {
		if (hints == null) {
			hints = readLines("/data/hint");
		}
		// A fresh random hint on each call. A missing or empty file gives "".
		return hints == null || hints.length == 0 ? "" : hints[random(hints.length)];
	}

	/** The UTF-8 lines of a resource, or null when it is missing. */
	private static String[] readLines(String path) {
		String all = readText(path);
		if (all == null) {
			return null;
		}
		Vector lines = new Vector();
		int start = 0;
		// Blank lines in the middle are kept, so they still count for text numbering. A trailing
		// newline adds no empty last line.
		for (int end; (end = all.indexOf('\n', start)) >= 0; start = end + 1) {
			lines.addElement(trimLine(all.substring(start, end)));
		}
		if (start < all.length()) {
			lines.addElement(trimLine(all.substring(start)));
		}
		String[] result = new String[lines.size()];
		lines.copyInto(result);
		return result;
	}

	/** A resource as UTF-8 text, or null when it is missing or unreadable. */
	public static String readText(String path) {
		InputStream in = Util.class.getResourceAsStream(path);
		if (in == null) {
			return null;
		}
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			for (int n; (n = in.read(buffer)) > 0;) {
				out.write(buffer, 0, n);
			}
			in.close();
			// An unreadable stream or encoding error lands in the catch and gives null.
			return new String(out.toByteArray(), "UTF-8");
		} catch (Exception ex) {
			logError(ex, path);
			return null;
		}
	}

	private static String trimLine(String line) {
		return line.endsWith("\r") ? line.substring(0, line.length() - 1) : line;
	}

	// ===========================================================================
	// fonts and text
	// ===========================================================================

	public static Font getFont() {
		if (font == null) {
			// Created once and shared by every text call.
			font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);
		}
		return font;
	}

	public static int fontHeight() {
		return getFont().getHeight();
	}

	public static int textWidth(int id) {
		return measureWidth(getText(id));
	}

	public static int measureWidth(String s) {
		return getFont().stringWidth(s);
	}

	/** Draws s with its top left at (x, y); a null font uses getFont(). */
	public static void drawText(Graphics g, String s, int x, int y, int color, Font f) {
		g.setFont(f == null ? getFont() : f);
		g.setColor(color);
		g.drawString(s, x, y, Graphics.TOP | Graphics.LEFT);
	}

	// ===========================================================================
	// shapes and images
	// ===========================================================================

	/** transparency 0 fills solid, 255 draws nothing. */
	public static void fillRect(Graphics g, int x, int y, int w, int h, int color, int transparency) {
		if (transparency == 0) {
			g.setColor(color);
			g.fillRect(x, y, w, h);
		} else if (transparency < 255 && w > 0 && h > 0) {
			int[] row = new int[w];
			// Transparency is inverted into alpha: 64 becomes alpha 191.
			int argb = ((255 - transparency) << 24) | (color & 0xffffff);
			for (int i = 0; i < w; i++) {
				row[i] = argb;
			}
			for (int j = 0; j < h; j++) {
				// Drawn one row at a time, so the buffer holds only w pixels.
				g.drawRGB(row, 0, w, x, y + j, w, 1, true);
			}
		}
	}

	public static void drawImage(Graphics g, Image img, int x, int y) {
		g.drawImage(img, x, y, Graphics.TOP | Graphics.LEFT);
	}

	/** Draws img with the given opacity, 0 invisible to 255 opaque. */
	public static void drawImage(Graphics g, Image img, int x, int y, int alpha) {
		if (alpha >= 255) {
			drawImage(g, img, x, y);
			return;
		}
		int w = img.getWidth();
		int h = img.getHeight();
		int[] argb = new int[w * h];
		img.getRGB(argb, 0, w, 0, 0, w, h);
		for (int i = 0; i < argb.length; i++) {
			// Scales each pixel's own alpha, so already-clear pixels stay clear. A pixel with
			// alpha 255 at alpha 128 gives 128. A negative alpha counts as 0.
			int a = (argb[i] >>> 24) * Math.max(alpha, 0) / 255;
			argb[i] = (a << 24) | (argb[i] & 0xffffff);
		}
		g.drawRGB(argb, 0, w, x, y, w, h, true);
	}

	/** Draws a region of img; the part of the region outside the image is left out. */
	public static void drawImage(Graphics g, Image img, int sx, int sy, int w, int h, int transform, int dx, int dy) {
		if (sx < 0) {
			// A negative source edge shifts the target instead: sx -5 moves dx right by 5 and
			// narrows w by 5.
			dx -= sx;
			w += sx;
			sx = 0;
		}
		if (sy < 0) {
			dy -= sy;
			h += sy;
			sy = 0;
		}
		// Trims the region at the image's right and bottom edges.
		w = Math.min(w, img.getWidth() - sx);
		h = Math.min(h, img.getHeight() - sy);
		if (w > 0 && h > 0) {
			g.drawRegion(img, sx, sy, w, h, transform, dx, dy, Graphics.TOP | Graphics.LEFT);
		}
	}

	/** dir + name + ".png", or null when it cannot be read. */
	public static Image loadImage(String dir, String name) {
		try {
			return Image.createImage(dir + name + ".png");
		} catch (Exception ex) {
			logError(ex, dir + name);
			return null;
		}
	}

	/** Cuts dir + name + ".png" into n frames of equal width, left to right. */
	public static Image[] loadImages(String dir, String name, int n) {
		Image strip = loadImage(dir, name);
		if (strip == null) {
			return null;
		}
		Image[] frames = new Image[n];
		// Integer division drops leftover columns: a 100-px strip in 3 frames gives 33-px frames,
		// and the last column is unused.
		int w = strip.getWidth() / n;
		for (int i = 0; i < n; i++) {
			// A single frame is the strip itself, with no copy.
			frames[i] = n == 1 ? strip : Image.createImage(strip, i * w, 0, w, strip.getHeight(), 0);
		}
		return frames;
	}

	// ===========================================================================
	// log
	// ===========================================================================

	public static void logError(Throwable ex, String msg) {
		System.err.println("[error] " + msg + (ex == null ? "" : ": " + ex));
	}

	public static void trace(int n) {
		System.out.println("[trace] " + n);
	}
}
