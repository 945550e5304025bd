/*
 * Pulses the volume like a fan. Each read is split into two reads through a VolumeScaleStream, and
 * the volume steps before each one.
 */
package com.alnoto.walle.effect;

import com.alnoto.walle.io.SoundInputStream;
import com.alnoto.walle.io.VolumeScaleStream;

import java.io.IOException;

import org.json.JSONObject;

public class SoundEffectFan extends SoundEffect {
	private VolumeScaleStream volumeStream;
	float volRate = 1;
	
	public SoundEffectFan(SoundInputStream in, JSONObject json) {
		super(in, json);
		volumeStream = new VolumeScaleStream(in, 100);
		param = in.getParam().clone();
		this.in = volumeStream;
	}
	
	private void changeVol() {
		// Starting from 1 the volume goes 1.2, then wraps to 0.2, then climbs by 0.2 per step.
		if(volRate > 1) volRate = 0.2f;
		else volRate += 0.2f;
		volumeStream.setVolume(volRate);
	}
	
	@Override
	public int read(byte[] buffer, int byteOffset, int byteCount) throws IOException {
		changeVol();
		// The first part asks for half the request and the second for the rest; for example, 4097
		// becomes 2048 and then up to 2049.
		int ret = super.read(buffer, byteOffset, byteCount/2);
		if(ret <= 0) {
			ret = -1;
		}
		else {
			changeVol();
			int ret2 = super.read(buffer, byteOffset+ret, byteCount-ret);
			// If the second part hits the end, it counts as zero so the first part's bytes are
			// still returned.
			if(ret2<=0) ret2=0;
			ret += ret2;
		}
		return ret;
	}
	
	@Override
	public synchronized void reset() throws IOException {
		volRate = 1;
		super.reset();
	};
}
