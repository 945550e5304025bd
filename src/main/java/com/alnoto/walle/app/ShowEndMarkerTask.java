package com.alnoto.walle.app;

/**
 * Marks the end marker visible and shows it fully opaque (alpha 255).
 */
final class ShowEndMarkerTask implements Runnable {
    @Override
    public final void run() {
        // Sets the activity's visible flag first, then restores the view to full opacity.
        RingEditActivity.markEndMarkerVisible(this.activity);
        this.activity.endMarker.setAlpha(255);
    }

    ShowEndMarkerTask(RingEditActivity ringEditActivity) {
        this.activity = ringEditActivity;
    }

    final RingEditActivity activity;
}
