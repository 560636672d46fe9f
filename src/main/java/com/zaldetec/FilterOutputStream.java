package com.zaldetec;

import java.io.IOException;
import java.io.OutputStream;

/**
 * This is J2ME's version of java.io.FilterOutputStream
 *
 */
public class FilterOutputStream extends OutputStream {

	protected OutputStream out;

	public FilterOutputStream(OutputStream out){
		this.out = out;
	}

	public void write(int b) throws IOException {
		out.write(b);
	}

	public void flush() throws IOException {
		out.flush();
	}

	/**
	 * Flushes what is still buffered, then closes the underlying stream.
	 */
	public void close() throws IOException {
		// The stream is closed even when flush throws; an exception from close then replaces the
		// one from flush.
		try {
			flush();
		} finally {
			out.close();
		}
	}

}
