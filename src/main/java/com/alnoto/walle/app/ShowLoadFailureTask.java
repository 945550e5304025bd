/*
 * Shows the read_error string together with the exception that stopped loading, through the
 * activity's showError; the load thread posts it after a failed load.
 */
package com.alnoto.walle.app;

final class ShowLoadFailureTask implements Runnable {
    @Override
    public final void run() {
        this.loader.activity.showError(this.loader.activity.getResources().getText(R.string.read_error), this.exception);
    }

    ShowLoadFailureTask(SoundFileLoadThread soundFileLoadThread, Exception exn) {
        this.loader = soundFileLoadThread;
        this.exception = exn;
    }

    final Exception exception;
    final SoundFileLoadThread loader;
}
