package com.alnoto.walle.editor;

/**
 * Told by the player when what it plays has ended by itself.
 */
public interface PlaybackListener {
    /**
     * NativeAudioEngine calls this on the main thread, and never after stop.
     */
    void onPlaybackStopped();
}
