package com.alnoto.walle.app;

import com.alnoto.walle.editor.PlaybackListener;

/**
 * Resets the play button when the effect output has played to its end.
 */
final class AudioEngineListener implements PlaybackListener {
    AudioEngineListener(MagicSoundActivity magicSoundActivity) {
        this.activity = magicSoundActivity;
    }

    final MagicSoundActivity activity;

    @Override
    public final void onPlaybackStopped() {
        // Skips the stop when playback has already been stopped by the user.
        if (this.activity.isPlaying) {
            this.activity.stopPlayback();
        }
    }
}
