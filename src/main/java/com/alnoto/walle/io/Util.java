/*
 * Static helpers for PCM byte data. They convert between byte counts, milliseconds, seconds and
 * frames for given parameters, pack little-endian samples, mix samples and scale volume. They also
 * wrap native routines in the "util" library for auto-tune, fades, mono-to-stereo and CPU
 * detection.
 */
package com.alnoto.walle.io;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class Util {
	private static native void nativeAutoTuneProcess(int handle, byte[] bytes, int offset, int length);

	private static native int nativeAutoTuneStart(int sampleRate);

	private static native void nativeAutoTuneStop(int handle);

	private static native boolean nativeCpuSupportArmV7();

	private static native void nativeFadeSamples(byte[] bytes, int offset, int length, int flags, float start);

	private static native void nativeMono2Stereo(byte[] src, int soff, byte[] dst, int doff, int length);

	static {
		System.loadLibrary("util");
	}

	public static short bytesToShort(byte b0, byte b1) {
		return (short) (((b1 & 255) << 8) | (b0 & 255));
	}

	public static short mixSamples(short s1, short s2) {
		if (s1 < 0 && s2 < 0) {
			// Both negative: e.g. -20000 and -20000 give -40000 - (400000000 / -32767 = -12207) =
			// -27793, pulling the sum back inside the 16-bit range.
			return (short) ((s1 + s2) - ((s1 * s2) / -32767));
		}
		// samples of opposite signs cancel and cannot clip, so they are simply added
		if (s1 < 0 || s2 < 0) {
			return (short) (s1 + s2);
		}
		// Both non-negative, mirrored: 20000 and 20000 give 27793, and a zero input returns the
		// other sample unchanged.
		return (short) ((s1 + s2) - ((s1 * s2) / 32767));
	}

	public static int bytesToMillis(long length, SoundParams param) {
		// E.g. 176400 bytes at 44100 Hz, stereo, 16-bit is 1000*176400/176400 = 1000 ms.
		return (int) ((1000 * length) / ((param.sampleRate * param.channels) * (param.bits / 8)));
	}

	public static int bytesToMillis(int length, SoundParams param) {
		// The cast to long keeps 1000*length from overflowing int.
		return (int) ((1000 * ((long) length)) / ((param.sampleRate * param.channels) * (param.bits / 8)));
	}

	public static long bytesToPcmLen(long bytes, SoundParams param) {
		// Counts frames of one sample per channel, e.g. 4 bytes per frame for 16-bit stereo.
		return bytes / (param.channels * (param.bits / 8));
	}

	public static long pcmLenToBytes(long pcmLen, SoundParams param) {
		return pcmLen * param.channels * (param.bits / 8);
	}

	/**
	 * Scales 16-bit samples in place by rate, clipped to the 16-bit range.
	 */
	public static void scaleVolume(byte[] bytes, int offset, int length, int bits, float rate) {
		if (bits != 16) {
			return;
		}
		// Walks little-endian sample pairs and leaves a trailing odd byte as is; e.g. rate 2 turns
		// 20000 into 40000, clipped to 32767.
		for (int i = offset; i + 1 < offset + length; i += 2) {
			int s = Math.max(-32768, Math.min(32767, (int) (bytesToShort(bytes[i], bytes[i + 1]) * rate)));
			bytes[i] = (byte) s;
			bytes[i + 1] = (byte) (s >> 8);
		}
	}

	public static int secondsToBytes(int seconds, SoundParams param) {
		return (int) ((long) seconds * param.sampleRate * param.channels * (param.bits / 8));
	}

	public static int millisToBytes(long milis, SoundParams param) {
		// The long millis promotes the product to long before the division; e.g. 500 ms at 44100
		// Hz stereo 16-bit gives 88200 bytes.
		return (int) (param.sampleRate * milis * param.channels * (param.bits / 8) / 1000);
	}

	public static int millisToBytes(int milis, SoundParams param) {
		return (int) ((long) param.sampleRate * milis * param.channels * (param.bits / 8) / 1000);
	}

	public static int pcmBytes(int seconds, int sampleRate, int channels, int bits) {
		return (int) ((long) seconds * sampleRate * channels * (bits / 8));
	}

	public static int pcmMillisBytes(int millis, int sampleRate, int channels, int bits) {
		return (int) ((long) millis * sampleRate * channels * (bits / 8) / 1000);
	}

	public static float amplitudeToDb(float amplitude) {
		// Equals 20*log10(amplitude/32767); the sign is dropped, so the result is the distance
		// below full scale, e.g. 3276.7 gives 20. Zero amplitude yields positive infinity.
		float result = (float) (10.0d * Math.log10((amplitude * amplitude) / 32767.0f / 32767.0f));
		if (result < 0.0f) {
			result = -result;
		}
		return result;
	}

	/**
	 * The returned handle goes to autoTune and must later be passed to stopAutoTune.
	 */
	public static int startAutoTune(int sampleRate) {
		return nativeAutoTuneStart(sampleRate);
	}

	public static void stopAutoTune(int handle) {
		nativeAutoTuneStop(handle);
	}

	public static void autoTune(int handle, byte[] bytes, int offset, int length) {
		nativeAutoTuneProcess(handle, bytes, offset, length);
	}

	public static void fadeSamples(byte[] bytes, int flags, float start) {
		nativeFadeSamples(bytes, 0, bytes.length, flags, start);
	}

	public static void fadeSamplesRange(byte[] bytes, int offset, int length, int flags, float start) {
		nativeFadeSamples(bytes, offset, length, flags, start);
	}

	public static byte[] shortToBytes(short n) {
		byte[] b = new byte[2];
		// Low byte first; negative values keep the sign bit in the high byte.
		b[0] = (byte) (n & 255);
		if (n < 0) {
			b[1] = (byte) (((n >> 8) & 255) | 128);
		} else {
			b[1] = (byte) ((n >> 8) & 255);
		}
		return b;
	}

	public static void bytesToShorts(byte[] bytes, int bytesOffset, int length, short[] shorts, int offset) {
		// length counts bytes, so an odd final byte is ignored; shorts must hold offset + length/2
		// entries.
		for (int i = 0; i < length / 2; i++) {
			byte b0 = bytes[(i * 2) + bytesOffset];
			byte b1 = bytes[(i * 2) + 1 + bytesOffset];
			shorts[i + offset] = (short) ((b0 & 255) | ((b1 & 255) << 8));
		}
	}

	public static void shortsToBytes(short[] shorts, int length, byte[] bs, int offset) {
		// length counts shorts; 2*length bytes are written from offset, low byte first.
		for (int i = 0; i < length; i++) {
			bs[(i * 2) + offset] = (byte) (shorts[i] & 255);
			bs[(i * 2) + 1 + offset] = (byte) ((shorts[i] >> 8) & 255);
		}
	}

	public static void monoToStereo(byte[] src, int soff, byte[] dst, int doff, int length) {
		nativeMono2Stereo(src, soff, dst, doff, length);
	}

	public static void copyBytes(byte[] src, int s_off, int count, byte[] dst, int d_off) {
		for (int i = 0; i < count; i++) {
			dst[d_off + i] = src[s_off + i];
		}
	}

	public static void downsampleBytes(byte[] src, int inCount, byte[] dst, int offset, int outCount) {
		// Steps through src in strides of outCount/4 and copies the first outCount/8 bytes of each
		// stride to half that position in dst, skipping indexes outside either array. E.g.
		// outCount 32 copies src 0..3 to dst offset+0..3 and src 8..11 to offset+4..7, halving the
		// data.
		for (int i = 0; i < inCount; i += outCount / 4) {
			for (int j = 0; j < outCount / 8; j++) {
				if (((i / 2) + offset) + j < dst.length) {
					if (i + j < src.length) {
						dst[((i / 2) + offset) + j] = src[i + j];
					}
				}
			}
		}
	}

	public static boolean isCpuArmV7() {
		return nativeCpuSupportArmV7();
	}

	public static String getLibPath(String baseDir, String libName) {
		// Picks the ARMv7 library folder when the native check reports support; the path ends at
		// "lib" plus the name, with nothing appended.
		if (isCpuArmV7()) {
			return baseDir + "/libs/armeabi-v7a/lib" + libName;
		}
		return baseDir + "/libs/armeabi/lib" + libName;
	}

	public static String readAllString(InputStream is) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		while (true) {
			// Reads one byte at a time until end of stream.
			int ch = is.read();
			if (ch == -1) {
				break;
			}
			out.write(ch);
		}
		// Decodes with the platform default charset, then strips a leading byte order mark if
		// present.
		String str = out.toString();
		if (str != null && str.startsWith("\uFEFF")) {
			str = str.substring(1);
		}
		return str;
	}

}
