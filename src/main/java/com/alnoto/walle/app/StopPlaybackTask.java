/*
 * Calls stop on the activity's audio engine when run on the play thread.
 */
package com.alnoto.walle.app;

/**
 * Stops the player on the play thread.
 */
final class StopPlaybackTask implements Runnable {
    StopPlaybackTask(MagicSoundActivity magicSoundActivity) {
        this.activity = magicSoundActivity;
    }

    final MagicSoundActivity activity;

    @Override
    public final void run() {
        // An engine that has not been created yet is skipped, so there is nothing to stop.
        if (this.activity.audioEngine != null) {
            this.activity.audioEngine.stop();
        }
    }
}
