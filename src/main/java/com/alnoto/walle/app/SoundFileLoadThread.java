/*
 * Loads one sound file off the UI thread and hands the result back through posted tasks. A null
 * result is reported as an extension error, an exception as a read failure, and a loaded file
 * becomes an AddTrackTask that either is posted to the handler or waits in pendingRunnable until
 * the waveform is laid out.
 */
package com.alnoto.walle.app;

import com.alnoto.walle.sound.CancelCheck;
import com.alnoto.walle.sound.SoundFile;

import java.io.File;

final class SoundFileLoadThread extends Thread {
    final RingEditActivity activity;
    final File file;
    final String filePath;
    final int trackType;
    final CancelCheck callback;

    SoundFileLoadThread(RingEditActivity activity, String filePath, CancelCheck callback, File file, int trackType) {
        this.activity = activity;
        this.filePath = filePath;
        this.callback = callback;
        this.file = file;
        this.trackType = trackType;
    }

    @Override
    public final void run() {
        SoundFile soundFile = null;
        try {
            soundFile = SoundFile.load(this.filePath, this.callback, this.activity.getApplicationContext());
            if (soundFile == null) {
                this.activity.progressDialog.dismiss();
                // The lower-cased name is split on dots: Song.MP3 gives song and mp3 and reports
                // mp3, while notes gives one part and the no-extension message.
                String[] components = this.file.getName().toLowerCase().split("\\.");
                String errorMessage;
                if (components.length < 2) {
                    errorMessage = this.activity.getResources().getString(R.string.no_extension_error);
                } else {
                    errorMessage = this.activity.getResources().getString(R.string.bad_extension_error) + " " + components[components.length - 1];
                }
                this.activity.mHandler.post(new ShowLoadErrorTask(this, errorMessage));
                return;
            }
        } catch (Exception e) {
            this.activity.progressDialog.dismiss();
            e.printStackTrace();
            // The exception text goes to the info view, and separately the read error is posted
            // for showError.
            this.activity.runOnUiThread(new ShowExceptionTextTask(this, e));
            this.activity.mHandler.post(new ShowLoadFailureTask(this, e));
            return;
        }
        this.activity.progressDialog.dismiss();
        // The track is added only while keepLoading is set.
        if (this.activity.keepLoading) {
            Runnable runnable = new AddTrackTask(this, soundFile);
            // A waveform with zero measured height has not been laid out yet, so the task waits
            // for PendingLayoutListener instead of being posted.
            if (this.activity.waveform.getMeasuredHeight() == 0) {
                this.activity.pendingRunnable = runnable;
            } else {
                this.activity.mHandler.post(runnable);
            }
        }
    }
}
