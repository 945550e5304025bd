/*
 * Abstract base for decoders; it passes the source stream straight to SoundInputStream.
 */
package com.alnoto.walle.decoder;

import com.alnoto.walle.io.SoundInputStream;

import java.io.InputStream;

public abstract class BaseDecoder extends SoundInputStream{
	public BaseDecoder(InputStream in) {
		super(in);
	}
}
