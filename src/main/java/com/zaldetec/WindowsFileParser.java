package com.zaldetec;

/**
 * Reads one line of a Windows (IIS) LIST answer, such as
 * "12-12-26  02:42PM       <DIR>          docs".
 *
 */
public class WindowsFileParser {

	/**
	 * Returns "d <name>" for a folder, "f <size> <name>" for a file, and null for anything
	 * else. The name keeps its inner spaces.
	 */
	public String parse(String line){
		int name = UnixFileParser.fieldStart(line, 3);
		if (name < 0) {
			return null;
		}
		// Field 2 holds either <DIR> or the byte count; any other text there is still returned as
		// a file's size.
		String size = line.substring(UnixFileParser.fieldStart(line, 2), name).trim();
		if (size.equals("<DIR>")) {
			return "d " + line.substring(name);
		}
		return "f " + size + " " + line.substring(name);
	}

}
