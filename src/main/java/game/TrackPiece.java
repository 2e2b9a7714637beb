package game;

import unnamed.ModelNode;
import unnamed.Vector3;

/** SKELETON */
public final class TrackPiece {
	public TrackPiece next, previous;
	public ModelNode node;
	private final int type;
	private short index;
	public TrackPiece(int type) { this.type = type; node = new ModelNode("piece" + type, new short[] { (short) type }); }
	public int getType() { return type; }
	public short getIndex() { return index; }
	public void setIndex(short i) { index = i; }
	public void setGridPosition(int row, int col) { }
	public float getSize() { return 0; }
	public Vector3 getDirection() { return new Vector3(); }
	public Vector3 getCenter() { return new Vector3(); }
	public float getStartPos() { return 0; }
	public float getStartHeading() { return 0; }
	public boolean contains(Vector3 p) { return false; }
	public boolean isOnTrack(Vector3 p) { return false; }
}
