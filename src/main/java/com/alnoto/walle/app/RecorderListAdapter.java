/*
 * Cursor adapter for the recording list whose rows are ViewFlippers inflated from the
 * recording_item layout; the cursor and column mapping start null and arrive later through
 * changeCursorAndColumns.
 */
package com.alnoto.walle.app;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleCursorAdapter;
import android.widget.ViewFlipper;

final class RecorderListAdapter extends SimpleCursorAdapter {
    public RecorderListAdapter(RecorderListActivity recorderListActivity, Context context) {
        super(context, R.layout.recording_item, null, null, null);
        this.activity = recorderListActivity;
    }

    final RecorderListActivity activity;

    /**
     * Each row is tagged with its position as a string, switched to its second child whenever the
     * first is shown, and has its children's animations cleared so a reused row does not replay a
     * flip.
     */
    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        ViewFlipper flipper = (ViewFlipper) super.getView(position, convertView, parent);
        flipper.setTag(position + "");
        if (flipper.getDisplayedChild() == 0) {
            flipper.setDisplayedChild(1);
        }
        for (int k = 0; k < flipper.getChildCount(); k++) {
            flipper.getChildAt(k).clearAnimation();
        }
        return flipper;
    }

    @Override
    public final View newView(Context context, Cursor cursor, ViewGroup parent) {
        ViewFlipper flipper = (ViewFlipper) super.newView(context, cursor, parent);
        flipper.findViewById(R.id.btn_play).setOnClickListener(this.activity.actionListener);
        flipper.findViewById(R.id.btn_edit).setOnClickListener(this.activity.actionListener);
        flipper.findViewById(R.id.pause).setOnClickListener(this.activity.actionListener);
        flipper.findViewById(R.id.delete).setOnClickListener(this.activity.actionListener);
        return flipper;
    }
}
