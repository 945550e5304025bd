/*
 * Groups the RIFF, fmt and data chunk records of one WAV header.
 */
package com.alnoto.walle.decoder;

final class WavHeader {
	RiffChunk riff = new RiffChunk(this);
	FmtChunk fmt = new FmtChunk(this);
	DataChunk data = new DataChunk(this);
}
