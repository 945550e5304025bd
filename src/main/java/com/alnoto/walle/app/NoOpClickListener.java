/*
 * Click handler whose onClick does nothing, so clicks on the bound view have no effect.
 */
package com.alnoto.walle.app;

import android.view.View;

final class NoOpClickListener implements View.OnClickListener {
    @Override
    public final void onClick(View v) {
    }

    NoOpClickListener(RingEditActivity ringEditActivity) {
        this.activity = ringEditActivity;
    }

    final RingEditActivity activity;
}
