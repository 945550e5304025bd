package com.alnoto.walle.app;

import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.EditText;

/**
 * Stores the entered name as the recording's title once the rename dialog is confirmed.
 */
final class RenameConfirmListener implements DialogInterface.OnClickListener {
    /**
     * cursor, uriColumn and id belong to the renamed row and are taken when the dialog is built.
     */
    RenameConfirmListener(RecorderListActivity activity, EditText text, Cursor cursor, int uriColumn, long id) {
        this.activity = activity;
        this.text = text;
        this.cursor = cursor;
        this.uriColumn = uriColumn;
        this.id = id;
    }

    final RecorderListActivity activity;
    final EditText text;
    final Cursor cursor;
    final int uriColumn;
    final long id;

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        ContentValues values = new ContentValues();
        // Only the title column is written.
        values.put(MediaStore.MediaColumns.TITLE, this.text.getText().toString());
        // The row URI is the column's value plus "/" and the row id, as for deleting.
        this.activity.getContentResolver().update(Uri.parse(this.cursor.getString(this.uriColumn) + "/" + this.id),
                values, null, null);
        // Refreshed before dismissing, so the list shows the new title.
        RecorderListActivity.refreshList(this.activity);
        dialog.dismiss();
    }
}
