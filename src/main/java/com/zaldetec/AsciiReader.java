package com.zaldetec;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads lines of 8-bit text, each byte one character.
 *
 */
public class AsciiReader {

	/**
	 * Stays null until openStream is called; every read before that throws NullPointerException.
	 */
	private InputStream in;
	// the byte read ahead by eof(), or -2 when none is
	private int next = -2;

	public void openStream(InputStream in){
		this.in = in;
	}

	private int read() throws IOException {
		// A byte peeked by eof() has to be handed out first, or the next line would lose its
		// opening character.
		int b = next == -2 ? in.read() : next;
		next = -2;
		return b;
	}

	/**
	 * True once nothing is left to read.
	 */
	public boolean eof() throws IOException {
		if (next == -2) {
			next = in.read();
		}
		return next == -1;
	}

	/**
	 * Returns one line without its CR/LF; at the end of the stream it throws EOFException.
	 */
	public String readLine() throws IOException {
		StringBuffer line = new StringBuffer();
		int b = read();
		// Only a stream with nothing left throws; a last line without '\n' is returned normally,
		// and the call after it throws.
		if (b == -1) {
			throw new EOFException("End of stream");
		}
		while (b != -1 && b != '\n') {
			if (b != '\r') {
				line.append((char) b);
			}
			b = read();
		}
		return line.toString();
	}

	public void close() throws IOException {
		in.close();
	}

}
