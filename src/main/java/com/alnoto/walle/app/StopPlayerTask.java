/*
 * Stops the editor's player if one exists; a null player makes this a no-op.
 */
package com.alnoto.walle.app;

final class StopPlayerTask implements Runnable {
    @Override
    public final void run() {
        if (this.activity.player != null) {
            this.activity.player.stop();
        }
    }

    StopPlayerTask(RingEditActivity ringEditActivity) {
        this.activity = ringEditActivity;
    }

    final RingEditActivity activity;
}
