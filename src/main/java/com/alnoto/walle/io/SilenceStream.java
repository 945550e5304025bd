/*
 * Hands out zero bytes up to a length fixed at construction. read, skip and available all count
 * against one position, and reset starts it over.
 */
package com.alnoto.walle.io;

import java.util.Arrays;

/**
 * Silence of the given length in the common output format.
 */
public class SilenceStream extends SoundInputStream {
	private int length;
	private int position = 0;

	public SilenceStream(int ms) {
		super(null);
		// super(null) leaves param at its default format. Dividing and multiplying by 4 rounds
		// down to whole 4-byte stereo frames.
		length = Util.millisToBytes(ms, param) / 4 * 4;
	}

	public int read(byte[] buffer, int offset, int count) {
		int n = Math.min(count, length - position);
		if (n <= 0) {
			return -1;
		}
		Arrays.fill(buffer, offset, offset + n, (byte) 0);
		position += n;
		return n;
	}

	public int available() {
		return length - position;
	}

	public long skip(long n) {
		n = Math.min(n, length - position);
		position += n;
		return n;
	}

	public synchronized void reset() {
		position = 0;
	}

	public void close() {
	}
}
