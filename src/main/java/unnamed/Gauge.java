package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A bar that fills value / total of the widget (value clamped to 0..total): mode 0 from the left,
 * mode 2 from the bottom, in the widget's fill colour of the layout data.
 */
public class Gauge extends Widget {
	private byte mode;
	private int total = 1, value;

	public void setMode(byte b) {
		mode = b;
	}

	public void setTotal(int n) {
		total = n;
	}

	public void setValue(int n) {
		value = n;
	}

	void draw(Graphics g, int px, int py) {
		if (!visible) {
			return;
		}
		int ax = px + x, ay = py + y;
		// A total of 0 or less draws an empty bar. A value above total fills it, and one below 0
		// leaves it empty.
		int filled = total <= 0 ? 0 : Math.max(0, Math.min(value, total));
		Util.fillRect(g, ax, ay, width, height, 0x202020, 0);
		if (mode == 2) {
			// The long product keeps height × filled from overflowing. With height 40 and 3 of 4,
			// the bar is 30 px, rising from the bottom.
			int h = (int) ((long) height * filled / Math.max(total, 1));
			Util.fillRect(g, ax, ay + height - h, width, h, fillColor(), 0);
		} else {
			int w = (int) ((long) width * filled / Math.max(total, 1));
			Util.fillRect(g, ax, ay, w, height, fillColor(), 0);
		}
	}

	private int fillColor() {
		return fill >= 0 ? fill : 0x00c0ff;
	}
}
