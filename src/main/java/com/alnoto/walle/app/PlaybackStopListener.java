/*
 * Forwards the editor player's stop notification to the activity's stopPlayback, so the screen
 * follows the player.
 */
package com.alnoto.walle.app;

import com.alnoto.walle.editor.PlaybackListener;

final class PlaybackStopListener implements PlaybackListener {
    @Override
    public final void onPlaybackStopped() {
        this.activity.stopPlayback();
    }

    PlaybackStopListener(RingEditActivity ringEditActivity) {
        this.activity = ringEditActivity;
    }

    final RingEditActivity activity;
}
