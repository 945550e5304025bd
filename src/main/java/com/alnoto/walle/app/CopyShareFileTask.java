/*
 * Copies the file at the activity's wechatFilePath to its outputPath on whatever thread runs it,
 * then posts onDone to the activity's handler only when a non-null file was given.
 */
package com.alnoto.walle.app;

import java.io.File;

final class CopyShareFileTask implements Runnable {
    @Override
    public final void run() {
        FileUtils.copyFile(this.activity.wechatFilePath, this.activity.outputPath);
        if (this.file != null) {
            this.activity.mHandler.post(this.onDone);
        }
    }

    CopyShareFileTask(RingEditActivity ringEditActivity, File file, Runnable runnable) {
        this.activity = ringEditActivity;
        this.file = file;
        this.onDone = runnable;
    }

    final File file;
    final RingEditActivity activity;
    final Runnable onDone;
}
