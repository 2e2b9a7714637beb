package unnamed;

/** SKELETON */
public final class UiManager {
	private static UiManager instance;
	public static UiManager getInstance() { if (instance == null) instance = new UiManager(); return instance; }
	public Widget find(String screen) { return null; }
	public void clear() { }
}
