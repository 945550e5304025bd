package com.alnoto.walle.app;

import com.alnoto.walle.sound.SoundFile;

/**
 * Records the loaded file in the track lists, then adds it to the editor.
 */
final class AddTrackTask implements Runnable {
    @Override
    public final void run() {
        // An editingTrackIndex of -1 appends a new track; any other value replaces the track at that
        // index, and trackTypes is left unchanged.
        if (this.loader.activity.editingTrackIndex == -1) {
            this.loader.activity.trackPaths.add(this.loader.filePath);
            if (this.loader.trackType == 1) {
                // Only track type 1 files count as added tracks when appending.
                this.loader.activity.recordingPaths.add(this.loader.filePath);
            }
            this.loader.activity.trackTypes.add(this.loader.trackType);
        } else {
            this.loader.activity.trackPaths.set(this.loader.activity.editingTrackIndex, this.loader.filePath);
            this.loader.activity.recordingPaths.add(this.loader.filePath);
        }
        RingEditActivity.onTrackLoaded(this.loader.activity, this.soundFile, this.loader.trackType);
    }

    AddTrackTask(SoundFileLoadThread soundFileLoadThread, SoundFile file) {
        this.loader = soundFileLoadThread;
        this.soundFile = file;
    }

    final SoundFile soundFile;
    final SoundFileLoadThread loader;
}
