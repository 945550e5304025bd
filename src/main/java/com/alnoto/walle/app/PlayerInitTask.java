package com.alnoto.walle.app;

/**
 * Prepares the player's output off the UI thread.
 */
final class PlayerInitTask implements Runnable {
    PlayerInitTask(RingEditActivity ringEditActivity) {
        this.activity = ringEditActivity;
    }

    final RingEditActivity activity;

    @Override
    public final void run() {
        // player must already be assigned when this task runs.
        this.activity.player.init();
    }
}
