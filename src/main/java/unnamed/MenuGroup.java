package unnamed;

/** SKELETON */
public class MenuGroup extends Widget {
	public byte getSelectedIndex() { return 0; }
	public void setSelectedIndex(byte b) { }
	public void setItemSpacing(int px) { }
}
