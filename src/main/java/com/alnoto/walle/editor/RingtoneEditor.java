/*
 * Callers add segments and set the range, fades and format. openMix builds a SoundNativeMixer over
 * each segment's stream and cuts out the range. readMix pulls bytes from it and scales the samples
 * near the range edges, and closeMix drops it. save and the player subclass both drive this open,
 * read and close cycle, and openMix, readMix, closeMix, reset and addSegment all lock on the
 * editor.
 */
package com.alnoto.walle.editor;

import com.alnoto.walle.encoder.SoundNativeEncoder;
import com.alnoto.walle.io.SoundInputStream;
import com.alnoto.walle.io.SoundNativeMixer;
import com.alnoto.walle.io.SoundParams;
import com.alnoto.walle.io.SoundSegmentStream;
import com.alnoto.walle.io.Util;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Mixes its segments, keeps a range (start and length in milliseconds) faded in and out over the
 * given seconds, and saves that range to a file. The same mix feeds the player (AudioEngine).
 */
public class RingtoneEditor {
    /**
     * Holds the default format, used for every millisecond-to-byte conversion and copied for the
     * encoder.
     */
    protected final SoundParams param = new SoundParams();
    private final ArrayList<AudioSegment> segments = new ArrayList<AudioSegment>();
    private int rangeStart;
    private int rangeLength;
    /**
     * Both fade times are in seconds, while the range fields are in milliseconds.
     */
    private int fadeIn;
    private int fadeOut;
    private String format;
    private EditProgressListener progressListener;
    /**
     * mixPosition counts the bytes read since openMix, measured from the range start; the fades
     * are computed from it.
     */
    private SoundInputStream mix;
    private long mixPosition;

    public synchronized void reset() {
        // The mix is closed first so no open mix keeps reading segments that are being dropped.
        closeMix();
        this.segments.clear();
    }

    public synchronized void addSegment(AudioSegment segment) {
        this.segments.add(segment);
    }

    /**
     * The range ends at startMs + lengthMs.
     */
    public void setRange(int startMs, int lengthMs) {
        this.rangeStart = startMs;
        this.rangeLength = lengthMs;
    }

    public void setFadeTimes(int fadeInSeconds, int fadeOutSeconds) {
        this.fadeIn = fadeInSeconds;
        this.fadeOut = fadeOutSeconds;
    }

    public void setFormat(String format) {
        this.format = format;
    }

    public void setProgressListener(EditProgressListener listener) {
        this.progressListener = listener;
    }

    /**
     * Encodes the range into path; format is the file extension (".mp3"), naming the encoder.
     * A failure before writing is thrown, one while writing goes to the listener's onStop.
     */
    public void save(String path, String format) throws IOException {
        setFormat(format);
        openMix();
        SoundNativeEncoder encoder;
        try {
            // The codec name is the text after the last dot: ".mp3" gives "mp3". With no dot,
            // lastIndexOf gives -1, so the whole string is used.
            encoder = new SoundNativeEncoder(new FileOutputStream(path), this.param.clone(), this.format.substring(this.format.lastIndexOf('.') + 1));
        } catch (IOException e) {
            // Closed before rethrowing, so a failed open leaves no mix behind.
            closeMix();
            throw e;
        }
        if (this.progressListener != null) {
            this.progressListener.onBegin();
        }
        try {
            byte[] buffer = new byte[16384];
            int read;
            // readMix returns -1 at the end of the range, which ends this loop.
            while ((read = readMix(buffer)) > 0) {
                encoder.write(buffer, 0, read);
            }
            encoder.close();
        } catch (IOException e) {
            // A failure after onBegin is not thrown; the mix is closed and only the listener hears
            // of it.
            closeMix();
            if (this.progressListener != null) {
                this.progressListener.onStop(e);
            }
            return;
        }
        closeMix();
        if (this.progressListener != null) {
            this.progressListener.onComplete();
        }
    }

    /**
     * Starts reading the range of the mixed segments from its beginning.
     */
    protected synchronized void openMix() throws IOException {
        closeMix();
        SoundNativeMixer mixer = new SoundNativeMixer();
        for (AudioSegment segment : this.segments) {
            mixer.addInput(segment.openStream());
        }
        // The cut runs from start to start plus length, e.g. start 5000 and length 25000 keep 5000
        // to 30000 ms of the mix.
        this.mix = new SoundSegmentStream(mixer, this.rangeStart, this.rangeStart + this.rangeLength);
        // Each open restarts the fades from the range start.
        this.mixPosition = 0;
    }

    /**
     * Reads the next PCM of the open range (whole frames) with the fades applied; -1 at its end.
     */
    protected synchronized int readMix(byte[] buffer) throws IOException {
        // A mix that was never opened, or has been closed, reads as the end.
        if (this.mix == null) {
            return -1;
        }
        int read = this.mix.read(buffer, 0, buffer.length);
        if (read <= 0) {
            return -1;
        }
        // Recomputed on each call, so it follows the current fade settings.
        int fadeInBytes = Util.millisToBytes(this.fadeIn * 1000, this.param);
        int fadeOutBytes = Util.millisToBytes(this.fadeOut * 1000, this.param);
        long endBytes = Util.millisToBytes((long) this.rangeLength, this.param);
        for (int i = 0; i + 1 < read; i += 2) {
            long position = this.mixPosition + i;
            float gain = 1.0f;
            if (position < fadeInBytes) {
                // Linear rise: halfway through the fade-in the gain is 0.5, so a sample of 1000
                // becomes 500. A fade-in of 0 bytes never passes the test, so nothing is divided
                // by zero.
                gain = (float) position / fadeInBytes;
            }
            // Within fadeOutBytes of the range end the gain falls to 0. min keeps the lower gain
            // where both fades overlap in a short range, and max clamps to 0 past the end.
            if (endBytes - position < fadeOutBytes) {
                gain = Math.min(gain, Math.max(0.0f, (float) (endBytes - position) / fadeOutBytes));
            }
            // Samples at full gain are left untouched.
            if (gain < 1.0f) {
                // The cast to short truncates toward zero.
                short sample = (short) (Util.bytesToShort(buffer[i], buffer[i + 1]) * gain);
                // The sample is written back little-endian: low byte first, then high.
                buffer[i] = (byte) sample;
                buffer[i + 1] = (byte) (sample >> 8);
            }
        }
        // Advanced only after the loop, so the positions inside this buffer continue from where
        // the last read ended.
        this.mixPosition += read;
        return read;
    }

    protected synchronized void closeMix() {
        if (this.mix != null) {
            try {
                this.mix.close();
            } catch (IOException e) {
                // A close error is only printed; the field is still cleared, so later reads return
                // -1.
                e.printStackTrace();
            }
            this.mix = null;
        }
    }
}
