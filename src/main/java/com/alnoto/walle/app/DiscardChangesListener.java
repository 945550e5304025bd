/*
 * Handles the leave-with-unsaved-changes dialog: the positive button saves without a further
 * dialog and then finishes the editor, and any other button leaves the editor open.
 */
package com.alnoto.walle.app;

import android.content.DialogInterface;

/**
 * The leave-with-unsaved-changes dialog: the positive button saves and leaves; cancel stays.
 */
final class DiscardChangesListener implements DialogInterface.OnClickListener {
    DiscardChangesListener(RingEditActivity ringEditActivity) {
        this.activity = ringEditActivity;
    }

    final RingEditActivity activity;

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        if (which == DialogInterface.BUTTON_POSITIVE) {
            RingEditActivity.saveWithoutDialog(this.activity);
            this.activity.finish();
        }
    }
}
