/*
 * Every play call first stops any earlier playback. Then start launches a new thread that pulls
 * PCM from a given stream, or from the inherited mix through readMix, and writes it to one shared
 * AudioTrack, counting the bytes in written. stop sets the volatile stopping flag and joins the
 * thread. The thread uses that flag to tell a stop from a natural end, and only a natural end
 * posts onPlaybackStopped.
 */
package com.alnoto.walle.audio;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Handler;
import android.os.Looper;

import com.alnoto.walle.editor.AudioSegment;
import com.alnoto.walle.io.SoundInputStream;
import com.alnoto.walle.io.Util;

import java.io.IOException;

/**
 * Writes the PCM to an AudioTrack from its own thread; the listener is told on the main thread.
 */
public class NativeAudioEngine extends AudioEngine {
    /**
     * Bound to the main looper, so the listener runs on the UI thread even though the play thread
     * posts to it.
     */
    private final Handler callbackHandler = new Handler(Looper.getMainLooper());
    private AudioTrack track;
    private Thread playThread;
    private volatile boolean stopping;
    private volatile long written;

    @Override
    public synchronized void init() {
        if (this.track == null) {
            // The buffer is at least 16384 bytes, about 93 ms at 176400 bytes per second (44100 Hz
            // stereo 16-bit).
            int size = AudioTrack.getMinBufferSize(this.param.sampleRate, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT);
            this.track = new AudioTrack(AudioManager.STREAM_MUSIC, this.param.sampleRate, AudioFormat.CHANNEL_OUT_STEREO,
                    AudioFormat.ENCODING_PCM_16BIT, Math.max(size, 16384), AudioTrack.MODE_STREAM);
        }
    }

    @Override
    public void play() throws IOException {
        stop();
        // The mix is opened only after stop has joined the old thread, so no reader is still using
        // the previous mix.
        openMix();
        // A null stream makes the thread read the mix instead.
        start(null);
    }

    @Override
    public void play(AudioSegment segment) throws IOException {
        stop();
        start(segment.openStream());
    }

    @Override
    public void play(SoundInputStream stream) {
        stop();
        start(stream);
    }

    private synchronized void start(final SoundInputStream stream) {
        init();
        // The thread writes through this local copy, not through the field.
        final AudioTrack out = this.track;
        this.stopping = false;
        // Cleared so getCurrentPosition counts from this play call.
        this.written = 0;
        this.playThread = new Thread("audio-engine") {
            @Override
            public void run() {
                byte[] buffer = new byte[8192];
                out.play();
                try {
                    while (!stopping) {
                        int read = stream != null ? stream.read(buffer, 0, buffer.length) : readMix(buffer);
                        // End of input is 0 or -1 from either source.
                        if (read <= 0) {
                            break;
                        }
                        out.write(buffer, 0, read);
                        written += read;
                    }
                    if (stream != null) {
                        stream.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // closeMix does nothing when no mix is open, so it is safe after playing a plain
                // stream too.
                closeMix();
                // After a stop, pause and flush throw away the queued audio at once. After a
                // natural end, stop lets the buffered audio finish before the listener is told.
                if (stopping) {
                    out.pause();
                    out.flush();
                } else {
                    out.stop();
                    callbackHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (playbackListener != null) {
                                playbackListener.onPlaybackStopped();
                            }
                        }
                    });
                }
            }
        };
        this.playThread.start();
    }

    @Override
    public void stop() {
        Thread thread;
        synchronized (this) {
            // The field is cleared under the lock, so a second stop finds null and returns without
            // joining.
            thread = this.playThread;
            this.playThread = null;
            this.stopping = true;
        }
        if (thread != null) {
            try {
                // The join happens outside the lock because the thread's readMix and closeMix need
                // the same monitor; holding it here would block that thread forever.
                thread.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    @Override
    public int getCurrentPosition() {
        // written counts bytes handed to the AudioTrack, not bytes already heard.
        return Util.bytesToMillis(this.written, this.param);
    }

    @Override
    public void release() {
        // The order matters: end the thread, then clear the mix and segments, then free the track.
        stop();
        reset();
        synchronized (this) {
            if (this.track != null) {
                this.track.release();
                this.track = null;
            }
        }
    }
}
