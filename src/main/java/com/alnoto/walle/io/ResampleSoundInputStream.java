/*
 * Presents a sound stream at 44100 Hz through a native resampler and reports that rate in its own
 * parameters. When the source is already 44100 Hz no resampler starts, the handle stays 0, and
 * read, skip and available pass straight through. Otherwise byte counts are scaled between the two
 * rates in each direction.
 */
package com.alnoto.walle.io;

import java.io.IOException;

public class ResampleSoundInputStream extends SoundInputStream {
	private native int nativeResample(int handle, byte[] in, int ioff, int ilen, byte[] out, int ooff, int olen);

	private native int nativeStart(int channels, int in, int out);

	private native void nativeStop(int handle);

	static {
		System.loadLibrary("evecodec");
	}

	public ResampleSoundInputStream(SoundInputStream in) {
		super(in);
		this.source = in;
		this.param = in.getParam().clone();
		if (this.param.sampleRate != 44100) {
			this.param.sampleRate = 44100;
			// Every resample call needs this handle, and close releases it.
			this.nativeHandle = nativeStart(this.param.channels, in.getParam().sampleRate, this.param.sampleRate);
		}
	}

	private int scaleToOutput(long value) {
		// Multiplies by output rate over source rate; the float result is truncated to int.
		return (int) ((float) getParam().sampleRate / this.source.getParam().sampleRate * value);
	}

	private int scaleToInput(long value) {
		// E.g. from 22050 Hz, a request for 4096 output bytes maps to 22050/44100*4096 = 2048
		// input bytes.
		return (int) ((float) this.source.getParam().sampleRate / getParam().sampleRate * value);
	}

	public long skip(long count) throws IOException {
		if (this.nativeHandle == 0) {
			return super.skip(count);
		}
		long scaled = scaleToInput(count);
		// A count too small to map to any input byte is reported as skipped without consuming
		// anything.
		if (scaled == 0) {
			return count;
		}
		long result = scaleToOutput(super.skip(scaled));
		// A zero skip from the source is reported as -1.
		return result == 0 ? -1 : result;
	}

	public int available() throws IOException {
		if (this.nativeHandle == 0) {
			return super.available();
		}
		int available = super.available();
		if (available <= 0) {
			return 0;
		}
		return scaleToOutput(available);
	}

	public int read(byte[] buffer, int offset, int count) throws IOException {
		if (this.nativeHandle == 0) {
			return super.read(buffer, offset, count);
		}
		int inputCount = scaleToInput(count);
		if (inputCount > 0) {
			byte[] inputBuffer = new byte[inputCount];
			int readlen = super.read(inputBuffer, 0, inputCount);
			if (readlen > 0) {
				int w = nativeResample(this.nativeHandle, inputBuffer, 0, readlen, buffer, offset, count);
				// Zero output counts as end of stream, as does a request that scales to no input
				// bytes.
				return w <= 0 ? -1 : w;
			}
		}
		return -1;
	}

	public void close() throws IOException {
		if (this.nativeHandle != 0) {
			nativeStop(this.nativeHandle);
			// Cleared so a second close does not stop the native resampler again.
			this.nativeHandle = 0;
		}
		super.close();
	}

	private SoundInputStream source;
	private int nativeHandle;
}
