/*
 * Custom binder for recording rows: it formats the time column and picks the play button icon from
 * playback state, while other views fall back to default binding.
 */
package com.alnoto.walle.app;

import android.database.Cursor;
import android.view.View;
import android.widget.ImageView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;

final class RecorderListViewBinder implements SimpleCursorAdapter.ViewBinder {
    @Override
    public final boolean setViewValue(View view, Cursor cursor, int columnIndex) {
        boolean isCustomView = false;
        int position = cursor.getPosition();
        // Every bound view is tagged with its row position as a string and given the activity's
        // click listener, so a click can find its row.
        view.setTag(position + "");
        int id = view.getId();
        view.setOnClickListener(this.activity.clickListener);
        if (id == R.id.time) {
            // date_added is stored in seconds; multiplying by 1000 gives the milliseconds Date
            // expects, formatted in the default time zone.
            long time = cursor.getLong(columnIndex) * 1000;
            String dateStr = new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(time));
            ((TextView) view).setText(dateStr);
            isCustomView = true;
        } else if (id == R.id.play || id == R.id.edit) {
            view.setOnClickListener(this.activity.clickListener);
            if (id == R.id.play) {
                ImageView imageView = (ImageView) view;
                // Only the row matching playingPosition while the player runs shows the pause
                // icon.
                if (this.activity.mediaPlayer.isPlaying() && this.activity.playingPosition == position) {
                    imageView.setImageResource(R.drawable.recordlist_pause);
                } else {
                    imageView.setImageResource(R.drawable.recordlist_play);
                }
            }
            isCustomView = true;
        }
        // Returning false lets SimpleCursorAdapter bind the name text itself.
        return isCustomView;
    }

    RecorderListViewBinder(RecorderListActivity activity) {
        this.activity = activity;
    }

    final RecorderListActivity activity;
}
