/*
 * Pitch-corrects audio in place. Reads go through a SoundAnalysisStream wrapped around the source,
 * and each filled range is passed to a native auto-tune context started at that stream's sample
 * rate. close stops the context, and reset replaces it with a fresh one.
 */
package com.alnoto.walle.effect;

import com.alnoto.walle.io.SoundAnalysisStream;
import com.alnoto.walle.io.SoundInputStream;
import com.alnoto.walle.io.Util;
import com.alnoto.walle.io.error.SoundStreamException;

import java.io.IOException;

import org.json.JSONObject;

public class SoundEffectAutoTune extends SoundEffect {
	private int ctx;
	
	public SoundEffectAutoTune(SoundInputStream in, JSONObject json) throws SoundStreamException {
		// No stream is given to super; in is then set to the analysis stream so every read passes
		// through it.
		super(null, json);
		SoundInputStream analysisStream = new SoundAnalysisStream(in);
		this.in = analysisStream;
		param = analysisStream.getParam().clone();
		ctx = Util.startAutoTune(getParam().sampleRate);
	}
	
	@Override
	public void close() throws IOException {
		Util.stopAutoTune(ctx);
		ctx = 0;
		super.close();
	}
	
	@Override
	public int read(byte[] buffer, int byteOffset, int byteCount) throws IOException {
		int ret = super.read(buffer, byteOffset, byteCount);
		// A read of zero bytes or fewer becomes -1, so auto-tune only ever processes real data.
		if(ret <= 0) ret = -1;
		else {
			Util.autoTune(ctx, buffer, byteOffset, ret);
		}
		return ret;
	}
	
	@Override
	public synchronized void reset() throws IOException {
		super.reset();
		Util.stopAutoTune(ctx);
		ctx = Util.startAutoTune(getParam().sampleRate);
	}
	
}
