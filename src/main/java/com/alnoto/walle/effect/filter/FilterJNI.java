/*
 * Declares native audio filters from the "filter" library, which is loaded when the class is first
 * initialized. Each takes PCM bytes with their channel count, sample rate and length, plus either
 * one cutoff or a center and width pair.
 */
package com.alnoto.walle.effect.filter;

public class FilterJNI {
	static{
		System.loadLibrary("filter");
	}
	public static final native void lowPassFilter(byte[] bytes,int channelCount,int sampleRate,int size,float fc);
	public static final native void highPassFilter(byte[]bytes,int channelCount,int sampleRate,int size,float fc);
	public static native void bandStopFilter(byte[] bytes, int channelCount, int sampleRate, int size, float fcc, float fwc);
	public static native void bandPassFilter(byte[] bytes, int channelCount, int sampleRate, int size, float fcc, float fwc);
}
