/*
 * Abstract base for encoders: a sound output stream built from a target stream and the PCM
 * parameters it will receive.
 */
package com.alnoto.walle.encoder;

import com.alnoto.walle.io.SoundOutputStream;
import com.alnoto.walle.io.SoundParams;

import java.io.OutputStream;

public abstract class SoundEncoder  extends SoundOutputStream{

	public SoundEncoder(OutputStream out,SoundParams param) {
		super(out,param);
	}

}
