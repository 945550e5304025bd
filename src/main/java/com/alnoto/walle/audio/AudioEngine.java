package com.alnoto.walle.audio;

import com.alnoto.walle.editor.AudioSegment;
import com.alnoto.walle.editor.PlaybackListener;
import com.alnoto.walle.editor.RingtoneEditor;
import com.alnoto.walle.io.SoundInputStream;

import java.io.IOException;

/**
 * A player over the editor's mix: it plays the range, one segment, or any stream in the common
 * format (44100 Hz, stereo, 16 bits), and tells its listener when that has played to the end.
 */
public abstract class AudioEngine extends RingtoneEditor {
    /**
     * Told only when playback ends by itself, not after stop.
     */
    protected PlaybackListener playbackListener;

    public void setPlaybackListener(PlaybackListener listener) {
        this.playbackListener = listener;
    }

    /** Prepares the output; may run off the UI thread before the first play. */
    public abstract void init();

    /** Plays the range of the mixed segments. */
    public abstract void play() throws IOException;

    /**
     * Plays one segment alone, as it sounds on the timeline from 0.
     */
    public abstract void play(AudioSegment segment) throws IOException;

    /**
     * The stream must already be in the common format; it is played as given.
     */
    public abstract void play(SoundInputStream stream);

    /**
     * Ends the current playback without telling the listener.
     */
    public abstract void stop();

    /** Milliseconds played since the last play call. */
    public abstract int getCurrentPosition();

    public abstract void release();
}
