package game;

import unnamed.ModelNode;
import unnamed.Vector3;
import unnamed.VectorMath;

/**
 * One hexagonal cell of the track grid with the road it carries. Headings are angles a in degrees
 * for the direction (sin a, 0, cos a); the cell's six neighbours lie at a = 0, 60, ..., 300, so
 * the hexagon has its flat sides towards ±z and odd columns sit half a row lower. The road enters
 * through one side's midpoint and leaves through another's: types 1..6 go straight, 7..12 turn
 * 60 degrees right, 13..18 120 degrees right, 19..24 60 degrees left and 25..30 120 degrees left
 * (right is clockwise seen from above: a falls). The exit of each type is the one Track.linkPiece
 * probes. A place on the road is a fraction t of the way from entry to exit and a side offset
 * (positive to the right of the travel direction).
 */
public final class TrackPiece
{
	/** Corner to corner; neighbours are SIZE * cos 30 apart. */
	public static final float SIZE = 100.0f;
	/** Half the road's width. */
	public static final float HALF_WIDTH = 14.0f;
	/** How far past either end the road still counts, so a car can cross into the next piece. */
	private static final float SLACK = 25.0f;
	/** Keeps the whole grid at positive x and z (the minimap draws x / 16.7, z / 16.7). */
	public static final float MARGIN = 60.0f;

	/**
	 * SPACING is about 86.6 (100 * cos 30) and APOTHEM about 43.3.
	 */
	private static final float SPACING = SIZE * VectorMath.cosDeg(30.0f);
	private static final float APOTHEM = SPACING / 2.0f;

	// exit heading of types 1..30, as Track.linkPiece probes them
	private static final short[] EXITS = {
		180, 120, 60, 0, 300, 240,
		180, 120, 60, 0, 300, 240,
		180, 120, 60, 0, 300, 240,
		60, 0, 300, 240, 180, 120,
		120, 60, 0, 300, 240, 180 };

	public TrackPiece next, previous;
	public ModelNode node;

	private final int type;
	private short index;

	private float exitHeading, turnAngle, radius;
	private Vector3 entry, exit, arcCenter;

	public TrackPiece(int type)
	{
		this.type = type;
		node = new ModelNode("piece" + type, new short[] { (short)type });

		// type must be 1..30, or the table lookup throws.
		exitHeading = EXITS[type - 1];
		// Right turns are negative because turning right lowers the heading.
		turnAngle = type <= 6 ? 0 : type <= 12 ? -60 : type <= 18 ? -120 : type <= 24 ? 60 : 120;
		// a 60 degree turn bends about the centre of the neighbour cell beside it, a 120 degree
		// turn about the corner between its two sides
		radius = Math.abs(turnAngle) == 60 ? SPACING * VectorMath.cosDeg(30.0f) : SIZE / 4.0f;
		setGridPosition(0, 0);
	}

	public int getType() { return type; }

	public short getIndex() { return index; }

	public void setIndex(short i) { index = i; }

	public float getSize() { return SIZE; }

	/** Puts the cell at (row, col) of the grid: rows run along +z, columns along +x. */
	public void setGridPosition(int row, int col)
	{
		// Columns are 75 apart. Row 2, column 3 gives x 60 + 225 = 285 and z 60 + 173.2 + 43.3 =
		// 276.5.
		node.position.set(MARGIN + col * SIZE * 0.75f, 0.0f,
			MARGIN + row * SPACING + ((col & 1) != 0 ? APOTHEM : 0.0f));

		// Type 7 leaves at 180 with a turn of -60, so it enters heading 240.
		float entryHeading = exitHeading - turnAngle;
		entry = VectorMath.add(node.position, VectorMath.scale(heading(entryHeading), -APOTHEM));
		exit = VectorMath.add(node.position, VectorMath.scale(heading(exitHeading), APOTHEM));
		// The arc centre lies right of the entry for a right turn and left of it for a left turn.
		if (turnAngle != 0)
			arcCenter = VectorMath.add(entry, VectorMath.scale(side(entryHeading), turnAngle < 0 ? radius : -radius));
	}

	/** The travel direction at the exit. */
	public Vector3 getDirection() { return heading(exitHeading); }

	/** A straight's cell centre; a curve's arc centre, on the right of 7..18 and the left of 19..30. */
	public Vector3 getCenter() { return (turnAngle == 0 ? node.position : arcCenter).copy(); }

	/** Where a car is put on the piece: the fraction of the way along it. */
	public float getStartPos() { return 0.5f; }

