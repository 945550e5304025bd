package com.alnoto.walle.app;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * The progress dialog shown while loading or saving. Worker threads call processEvents and
 * refreshDisplay so the dialog keeps being drawn while they work.
 */
public class ProcessingDialog extends ProgressDialog {
    /**
     * The dialog shown last; refreshDisplay redraws only this one.
     */
    private static ProcessingDialog current;

    public ProcessingDialog(Context context) {
        super(context);
        setIndeterminate(true);
    }

    @Override
    public void show() {
        super.show();
        current = this;
    }

    /** Lets the UI thread run. */
    public static void processEvents() {
        // Only a hint to the scheduler; it waits for nothing.
        Thread.yield();
    }

    /** Redraws the dialog that is showing. */
    public static void refreshDisplay() {
        ProcessingDialog dialog = current;
        if (dialog != null && dialog.getWindow() != null) {
            // postInvalidate may be called from a worker thread, unlike invalidate.
            dialog.getWindow().getDecorView().postInvalidate();
        }
    }
}
