/*
 * Holds the data chunk's byte size read from a WAV header.
 */
package com.alnoto.walle.decoder;

final class DataChunk {
	final WavHeader owner;
	long dataSize;

	byte[] buffer;

	DataChunk(WavHeader owner) {
		this.owner = owner;
		buffer = new byte[4];
	}
}
