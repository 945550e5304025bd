package com.alnoto.walle.io;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * Reads a whole carrier sound into memory and gives it over and over, so a carrier shorter than
 * the voice it is vocoded with never runs out.
 */
public class LoopingCarrierStream extends SoundInputStream {
	private byte[] data;
	private int position = 0;

	public LoopingCarrierStream(SoundInputStream carrier) throws IOException {
		super(carrier);
		param = carrier.getParam().clone();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int read;
		// The whole carrier is read at construction, so memory grows with its length; the first
		// read of zero or less ends it.
		while ((read = carrier.read(buffer, 0, buffer.length)) > 0) {
			out.write(buffer, 0, read);
		}
		data = out.toByteArray();
	}

	public int read(byte[] buffer, int offset, int count) {
		// An empty carrier ends at once instead of looping on nothing.
		if (data.length == 0) {
			return -1;
		}
		// A read stops at the loop point: with 100 bytes left, a count of 8192 returns 100, and
		// the next read starts at 0.
		int n = Math.min(count, data.length - position);
		System.arraycopy(data, position, buffer, offset, n);
		position = (position + n) % data.length;
		return n;
	}

	public synchronized void reset() {
		position = 0;
	}
}
