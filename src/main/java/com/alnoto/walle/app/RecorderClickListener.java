/*
 * One listener serves every bound view of a row and tells them apart by view id. The play branch
 * reads the row's file path from the adapter's cursor, restarts the shared player on it and
 * records path, position and view in the activity, so the completion listener can clear them and
 * the row shows pause.
 */
package com.alnoto.walle.app;

import android.database.Cursor;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

/**
 * Clicks on a row's bound views, whose tag is the row position: the play icon plays or pauses that
 * recording, the edit icon renames it, and the texts act as a tap on the row.
 */
final class RecorderClickListener implements View.OnClickListener {
    RecorderClickListener(RecorderListActivity activity) {
        this.activity = activity;
    }

    final RecorderListActivity activity;

    @Override
    public final void onClick(View v) {
        int position = Integer.parseInt(v.getTag().toString());
        int id = v.getId();
        if (id == R.id.play) {
            // Taken before stopPlayback runs, so a tap on the row already playing is seen as a
            // stop and does not start it again.
            boolean wasPlaying = this.activity.mediaPlayer.isPlaying() && this.activity.playingPosition == position;
            this.activity.stopPlayback();
            Cursor cursor = this.activity.adapter.getCursor();
            if (!wasPlaying && cursor != null && cursor.moveToPosition(position)) {
                String path = cursor.getString(cursor.getColumnIndexOrThrow("_data"));
                try {
                    this.activity.mediaPlayer.setDataSource(path);
                    this.activity.mediaPlayer.prepare();
                    this.activity.mediaPlayer.start();
                    this.activity.playingPath = path;
                    this.activity.playingPosition = position;
                    this.activity.playingView = v;
                    ((ImageView) v).setImageResource(R.drawable.recordlist_pause);
                } catch (Exception e) {
                    this.activity.mediaPlayer.reset();
                    Log.e("RecorderListActivity", "unable to play " + path + ": " + e);
                }
            }
        } else if (id == R.id.edit) {
            RecorderListActivity.showRenameDialog(this.activity, position);
        } else {
            // The header count is added back because performItemClick takes list positions, and
            // the item click listener subtracts it again to get the row.
            this.activity.recordingList.performItemClick(v, position + this.activity.recordingList.getHeaderViewsCount(), 0);
        }
    }
}
