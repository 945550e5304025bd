/*
 * Runs on the UI thread to put the exception's toString text, its class name plus message, into
 * the editor's info text view.
 */
package com.alnoto.walle.app;

final class ShowExceptionTextTask implements Runnable {
    @Override
    public final void run() {
        this.loader.activity.infoText.setText(this.exception.toString());
    }

    ShowExceptionTextTask(SoundFileLoadThread soundFileLoadThread, Exception exn) {
        this.loader = soundFileLoadThread;
        this.exception = exn;
    }

    final Exception exception;
    final SoundFileLoadThread loader;
}
