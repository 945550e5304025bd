/*
 * Adds a little-endian 32-bit int writer to a filtered byte output stream; the sound params passed
 * in are not kept.
 */
package com.alnoto.walle.io;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public abstract class SoundOutputStream extends FilterOutputStream {
	public SoundOutputStream(OutputStream out, SoundParams param) {
		super(out);
	}

	/**
	 * Writes little endian, the order SoundInputStream.readInt reads.
	 */
	public void writeInt(int v) throws IOException {
		// Each cast keeps only the low 8 bits of the shifted value, so the four bytes go out
		// lowest first.
		write(new byte[] { (byte) v, (byte) (v >> 8), (byte) (v >> 16), (byte) (v >> 24) });
	}
}
