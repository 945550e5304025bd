/*
 * Holds the four-byte RIFF and WAVE tags and the declared RIFF size.
 */
package com.alnoto.walle.decoder;

final class RiffChunk {
	final WavHeader owner;
	byte[] riffId;
	int riffSize;
	byte[] waveId;

	RiffChunk(WavHeader owner) {
		this.owner = owner;
		riffId = new byte[4];
		waveId = new byte[4];
	}
}
