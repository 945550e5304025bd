/*
 * Loads the recordings cursor on whatever thread runs it, then posts a CursorSwapTask so the
 * adapter swap happens on the UI thread.
 */
package com.alnoto.walle.app;

import android.database.Cursor;

final class RecorderListQueryTask implements Runnable {
    @Override
    public final void run() {
        Cursor c = RecorderListActivity.loadRecordings(this.activity, this.activity.typeLabels);
        this.activity.runOnUiThread(new CursorSwapTask(this, c));
    }

    RecorderListQueryTask(RecorderListActivity activity) {
        this.activity = activity;
    }

    final RecorderListActivity activity;
}
