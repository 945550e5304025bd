/*
 * Closes the editor's first-run guides on a single tap, and consumes the tap only while they show,
 * so that otherwise the tap reaches the usual handling.
 */
package com.alnoto.walle.app;

import android.view.GestureDetector;
import android.view.MotionEvent;

/**
 * A tap while the first-run guides show closes them.
 */
final class EditGestureListener extends GestureDetector.SimpleOnGestureListener {
    EditGestureListener(RingEditActivity ringEditActivity) {
        this.activity = ringEditActivity;
    }

    final RingEditActivity activity;

    @Override
    public final boolean onSingleTapUp(MotionEvent e) {
        if (this.activity.guideShowing) {
            RingEditActivity.dismissGuides(this.activity);
            return true;
        }
        return false;
    }
}
