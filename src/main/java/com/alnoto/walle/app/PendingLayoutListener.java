/*
 * On each global layout pass, runs the task the load thread parked in pendingRunnable while the
 * waveform had no height, then clears it so it runs once.
 */
package com.alnoto.walle.app;

import android.view.ViewTreeObserver;

final class PendingLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
    @Override
    public final void onGlobalLayout() {
        if (this.activity.pendingRunnable != null) {
            this.activity.pendingRunnable.run();
            this.activity.pendingRunnable = null;
        }
    }

    PendingLayoutListener(RingEditActivity ringEditActivity) {
        this.activity = ringEditActivity;
    }

    final RingEditActivity activity;
}
