/*
 * Estimates how many seconds of recording remain before either the external storage fills or the
 * target file reaches its byte limit, at a fixed byte rate. reset clears the status and marks both
 * start times unset, and useDefaultRate must set a rate before getRemainingSeconds, since every
 * estimate divides by it. getStatus reports which limit the last estimate hit.
 */
package com.alnoto.walle.app;

import android.os.Environment;
import android.os.StatFs;

import java.io.File;

final class DiskSpaceMonitor {
    private File file;
    private long lastAvailableBlocks;
    private long lastFileLength;
    private long maxBytes;
    private long startTime;
    /**
     * 0 after reset, 1 when the file limit is the smaller one, 2 when storage is smaller or no
     * target file is set.
     */
    private int status = 0;
    private File storageDir;
    private int bytesPerSecond;
    private long fileStartTime;

    public DiskSpaceMonitor() {
        this.storageDir = Environment.getExternalStorageDirectory();
    }

    public final long getRemainingSeconds() {
        StatFs fs = new StatFs(this.storageDir.getAbsolutePath());
        long availableBlocks = fs.getAvailableBlocks();
        long blockSize = fs.getBlockSize();
        long now = System.currentTimeMillis();
        // The clock restarts whenever the free block count changes, so between changes the
        // estimate counts down with elapsed time.
        if (this.startTime == -1 || availableBlocks != this.lastAvailableBlocks) {
            this.startTime = now;
            this.lastAvailableBlocks = availableBlocks;
        }
        // E.g. 7370 free bytes at 737 bytes per second give 10 s; with 3 s elapsed since the count
        // last changed, 7 s remain.
        long secondsLeftOnCard = ((this.lastAvailableBlocks * blockSize) / this.bytesPerSecond) - ((now - this.startTime) / 1000);
        if (this.file == null) {
            this.status = 2;
            return secondsLeftOnCard;
        }
        this.file = new File(this.file.getAbsolutePath());
        long fileLength = this.file.length();
        if (this.fileStartTime == -1 || fileLength != this.lastFileLength) {
            this.fileStartTime = now;
            this.lastFileLength = fileLength;
        }
        // E.g. maxBytes 7370 with nothing written and no time elapsed gives 10 - 0 - 1 = 9
        // seconds.
        long secondsLeftForFile = (((this.maxBytes - fileLength) / this.bytesPerSecond) - ((now - this.fileStartTime) / 1000)) - 1;
        if (secondsLeftOnCard >= secondsLeftForFile) {
            this.status = 1;
        } else {
            this.status = 2;
        }
        return Math.min(secondsLeftOnCard, secondsLeftForFile);
    }

    public final int getStatus() {
        return this.status;
    }

    public final boolean hasFreeSpace() {
        // More than one free block counts as free space.
        return new StatFs(this.storageDir.getAbsolutePath()).getAvailableBlocks() > 1;
    }

    public final void reset() {
        this.status = 0;
        this.startTime = -1;
        this.fileStartTime = -1;
    }

    public final void setTarget(File file, long maxBytes) {
        this.file = file;
        this.maxBytes = maxBytes;
    }

    public final void useDefaultRate() {
        this.bytesPerSecond = 737;
    }
}
