/*
 * Builds a Runnable that, wherever it is posted, calls RingEditActivity.showGuides for the
 * activity handed to its constructor.
 */
package com.alnoto.walle.app;

/**
 * Shows the editor's usage guides when posted.
 */
final class ShowStartupGuidesTask implements Runnable {
    @Override
    public final void run() {
        RingEditActivity.showGuides(this.activity);
    }

    ShowStartupGuidesTask(RingEditActivity ringEditActivity) {
        this.activity = ringEditActivity;
    }

    final RingEditActivity activity;
}
