package com.alnoto.walle.effect;

/**
 * Holds the per-instance settings for a SoundEffectTranslate.
 */
final class TranslateSettings {
	final SoundEffectTranslate translateEffect;

	TranslateSettings(SoundEffectTranslate e) {
		translateEffect = e;
	}

	public String filePath;
	public int duration;
	public float startGain;
	public float endGain;
}
