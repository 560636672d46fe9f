package com.zaldetec;

/**
 * Reads one line of a UNIX LIST answer, such as
 * "drwxr-xr-x 2 user group 4096 Dec 12 14:42 docs".
 *
 */
public class UnixFileParser {

	/**
	 * Returns "d <name>" for a folder, "f <size> <name>" for a file, and null for anything
	 * else ("total 8", links, blank lines). The name keeps its inner spaces.
	 */
	public String parse(String line){
		// Field 8 onward is the name; a line with fewer than nine fields, such as "total 8" or a
		// blank one, gives null.
		int name = fieldStart(line, 8);
		if (name < 0) {
			return null;
		}
		if (line.charAt(0) == 'd') {
			return "d " + line.substring(name);
		}
		if (line.charAt(0) == '-') {
			// Field 4 is the size; the substring runs up to the start of field 5, so trim removes
			// the spaces between them.
			return "f " + line.substring(fieldStart(line, 4), fieldStart(line, 5)).trim() + " "
					+ line.substring(name);
		}
		return null;
	}

	/**
	 * The index where the space-separated field n (from 0) starts, or -1 when the line has fewer
	 * fields.
	 */
	static int fieldStart(String line, int n){
		int i = 0;
		for (int field = 0; ; field++) {
			// A run of spaces, leading ones included, counts as a single separator.
			while (i < line.length() && line.charAt(i) == ' ') {
				i++;
			}
			if (i >= line.length()) {
				return -1;
			}
			if (field == n) {
				return i;
			}
			while (i < line.length() && line.charAt(i) != ' ') {
				i++;
			}
		}
	}

}
