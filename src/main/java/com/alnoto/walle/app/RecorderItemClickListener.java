package com.alnoto.walle.app;

import android.view.View;
import android.widget.AdapterView;

/**
 * A tapped row opens its actions; tapping the open row again closes it.
 */
final class RecorderItemClickListener implements AdapterView.OnItemClickListener {
    RecorderItemClickListener(RecorderListActivity activity) {
        this.activity = activity;
    }

    final RecorderListActivity activity;

    @Override
    public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Positions count the header; it is not a recording.
        int row = position - this.activity.recordingList.getHeaderViewsCount();
        // A tap on the header does nothing.
        if (row < 0) {
            return;
        }
        // A row that does not expand is the open one.
        if (!RecorderListActivity.expandDetails(this.activity, row)) {
            // This makes a second tap on the open row close it.
            this.activity.collapseDetails();
        }
    }
}
