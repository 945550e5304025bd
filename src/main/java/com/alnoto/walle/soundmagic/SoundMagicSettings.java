/*
 * Exposes the native setting ids as constants, each filled by a JNI getter when the interface is
 * first initialized. The soundmagic library must already be loaded by then, as SoundMagicEffect
 * does before init uses them.
 */
package com.alnoto.walle.soundmagic;

/* Setting ids of the native SoundMagic, read once through JNI. */
public interface SoundMagicSettings {
  final static int useAaFilter = SoundMagicWrapperJNI.SETTING_USE_AA_FILTER_get();
  final static int aaFilterLength = SoundMagicWrapperJNI.SETTING_AA_FILTER_LENGTH_get();
  final static int useQuickSeek = SoundMagicWrapperJNI.SETTING_USE_QUICKSEEK_get();
  final static int sequenceMs = SoundMagicWrapperJNI.SETTING_SEQUENCE_MS_get();
  final static int seekWindowMs = SoundMagicWrapperJNI.SETTING_SEEKWINDOW_MS_get();
  final static int overlapMs = SoundMagicWrapperJNI.SETTING_OVERLAP_MS_get();
  final static int nominalInputSequence = SoundMagicWrapperJNI.SETTING_NOMINAL_INPUT_SEQUENCE_get();
  final static int nominalOutputSequence = SoundMagicWrapperJNI.SETTING_NOMINAL_OUTPUT_SEQUENCE_get();
}
