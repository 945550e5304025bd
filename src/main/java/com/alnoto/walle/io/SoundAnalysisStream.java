/*
 * The input format is checked once in the constructor. For stereo every byte count is halved: read
 * fetches twice the requested bytes and averages each left and right pair, while available and
 * skip scale by two.
 */
package com.alnoto.walle.io;

import com.alnoto.walle.io.error.SoundStreamException;

import java.io.IOException;

/**
 * Gives a 16-bit stream as mono at its own sample rate, the form the analysing effects work on;
 * stereo is mixed down to the mean of both channels.
 */
public class SoundAnalysisStream extends SoundInputStream {
	private boolean stereo;

	public SoundAnalysisStream(SoundInputStream in) throws SoundStreamException {
		super(in);
		SoundParams p = in.getParam();
		if (p.bits != 16 || p.channels < 1 || p.channels > 2) {
			throw new SoundStreamException("unsupported format: " + p.channels + " channels, " + p.bits + " bits");
		}
		stereo = p.channels == 2;
		param = p.clone();
		param.channels = 1;
	}

	public int read(byte[] buffer, int offset, int count) throws IOException {
		if (!stereo) {
			return super.read(buffer, offset, count);
		}
		// count / 2 * 4 doubles the request in whole samples. A count of 100 or 101 both ask for
		// 200 bytes, which is 50 frames and yields 100 mono bytes.
		byte[] src = new byte[count / 2 * 4];
		int read = super.read(src, 0, src.length);
		if (read <= 0) {
			return -1;
		}
		for (int i = 0; i < read / 4; i++) {
			// The sum is an int, so it cannot overflow, and halving it keeps the result in the
			// short range.
			int s = (Util.bytesToShort(src[i * 4], src[i * 4 + 1]) + Util.bytesToShort(src[i * 4 + 2], src[i * 4 + 3])) / 2;
			buffer[offset + i * 2] = (byte) s;
			buffer[offset + i * 2 + 1] = (byte) (s >> 8);
		}
		// Any partial trailing frame is dropped.
		return read / 4 * 2;
	}

	public int available() throws IOException {
		int available = super.available();
		return stereo && available > 0 ? available / 2 : available;
	}

	public long skip(long n) throws IOException {
		if (!stereo) {
			return super.skip(n);
		}
		long skipped = super.skip(n * 2);
		return skipped > 0 ? skipped / 2 : skipped;
	}
}
