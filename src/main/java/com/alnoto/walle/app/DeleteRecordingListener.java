/*
 * Dialog button handler that deletes one recording: it stops playback if that row is playing,
 * removes the file from disk, deletes its content-provider row, then refreshes the list and closes
 * the dialog.
 */
package com.alnoto.walle.app;

import android.content.DialogInterface;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import java.io.File;

final class DeleteRecordingListener implements DialogInterface.OnClickListener {
    DeleteRecordingListener(RecorderListActivity recorderListActivity, int buttonPosition, String filePath, Cursor cursor, int uriColumn, long rowId) {
        this.activity = recorderListActivity;
        this.buttonPosition = buttonPosition;
        this.filePath = filePath;
        this.cursor = cursor;
        this.uriColumn = uriColumn;
        this.rowId = rowId;
    }

    final int uriColumn;
    final String filePath;
    final long rowId;
    final int buttonPosition;
    final RecorderListActivity activity;
    final Cursor cursor;

    @Override
    public final void onClick(DialogInterface dialog, int buttonId) {
        // Playback stops only when the player is busy with this very row, matched by list
        // position.
        if (this.activity.mediaPlayer.isPlaying() && this.activity.playingPosition == this.buttonPosition) {
            this.activity.stopPlayback();
        }
        // A failed file delete is only logged; the provider row is still removed.
        if (!new File(this.filePath).delete()) {
            Log.e("RecorderListActivity", "unable to delete file:" + this.filePath);
        }
        // The row URI is the content URI string from column uriColumn, a slash and the row id,
        // e.g. base B and id 42 give B/42.
        String uri = this.cursor.getString(this.uriColumn) + "/" + this.rowId;
        this.activity.getContentResolver().delete(Uri.parse(uri), null, null);
        RecorderListActivity.refreshList(this.activity);
        dialog.dismiss();
    }
}
