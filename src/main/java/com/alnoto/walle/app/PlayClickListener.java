/*
 * A press always passes the selection start, read at click time, to the activity's
 * playFromPosition; the listener keeps no state of its own.
 */
package com.alnoto.walle.app;

import android.view.View;

/**
 * Starts or stops playback from the selection start.
 */
final class PlayClickListener implements View.OnClickListener {
    PlayClickListener(RingEditActivity ringEditActivity) {
        this.activity = ringEditActivity;
    }

    final RingEditActivity activity;

    @Override
    public final void onClick(View v) {
        this.activity.playFromPosition(this.activity.startPos);
    }
}
