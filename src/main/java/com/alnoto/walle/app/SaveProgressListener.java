/*
 * Receives progress from the editor's save and relays it to the save thread's activity.
 */
package com.alnoto.walle.app;

import android.util.Log;

import com.alnoto.walle.editor.EditProgressListener;

import java.io.File;

final class SaveProgressListener implements EditProgressListener {
    SaveProgressListener(SaveRingtoneThread saveRingtoneThread, File file) {
        this.saveThread = saveRingtoneThread;
        this.outputFile = file;
    }

    final File outputFile;
    final SaveRingtoneThread saveThread;

    /**
     * Pumps the processing dialog so it stays responsive when a save starts.
     */
    @Override
    public final void onBegin() {
        ProcessingDialog.processEvents();
        ProcessingDialog.refreshDisplay();
    }

    /**
     * Hands title, duration and output file to onSaveFinished.
     */
    @Override
    public final void onComplete() {
        RingEditActivity.onSaveFinished(this.saveThread.activity, this.saveThread.outputTitle, this.saveThread.durationSeconds, this.outputFile);
    }

    /**
     * The dialog is dismissed on every stop; only a non-null exception is posted to the UI thread
     * as an error.
     */
    @Override
    public final void onStop(Exception e) {
        this.saveThread.activity.progressDialog.dismiss();
        Log.i(this.saveThread.activity.TAG, "progress: stop");
        if (e != null) {
            Log.i(this.saveThread.activity.TAG, "progress: stop with exception" + e.getMessage());
            this.saveThread.activity.mHandler.post(new ShowSaveErrorTask(this, e));
        }
    }
}
