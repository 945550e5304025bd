package com.alnoto.walle.io;

import com.alnoto.walle.io.error.IoError2;

/**
 * Plays its streams one after the other, each brought to the common output format.
 */
public class SoundSplicer extends SoundStreamList {
	public void add(SoundInputStream stream) throws IoError2 {
		addInput(new SoundDecodeStream(stream));
	}
}
