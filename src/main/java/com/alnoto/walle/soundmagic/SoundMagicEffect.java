package com.alnoto.walle.soundmagic;

import android.util.Log;

import com.alnoto.walle.effect.SoundEffect;
import com.alnoto.walle.io.SoundInputStream;
import com.alnoto.walle.io.Util;

import java.io.IOException;
import java.util.Arrays;

import org.json.JSONObject;

/**
 * A stream that processes the audio of its source stream with the soundmagic
 * library, changing its tempo, rate and pitch.
 */
public class SoundMagicEffect extends SoundEffect {
	private static final String tag = "SoundMagicInputStream";
	/**
	 * Static, so every instance shares one native processor; settings from the latest init apply
	 * to all.
	 */
	private static SoundMagic mSoundMagic;
	private byte[] cacheBuffer = null;
	private int cacheBufferSize = 0;
	/**
	 * Remaining output bytes this stream will still return; read and skip count it down to zero.
	 */
	protected int totalBytes = 0;
	/**
	 * Starting value of totalBytes, restored by reset.
	 */
	protected int initTotalBytes = 0;
	private float tempoChange;
	private float rateChange;
	private float pitchChange;

	/**
	 * Creates a {@code SoundMagicEffect} for processing the audio
	 * represented by the contents of the specified {@code SoundInputStream},
	 * with the tempo, rate and pitch change requested.
	 * 
	 * @param in
	 *            the stream to convert.
	 * @param tempoChange
	 * @param rateChange
	 * @param pitchChange
	 */
	public SoundMagicEffect(SoundInputStream in, int tempoChange, int rateChange,
			int pitchChange) throws IOException {
		super(in, null);
		this.tempoChange = tempoChange;
		this.rateChange = rateChange;
		this.pitchChange = pitchChange;
		// load jni lib
		System.loadLibrary("soundmagic");
		init(in);
	}

	public SoundMagicEffect(SoundInputStream in, JSONObject json) throws IOException {
		super(in, json);
		// optInt returns 0 for a missing key, meaning no change.
		tempoChange = json.optInt("tempoChange");
		rateChange = json.optInt("rateChange");
		pitchChange = json.optInt("pitchChange");
		String classDataPath = json.optString("classDataPath");
		// optString returns "" for a missing key, which falls back to loadLibrary.
		if (!classDataPath.isEmpty()) {
			String path = Util.getLibPath(classDataPath, "soundmagic");
			System.load(path);
		} else {
			// load jni lib
			System.loadLibrary("soundmagic");
		}
		init(in);
	}

	/**
	 * Fills the cache until it holds byteCount bytes or the source and processor are both drained,
	 * then pads with silence up to totalBytes.
	 */
	private void ensureCacheBuffer(int byteCount) throws IOException {
		byte[] buffer, out;
		while (cacheBufferSize < byteCount) {
			buffer = new byte[4096];
			int length = in.read(buffer, 0, buffer.length);
			if (length < 0) {
				// At source end, flush once to push out buffered samples; a later pass finds
				// nothing unprocessed and stops.
				if (mSoundMagic.numUnprocessedSamples() != 0) {
					mSoundMagic.flush();
				} else {
					break;
				}
			} else {
				mSoundMagic.putSamples(buffer, length);
			}
			// Drain all ready output; the loop ends when the processor returns 0.
			do {
				out = new byte[buffer.length];
				length = (int) mSoundMagic.receiveSamples(out, out.length);
				if (length > 0) {
					// Grows the cache by reallocating, so each chunk costs a copy of everything
					// cached so far.
					byte[] byteBuffer = new byte[cacheBufferSize + length];
					if (cacheBufferSize > 0) {
						Util.copyBytes(cacheBuffer, 0, cacheBufferSize,
								byteBuffer, 0);
					}
					Util.copyBytes(out, 0, length, byteBuffer, cacheBufferSize);
					cacheBufferSize += length;
					cacheBuffer = byteBuffer;
				}
			} while (length != 0);
		}
		// Never returns more than the estimated output size, even if the processor produced more.
		cacheBufferSize = Math.min(cacheBufferSize, totalBytes);
		// pad the remaining expected output with silence
		if (cacheBufferSize < byteCount && totalBytes > cacheBufferSize) {
			// Sized to totalBytes, so padding fills the whole rest of the expected output.
			byte[] byteBuffer = new byte[totalBytes];
			if (cacheBufferSize > 0) {
				Util.copyBytes(cacheBuffer, 0, cacheBufferSize, byteBuffer, 0);
			}
			Arrays.fill(byteBuffer, cacheBufferSize, totalBytes, (byte) 0);
			cacheBufferSize = totalBytes;
			cacheBuffer = byteBuffer;
		}
	}

