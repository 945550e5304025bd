package com.alnoto.walle.app;

import java.io.File;

/**
 * Deletes a removed recording track's file and the file it was made from.
 */
final class TrackFileDeleter extends Thread {
    TrackFileDeleter(RingEditActivity ringEditActivity, String filePath) {
        this.activity = ringEditActivity;
        this.path = filePath;
    }

    final RingEditActivity activity;
    final String path;

    @Override
    public final void run() {
        // The delete result is ignored.
        new File(this.path).delete();
        // originNames may have no entry for this path.
        String originPath = (String) this.activity.originNames.get(this.path);
        // The origin file is deleted only when FileUtils reports that it exists.
        if (FileUtils.exists(originPath)) {
            new File(originPath).delete();
        }
    }
}
