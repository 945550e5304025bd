package com.alnoto.walle.effect;

final class EffectState {
    public int startFrame;
    public int endFrame;
    public float fadeIn;
    public float fadeOut;
    final SoundEffectTranslate translate;
    EffectState(SoundEffectTranslate translate){
        this.translate = translate;
    }
}
