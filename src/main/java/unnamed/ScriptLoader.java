package unnamed;

import java.util.Vector;

/**
 * Reads the game's script files: UTF-8 text, one row a line, fields separated by commas or
 * spaces; a line starting with '#' is a comment. The kind names the format:
 * "2d" one table of numbers, "3d" tables of numbers separated by blank lines, "cwa" rows whose
 * numeric fields become Integer and the others String.
 *
 * load() reads a whole file for getData(), getShortData() or getTables(), until release();
 * open() keeps the file for readShortTable(), one table a call, until close().
 */
public final class ScriptLoader {
	private static ScriptLoader instance;

	public static ScriptLoader getInstance() {
		if (instance == null) {
			instance = new ScriptLoader();
		}
		return instance;
	}

	private ScriptLoader() {
	}

	private String kind;
	private Vector tables;          // of Vector of Object[] rows
	private int nextTable;

	public boolean load(String path, String kind) {
		// Same as open(): the whole file is parsed either way.
		return open(path, kind);
	}

	public boolean open(String path, String kind) {
		// The previous file is dropped first, so a failed open leaves nothing loaded.
		release();
		String text = Util.readText(path);
		if (text == null) {
			return false;
		}
		this.kind = kind;
		tables = new Vector();
		Vector table = new Vector();
		int start = 0;
		// The <= reads a last line that has no newline. An extra empty line at the end is skipped.
		while (start <= text.length()) {
			int end = text.indexOf('\n', start);
			if (end < 0) {
				end = text.length();
			}
			String line = text.substring(start, end).trim();
			start = end + 1;
			if (line.length() == 0) {
				// Only "3d" splits tables at blank lines. Runs of blank lines never make empty
				// tables. Other kinds skip blank lines.
				if ("3d".equals(kind) && table.size() > 0) {
					tables.addElement(table);
					table = new Vector();
				}
			} else if (line.charAt(0) != '#') {
				table.addElement(parseRow(line));
			}
		}
		// There is always at least one table, possibly empty, so elementAt(0) works after any
		// successful open.
		if (table.size() > 0 || tables.size() == 0) {
			tables.addElement(table);
		}
		return true;
	}

	/** The rows of a "cwa" file. */
	public Object[][] getData() {
		Vector rows = (Vector) tables.elementAt(0);
		Object[][] data = new Object[rows.size()][];
		rows.copyInto(data);
		return data;
	}

	/** The first table as numbers. */
	public short[][] getShortData() {
		return toShorts((Vector) tables.elementAt(0));
	}

	/** Every table of a "3d" file. */
	public short[][][] getTables() {
		short[][][] all = new short[tables.size()][][];
		for (int i = 0; i < all.length; i++) {
			all[i] = toShorts((Vector) tables.elementAt(i));
		}
		return all;
	}

	/** The next table of the opened file, null past the last. */
	public short[][] readShortTable() {
		if (tables == null || nextTable >= tables.size()) {
			return null;
		}
		// Each call uses up one table.
		return toShorts((Vector) tables.elementAt(nextTable++));
	}

	public void release() {
		tables = null;
		kind = null;
		nextTable = 0;
	}

	public void close() {
		release();
	}

	private Object[] parseRow(String line) {
		Vector fields = new Vector();
		int start = 0;
		for (int i = 0; i <= line.length(); i++) {
			// Commas, spaces and tabs all separate fields. Repeated separators give no empty
			// field: "1,,2" reads as 1 and 2.
			if (i == line.length() || line.charAt(i) == ',' || line.charAt(i) == ' ' || line.charAt(i) == '\t') {
				if (i > start) {
					String field = line.substring(start, i);
					Object value = field;
					try {
						value = new Integer(Integer.parseInt(field));
					} catch (NumberFormatException notNumber) {
						// Outside "cwa", a field that is not a number throws NumberFormatException
						// out of open().
						if (!"cwa".equals(kind)) {
							throw notNumber;
						}
					}
					fields.addElement(value);
				}
				start = i + 1;
			}
		}
		Object[] row = new Object[fields.size()];
		fields.copyInto(row);
		return row;
	}

	private static short[][] toShorts(Vector rows) {
		short[][] table = new short[rows.size()][];
		for (int i = 0; i < table.length; i++) {
			Object[] row = (Object[]) rows.elementAt(i);
			table[i] = new short[row.length];
			for (int j = 0; j < row.length; j++) {
				// shortValue keeps the low 16 bits: 70000 becomes 4464.
				table[i][j] = ((Integer) row[j]).shortValue();
			}
		}
		return table;
	}
}
