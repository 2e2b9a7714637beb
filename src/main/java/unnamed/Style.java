package unnamed;

/**
 * Text styles of a widget. NORMAL draws the text in the widget's colour with the system font,
 * breaking lines at "\" and at the widget's width.
 */
public final class Style {
	/**
	 * Widget draws text only in this style. Any other value leaves the text undrawn.
	 */
	public static final byte NORMAL = 0;

	private Style() {
	}
}
