/*
 * Holds a frame range with its level in decibels and a volume, along with the translate object
 * passed in at construction.
 */
package com.alnoto.walle.effect;

final class VoiceSegment {
    public int startFrame;
    public int endFrame;
    public float db;
    public float volume;
    final SoundEffectTranslate translate;
    VoiceSegment(SoundEffectTranslate translate){
        this.translate = translate;
    }
}
