/*
 * Decodes a supported file once into a small summary. load checks the extension, opens the input
 * through SoundAssetLoader and lets read stream every sample. read folds the samples into one peak
 * per hundredth of a second, grown into frameGains by addFrame. The bit rate then comes from the
 * file's byte size. getPeak later answers waveform queries from those peaks.
 */
package com.alnoto.walle.sound;

import android.content.Context;

import com.alnoto.walle.io.SoundAssetLoader;
import com.alnoto.walle.io.SoundInputStream;
import com.alnoto.walle.io.SoundParams;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * A decoded sound file: its format, rate, bit rate and length, and the peak level of every
 * 1/FRAMES_PER_SECOND second, which the waveform draws.
 */
public class SoundFile {
	public static final int FRAMES_PER_SECOND = 100;
	private static final String[] EXTENSIONS = {"mp3", "wav"};

	private String formatName;
	private int sampleRate;
	private int bitrateKbps;
	private long durationMs;
	private short[] frameGains;
	private int frameCount;
	private int maxGain;

	private SoundFile() {
	}

	public static String[] getExtensions() {
		return EXTENSIONS;
	}

	/**
	 * Returns null for a path whose extension is not supported. Reading stops early when the check
	 * answers false.
	 */
	public static SoundFile load(String path, CancelCheck check, Context context) throws IOException {
		int dot = path.lastIndexOf('.');
		// The extension is compared in lower case, so "MP3" is accepted; a path with no dot gives
		// an empty extension, which matches nothing.
		String extension = dot < 0 ? "" : path.substring(dot + 1).toLowerCase();
		boolean supported = false;
		for (String ext : EXTENSIONS) {
			supported |= ext.equals(extension);
		}
		if (!supported) {
			return null;
		}
		SoundFile file = new SoundFile();
		file.formatName = extension.toUpperCase();
		SoundInputStream in = SoundAssetLoader.open(path, context);
		// The finally block closes the input even when reading throws.
		try {
			file.read(in, check);
		} finally {
			in.close();
		}
		long size;
		if (path.startsWith(SoundAssetLoader.ASSET_PREFIX)) {
			InputStream asset = context.getAssets().open(path.substring(SoundAssetLoader.ASSET_PREFIX.length()));
			// For assets the size comes from available() on a fresh asset stream.
			size = asset.available();
			asset.close();
		} else {
			size = new File(path).length();
		}
		// Bytes times 8 over milliseconds gives kilobits per second: 480000 bytes over 30000 ms
		// gives 3840000 / 30000 = 128.
		file.bitrateKbps = file.durationMs > 0 ? (int) (size * 8 / file.durationMs) : 0;
		return file;
	}

	private void read(SoundInputStream in, CancelCheck check) throws IOException {
		SoundParams param = in.getParam();
		sampleRate = param.sampleRate;
		int channels = param.channels;
		// Samples are interleaved across channels, so 44100 Hz stereo gives 44100 / 100 * 2 = 882
		// values per frame.
		int samplesPerFrame = sampleRate / FRAMES_PER_SECOND * channels;
		frameGains = new short[1024];
		short[] buffer = new short[samplesPerFrame * 32];
		int inFrame = 0;
		int peak = 0;
		long samples = 0;
		int count;
		while ((count = in.read(buffer)) > 0) {
			for (int i = 0; i < count; i++) {
				peak = Math.max(peak, Math.abs(buffer[i]));
				if (++inFrame == samplesPerFrame) {
					addFrame(peak);
					inFrame = 0;
					peak = 0;
				}
			}
			samples += count;
			// The check is polled once per buffer of up to 32 frames, and the samples already read
			// still count toward the duration.
			if (!check.shouldContinue()) {
				break;
			}
		}
		// A trailing partial frame still gets its own peak.
		if (inFrame > 0) {
			addFrame(peak);
		}
		// The long cast keeps rate times channels from overflowing; 88200 values at 44100 Hz
		// stereo give 1000 ms.
		durationMs = samples * 1000 / ((long) sampleRate * channels);
	}

	private void addFrame(int peak) {
		// Capacity doubles from 1024 when full, so appending stays cheap.
		if (frameCount == frameGains.length) {
			short[] grown = new short[frameGains.length * 2];
			System.arraycopy(frameGains, 0, grown, 0, frameCount);
			frameGains = grown;
		}
		// Math.abs of -32768 as an int is 32768, which does not fit a short, so the stored value
		// is clamped.
		frameGains[frameCount++] = (short) Math.min(peak, Short.MAX_VALUE);
		maxGain = Math.max(maxGain, peak);
	}

	public String getFormatName() {
		return formatName;
	}

	public int getSampleRate() {
		return sampleRate;
	}

	public int getBitrateKbps() {
		return bitrateKbps;
	}

	public long getDurationMs() {
		return durationMs;
	}

	/**
	 * The highest level among frames from..to-1 (clamped to the file), relative to the loudest
	 * frame of the file: 0 to 1.
	 */
	public float getPeak(int from, int to) {
		int peak = 0;
		for (int i = Math.max(0, from); i < to && i < frameCount; i++) {
			peak = Math.max(peak, frameGains[i]);
		}
		// A silent file has maxGain 0 and returns 0 instead of dividing by zero; an empty range
		// also gives 0.
		return maxGain == 0 ? 0 : (float) peak / maxGain;
	}
}
