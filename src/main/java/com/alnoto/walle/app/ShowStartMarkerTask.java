package com.alnoto.walle.app;

/**
 * Marks the start marker visible and shows it fully opaque.
 */
final class ShowStartMarkerTask implements Runnable {
    @Override
    public final void run() {
        // Sets the activity's visible flag first, then restores the view to full opacity.
        RingEditActivity.markStartMarkerVisible(this.activity);
        this.activity.startMarker.setAlpha(255);
    }

    ShowStartMarkerTask(RingEditActivity ringEditActivity) {
        this.activity = ringEditActivity;
    }

    final RingEditActivity activity;
}
