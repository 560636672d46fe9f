package com.zaldetec;

import java.io.IOException;
import java.io.InputStream;

/**
 * This is J2ME's version of java.io.BufferedInputStream
 *
 */
public class BufferedInputStream extends InputStream {

	protected InputStream in;
	protected byte buf[] = new byte[512];
	protected int count;
	protected int pos;

	public BufferedInputStream(InputStream in){
		this.in = in;
	}

	/**
	 * Refill the internal buffer; false at the end of the stream
	 */
	private boolean fill() throws IOException {
		pos = 0;
		// A -1 from in.read becomes 0, so count stays a valid bound; a read of 0 bytes also ends
		// the stream.
		count = Math.max(in.read(buf, 0, buf.length), 0);
		return count > 0;
	}

	public synchronized int read() throws IOException {
		if (pos >= count && !fill()) {
			return -1;
		}
		// The mask maps the signed byte to 0..255, so -1 can only mean the end.
		return buf[pos++] & 0xff;
	}

	public synchronized int read(byte b[], int off, int len) throws IOException {
		if (pos >= count) {
			// A request at least as large as the buffer is read straight into the caller's array.
			if (len >= buf.length) {
				// This bypass runs only when the buffer is empty, so no buffered bytes are
				// skipped.
				return in.read(b, off, len);
			}
			if (!fill()) {
				return -1;
			}
		}
		int n = Math.min(len, count - pos);
		System.arraycopy(buf, pos, b, off, n);
		pos += n;
		return n;
	}

	public void close() throws IOException {
		in.close();
	}

}
