package com.alnoto.walle.app;

import com.alnoto.walle.sound.MediaExtensions;

/**
 * Records the loaded file in the track lists, then adds it to the editor.
 */
final class AddTrackTask implements Runnable {
    @Override
    public final void run() {
        // An editingIndex of -1 appends a new track; any other value replaces the track at that
        // index, and trackModes is left unchanged.
        if (this.loader.activity.editingIndex == -1) {
            this.loader.activity.trackFiles.add(this.loader.filePath);
            if (this.loader.mode == 1) {
                // Only mode 1 files count as added tracks when appending.
                this.loader.activity.addedTracks.add(this.loader.filePath);
            }
            this.loader.activity.trackModes.add(this.loader.mode);
        } else {
            this.loader.activity.trackFiles.set(this.loader.activity.editingIndex, this.loader.filePath);
            this.loader.activity.addedTracks.add(this.loader.filePath);
        }
        RingEditActivity.addTrack(this.loader.activity, this.soundFile, this.loader.mode);
    }

    AddTrackTask(SoundFileLoadThread soundFileLoadThread, MediaExtensions file) {
        this.loader = soundFileLoadThread;
        this.soundFile = file;
    }

    final MediaExtensions soundFile;
    final SoundFileLoadThread loader;
}
