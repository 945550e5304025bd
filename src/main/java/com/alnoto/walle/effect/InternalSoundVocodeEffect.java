/*
 * Vocodes a modulator stream against a carrier stream in a native library, giving mono output at
 * the modulator's bit depth and sample rate. init starts a native context with both streams and
 * the Info settings. read pulls output from that context and counts down totalBytes, which starts
 * at the modulator's available bytes. reset and close stop the context and pass the call on to
 * both streams.
 */
package com.alnoto.walle.effect;

import com.alnoto.walle.WalleApplication;
import com.alnoto.walle.io.LoopingCarrierStream;
import com.alnoto.walle.io.SoundAnalysisStream;
import com.alnoto.walle.io.SoundAssetLoader;
import com.alnoto.walle.io.SoundInputStream;

import java.io.IOException;

import org.json.JSONObject;

class InternalSoundVocodeEffect extends SoundEffect {
	private SoundInputStream modulator;
	private SoundInputStream carrier;
	private Info startInfo = new Info();
	private int vocCtx;
	private int totalBytes = -1;

	public InternalSoundVocodeEffect(SoundInputStream modulator, SoundInputStream carrier) throws IOException {
		// No stream is wrapped; all output comes from the native context.
		super(null, null);
		this.modulator = modulator;
		this.carrier = carrier;
		init();
	}

	/**
	 * The carrier path joins paramDataPath and carrier with a slash, for example "voices" and
	 * "robot.wav" give "voices/robot.wav".
	 */
	public InternalSoundVocodeEffect(SoundInputStream in, JSONObject json) throws IOException {
		// the input modulates the carrier clip that the settings name, both read as SoundVocodeEffect reads them
		this(new SoundAnalysisStream(in), new LoopingCarrierStream(new SoundAnalysisStream(
				SoundAssetLoader.open(json.optString("paramDataPath") + "/" + json.optString("carrier"), WalleApplication.getContext()))));
	}
	
	private void init() throws IOException {
		System.loadLibrary("vocode");
		vocCtx = nativeStart(modulator, carrier, startInfo);
		if(vocCtx == 0) throw new IOException("vocode start fail");
		param.bits = modulator.getParam().bits;
		// The output is always one channel, whatever the modulator's channel count.
		param.channels = 1;
		param.sampleRate = modulator.getParam().sampleRate;
		// The output length follows the modulator alone, so the carrier's length does not end the
		// stream.
		totalBytes = modulator.available();
	}

	private native int nativeStart(SoundInputStream modulator, SoundInputStream carrier, Info info);
	private native int nativeRead(int ctx, byte[] buffer, int byteOffset, int byteCount);
	private native void nativeStop(int ctx);

	@Override
	public int available() {
		return totalBytes;
	}

	@Override
	public void close() throws IOException {
		nativeStop(vocCtx);
		vocCtx = -1;
		modulator.close();
		carrier.close();
	}

	@Override
	public int read(byte[] buffer, int byteOffset, int byteCount) {
		// Returns -1 once the modulator-based total is used up or the native read produces
		// nothing.
		if(totalBytes <= 0) return -1;
		int ret = nativeRead(vocCtx, buffer, byteOffset, byteCount);
		if(ret > 0) {
			totalBytes -= ret;
		}
		else {
			ret = -1;
		}
		return ret;
	}

	@Override
	public synchronized void reset() throws IOException {
		// The context is stopped before both streams are rewound, and a new one starts after, so
		// it reads both from their start.
		nativeStop(vocCtx);
		modulator.reset();
		carrier.reset();
		vocCtx = nativeStart(modulator, carrier, startInfo);
		totalBytes = modulator.available();
	}

	@Override
	public long skip(long byteCount) throws IOException {
		if(totalBytes <= 0) return -1;
		// Only the modulator is skipped; the carrier and the native context are not advanced.
		long bytesSkiped = modulator.skip(byteCount);
		if(bytesSkiped > 0) {
			totalBytes -= bytesSkiped;
		}
		else {
			bytesSkiped = -1;
		}
		return bytesSkiped;
	}
	
	// settings passed to the native vocoder on start
	final private static class Info {
		private boolean normalize = true;
		private int outVolume = 100;
		private int bandCount = 64;
		private int windowLength = 67;
		private int windowOverlap = 50;
	}
}
