package com.alnoto.walle.app;

import com.alnoto.walle.effect.EffectParamInfo;
import com.alnoto.walle.effect.SoundEffectFactory;
import com.alnoto.walle.io.SoundAssetLoader;
import com.alnoto.walle.io.SoundDecodeStream;
import com.alnoto.walle.io.SoundInputStream;
import com.alnoto.walle.soundmagic.SoundMagicEffect;

import java.io.IOException;

/**
 * Runs on the play thread: starts playing the recording through the selected effect.
 */
final class StartPlaybackTask implements Runnable {
    StartPlaybackTask(MagicSoundActivity magicSoundActivity) {
        this.activity = magicSoundActivity;
    }

    final MagicSoundActivity activity;

    /**
     * Opens the recording through the selected effect. The custom effect is built from the
     * activity's EffectParams, and kept in soundMagicEffect so slider changes reach it live.
     */
    static SoundInputStream openEffectStream(MagicSoundActivity activity) throws IOException {
        // selectedEffect is an index into the adapter's items.
        EffectParamInfo info = (EffectParamInfo) activity.effectAdapter.getItem(activity.selectedEffect);
        SoundInputStream in = SoundAssetLoader.open(activity.sourcePath, activity);
        // With no EffectParams, a custom effect falls through to the factory.
        if ("custom".equals(info.type) && activity.effectParams != null) {
            EffectParams params = activity.effectParams;
            // The casts truncate: a pitchChange of 1.7 becomes 1.
            activity.soundMagicEffect = new SoundMagicEffect(in, (int) params.tempoChange, (int) params.rateChange, (int) params.pitchChange);
            return new SoundDecodeStream(activity.soundMagicEffect);
        }
        SoundInputStream out = SoundEffectFactory.createEffect(activity, info.mName, in);
        // Null means the factory has no such effect; the input is closed before throwing so the
        // file is not left open.
        if (out == null) {
            in.close();
            throw new IOException("effect not available: " + info.mName);
        }
        return out;
    }

    @Override
    public final void run() {
        try {
            // This runs on the play thread; the stop on failure is posted to the activity's
            // handler.
            this.activity.audioEngine.play(openEffectStream(this.activity));
        } catch (Exception e) {
            e.printStackTrace();
            // Nothing plays, so the play button goes back to its idle state.
            this.activity.mHandler.post(new Runnable() {
                @Override
                public void run() {
                    activity.stopPlayback();
                }
            });
        }
    }
}
