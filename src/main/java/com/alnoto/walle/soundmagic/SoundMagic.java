/*
 * Holds a native SoundMagic handle and forwards every public operation to the matching static JNI
 * call, passing the handle together with this wrapper. The public constructor obtains the handle
 * from new_SoundMagic, and finalize releases it through delete, which frees it at most once.
 */
package com.alnoto.walle.soundmagic;

/**
 * Java wrapper around a native SoundMagic instance.
 */
public final class SoundMagic {
  /**
   * Whether delete may free the native object; it is cleared before freeing, so a repeated delete
   * cannot free it twice.
   */
  protected boolean ownsNative = true;
  private long nativeHandle;

  public SoundMagic() {
    this(SoundMagicWrapperJNI.new_SoundMagic());
  }

  /**
   * A zero handle means there is nothing to free, and the handle is zeroed afterwards even when
   * this wrapper does not own it.
   */
  private synchronized void delete() {
    if (nativeHandle != 0) {
      if (this.ownsNative) {
        ownsNative = false;
        SoundMagicWrapperJNI.delete_SoundMagic(nativeHandle);
      }
      nativeHandle = 0;
    }
  }

  private SoundMagic(long nativeHandle) {
    this.nativeHandle = nativeHandle;
  }

  public final void putSamples(byte[] samples, long numSamples) {
    SoundMagicWrapperJNI.SoundMagic_putSamples(nativeHandle, this, samples, numSamples);
  }

  /**
   * Returns the native call's count unchanged; SoundMagicEffect keeps calling this until it
   * returns 0.
   */
  public final long receiveSamples(byte[] outBuffer, long maxSamples) {
    return SoundMagicWrapperJNI.SoundMagic_receiveSamples__SWIG_0(nativeHandle, this, outBuffer, maxSamples);
  }

  public final void clear() {
    SoundMagicWrapperJNI.SoundMagic_clear(nativeHandle, this);
  }

  public final void setChannels(long numChannels) {
    SoundMagicWrapperJNI.SoundMagic_setChannels(nativeHandle, this, numChannels);
  }

  public final long numUnprocessedSamples() {
    return SoundMagicWrapperJNI.SoundMagic_numUnprocessedSamples(nativeHandle, this);
  }

  public final void setSampleRate(long srate) {
    SoundMagicWrapperJNI.SoundMagic_setSampleRate(nativeHandle, this, srate);
  }

  @Override
  protected final void finalize() {
	  // This is the only caller of delete, so the native object lives until this wrapper is
	  // finalized.
	  delete();
  }

  public final void flush() {
    SoundMagicWrapperJNI.SoundMagic_flush(nativeHandle, this);
  }

  public final int setSetting(int settingId, int value) {
    return SoundMagicWrapperJNI.SoundMagic_setSetting(nativeHandle, this, settingId, value);
  }

  public final void setPitchSemiTones(float newPitch) {
    SoundMagicWrapperJNI.SoundMagic_setPitchSemiTones__SWIG_1(nativeHandle, this, newPitch);
  }

  public final void setRateChange(float newRate) {
    SoundMagicWrapperJNI.SoundMagic_setRateChange(nativeHandle, this, newRate);
  }

  public final void setTempoChange(float newTempo) {
    SoundMagicWrapperJNI.SoundMagic_setTempoChange(nativeHandle, this, newTempo);
  }

}
