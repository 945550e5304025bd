package com.alnoto.walle.app;

import android.media.MediaPlayer;

/**
 * Clears the playing state when a recording has played to its end, so every row shows play again.
 */
final class RecorderCompletionListener implements MediaPlayer.OnCompletionListener {
    RecorderCompletionListener(RecorderListActivity activity) {
        this.activity = activity;
    }

    final RecorderListActivity activity;

    @Override
    public final void onCompletion(MediaPlayer mp) {
        // Reset leaves the player idle, as setDataSource needs for the next play.
        mp.reset();
        // The three playing fields are cleared together; the click listener compares
        // playingPosition.
        this.activity.playingPath = null;
        this.activity.playingPosition = -1;
        this.activity.playingView = null;
        this.activity.adapter.notifyDataSetChanged();
    }
}
