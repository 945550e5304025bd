package com.alnoto.walle.app;

import com.alnoto.walle.editor.AudioSegment;

/**
 * Rebuilds the player's segments from the current tracks and settings.
 */
final class ApplyEditsTask implements Runnable {
    @Override
    public final void run() {
        try {
            // Clears old segments first so that re-running does not add them twice.
            this.activity.player.reset();
            for (int i = 0; i < this.activity.trackPaths.size(); i++) {
                AudioSegment track = new AudioSegment((String) this.activity.trackPaths.get(i), this.activity.waveform.getTrackOffsetAt(i), this.activity.getApplicationContext());
                track.setVolume(this.activity.waveform.getTrackVolumeAt(i));
                // The track duration is multiplied by 1000, seconds to milliseconds.
                track.setDuration(this.activity.waveform.getTrackDurationAt(i) * 1000);
                this.activity.player.addSegment(track);
            }
            this.activity.playOffsetMs = this.activity.playStartFrame;
            this.activity.player.setFadeTimes(this.activity.startHandleLevel, this.activity.endHandleLevel);
            // The range is given as a start and a length, playEndFrame minus playStartFrame.
            this.activity.player.setRange(this.activity.playStartFrame, this.activity.playEndFrame - this.activity.playStartFrame);
            this.activity.player.setFormat(this.activity.defaultExt);
            this.activity.player.play();
        } catch (Exception e) {
            e.printStackTrace();
            this.activity.showError(e, R.string.player_error);
        }
    }

    ApplyEditsTask(RingEditActivity ringEditActivity2) {
        this.activity = ringEditActivity2;
    }

    final RingEditActivity activity;
}
