/*
 * Loads songs on a background thread: it reads path, title and artist from the activity's track
 * cursor into RecordItems and sorts them by title. It then replaces the activity's items and
 * notifies the adapter on the UI thread.
 */
package com.alnoto.walle.app;

import android.database.Cursor;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Queries the songs off the UI thread, then puts them into the list on the UI thread.
 */
final class LoaderTask implements Runnable {
    LoaderTask(RingSelectActivity ringSelectActivity) {
        this.activity = ringSelectActivity;
    }

    final RingSelectActivity activity;

    @Override
    public final void run() {
        final ArrayList<RecordItem> loaded = new ArrayList<RecordItem>();
        Cursor cursor = this.activity.queryTracks(null);
        this.activity.cursor = cursor;
        // A null cursor leaves the list empty, and the UI step still clears the old items.
        if (cursor != null) {
            // getColumnIndexOrThrow throws IllegalArgumentException if the query lacks one of
            // these columns.
            int dataColumn = cursor.getColumnIndexOrThrow("_data");
            int titleColumn = cursor.getColumnIndexOrThrow("title");
            int artistColumn = cursor.getColumnIndexOrThrow("artist");
            while (cursor.moveToNext()) {
                RecordItem item = new RecordItem();
                item.uri = cursor.getString(dataColumn);
                item.title = cursor.getString(titleColumn);
                item.artist = cursor.getString(artistColumn);
                loaded.add(item);
            }
        }
        Collections.sort(loaded, RingSelectActivity.titleComparator);
        // The list is built separately and swapped in on the UI thread, because the adapter's data
        // must change there.
        this.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                activity.items.clear();
                activity.items.addAll(loaded);
                activity.adapter.notifyDataSetChanged();
            }
        });
    }
}
