/*
 * Plays the source audio backwards. It reads the source from its end in chunks of up to one
 * second, reverses the sample order of each chunk, and serves output from a cache. totalBytes
 * counts the bytes still owed. The source must support skip and reset, since every chunk is
 * reached by skipping from the source start and then rewinding.
 */
package com.alnoto.walle.effect;

import com.alnoto.walle.io.SoundInputStream;
import com.alnoto.walle.io.Util;

import java.io.IOException;

import org.json.JSONObject;

public class SoundReverseEffect extends SoundEffect {
    /**
     * Reversed bytes not yet returned, starting at cacheBufferOffset and cacheBufferSize bytes
     * long.
     */
    private byte[] cacheBuffer = null;
    private int cacheBufferOffset = 0;
    private int cacheBufferSize = 0;
    /**
     * Source byte position below which nothing has been cached yet; chunks are taken just before
     * it, moving it toward 0.
     */
    private long cacheReadPointer = 0L;
    private int totalBytes = 0;

    public SoundReverseEffect(SoundInputStream stream, JSONObject json) throws IOException {
        super(stream, json);
        this.param = stream.getParam().clone();
        this.totalBytes = stream.available();
        this.cacheReadPointer = this.totalBytes;
    }

    // Reads up to one second from the back of the source, reverses it and appends it to the cache
    private int readReversedBuffer() throws IOException {
        // A chunk is one second of audio or the bytes still owed, whichever is smaller.
        long chunkBytes = Math.min(Util.millisToBytes(1000, this.param), this.available());
        long readBytes;
        if (this.cacheReadPointer > chunkBytes) {
            // The source sits at its start thanks to the reset after each chunk and in reset().
            // With cacheReadPointer 2500 and chunkBytes 1000, 1500 bytes are skipped and bytes
            // 1500 to 2499 are read.
            long skipped = super.skip(this.cacheReadPointer - chunkBytes);
            readBytes = this.cacheReadPointer - skipped;
            this.cacheReadPointer = skipped;
        } else {
            // The remaining head of the source is read from position 0.
            readBytes = this.cacheReadPointer;
            this.cacheReadPointer = 0L;
        }

        short[] samples = new short[(int) (readBytes / 2L)];
        int sampleCount = ((SoundInputStream) this.in).read(samples);
        if (sampleCount <= 0) {
            return -1;
        } else {
            // Rewinds the source so the next chunk's skip counts from its start.
            super.reset();

            // Swaps samples end for end, reversing sample order while each sample's two bytes stay
            // in order.
            for (int index = 0; index < sampleCount / 2; ++index) {
                short sample = samples[index];
                samples[index] = samples[sampleCount - index - 1];
                samples[sampleCount - index - 1] = sample;
            }

            byte[] newBuffer;
            // Later chunks come from earlier in the source, so they are appended after the unread
            // cache, which is first compacted to offset 0.
            if (this.cacheBuffer != null && this.cacheBufferSize != 0) {
                newBuffer = new byte[this.cacheBufferSize + sampleCount * 2];
                Util.copyBytes(this.cacheBuffer, this.cacheBufferOffset, this.cacheBufferSize, newBuffer, 0);
                Util.shortsToBytes(samples, sampleCount, newBuffer, this.cacheBufferSize);
                this.cacheBufferSize += sampleCount * 2;
                this.cacheBuffer = newBuffer;
                this.cacheBufferOffset = 0;
                return this.cacheBufferSize;
            } else {
                newBuffer = new byte[sampleCount * 2];
                this.cacheBuffer = newBuffer;
                Util.shortsToBytes(samples, sampleCount, this.cacheBuffer, 0);
                this.cacheBufferSize = sampleCount * 2;
                this.cacheBufferOffset = 0;
                return this.cacheBufferSize;
            }
        }
    }

    @Override
    public int available() {
        return this.totalBytes;
    }

    @Override
    public void close() throws IOException {
        super.close();
    }

    @Override
    public int read(byte[] buffer, int offset, int length) throws IOException {
        int copied = -1;
        if (this.available() > 0) {
            int wanted = Math.min(length, this.available());

            // Pulls chunks until the cache holds the request or the source is exhausted.
            while (this.cacheBufferSize < wanted && this.readReversedBuffer() >= 0) {
            }

            if (this.cacheBufferSize > 0) {
                copied = Math.min(this.cacheBufferSize, wanted);
                Util.copyBytes(this.cacheBuffer, this.cacheBufferOffset, copied, buffer, offset);
                this.cacheBufferOffset += copied;
                this.cacheBufferSize -= copied;
                this.totalBytes -= copied;
            }
        }

        return copied;
    }

    @Override
    public synchronized void reset() throws IOException {
        super.reset();
        // Restarts output from the end of the rewound source and drops any cache.
        this.totalBytes = this.in.available();
        this.cacheReadPointer = this.totalBytes;
        this.cacheBufferSize = 0;
        this.cacheBufferOffset = 0;
        this.cacheBuffer = null;
    }

    @Override
    public long skip(long count) {
        // Consumes cached bytes first, then moves cacheReadPointer back over source bytes that
        // will never be read. For example, skipping 500 with 300 cached clears the cache and takes
        // 200 from the source. Returns -1 when nothing remains.
        if (this.available() <= 0) {
            return -1L;
        } else {
            int fromCache = 0;
            long fromSource;
            if (this.cacheBufferSize > 0) {
                if (this.cacheBufferSize >= count) {
                    this.cacheBufferSize -= count;
                    this.cacheBufferOffset += count;
                    this.totalBytes -= count;
                    return count;
                }

                count -= this.cacheBufferSize;
                fromCache = this.cacheBufferSize;
                this.cacheBufferSize = 0;
                this.cacheBufferOffset = 0;
                this.cacheBuffer = null;
            }

            fromSource = Math.min(count, this.cacheReadPointer);
            this.cacheReadPointer -= fromSource;
            this.totalBytes -= fromCache + fromSource;
            return fromCache + fromSource;
        }
    }
}
