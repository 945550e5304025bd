package com.alnoto.walle.io;

import com.alnoto.walle.io.error.UnsupportedFormatException;

/**
 * Plays its streams one after the other, each brought to the common output format.
 */
public class SoundSplicer extends SoundStreamList {
	public void add(SoundInputStream stream) throws UnsupportedFormatException {
		// Decoded when added, so an input that cannot be converted fails here, not during reading.
		addInput(new SoundDecodeStream(stream));
	}
}
