/*
 * Runs on the handler's thread to report a failed save: it clears the share flag and shows the
 * exception's message through showError.
 */
package com.alnoto.walle.app;

final class ShowSaveExceptionTask implements Runnable {
    @Override
    public final void run() {
        // a failed share can be tried again
        this.saveThread.activity.sharingToWeixin = false;
        this.saveThread.activity.showError(this.exception.getMessage(), this.exception);
    }

    ShowSaveExceptionTask(SaveRingtoneThread saveRingtoneThread, Exception exn) {
        this.saveThread = saveRingtoneThread;
        this.exception = exn;
    }

    final Exception exception;
    final SaveRingtoneThread saveThread;
}
