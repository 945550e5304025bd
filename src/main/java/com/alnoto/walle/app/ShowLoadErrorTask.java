/*
 * Shows a load error with the given message through showError, passing a new Exception because no
 * thrown exception caused this failure.
 */
package com.alnoto.walle.app;

final class ShowLoadErrorTask implements Runnable {
    @Override
    public final void run() {
        this.loader.activity.showError(this.message, new Exception());
    }

    ShowLoadErrorTask(SoundFileLoadThread soundFileLoadThread, String message) {
        this.loader = soundFileLoadThread;
        this.message = message;
    }

    final String message;
    final SoundFileLoadThread loader;
}
