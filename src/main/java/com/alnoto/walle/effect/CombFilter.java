/*
 * Adds a delayed, scaled copy of the audio back onto itself, a comb or flanger echo, using a
 * circular buffer that holds delayMs worth of 16-bit samples. process turns the byte range into
 * samples, walks them in order while advancing the ring offset, and writes the mixed samples back
 * over the same bytes. The buffer and offset persist between calls, so chunks must be passed in
 * stream order.
 */
package com.alnoto.walle.effect;

import com.alnoto.walle.io.SoundParams;
import com.alnoto.walle.io.Util;

final class CombFilter {
    private short[] delayBuffer;
    private int tick; //时刻
    private int count = 0;
    private int descStepSize = 0;
    private boolean isFeedBack = false;
    private int offset;
    private float flanger_grade;
    private float srcVolRate;
    private int ascStepSize = 0;

    CombFilter(int delayMs, SoundParams params, float flanger_grade, float srcVolRate) {
        // Halving the byte count for delayMs gives the number of 16-bit samples, which is both the
        // ring length and the wrap point for offset.
        this.count = Util.millisToBytes(delayMs, params) / 2;
        this.delayBuffer = new short[this.count];
        this.ascStepSize = Util.millisToBytes(1, params) / 2;
        this.descStepSize = this.delayBuffer.length / 2;
        this.isFeedBack = false;
        this.srcVolRate = srcVolRate;
        // Starting one before the end makes the first increment in process wrap to slot 0.
        this.offset = this.count - 1;
        this.flanger_grade = flanger_grade;
    }

    final void process(byte[] data, int start, int byteLen) {
        int sampleCount = byteLen / 2;
        short[] samples = new short[byteLen / 2];
        Util.bytesToShorts(data, start, byteLen, samples, 0);
        for (int index = 0; index < sampleCount; ++index) {
            short input = (short) (samples[index] * srcVolRate);
            this.offset++;
            if (this.offset >= count) {
                this.offset = 0;
                //回绕到缓冲区开头时，按需翻转步长方向
                if (tick >= ascStepSize) {
                    if (count >= delayBuffer.length) {
                        ascStepSize = Math.abs(ascStepSize) * -1;
                    } else if (count <= descStepSize) {
                        ascStepSize = Math.abs(ascStepSize);
                    }
                    tick = 0;
                }
            }
            tick++;
            // The slot about to be overwritten holds the value stored count samples earlier,
            // scaled here by flanger_grade.
            short delayed = (short) (this.delayBuffer[this.offset] * flanger_grade);
            short mixed;
            if (this.isFeedBack) {
                this.delayBuffer[this.offset] = delayed;
                mixed = Util.mixSamples(delayed, input);
            } else {
                mixed = Util.mixSamples(delayed, input);
                // Storing the mixed output, not the raw input, feeds each echo back into later
                // echoes.
                this.delayBuffer[this.offset] = mixed;
            }

            samples[index] = mixed;
        }

        Util.shortsToBytes(samples, sampleCount, data, start);
    }
}
