/*
 * When the shared player finishes a sample, the row recorded as playing gets its play icon back
 * and the playing state is cleared, so later taps and rebuilt rows treat nothing as playing.
 */
package com.alnoto.walle.app;

import android.media.MediaPlayer;
import android.widget.ImageView;

/**
 * A sample played to its end: the row's button shows play again.
 */
final class PreloadCompletionListener implements MediaPlayer.OnCompletionListener {
    PreloadCompletionListener(PreloadListActivity preloadListActivity) {
        this.activity = preloadListActivity;
    }

    final PreloadListActivity activity;

    @Override
    public final void onCompletion(MediaPlayer player) {
        if (this.activity.playingView != null) {
            ((ImageView) this.activity.playingView).setImageResource(R.drawable.recordlist_play);
        }
        this.activity.playingView = null;
        this.activity.playingPosition = -1;
    }
}
