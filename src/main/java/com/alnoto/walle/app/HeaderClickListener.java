package com.alnoto.walle.app;

import android.view.View;

/**
 * The list header ("create") opens the editor without a song.
 */
final class HeaderClickListener implements View.OnClickListener {
    HeaderClickListener(RingSelectActivity ringSelectActivity) {
        this.activity = ringSelectActivity;
    }

    final RingSelectActivity activity;

    @Override
    public final void onClick(View view) {
        // -1 is the no-song case the header stands for.
        RingSelectActivity.openEditor(this.activity, -1);
    }
}
