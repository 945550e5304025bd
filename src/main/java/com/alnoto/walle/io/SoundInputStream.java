/*
 * Base for sound streams that wrap another input stream and carry the PCM parameters describing
 * their data. Single-byte reads and marking are refused, so data moves in blocks. Helpers decode
 * little-endian shorts and ints from block reads and fill short arrays by reading until full or
 * end of stream.
 */
package com.alnoto.walle.io;

import android.util.Log;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

public abstract class SoundInputStream  extends FilterInputStream{
	private static final String tag = "SoundInputStream";
	protected SoundInputStream(InputStream is) {
		super(is);
	}

	public int read() throws IOException{
		throw new UnsupportedOperationException("read one byte not supported");
	}

	public synchronized void mark(int readlimit) {
		// Logged before throwing, so the refusal also shows in the log.
		Log.e(tag, "mark is not supported");
		throw new UnsupportedOperationException("mark not supported");
	}

	public boolean markSupported() {
		return false;
	}

	public synchronized void reset() throws IOException {
		super.reset();
	}

	/**
	 * Stereo 16-bit 44100 Hz until a subclass assigns its own parameters.
	 */
	protected SoundParams param = new SoundParams();
	
	public SoundParams getParam(){
		return param;
	}
	
	 public byte readByte() throws IOException {
	        return (byte) read();
	    }

	    public short readShort() throws IOException {
	        byte[] b = new byte[2];
	        // A single block read must return both bytes, otherwise an IOException is thrown; the
	        // low byte comes first.
	        if (read(b) != b.length) {
	            throw new IOException();
	        }
	        return (short) (((b[1] & 255) << 8) | (b[0] & 255));
	    }

	    public int readInt() throws IOException {
	        byte[] b = new byte[4];
	        if (read(b) != b.length) {
	            throw new IOException("EOF");
	        }
	        // Little-endian: b[0] is the lowest byte and b[3] the highest.
	        return (((((b[3] & 255) << 24) | ((b[2] & 255) << 16)) | ((b[1] & 255) << 8)) | (b[0] & 255));
	    }
	 
	    public int read(short[] shorts) throws IOException {
	    	return read(shorts, 0, shorts.length);
	    }
	    
	    public int read(short [] shorts,int offset,int length) throws IOException {
	    	// Clamped to the space left in the array, e.g. 100 shorts, offset 90 and length 20
	    	// give 10 shorts and a 20-byte buffer.
	    	int maxlength = length+offset>=shorts.length?shorts.length-offset:length;
	        byte[] buffer = new byte[maxlength*2];
	        int total = 0;
	        int count = 0;
	        // Loops because one read may return fewer bytes than asked.
	        while(total<buffer.length){
	        	count = read(buffer,total, buffer.length-total);
	        	if(count==-1){
	        		break;
	        	}else{
	        		total += count;
	        	}
	        }
	        Util.bytesToShorts(buffer, 0, total, shorts, offset);
	        // Returns whole shorts read, dropping an odd trailing byte, or -1 when nothing was
	        // read.
	        return total==0?-1:(total/2);
	    }

	    protected boolean isClosed() {
	        return this.isClosed;
	    }

	    public void close() throws IOException {
	        super.close();
	        // Set only after the wrapped stream closes without throwing.
	        this.isClosed = true;
	    }

	    private boolean isClosed = false;
}
