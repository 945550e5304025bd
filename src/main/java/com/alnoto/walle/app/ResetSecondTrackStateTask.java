package com.alnoto.walle.app;

/**
 * Resets the second track's state and shows its marker fully opaque (alpha 255).
 */
final class ResetSecondTrackStateTask implements Runnable {
    @Override
    public final void run() {
        RingEditActivity.markEndMarkerVisible(this.activity);
        this.activity.endMarker.setAlpha(255);
    }

    ResetSecondTrackStateTask(RingEditActivity ringEditActivity2) {
        this.activity = ringEditActivity2;
    }

    final RingEditActivity activity;
}
