/*
 * Finishes a save on the thread that runs it: hides the progress dialog if showing, marks the edit
 * saved and refreshes the display, then hands title, output path, file and save mode to
 * addToMediaStore.
 */
package com.alnoto.walle.app;

import java.io.File;

final class OnSaveCompleteTask implements Runnable {
    @Override
    public final void run() {
        if (this.activity.progressDialog != null && this.activity.progressDialog.isShowing()) {
            this.activity.progressDialog.dismiss();
        }
        // savedState is set before updateDisplay so the refreshed screen shows the saved state.
        this.activity.savedState = true;
        this.activity.updateDisplay();
        RingEditActivity.addToMediaStore(this.activity, this.title, this.activity.outputPath, this.file, this.saveMode);
    }

    OnSaveCompleteTask(RingEditActivity ringEditActivity, CharSequence outputTitle, File outputFile, int mode) {
        this.activity = ringEditActivity;
        this.title = outputTitle;
        this.file = outputFile;
        this.saveMode = mode;
    }

    final CharSequence title;
    final File file;
    final RingEditActivity activity;
    final int saveMode;
}
