package com.alnoto.walle.app;

/**
 * Stops the shared editor if one exists.
 */
final class StopPlayerTask implements Runnable {
    @Override
    public final void run() {
        if (this.activity.ringtoneEditor != null) {
            this.activity.ringtoneEditor.stop();
        }
    }

    StopPlayerTask(RingEditActivity ringEditActivity2) {
        this.activity = ringEditActivity2;
    }

    final RingEditActivity activity;
}
