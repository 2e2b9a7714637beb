package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** SKELETON */
public class Widget extends View {
	public Widget find(String id) { return null; }
	public Widget child(String id) { return null; }
	public Widget getChild(int i) { return null; }
	public boolean isVisible() { return false; }
	public void setVisible(boolean v) { }
	public void setColor(int c) { }
	public void setStyle(byte s) { }
	public void setText(String s) { }
	public void setText(int fontImage, String s, int w, int h) { }
	public void setSequence(int i, int frame) { }
	public void setY(int y) { }
	public int getY() { return 0; }
	public void setOffset(int x, int y) { }
	public void setOffsetX(int x) { }
	public void setStep(int s) { }
	public void setRepeatDelay(int ms) { }
}
