package unnamed;

/** SKELETON */
public class Gauge extends Widget {
	public void setMode(byte b) { }
	public void setTotal(int n) { }
	public void setValue(int n) { }
}