	/** The heading there, in degrees. */
	public float getStartHeading() { return headingAt(0.5f); }

	/** p lies inside the hexagonal cell (its sides included). */
	public boolean contains(Vector3 p)
	{
		float dx = p.x - node.position.x;
		float dz = p.z - node.position.z;
		float limit = APOTHEM + 0.001f;
		// The three pairs of flat sides face ±z and ±60 degrees, and 0.8660254 is cos 30. The
		// 0.001 margin lets a point on a shared side count for both cells.
		return Math.abs(dz) <= limit
			&& Math.abs(dx * 0.8660254f + dz * 0.5f) <= limit
			&& Math.abs(dx * 0.8660254f - dz * 0.5f) <= limit;
	}

	/** p lies on the road: within HALF_WIDTH of its centre line, which runs on SLACK past both ends. */
	public boolean isOnTrack(Vector3 p)
	{
		// A straight's line runs from SLACK before the entry to SLACK past the exit. A curve's
		// line here covers only the slack before the entry; the slack past its exit is tested
		// next.
		if (onLine(p, entry, exitHeading - turnAngle, -SLACK, turnAngle == 0 ? SPACING + SLACK : 0.0f))
			return true;
		if (turnAngle == 0)
			return false;
		if (onLine(p, exit, exitHeading, 0.0f, SLACK))
			return true;
		// Unclamped progress makes points beyond the arc's ends fail.
		float t = progressOf(p, false);
		if (t < 0.0f || t > 1.0f)
			return false;
		float r = VectorMath.subtract(p, arcCenter).length();
		return Math.abs(r - radius) <= HALF_WIDTH;
	}

	// ===========================================================================
	// the road, for the cars' own driving
	// ===========================================================================

	/** The heading in degrees a fraction t along the piece. */
	float headingAt(float t) { return exitHeading - turnAngle + turnAngle * t; }

	/** The point a fraction t along the piece, offset sideways (positive: right). */
	Vector3 pointAt(float t, float offset)
	{
		float h = headingAt(t);
		if (turnAngle == 0)
			return VectorMath.add(VectorMath.add(entry, VectorMath.scale(heading(h), SPACING * t)),
				VectorMath.scale(side(h), offset));
		// on the arc: a right turn's centre is on the right, a left turn's on the left
		return VectorMath.add(arcCenter, VectorMath.scale(side(h), offset - (turnAngle < 0 ? radius : -radius)));
	}

	/** The length of the lane offset sideways from the centre line. */
	float laneLength(float offset)
	{
		if (turnAngle == 0)
			return SPACING;
		// On a right turn a positive offset lies inside the bend. A 60 degree turn with offset 6
		// gives (75 - 6) * pi / 3, about 72.3.
		float r = turnAngle < 0 ? radius - offset : radius + offset;
		return (float)Math.toRadians(Math.abs(turnAngle)) * r;
	}

	/** The fraction along the piece nearest p, clamped to 0..1 unless raw. */
	float progressOf(Vector3 p, boolean clamp)
	{
		float t;
		if (turnAngle == 0)
			t = VectorMath.subtract(p, entry).dot(heading(exitHeading)) / SPACING;
		else
		{
			Vector3 v = VectorMath.subtract(p, arcCenter);
			// the centre lies to the side of the heading, so the heading is 90 degrees from v
			float a = (float)Math.toDegrees(Math.atan2(v.x, v.z)) + (turnAngle < 0 ? -90.0f : 90.0f);
			float d = a - (exitHeading - turnAngle);
			// Wrapping to (-180, 180] keeps arcs that cross heading 0 or 360 continuous.
			while (d > 180.0f)
				d -= 360.0f;
			while (d <= -180.0f)
				d += 360.0f;
			t = d / turnAngle;
		}
		if (clamp)
			t = t < 0.0f ? 0.0f : t > 1.0f ? 1.0f : t;
		return t;
	}

	/** The unit vector of heading a. */
	static Vector3 heading(float a)
	{
		return new Vector3(VectorMath.sinDeg(a), 0.0f, VectorMath.cosDeg(a));
	}

	/** The right-hand side of heading a: cross(heading, up). */
	static Vector3 side(float a)
	{
		// Right is the falling angle, so the side is the heading 90 degrees lower.
		return heading(a - 90.0f);
	}

	private static boolean onLine(Vector3 p, Vector3 from, float a, float min, float max)
	{
		Vector3 d = VectorMath.subtract(p, from);
		float along = d.dot(heading(a));
		return along >= min && along <= max && Math.abs(d.dot(side(a))) <= HALF_WIDTH;
	}
}
