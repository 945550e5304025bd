package com.alnoto.walle.app;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;

/**
 * Asks where the new track comes from: a song, a recorded voice or a bundled sample. Each source is
 * started for a result (request code 3) with the current tracks as "track_added".
 */
final class AddTrackClickListener implements View.OnClickListener, DialogInterface.OnClickListener {
    /**
     * Order must match the items of R.array.add_track_sources: the tapped item's index picks the
     * class here.
     */
    private static final Class[] SOURCES = new Class[]{RingSelectActivity.class, SoundRecorder.class, PreloadListActivity.class};

    AddTrackClickListener(RingEditActivity ringEditActivity) {
        this.activity = ringEditActivity;
    }

    final RingEditActivity activity;

    @Override
    public final void onClick(View v) {
        new AlertDialog.Builder(this.activity).setTitle(R.string.add_track_title)
                .setItems(R.array.add_track_sources, this).show();
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        Intent intent = new Intent(this.activity, SOURCES[which]);
        intent.setAction(Intent.ACTION_GET_CONTENT);
        // A snapshot of the editor's current track paths; later changes to trackPaths do not reach
        // the started screen.
        intent.putExtra("track_added", (String[]) this.activity.trackPaths.toArray(new String[0]));
        // The result returns to the editor with request code 3, whichever source was chosen.
        this.activity.startActivityForResult(intent, 3);
    }
}
