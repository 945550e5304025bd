package com.alnoto.walle.app;

import com.alnoto.walle.sound.CancelCheck;

/**
 * Polled during loading; it keeps the progress UI responsive and reports the activity's keepLoading
 * flag.
 */
final class CancelCheckCallback implements CancelCheck {
    CancelCheckCallback(RingEditActivity ringEditActivity) {
        this.activity = ringEditActivity;
    }

    final RingEditActivity activity;

    @Override
    public final boolean shouldContinue() {
        long now = System.currentTimeMillis();
        // Refresh the progress dialog at most every 100 ms
        if (now - this.activity.lastTickTime > 100) {
            ProcessingDialog.processEvents();
            ProcessingDialog.refreshDisplay();
            this.activity.lastTickTime = now;
        }
        return this.activity.keepLoading;
    }
}
