package com.alnoto.walle.sound;

/**
 * Polled by SoundFile.load while it reads. The editor answers it with its loading flag, which is
 * true while the load may go on, so a false answer stops the reading.
 */
public interface CancelCheck {
	/**
	 * Called once after each buffer is read, so stopping takes effect between buffers.
	 */
	boolean shouldContinue();
}
