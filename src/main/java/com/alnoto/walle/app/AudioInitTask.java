package com.alnoto.walle.app;

import com.alnoto.walle.effect.SoundEffectFactory;

/**
 * Prepares the player and installs the effects off the UI thread. The effect chosen by the caller
 * is selected first, so the grid shows it when the factory's broadcast fills it.
 */
final class AudioInitTask implements Runnable {
    AudioInitTask(MagicSoundActivity magicSoundActivity) {
        this.activity = magicSoundActivity;
    }

    final MagicSoundActivity activity;

    @Override
    public final void run() {
        // Runs on a worker thread; init() is done before the effects are installed.
        this.activity.audioEngine.init();
        // Must precede initialize(): the factory's broadcast reloads the grid, which highlights
        // selectedEffect.
        this.activity.selectedEffect = this.activity.effectIndex;
        SoundEffectFactory.initialize(this.activity.getApplicationContext());
    }
}
