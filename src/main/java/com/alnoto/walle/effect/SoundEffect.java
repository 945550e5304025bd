/*
 * Base for effects; it wraps a SoundInputStream, and the json settings are accepted but not read
 * here.
 */
package com.alnoto.walle.effect;

import com.alnoto.walle.io.SoundInputStream;

import org.json.JSONObject;

public class SoundEffect extends SoundInputStream {
	private final static String tag = "SoundEffect";
	protected SoundEffect(SoundInputStream in, JSONObject json) {
		super(in);
	}
}
