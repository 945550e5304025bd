package com.alnoto.walle.app;

import java.io.File;

/**
 * Copies the share output to the main output path, then posts the follow-up only when a file is
 * set.
 */
final class ScanAndNotifyTask implements Runnable {
    @Override
    public final void run() {
        FileUtils.copyFile(this.activity.wechatFilePath, this.activity.outputPath);
        if (this.file != null) {
            this.activity.mHandler.post(this.onDone);
        }
    }

    ScanAndNotifyTask(RingEditActivity ringEditActivity, File file2, Runnable runnable) {
        this.activity = ringEditActivity;
        this.file = file2;
        this.onDone = runnable;
    }

    final File file;
    final RingEditActivity activity;
    final Runnable onDone;
}
