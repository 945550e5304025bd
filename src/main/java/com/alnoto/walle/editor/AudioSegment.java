package com.alnoto.walle.editor;

import android.content.Context;

import com.alnoto.walle.io.SilenceStream;
import com.alnoto.walle.io.SoundAssetLoader;
import com.alnoto.walle.io.SoundDecodeStream;
import com.alnoto.walle.io.SoundInputStream;
import com.alnoto.walle.io.SoundSegmentStream;
import com.alnoto.walle.io.SoundSplicer;
import com.alnoto.walle.io.VolumeScaleStream;

import java.io.IOException;

/**
 * One track: a file (path or asset://name) placed at a start offset (seconds) on the timeline, with a
 * volume (1 is unchanged) and a duration in milliseconds (-1: the whole file).
 */
public class AudioSegment {
    /**
     * Decoded once, at construction; every openStream wraps this same source.
     */
    private final SoundInputStream source;
    private final int startOffset;
    private float volume = 1.0f;
    private int duration = -1;

    public AudioSegment(String path, int startOffset, Context context) throws IOException {
        this.source = new SoundDecodeStream(SoundAssetLoader.open(path, context));
        this.startOffset = startOffset;
    }

    public void setVolume(float volume) {
        this.volume = volume;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    /**
     * The segment as it sounds on the timeline from 0: silence up to its offset, then the file.
     */
    public SoundInputStream openStream() throws IOException {
        // A duration of -1 is passed on as the end and stands for the whole file.
        SoundInputStream stream = new SoundSegmentStream(this.source, 0, this.duration);
        VolumeScaleStream scaled = new VolumeScaleStream(stream, 100);
        scaled.setVolume(this.volume);
        stream = scaled;
        // With no offset, the segment starts at 0 and needs no splicer.
        if (this.startOffset <= 0) {
            return stream;
        }
        SoundSplicer splicer = new SoundSplicer();
        // The offset is in seconds: an offset of 3 gives 3000 ms of silence first.
        splicer.add(new SilenceStream(this.startOffset * 1000));
        splicer.add(stream);
        return splicer;
    }
}
