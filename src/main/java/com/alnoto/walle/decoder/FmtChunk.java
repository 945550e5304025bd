/*
 * Holds the fields read from a WAV fmt chunk, which WavDecoder fills in the order they appear in
 * the file.
 */
package com.alnoto.walle.decoder;

final class FmtChunk {
	final WavHeader owner;
	int fmtSize;
	short audioFormat;
	short channels;
	int sampleRate;
	int byteRate;
	short blockAlign;
	short bitsPerSample;

	byte[] buffer;

	FmtChunk(WavHeader owner) {
		this.owner = owner;
		buffer = new byte[4];
	}
}
