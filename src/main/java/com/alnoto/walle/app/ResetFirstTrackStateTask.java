package com.alnoto.walle.app;

/**
 * Resets the first track's state and shows its marker fully opaque.
 */
final class ResetFirstTrackStateTask implements Runnable {
    @Override
    public final void run() {
        RingEditActivity.markStartMarkerVisible(this.activity);
        this.activity.startMarker.setAlpha(255);
    }

    ResetFirstTrackStateTask(RingEditActivity ringEditActivity2) {
        this.activity = ringEditActivity2;
    }

    final RingEditActivity activity;
}
