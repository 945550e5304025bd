package com.alnoto.walle.app;

import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.view.View;

/**
 * The buttons of the open row: play or pause, open in the editor, set as the default ringtone and
 * delete.
 */
final class RecorderActionListener implements View.OnClickListener {
    RecorderActionListener(RecorderListActivity activity) {
        this.activity = activity;
    }

    final RecorderListActivity activity;

    @Override
    public final void onClick(View v) {
        // Only the open row shows these buttons.
        int position = RecorderListActivity.getExpandedPosition(this.activity);
        // -1 means no row is open.
        if (position == -1) {
            return;
        }
        switch (v.getId()) {
        case R.id.btn_play:
            // Forwarded with the open row's play icon, so that icon's tag picks the recording.
            this.activity.clickListener.onClick(this.activity.expandedFlipper.findViewById(R.id.play));
            break;
        case R.id.btn_edit:
            Cursor cursor = this.activity.adapter.getCursor();
            // A position past the end of the cursor opens nothing.
            if (cursor != null && cursor.moveToPosition(position)) {
                // Opened as a song track (type 0) from its file path, as the song picker does.
                Intent intent = new Intent(Intent.ACTION_EDIT,
                        Uri.parse(cursor.getString(cursor.getColumnIndexOrThrow("_data"))),
                        this.activity, RingEditActivity.class);
                intent.putExtra("track_type", 0);
                this.activity.startActivity(intent);
            }
            break;
        // This id is the open row's set-as-default-ringtone button.
        case R.id.pause:
            RecorderListActivity.setAsDefault(this.activity, RingtoneManager.TYPE_RINGTONE, position);
            break;
        case R.id.delete:
            RecorderListActivity.confirmDelete(this.activity, position);
            break;
        }
    }
}
