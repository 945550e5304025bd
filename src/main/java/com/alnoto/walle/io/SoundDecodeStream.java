package com.alnoto.walle.io;

import com.alnoto.walle.io.error.IoError2;

import java.io.IOException;

/**
 * Brings a 16-bit mono or stereo stream to the common output format: 44100 Hz, stereo, 16 bits.
 */
public class SoundDecodeStream extends SoundInputStream {
	private boolean mono;

	public SoundDecodeStream(SoundInputStream in) throws IoError2 {
		super(new ResampleSoundInputStream(check(in)));
		mono = in.getParam().channels == 1;
		param = new SoundParams();
	}

	private static SoundInputStream check(SoundInputStream in) throws IoError2 {
		SoundParams p = in.getParam();
		if (p.bits != 16 || p.channels < 1 || p.channels > 2) {
			throw new IoError2("unsupported format: " + p.channels + " channels, " + p.bits + " bits");
		}
		return in;
	}

	/**
	 * Fills the whole request unless the input ends, so streams mixed side by side stay in step.
	 */
	public int read(byte[] buffer, int offset, int count) throws IOException {
		int total = 0;
		while (total < count) {
			int read = readConverted(buffer, offset + total, count - total);
			if (read <= 0) {
				break;
			}
			total += read;
		}
		return total == 0 ? -1 : total;
	}

	private int readConverted(byte[] buffer, int offset, int count) throws IOException {
		if (!mono) {
			return super.read(buffer, offset, count);
		}
		byte[] src = new byte[count / 4 * 2];
		int read = super.read(src, 0, src.length);
		if (read <= 0) {
			return -1;
		}
		Util.monoToStereo(src, 0, buffer, offset, read);
		return read * 2;
	}

	public int available() throws IOException {
		int available = super.available();
		return mono && available > 0 ? available * 2 : available;
	}

	public long skip(long n) throws IOException {
		if (!mono) {
			return super.skip(n);
		}
		long skipped = super.skip(n / 2);
		return skipped > 0 ? skipped * 2 : skipped;
	}
}
