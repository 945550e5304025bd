package com.alnoto.walle.io;

import java.io.IOException;

/**
 * Scales the samples of its input by a volume given in percent (100 leaves them as they are).
 */
public class VolumeScaleStream extends SoundInputStream {
	private float volume;

	public VolumeScaleStream(SoundInputStream in, int percent) {
		super(in);
		param = in.getParam().clone();
		// 150 gives 1.5 and 50 gives 0.5; setVolume takes this factor directly, not percent.
		volume = percent / 100f;
	}

	public void setVolume(float volume) {
		this.volume = volume;
	}

	public int read(byte[] buffer, int offset, int count) throws IOException {
		int read = super.read(buffer, offset, count);
		if (read > 0) {
			// Only the bytes actually read are scaled.
			Util.scaleVolume(buffer, offset, read, param.bits, volume);
		}
		return read;
	}
}
