/*
 * Shows an exception from a stopped save, using its message as the error text; getMessage may be
 * null for exceptions built without one.
 */
package com.alnoto.walle.app;

final class ShowSaveErrorTask implements Runnable {
    @Override
    public final void run() {
        this.listener.saveThread.activity.showError(this.exception.getMessage(), this.exception);
    }

    ShowSaveErrorTask(SaveProgressListener saveProgressListener, Exception exn) {
        this.listener = saveProgressListener;
        this.exception = exn;
    }

    final Exception exception;
    final SaveProgressListener listener;
}
