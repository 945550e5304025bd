/*
 * Applies a megaphone-style gain curve to the audio as it is read. Each read converts the bytes
 * returned by the source into 16-bit samples, shapes every sample, and writes the results back
 * over the same bytes.
 */
package com.alnoto.walle.effect;

import com.alnoto.walle.io.SoundInputStream;
import com.alnoto.walle.io.Util;

import java.io.IOException;

import org.json.JSONObject;

public class SoundMegaPhoneEffect extends SoundEffect {
    public SoundMegaPhoneEffect(SoundInputStream stream, JSONObject json) {
        super(stream, json);
        this.param = stream.getParam().clone();
    }

    // Piecewise gain curve on samples normalized to [-1, 1]
    private void applyEffect(short[] samples) {
        for (int index = 0; index < samples.length; ++index) {
            double normalized = 3.051850947599719e-05 * samples[index];
            double magnitude = Math.abs(normalized);
            double shaped;
            // Magnitudes below 0.01 get gain 3.5, reaching 0.035 at 0.01. The middle piece starts
            // from 0.035 with slope 0.8 and reaches 0.827 at 1.0, which is where the last piece
            // starts, so the curve has no jumps.
            if (magnitude < 0.01D) {
                shaped = samples[index] * 3.5D * 3.051850947599719e-05;
            } else if (magnitude < 1.0D) {
                if (normalized >= 0.0D) {
                    shaped = (samples[index] * 3.051850947599719e-05 - 0.01D) * 0.8D + 0.035D;
                } else {
                    shaped = (samples[index] * 3.051850947599719e-05 + 0.01D) * 0.8D - 0.035D;
                }
            } else if (normalized >= 0.0D) {
                shaped = (samples[index] * 3.051850947599719e-05 - 1.0D) * 0.8D + 0.792D + 0.035D;
            } else {
                shaped = (samples[index] * 3.051850947599719e-05 + 1.0D) * 0.8D - 0.8270000000000001D;
            }

            // Dividing by the same factor used to normalize turns the shaped value back into
            // sample units before the cast.
            samples[index] = (short) (shaped / 3.051850947599719e-05);
        }

    }

    @Override
    public int read(byte[] buffer, int offset, int length) throws IOException {
        int read = super.read(buffer, offset, length);
        if (read > 0) {
            short[] samples = new short[read / 2];
            Util.bytesToShorts(buffer, offset, read, samples, 0);
            this.applyEffect(samples);
            Util.shortsToBytes(samples, read / 2, buffer, offset);
        }

        return read;
    }
}
