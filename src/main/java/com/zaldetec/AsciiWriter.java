package com.zaldetec;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes 8-bit text, each character one byte.
 *
 */
public class AsciiWriter {

	private OutputStream out;

	public void openStream(OutputStream out){
		this.out = out;
	}

	/**
	 * Sends the text as given and flushes it, so it reaches the other side at once.
	 */
	public void writeLine(String text) throws IOException {
		byte b[] = new byte[text.length()];
		for (int i = 0; i < b.length; i++) {
			// The cast keeps only the low 8 bits, so a char above 255 is sent as a different byte.
			b[i] = (byte) text.charAt(i);
		}
		out.write(b);
		out.flush();
	}

}
