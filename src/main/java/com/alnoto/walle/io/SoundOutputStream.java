package com.alnoto.walle.io;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public abstract class SoundOutputStream extends FilterOutputStream {
	protected SoundParams param;

	public SoundOutputStream(OutputStream out, SoundParams param) {
		super(out);
		this.param = param;
	}

	public SoundParams getParam() {
		return param;
	}

	/**
	 * Writes little endian, the order SoundInputStream.readInt reads.
	 */
	public void writeInt(int v) throws IOException {
		write(new byte[] { (byte) v, (byte) (v >> 8), (byte) (v >> 16), (byte) (v >> 24) });
	}
}
