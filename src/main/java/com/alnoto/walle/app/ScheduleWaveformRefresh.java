package com.alnoto.walle.app;

/**
 * Runs the editor's waveform refresh when posted.
 */
final class ScheduleWaveformRefresh implements Runnable {
    @Override
    public final void run() {
        RingEditActivity.showGuides(this.activity);
    }

    ScheduleWaveformRefresh(RingEditActivity ringEditActivity2) {
        this.activity = ringEditActivity2;
    }

    final RingEditActivity activity;
}
