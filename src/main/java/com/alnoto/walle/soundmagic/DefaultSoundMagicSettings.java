/*
 * Concrete holder through which the interface's native setting ids are referenced; adds nothing.
 */
package com.alnoto.walle.soundmagic;

public final class DefaultSoundMagicSettings implements SoundMagicSettings {
}
