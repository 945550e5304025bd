package com.alnoto.walle.io;

import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.io.UncheckedIOException;

/**
 * A file output stream that can move its write position, so a header can be patched on close.
 */
public class SeekableOutputStream extends OutputStream {
	private RandomAccessFile file;

	public SeekableOutputStream(String path) throws IOException {
		file = new RandomAccessFile(path, "rw");
		// Truncates an existing file, so a shorter recording leaves no stale tail behind it.
		file.setLength(0);
	}

	/**
	 * After a seek, writes overwrite bytes in place.
	 */
	public void seek(long pos) throws IOException {
		file.seek(pos);
	}

	public void write(int b) {
		try {
			file.write(b);
		} catch (IOException e) {
			// Rethrown unchecked, since this override declares no IOException.
			throw new UncheckedIOException(e);
		}
	}

	public void write(byte[] buffer, int offset, int length) throws IOException {
		file.write(buffer, offset, length);
	}

	public void close() throws IOException {
		file.close();
	}
}