	private void init(SoundInputStream is) throws IOException {
		// The processor is only created once; later instances reuse it and only change its
		// settings.
		if (mSoundMagic == null) {
			mSoundMagic = new SoundMagic();
			mSoundMagic.clear();
		}
		// Clones the source parameters so later changes to them do not affect this stream.
		param = is.getParam().clone();
		mSoundMagic.setSampleRate(param.sampleRate);
		mSoundMagic.setChannels(param.channels);
		mSoundMagic.setTempoChange(tempoChange);
		mSoundMagic.setPitchSemiTones(pitchChange);
		mSoundMagic.setRateChange(rateChange);
		mSoundMagic.setSetting(DefaultSoundMagicSettings.useQuickSeek, 0);
		mSoundMagic.setSetting(DefaultSoundMagicSettings.useAaFilter, 1);
		mSoundMagic.setSetting(DefaultSoundMagicSettings.sequenceMs, 40);
		mSoundMagic.setSetting(DefaultSoundMagicSettings.seekWindowMs, 15);
		mSoundMagic.setSetting(DefaultSoundMagicSettings.overlapMs, 8);
		// estimate the output size from the tempo and rate change, rounded up to 4096-byte blocks
		totalBytes = (int) (is.available()
				* (100.0f / (this.tempoChange + 100.0f)) * (100.0f / (this.rateChange + 100.0f)));
		// Always adds a block, even on an exact multiple: 80000 becomes 81920 and 4096 becomes
		// 8192.
		totalBytes = ((totalBytes + 4096) / 4096) * 4096;
		initTotalBytes = totalBytes;
	}

	/**
	 * Reads at most {@code length} bytes from this stream and stores them in
	 * the byte array {@code buffer} starting at {@code offset}.
	 * <p>
	 * Returns the number of bytes actually read or -1 if the end of the stream
	 * has been reached.
	 * 
	 * @param buffer
	 *            the byte array in which to store the bytes read.
	 * @param offset
	 *            the initial position in {@code buffer} to store the bytes read
	 *            from this stream.
	 * @param length
	 *            the maximum number of bytes to store in {@code buffer}.
	 * @return the number of bytes actually read or -1 if end of stream.
	 */
	@Override
	public int read(byte[] buffer, int offset, int length) throws IOException {
		// Stops at the estimated size, even if the processor still holds output.
		if (totalBytes <= 0) {
			length = -1;
		} else {
			ensureCacheBuffer(length);
			if (cacheBufferSize >= length) {
				Util.copyBytes(cacheBuffer, 0, length, buffer, offset);
				// Copies the remaining cache each read, so cost grows with cache size.
				cacheBuffer = Arrays.copyOfRange(cacheBuffer, length,
						cacheBufferSize);
				cacheBufferSize -= length;
				totalBytes -= length;
			} else if (cacheBufferSize <= 0) {
				length = -1;
				totalBytes = 0;
			} else {
				Util.copyBytes(cacheBuffer, 0, cacheBufferSize, buffer, offset);
				length = cacheBufferSize;
				cacheBuffer = null;
				totalBytes -= cacheBufferSize;
				cacheBufferSize = 0;
			}
		}
		return length;
	}

