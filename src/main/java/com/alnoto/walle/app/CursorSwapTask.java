/*
 * Runs on the UI thread to hand a freshly queried cursor to the recording list's adapter and drop
 * the list's empty view.
 */
package com.alnoto.walle.app;

import android.database.Cursor;
import android.view.View;

final class CursorSwapTask implements Runnable {
    CursorSwapTask(RecorderListQueryTask recorderListQueryTask, Cursor c) {
        this.myParent = recorderListQueryTask;
        this.cursor = c;
    }

    final Cursor cursor;

    @Override
    public final void run() {
        // Maps title to the name view, date_added to the time view, and the row _id to both the
        // play and edit views, which the view binder then sets up.
        this.myParent.activity.adapter.changeCursorAndColumns(this.cursor, new String[]{"title", "date_added", "_id", "_id"}, new int[]{R.id.name, R.id.time, R.id.play, R.id.edit});
        // The empty view is hidden and detached the first time, so later swaps skip this.
        if (this.myParent.activity.recordingList.getEmptyView() != null) {
            this.myParent.activity.recordingList.getEmptyView().setVisibility(View.GONE);
            this.myParent.activity.recordingList.setEmptyView(null);
        }
    }

    final RecorderListQueryTask myParent;
}
