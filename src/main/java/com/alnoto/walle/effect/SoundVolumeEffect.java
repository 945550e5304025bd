/*
 * Reads through a VolumeScaleStream set to the JSON "vol" value, or 1 when the key is absent, and
 * reports that stream's format.
 */
package com.alnoto.walle.effect;

import com.alnoto.walle.io.SoundInputStream;
import com.alnoto.walle.io.VolumeScaleStream;

import org.json.JSONObject;

public class SoundVolumeEffect extends SoundEffect {
    public SoundVolumeEffect(SoundInputStream stream, JSONObject json) {
        super(stream, json);
        int volume = json.optInt("vol", 1);
        SoundInputStream scaled = new VolumeScaleStream(stream, volume);
        this.param = scaled.getParam().clone();
        this.in = scaled;
    }
}
