package com.alnoto.walle.effect;

/**
 * One voice sample of a SoundEffectTranslate: its file, length in ms, loudness in dB and raw volume.
 */
final class VoiceSample {
	/**
	 * Each sample belongs to one translate effect.
	 */
	final SoundEffectTranslate translateEffect;

	VoiceSample(SoundEffectTranslate e) {
		translateEffect = e;
	}

	public String filePath;
	public int duration;
	public float db;
	public float volume;
}
