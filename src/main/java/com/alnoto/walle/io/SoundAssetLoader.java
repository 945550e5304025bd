package com.alnoto.walle.io;

import android.content.Context;

import com.alnoto.walle.decoder.SoundNativeDecoder;
import com.alnoto.walle.decoder.WavDecoder;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Opens a sound file, by path or as "asset://name" from the app's assets, and decodes it by its
 * format: WAV through WavDecoder, anything else through the native MP3 decoder.
 */
public class SoundAssetLoader {
	public static final String ASSET_PREFIX = "asset://";

	public static SoundInputStream open(String path, Context context) throws IOException {
		InputStream is;
		// The prefix is stripped to give the asset's name.
		if (path.startsWith(ASSET_PREFIX)) {
			is = context.getAssets().open(path.substring(ASSET_PREFIX.length()));
		} else {
			is = new RewindableFileStream(path);
		}
		// The decoders rely on mark and reset, so streams without them are buffered.
		if (!is.markSupported()) {
			is = new BufferedInputStream(is);
		}
		// marks the start: the decoders' reset goes back to it
		is.mark(Integer.MAX_VALUE);
		byte[] head = new byte[4];
		// A file shorter than 4 bytes falls through to the MP3 decoder.
		int read = is.read(head);
		// Goes back so the decoder sees the header too.
		is.reset();
		if (read == 4 && new String(head, "ISO-8859-1").equals("RIFF")) {
			return new WavDecoder(is);
		}
		// Anything without a RIFF header goes to the native MP3 decoder.
		return new SoundNativeDecoder(is, "mp3");
	}

	/**
	 * A file stream whose reset goes back to the start of the file.
	 */
	private static final class RewindableFileStream extends FileInputStream {
		RewindableFileStream(String path) throws IOException {
			super(path);
		}

		public boolean markSupported() {
			return true;
		}

		/**
		 * Does nothing: reset always returns to the start, whatever was marked.
		 */
		public synchronized void mark(int readlimit) {
		}

		public synchronized void reset() throws IOException {
			// Moving the channel moves this stream's read position as well.
			getChannel().position(0);
		}
	}
}
