/*
 * Rebuilds the activity's player from the current tracks and starts playback of the selected
 * range. Each entry of trackPaths becomes an AudioSegment whose offset, volume and duration come
 * from the waveform at the same index, so trackPaths and the waveform's tracks must stay in step.
 * Any exception is printed and shown with the player error string.
 */
package com.alnoto.walle.app;

import com.alnoto.walle.editor.AudioSegment;

final class ApplyEditsTask implements Runnable {
    @Override
    public final void run() {
        try {
            this.activity.player.reset();
            for (int i = 0; i < this.activity.trackPaths.size(); i++) {
                AudioSegment track = new AudioSegment((String) this.activity.trackPaths.get(i), this.activity.waveform.getTrackOffsetAt(i), this.activity.getApplicationContext());
                track.setVolume(this.activity.waveform.getTrackVolumeAt(i));
                // The waveform duration is scaled by 1000 for the segment, e.g. 3 becomes 3000.
                track.setDuration(this.activity.waveform.getTrackDurationAt(i) * 1000);
                this.activity.player.addSegment(track);
            }
            // Playback position restarts at the range start each time edits are applied.
            this.activity.playOffsetMs = this.activity.playStartMs;
            this.activity.player.setFadeTimes(this.activity.fadeInSeconds, this.activity.fadeOutSeconds);
            // The range is given as a start and a length, playEndMs minus playStartMs.
            this.activity.player.setRange(this.activity.playStartMs, this.activity.playEndMs - this.activity.playStartMs);
            this.activity.player.setFormat(this.activity.defaultExt);
            this.activity.player.play();
        } catch (Exception e) {
            e.printStackTrace();
            this.activity.showError(e, R.string.player_error);
        }
    }

    ApplyEditsTask(RingEditActivity ringEditActivity) {
        this.activity = ringEditActivity;
    }

    final RingEditActivity activity;
}
