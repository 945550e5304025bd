/*
 * Mixes several sound streams into one through a native mixer. Each read takes a block from every
 * stream and adds the non-empty ones to the mixer. It mixes the longest length into the caller's
 * buffer and clears the mixer for the next round. With one stream or none it defers to the parent
 * list.
 */
package com.alnoto.walle.io;

import java.io.IOException;

public class SoundNativeMixer extends  SoundStreamList{
	private int nativeHandle;

	private native void nativeAdd(int handle,byte[] buffer,int count);
	private native void nativeClear(int handle);
	private native void nativeMix(int handle,byte[] buffer,int offset,int count);
	private native int nativeStart(int streamCount);
	private native void nativeStop(int handle);


	static {
		System.loadLibrary("mixer");
	}

	@Override
	public int read(byte[] buffer,int offset,int count) throws IOException{
		if(inputStreams.size()<=1){
			return super.read(buffer,offset,count);
		}
		if (nativeHandle == 0) {
			// Started lazily with the stream count at that moment; reset and close stop it, so the
			// next read starts a fresh one.
			nativeHandle = nativeStart(inputStreams.size());
		}
		int readlen = 0;
		for (SoundInputStream stream : inputStreams) {
			// A new zeroed array for each stream, so a short read is padded with silence up to
			// count bytes, the length handed to the mixer.
			byte[] data = new byte[count];
			int read = stream.read(data);
			if (read > 0) {
				nativeAdd(nativeHandle, data, count);
				readlen = Math.max(readlen, read);
			}
		}
		if (readlen == 0) {
			// Cleared even at end of stream so no partial input lingers.
			nativeClear(nativeHandle);
			return -1;
		} else {
			nativeMix(nativeHandle, buffer,offset, readlen);
			nativeClear(nativeHandle);
			return readlen;
		}
	}

	public int available() throws IOException{
		int size = 0;
		for (SoundInputStream s : inputStreams) {
			// Reports what the fullest stream can supply.
			size = Math.max(size, s.available());
		}
		return size;
	}

	public synchronized void reset() throws IOException {
		if(nativeHandle!=0){
			nativeStop(nativeHandle);
			nativeHandle = 0;
		}
		super.reset();
	}

	public void close() throws IOException {
		if(nativeHandle!=0){
			nativeStop(nativeHandle);
			nativeHandle = 0;
		}
		super.close();
	}
	
	public long skip(long n) throws IOException {
		long skip = -1;
		for (SoundInputStream stream : inputStreams) {
			skip = Math.max(skip, stream.skip(n));
		}
		// Returns the furthest skip of any stream, or -1 when the list is empty.
		return skip;
	}
}
