package com.alnoto.walle.app;

/**
 * Zooms the rebuilt waveform back to the level it had before a configuration change.
 */
final class RestoreZoomTask implements Runnable {
    RestoreZoomTask(RingEditActivity ringEditActivity, int level) {
        this.activity = ringEditActivity;
        this.zoomLevel = level;
    }

    final RingEditActivity activity;
    final int zoomLevel;

    @Override
    public final void run() {
        int level = -1;
        // Stops when a step no longer changes the level.
        while (this.activity.waveform.getZoomLevel() != this.zoomLevel && this.activity.waveform.getZoomLevel() != level) {
            // From level 1 to a target of 3 this zooms in twice; if zooming stops at 2, the next
            // check sees no change and the loop ends.
            level = this.activity.waveform.getZoomLevel();
            if (level < this.zoomLevel) {
                this.activity.waveformZoomIn(this.activity.waveform);
            } else {
                this.activity.waveformZoomOut(this.activity.waveform);
            }
        }
    }
}
