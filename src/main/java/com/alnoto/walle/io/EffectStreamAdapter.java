package com.alnoto.walle.io;

/**
 * Hands an effect on as a plain sound stream in the effect's output format.
 */
public class EffectStreamAdapter extends SoundInputStream {
	public EffectStreamAdapter(SoundInputStream effect) {
		super(effect);
		// The effect's own output format becomes this stream's format.
		param = effect.getParam().clone();
	}
}
