package com.alnoto.walle.app;

/**
 * Moves the playhead while playing; posted by waveformDraw every 100 ms.
 */
final class WaveformRedrawTask implements Runnable {
    WaveformRedrawTask(RingEditActivity ringEditActivity) {
        this.activity = ringEditActivity;
    }

    final RingEditActivity activity;

    @Override
    public final void run() {
        // Redraws once per run; the 100 ms repeat comes from whoever posts it.
        this.activity.updateDisplay();
    }
}
