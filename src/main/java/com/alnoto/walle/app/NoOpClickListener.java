package com.alnoto.walle.app;

import android.view.View;

/**
 * A click listener that does nothing, so clicks stop at this view.
 */
final class NoOpClickListener implements View.OnClickListener {
    @Override
    public final void onClick(View v) {
    }

    NoOpClickListener(RingEditActivity ringEditActivity2) {
        this.activity = ringEditActivity2;
    }

    final RingEditActivity activity;
}
