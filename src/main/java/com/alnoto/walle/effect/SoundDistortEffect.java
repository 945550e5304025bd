package com.alnoto.walle.effect;

import com.alnoto.walle.io.SoundInputStream;
import com.alnoto.walle.io.Util;
import com.alnoto.walle.soundmagic.SoundMagicEffect;

import java.io.IOException;

import org.json.JSONObject;

/**
 * Pitch-bends the last few seconds of audio downward through the rate change of the parent effect.
 */
public class SoundDistortEffect extends SoundMagicEffect {
	private int startSec, totalSec, duration = 3000;
	public SoundDistortEffect(SoundInputStream in, JSONObject json) throws IOException {
		super(in, json);
		param = in.getParam().clone();
		this.startSec = 0;
		this.totalSec = (int) Util.bytesToMillis(super.available(), param);
		if(totalSec <= duration) {
			// Slowing playback lengthens the output; for short clips the whole length is scaled by
			// 2.5.
			totalBytes = (int)(super.available() * 2.5f);
		}
		else {
			int advanceTimeLen = Util.millisToBytes(duration, param);
			// Otherwise only the final duration window is doubled, and the rest passes through
			// unchanged.
			totalBytes = (int)(advanceTimeLen*2.f) + (super.available()-advanceTimeLen);
		}
		// Rounds up to a multiple of 4096, e.g. 5000 becomes 8192.
		totalBytes = (totalBytes+4096)/4096*4096;
		initTotalBytes = totalBytes;
	}
	
	private float getNewRate() throws IOException {
		float rate = 0;
		int cur = totalSec - (int)Util.bytesToMillis(in.available(), param);
		if(cur > startSec) {
			rate =  - 90*((float)(cur-startSec)/(totalSec-startSec));
		}
		return rate;
	}
	
	/**
	 * Rate falls from 0 to -90 across the final duration milliseconds of remaining input.
	 */
	private float getNewRate2() throws IOException {
		float rate = 0;
		int remaining = (int)Util.bytesToMillis(in.available(), param);
		startSec = duration;
		if(remaining < startSec && remaining > 0) {
			rate = -90* ((startSec - remaining)/(float)startSec);
		}
		else if(remaining < 0) {
			rate = (0 - remaining)/0.f * 90;
		}
		return rate;
	}
	
	@Override
	public int read(byte[] buffer, int byteOffset, int byteCount) throws IOException {
		// The rate is set again before every read so it follows the remaining input.
		super.setRateChange(getNewRate2());
		return super.read(buffer, byteOffset, byteCount);
	}
	
	@Override
	public synchronized void reset() throws IOException {
		super.reset();
	};
}
