/*
 * Plain holder for a PCM format: channel count, sample rate, bits per sample and bitrate. Defaults
 * are stereo, 16-bit, 44100 Hz and bitrate 0.
 */
package com.alnoto.walle.io;

import android.util.Log;

public class SoundParams{
	private static final String tag = "SoundParams";

	public SoundParams(){
		
	}
	public SoundParams(short channels,int rate,short bits){
		this.channels = channels;
		this.sampleRate = rate;
		this.bits = bits;
		// Bitrate 0 when not given.
		this.bitrate = 0;
	}
	public SoundParams(short channels,int rate,short bits,int bitrate){
		this.channels = channels;
		this.sampleRate = rate;
		this.bits = bits;
		this.bitrate = bitrate;
	}
	public void dump(){
		Log.i(tag, "channels:" + channels);
		Log.i(tag, "sampleRate:" + sampleRate);
		Log.i(tag, "bits:" + bits);
		Log.i(tag, "bitrate:" + bitrate);
	}
	/**
	 * 通道数
	 */
	public short channels = 2;
	/**
	 * 采样率
	 */
	public int sampleRate = 44100;
	/**
	 * 采样位数
	 */
	public short bits = 16;
	/**
	 * 位率
	 */
	public int bitrate = 0;

	/**
	 * Builds a new instance with the same four values, so changes to the copy leave the source
	 * untouched; streams here clone before changing a rate.
	 */
	public SoundParams clone(){
		return new SoundParams(this.channels, this.sampleRate, this.bits, this.bitrate);
	}
}
