package com.zaldetec;

import java.io.IOException;
import java.io.OutputStream;

/**
 * This is J2ME's version of java.io.BufferedOutputStream
 *
 */
public class BufferedOutputStream extends FilterOutputStream {
	
	/**
	 * Creates a new BufferedOutputStream with a default buffer size of 
	 * 512 bytes.
	 */
	public BufferedOutputStream(OutputStream out){
		this(out, 512);		
	}
	
	/**
	 * Creates a new BufferedOutputStream with a custom buffer size.
	 */
	public BufferedOutputStream(OutputStream out, int bufferSize){
		super(out);
		if(bufferSize <= 0){
			throw new IllegalArgumentException("Buffer size <= 0");
		}
		buf = new byte[bufferSize];		
	}
	
	protected byte buf[];
	protected int count;
	
	/**
	 * Flush the internal buffer 
	 */
	private void flushBuffer() throws IOException  {   
		if (count > 0) {     
			out.write(buf, 0, count);
			count = 0;    
		}  
	}
	
	public synchronized void write(int b) throws IOException {   
		// The buffer is flushed only when full and another byte arrives, so a completely full
		// buffer can sit unwritten until the next write or flush.
		if (count >= buf.length) {    
			flushBuffer();   
		}	  
		buf[count++] = (byte)b; 
	}
	
	public synchronized void write(byte b[], int off, int len) throws IOException {   
		// A request at least as large as the whole buffer bypasses it; for example, with the
		// default 512 bytes, a 600-byte write is sent straight on after pending bytes, keeping
		// output order intact.
		if (len >= buf.length) {    
			/* If the request length exceeds the size of the output buffer, 
		       flush the output buffer and then write the data directly.
		       In this way buffered streams will cascade harmlessly. */    
			flushBuffer();    
			out.write(b, off, len); 
			return;
		}   
		// Flush first when the data will not fit in the remaining space, so the copy below never
		// overruns buf.
		if (len > buf.length - count) {    
			flushBuffer();   
		}   
		System.arraycopy(b, off, buf, count, len);   
		count += len;
	}
	
	public synchronized void flush() throws IOException {   
		flushBuffer();   
		out.flush();
	}
	
	

}
