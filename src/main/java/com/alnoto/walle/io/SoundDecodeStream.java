package com.alnoto.walle.io;

import com.alnoto.walle.io.error.UnsupportedFormatException;

import java.io.IOException;

/**
 * Brings a 16-bit mono or stereo stream to the common output format: 44100 Hz, stereo, 16 bits.
 */
public class SoundDecodeStream extends SoundInputStream {
	private static final int CHUNK = 8192;
	private boolean mono;
	// converted bytes not yet handed out: the input is converted in whole chunks, as the
	// resampler needs more than a few samples to give any output
	private byte[] pending = new byte[CHUNK];
	private int pendingPos = 0;
	private int pendingLen = 0;

	public SoundDecodeStream(SoundInputStream in) throws UnsupportedFormatException {
		// The format is checked before the resampler wraps the input.
		super(new ResampleSoundInputStream(check(in)));
		mono = in.getParam().channels == 1;
		// Default parameters are the common output format.
		param = new SoundParams();
	}

	private static SoundInputStream check(SoundInputStream in) throws UnsupportedFormatException {
		SoundParams p = in.getParam();
		if (p.bits != 16 || p.channels < 1 || p.channels > 2) {
			throw new UnsupportedFormatException("unsupported format: " + p.channels + " channels, " + p.bits + " bits");
		}
		return in;
	}

	/**
	 * Fills the whole request unless the input ends, so streams mixed side by side stay in step.
	 */
	public int read(byte[] buffer, int offset, int count) throws IOException {
		int total = 0;
		while (total < count) {
			if (pendingPos == pendingLen) {
				pendingPos = 0;
				// An end of -1 becomes 0 here and stops the loop.
				pendingLen = Math.max(0, readConverted(pending, 0, CHUNK));
				if (pendingLen == 0) {
					break;
				}
			}
			int n = Math.min(count - total, pendingLen - pendingPos);
			System.arraycopy(pending, pendingPos, buffer, offset + total, n);
			pendingPos += n;
			total += n;
		}
		// -1 only when nothing was copied; a short read at the end returns what there was.
		return total == 0 ? -1 : total;
	}

	private int readConverted(byte[] buffer, int offset, int count) throws IOException {
		if (!mono) {
			return super.read(buffer, offset, count);
		}
		// Half of count as mono input: 8192 stereo bytes need 4096 mono bytes.
		byte[] src = new byte[count / 4 * 2];
		int read = super.read(src, 0, src.length);
		if (read <= 0) {
			return -1;
		}
		Util.monoToStereo(src, 0, buffer, offset, read);
		// Each mono byte becomes two once widened to stereo.
		return read * 2;
	}

	public int available() throws IOException {
		int available = super.available();
		// Mono input counts double once widened.
		available = mono && available > 0 ? available * 2 : available;
		// Adds the converted bytes not yet handed out.
		return Math.max(available, 0) + pendingLen - pendingPos;
	}

	public long skip(long n) throws IOException {
		// Skips from the pending bytes first.
		long fromPending = Math.min(n, pendingLen - pendingPos);
		pendingPos += fromPending;
		n -= fromPending;
		// For mono input, stereo bytes are halved before skipping the input.
		long skipped = n <= 0 ? 0 : super.skip(mono ? n / 2 : n);
		skipped = skipped > 0 && mono ? skipped * 2 : skipped;
		skipped = Math.max(skipped, 0) + fromPending;
		// Returns -1, not 0, when nothing could be skipped.
		return skipped == 0 ? -1 : skipped;
	}

	public synchronized void reset() throws IOException {
		super.reset();
		// Drops the pending converted bytes, so reading restarts from the input.
		pendingPos = pendingLen = 0;
	}
}
