/*
 * Wraps a sound input so that reads, skips and available counts stop at a time window. The
 * constructor turns the millisecond bounds into byte offsets rounded down to whole frames, then
 * skips the input forward to the start. From there, position counts bytes handed out and is capped
 * by length, where -1 means no cap. reset rewinds the input and seeks to the start again.
 */
package com.alnoto.walle.io;

import java.io.IOException;

/**
 * The part of its input from startMs to endMs (-1: to the end).
 */
public class SoundSegmentStream extends SoundInputStream {
	private int startBytes;
	private int length;
	private int position;

	public SoundSegmentStream(SoundInputStream in, int startMs, int endMs) throws IOException {
		super(in);
		param = in.getParam().clone();
		startBytes = frames(Util.millisToBytes(startMs, param));
		// An end at or before the start gives length 0, so the first read returns -1.
		length = endMs < 0 ? -1 : Math.max(0, frames(Util.millisToBytes(endMs, param)) - startBytes);
		seekStart();
	}

	/**
	 * Rounds down to a whole frame; with 2 channels of 16 bits a frame is 4 bytes, so 1003 becomes
	 * 1000.
	 */
	private int frames(int bytes) {
		int frame = param.channels * param.bits / 8;
		return bytes / frame * frame;
	}

	private void seekStart() throws IOException {
		position = 0;
		long left = startBytes;
		byte[] scratch = null;
		while (left > 0) {
			long skipped = in.skip(left);
			// When skip makes no progress, bytes are read and thrown away; if that read also ends,
			// the segment begins early at end of input.
			if (skipped <= 0) {
				if (scratch == null) {
					scratch = new byte[8192];
				}
				skipped = in.read(scratch, 0, (int) Math.min(left, scratch.length));
				if (skipped <= 0) {
					break;
				}
			}
			left -= skipped;
		}
	}

	public int read(byte[] buffer, int offset, int count) throws IOException {
		if (length >= 0) {
			// Only the bytes left in the window are requested, so a read never crosses endMs.
			count = Math.min(count, length - position);
			if (count <= 0) {
				return -1;
			}
		}
		int read = super.read(buffer, offset, count);
		if (read > 0) {
			position += read;
		}
		return read;
	}

	public int available() throws IOException {
		int available = super.available();
		return length < 0 ? available : Math.min(available, length - position);
	}

	public long skip(long n) throws IOException {
		if (length >= 0) {
			n = Math.min(n, length - position);
		}
		long skipped = n > 0 ? super.skip(n) : -1;
		if (skipped > 0) {
			position += skipped;
		}
		return skipped;
	}

	public synchronized void reset() throws IOException {
		super.reset();
		seekStart();
	}
}
