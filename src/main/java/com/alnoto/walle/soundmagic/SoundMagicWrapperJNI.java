/*
 * Declares the native entry points behind SoundMagic: a constructor returning an opaque long
 * handle, a destructor, per-instance operations and getters for setting ids.
 */
package com.alnoto.walle.soundmagic;

public class SoundMagicWrapperJNI {

	/**
	 * SoundMagic.delete treats a handle of zero as nothing to release.
	 */
	public final static native long new_SoundMagic();

	public final static native void delete_SoundMagic(long jarg1);

	/**
	 * In every per-instance call, jarg1 is the handle and jarg1_ the SoundMagic holding it;
	 * putSamples forwards its byte array and count as jarg2 and jarg3.
	 */
	public final static native void SoundMagic_putSamples(long jarg1,
			SoundMagic jarg1_, byte[] jarg2, long jarg3);

	public final static native long SoundMagic_receiveSamples__SWIG_0(
			long jarg1, SoundMagic jarg1_, byte[] jarg2, long jarg3);

	public final static native void SoundMagic_clear(long jarg1,
			SoundMagic jarg1_);

	public final static native void SoundMagic_setChannels(long jarg1,
			SoundMagic jarg1_, long jarg2);

	public final static native long SoundMagic_numUnprocessedSamples(
			long jarg1, SoundMagic jarg1_);

	public final static native void SoundMagic_setSampleRate(long jarg1,
			SoundMagic jarg1_, long jarg2);

	public final static native void SoundMagic_flush(long jarg1,
			SoundMagic jarg1_);

	/**
	 * Returns the native int result, which SoundMagic.setSetting passes back and SoundMagicEffect
	 * ignores.
	 */
	public final static native int SoundMagic_setSetting(long jarg1,
			SoundMagic jarg1_, int jarg2, int jarg3);

	public final static native void SoundMagic_setPitchSemiTones__SWIG_1(
			long jarg1, SoundMagic jarg1_, float jarg2);

	public final static native void SoundMagic_setRateChange(long jarg1,
			SoundMagic jarg1_, float jarg2);

	public final static native void SoundMagic_setTempoChange(long jarg1,
			SoundMagic jarg1_, float jarg2);

	/**
	 * Each getter returns one setting id, read once into the constants of SoundMagicSettings.
	 */
	public final static native int SETTING_USE_AA_FILTER_get();

	public final static native int SETTING_AA_FILTER_LENGTH_get();

	public final static native int SETTING_USE_QUICKSEEK_get();

	public final static native int SETTING_SEQUENCE_MS_get();

	public final static native int SETTING_SEEKWINDOW_MS_get();

	public final static native int SETTING_OVERLAP_MS_get();

	public final static native int SETTING_NOMINAL_INPUT_SEQUENCE_get();

	public final static native int SETTING_NOMINAL_OUTPUT_SEQUENCE_get();
}