	@Override
	public synchronized void reset() throws IOException {
		// Clears the native state before super.reset so no old samples leak into the replay.
		mSoundMagic.clear();
		cacheBuffer = null;
		cacheBufferSize = 0;
		super.reset();
		// Set after super.reset so a rewound source yields the full estimated output again.
		totalBytes = initTotalBytes;
	}

	@Override
	public void close() throws IOException {
		if (!isClosed()) {
			mSoundMagic.clear();
			cacheBuffer = null;
			cacheBufferSize = 0;
			super.close();
		}
	}

	protected void setPitchSemiTones(float pitchSemiTones) {
		mSoundMagic.setPitchSemiTones(pitchSemiTones);
	}

	protected void applyRateChange(float rateChange) {
		mSoundMagic.setRateChange(rateChange);
	}

	protected void applyTempoChange(float tempoChange) {
		mSoundMagic.setTempoChange(tempoChange);
	}

	@Override
    public int available() {
		// Returns -1 rather than 0 once the output is used up.
		return totalBytes > 0 ? totalBytes : -1;
	}

	public float getTempoChange() {
		return tempoChange;
	}

	/**
	 * Stores the value and also updates the shared native processor, which affects every instance.
	 */
	public void setTempoChange(float tempoChange) {
		this.tempoChange = tempoChange;
		if (mSoundMagic != null)
			applyTempoChange(tempoChange);
	}

	public float getRateChange() {
		return rateChange;
	}

	public void setRateChange(float rateChange) {
		this.rateChange = rateChange;
		if (mSoundMagic != null)
			applyRateChange(rateChange);
	}

	public float getPitchChange() {
		return pitchChange;
	}

	public void setPitchChange(float pitchChange) {
		this.pitchChange = pitchChange;
		if (mSoundMagic != null)
			setPitchSemiTones(pitchChange);
	}

	/*
	 * @see java.io.InputStream#read()
	 */
	@Override
    public int read() {
		throw new UnsupportedOperationException("read one byte not supported");
	}

	/**
	 * Skips {@code byteCount} bytes of the processed output.
	 * 
	 * @param byteCount
	 *            the number of bytes to skip.
	 * 
	 * @return actual number of bytes skipped, or -1 if nothing was left.
	 */
	@Override
    public long skip(long byteCount) throws IOException {
		Log.i(tag, "skip,byteCount=" + byteCount + ",cacheBufferSize="
				+ cacheBufferSize);
		// A skip that fits in the cache is served only from the cache, without touching the
		// source.
		if (byteCount <= cacheBufferSize) {
			// an empty cache, as before the first read, has no array to trim
			if (cacheBuffer != null)
				cacheBuffer = Arrays.copyOfRange(cacheBuffer, (int) byteCount,
						cacheBufferSize);
			cacheBufferSize -= byteCount;
			totalBytes -= byteCount;
		} else {
			int preCacheBufferSize = cacheBufferSize;
			totalBytes -= cacheBufferSize;
			byteCount -= cacheBufferSize;
			cacheBuffer = null;
			cacheBufferSize = 0;
			// convert the output byte count back to source bytes
			int count = (int) (byteCount
					* ((tempoChange + 100.0f) / 100.0f) * ((rateChange + 100.0f) / 100.0f));
			int skipCount = (int) super.skip(count);
			// If the source skips nothing, report only the cached bytes, or -1 if there were none.
			if (skipCount <= 0) {
				if (preCacheBufferSize > 0) {
					byteCount = preCacheBufferSize;
				} else {
					totalBytes = 0;
					byteCount = -1;
				}
			} else {
				// The source byte count is scaled back to output bytes before it is taken off totalBytes.
				skipCount = (int) (skipCount * (100.0f / (tempoChange + 100.0f)) * (100.0f / (rateChange + 100.0f)));
				skipCount = Math.min(totalBytes, skipCount);
				totalBytes -= skipCount;
				byteCount = preCacheBufferSize + skipCount;
			}
		}
		return byteCount;
	}
	
}
