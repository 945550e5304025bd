/*
 * Slows playback over the last three seconds of the source by passing a rate to SoundMagicEffect's
 * applyRateChange before every read. The constructor estimates the output size from the source
 * length and allows extra room for the slowed part.
 */
package com.alnoto.walle.effect;

import com.alnoto.walle.io.SoundInputStream;
import com.alnoto.walle.io.Util;
import com.alnoto.walle.soundmagic.SoundMagicEffect;

import java.io.IOException;

import org.json.JSONObject;

public class SoundDistortEffect extends SoundMagicEffect {
	/**
	 * duration is the length in milliseconds of the slowed tail.
	 */
	private int startMs, totalMs, duration = 3000;
	public SoundDistortEffect(SoundInputStream in, JSONObject json) throws IOException {
		super(in, json);
		param = in.getParam().clone();
		this.startMs = 0;
		this.totalMs = Util.bytesToMillis(super.available(), param);
		// A source of 3 s or less gets 2.5 times its size. For longer sources the 3 s span is
		// counted twice, so a 10 s source is budgeted as 6 s plus 7 s, or 13 s of bytes.
		if(totalMs <= duration) {
			totalBytes = (int)(super.available() * 2.5f);
		}
		else {
			int advanceTimeLen = Util.millisToBytes(duration, param);
			totalBytes = (int)(advanceTimeLen*2.f) + (super.available()-advanceTimeLen);
		}
		// Rounds up to the next multiple of 4096 and always adds a block: 10000 becomes 12288, and
		// 8192 also becomes 12288.
		totalBytes = (totalBytes+4096)/4096*4096;
		initTotalBytes = totalBytes;
	}
	
	private float getNewRate() throws IOException {
		float rate = 0;
		int cur = totalMs - Util.bytesToMillis(in.available(), param);
		if(cur > startMs) {
			rate =  - 90*((float)(cur-startMs)/(totalMs-startMs));
		}
		return rate;
	}
	
	/**
	 * Inside the last 3000 ms the rate falls linearly from 0 toward -90; for example, 1500 ms
	 * remaining gives -45. Earlier in the stream it stays 0.
	 */
	private float getTailRate() throws IOException {
		float rate = 0;
		int remaining = Util.bytesToMillis(in.available(), param);
		startMs = duration;
		if(remaining < startMs && remaining > 0) {
			rate = -90* ((startMs - remaining)/(float)startMs);
		}
		else if(remaining < 0) {
			rate = (0 - remaining)/0.f * 90;
		}
		return rate;
	}
	
	@Override
	public int read(byte[] buffer, int byteOffset, int byteCount) throws IOException {
		super.applyRateChange(getTailRate());
		return super.read(buffer, byteOffset, byteCount);
	}
	
	@Override
	public synchronized void reset() throws IOException {
		super.reset();
	};
}
