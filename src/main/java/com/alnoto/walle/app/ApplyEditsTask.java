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
            this.activity.ringtoneEditor.reset();
            for (int i = 0; i < this.activity.trackFiles.size(); i++) {
                AudioSegment track = new AudioSegment((String) this.activity.trackFiles.get(i), this.activity.waveView.getTrackStart(i), this.activity.getApplicationContext());
                track.setEndOffset(this.activity.waveView.getTrackEnd(i));
                // The track duration is multiplied by 1000, seconds to milliseconds.
                track.setDuration(this.activity.waveView.getTrackDuration(i) * 1000);
                this.activity.ringtoneEditor.addSegment(track);
            }
            this.activity.lastStartPos = this.activity.startPos;
            this.activity.ringtoneEditor.setFadeTimes(this.activity.fadeInSeconds, this.activity.fadeOutSeconds);
            // The range is given as a start and a length, endPos minus startPos.
            this.activity.ringtoneEditor.setRange(this.activity.startPos, this.activity.endPos - this.activity.startPos);
            this.activity.ringtoneEditor.setFormat((String) this.activity.formatSpinner.getSelectedItem());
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
