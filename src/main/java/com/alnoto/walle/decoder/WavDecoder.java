/*
 * Parses a RIFF/WAVE header and leaves the source positioned at the first byte of the data chunk,
 * so later reads return raw samples. init checks the RIFF and WAVE tags, then walks the chunks
 * until it reaches data, recording the fmt fields on the way. It then copies bits, channels and
 * rate into param. reset rewinds the source and runs init again on a fresh header.
 */
package com.alnoto.walle.decoder;

import com.alnoto.walle.io.error.BadFormatException;

import java.io.IOException;
import java.io.InputStream;

public final class WavDecoder extends BaseDecoder {

	private WavHeader header = new WavHeader();
	
	public WavDecoder(InputStream is) throws IOException {
		super(is);
		init();
	}

	private void init() throws IOException {
		// Any short read or wrong tag throws BadFormatException.
		if(in.read(header.riff.riffId) != header.riff.riffId.length) throw new BadFormatException("wav head bad");
		if(!new String(header.riff.riffId).equals("RIFF")) throw new BadFormatException("wav head bad");
		header.riff.riffSize = readInt();
		if(in.read(header.riff.waveId) != header.riff.waveId.length) throw new BadFormatException("wav head bad");
		if(!new String(header.riff.waveId).equals("WAVE")) throw new BadFormatException("wav head bad");
		
		byte[] tmp = new byte[4];
		int chunkSize;
		
		// read chunks until the data chunk is reached
		boolean hasData = false;
		do {
			if(in.read(tmp) != tmp.length) throw new BadFormatException("wav head bad");
			String id = new String(tmp);
			// A chunk id must be letters or spaces, for example "fmt ".
			if(!id.matches("[a-zA-z ]+")) throw new BadFormatException("wav head bad");
			if("fmt ".equals(id)) {
				chunkSize = readInt();
				header.fmt.fmtSize = chunkSize;
				// Example: fmtSize 18 gives extSize 2, so only the standard 16 bytes are parsed
				// and the 2 extra bytes are skipped afterwards.
				int extSize = chunkSize - 16; // extend info
				if(extSize > 0) chunkSize = 16;
				if(in.available() < chunkSize) throw new BadFormatException("wav head bad");
				header.fmt.audioFormat = readShort();
				header.fmt.channels = readShort();
				header.fmt.sampleRate = readInt();
				header.fmt.byteRate = readInt();
				header.fmt.blockAlign = readShort();
				header.fmt.bitsPerSample = readShort();
				if(extSize > 0) in.skip(extSize);
			}
			else if("data".equals(id)) {
				header.data.dataSize = readInt();
				hasData = true;
			}
			else {
				// Chunks other than fmt and data are skipped by their declared size.
				chunkSize = readInt();
				in.skip(chunkSize);
			}
		} while (!hasData);
		
		// If no fmt chunk came before data, these copies are the fields' default zeros.
		param.bits = header.fmt.bitsPerSample;
		param.channels = header.fmt.channels;
		param.sampleRate = header.fmt.sampleRate;
	}
	
	@Override
	public final synchronized void reset() throws IOException {
		super.reset();
		header = new WavHeader();
		init();
	}

}
