package com.alnoto.walle.app;

import java.io.File;

/**
 * Deletes the discarded recording off the UI thread when the user records again.
 */
final class RecordRestartTask implements Runnable {
    RecordRestartTask(MagicSoundActivity magicSoundActivity) {
        this.activity = magicSoundActivity;
    }

    final MagicSoundActivity activity;

    @Override
    public final void run() {
        // A missing file makes delete return false rather than throw.
        new File(this.activity.sourcePath).delete();
    }
}
