/*
 * Adds echo with a comb filter. While the source lasts its samples pass through the filter; after
 * that, silence is fed through so the echoes ring out. That tail is scaled by a fade that drops
 * 0.01 per read. totalBytes caps the output at the source length plus ten delay periods. reset
 * restores that cap, the fade and the filter.
 */
package com.alnoto.walle.effect;

import com.alnoto.walle.io.SoundInputStream;
import com.alnoto.walle.io.Util;

import java.io.IOException;
import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

public class SoundEffectDelay extends SoundEffect {
	private int delayMs;
	private int initTotalBytes;
	private CombFilter delay = null;
	private float srcVolRate = 1.f;
	private float feedBackVolRate = 0.9f;
	private int totalBytes = 0;
	private float mFadeVolRate = 1.f;
	
	public SoundEffectDelay(SoundInputStream in, JSONObject json) throws IOException, JSONException {
		super(in, json);
		param = in.getParam().clone();
		
		// "delay" is required, so getInt throws JSONException when it is missing; the two volume
		// settings have defaults.
		delayMs = json.getInt("delay");
		feedBackVolRate = (float) json.optDouble("feedBackVol", 0.9);
		srcVolRate = (float) json.optDouble("srcVol", 1);
		
		// Example: a 200 ms delay adds ten periods, 2 s worth of bytes, for the echo tail.
		totalBytes = super.available() + Util.millisToBytes(delayMs, param)*10; 
		initTotalBytes = totalBytes;
		
		// With a delay of 0 or less there is no filter, and reads pass the source through
		// unchanged.
		if(delayMs > 0) {
			delay = new CombFilter(delayMs, param, feedBackVolRate, srcVolRate);
		}
	}
	
	@Override
	public int available() {
		if(totalBytes < 0) totalBytes = 0;
		return totalBytes;
	}
	
	@Override
	public void close() throws IOException {
		super.close();
	}
	
	@Override
	public int read(byte[] buffer, int byteOffset, int byteCount) throws IOException {
		// Returns -1 once the cap is reached, even if the source still has data.
		if(totalBytes <= 0) return -1;
		
		int ret = super.read(buffer, byteOffset, byteCount);
		if(ret > 0 && delay != null) {
			delay.process(buffer, byteOffset, ret);
		}
		else if(delay != null) {
			// source exhausted: feed silence so the echo tail fades out
			ret = Math.min(totalBytes, byteCount);
			Arrays.fill(buffer, byteOffset, byteOffset+ret, (byte) 0);
			delay.process(buffer, byteOffset, ret);
			// The fade goes 1.0, 0.99, 0.98 and so on, reaching 0 after 100 tail reads.
			Util.scaleVolume(buffer, byteOffset, ret, getParam().bits, mFadeVolRate);
			mFadeVolRate -= 0.01f;
			if(mFadeVolRate < 0f) mFadeVolRate = 0;
		}
		if(ret > 0) totalBytes -= ret;
		return ret;
	}
	
	@Override
	public synchronized void reset() throws IOException {
		super.reset();
		if(delayMs > 0) {
			delay = new CombFilter(delayMs, param, feedBackVolRate, srcVolRate);
		}
		totalBytes = initTotalBytes;
		mFadeVolRate = 1.f;
	};
	
	@Override
	public long skip(long byteCount) throws IOException {
		// Skipping moves the source only; the filter state does not advance.
		long ret = super.skip(byteCount);
		if(ret > 0) {
			totalBytes -= ret;
		}
		return ret;
	}
	
}
