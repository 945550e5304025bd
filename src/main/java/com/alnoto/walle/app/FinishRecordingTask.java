package com.alnoto.walle.app;

import java.io.File;

/**
 * Adds the saved MP3 to the media store on the UI thread.
 */
final class FinishRecordingTask implements Runnable {
    FinishRecordingTask(MagicSoundActivity magicSoundActivity, CharSequence name, File file) {
        this.activity = magicSoundActivity;
        this.title = name;
        this.savedFile = file;
    }

    final MagicSoundActivity activity;
    final CharSequence title;
    final File savedFile;

    @Override
    public final void run() {
        // The file's path goes in both as a string and as the File itself.
        this.activity.addToMediaStore(this.title, this.savedFile.getPath(), this.savedFile);
    }
}
