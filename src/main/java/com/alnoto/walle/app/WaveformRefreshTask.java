package com.alnoto.walle.app;

/**
 * Runs the waveform refresh when posted.
 */
final class WaveformRefreshTask implements Runnable {
    @Override
    public final void run() {
        RingEditActivity.showGuides(this.activity);
    }

    WaveformRefreshTask(RingEditActivity ringEditActivity2) {
        this.activity = ringEditActivity2;
    }

    final RingEditActivity activity;
}
