/*
 * Decodes compressed audio to 16-bit PCM through a native decoder chosen by name, and serves it as
 * a SoundInputStream. The constructor looks up the decoder and starts a native session that fills
 * Info. It then copies the channel count and sample rate into param and turns the duration into an
 * expected byte total. read collects chunks from nativeDecode and keeps any surplus in pendingBuf
 * for the next call. read and skip count totalBytes down, so available reports an estimate of what
 * remains. reset rewinds the source and then restarts the native session.
 */
package com.alnoto.walle.decoder;

import android.util.Log;

import com.alnoto.walle.io.Util;
import com.alnoto.walle.io.error.DecoderNotFoundException;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

public class SoundNativeDecoder extends BaseDecoder {
	private String tag = "SoundNativeDecoder:";
	private Info info = new Info();
	private int handle = 0;
	private int minOutbufSize = 8192; // 8k
	private int decoderId = 0;
	/**
	 * A value of -1 means the length is not known yet, and available then reports 0; read and skip
	 * treat any value of 0 or less as end of stream.
	 */
	private int totalBytes = -1;
	private String decoderName;
	/**
	 * Holds decoded bytes beyond what the last read asked for; pendingLen is their count and they
	 * are delivered before any new decoding.
	 */
	private byte[] pendingBuf;
	private int pendingLen;
	
	static {
		System.loadLibrary("evecodec");
	}
	
	public SoundNativeDecoder(InputStream is, String decoderName) throws IOException {
		super(is);
		this.decoderName = decoderName;
		this.decoderId = nativeDecoderGetByName(decoderName);
		if(decoderId < 0) throw new DecoderNotFoundException(decoderName);
		// nativeStart fills info from the stream; a zero handle means the session did not start.
		handle = nativeStart(decoderId, is, info);
		if(handle == 0) throw new IOException("decoder start fail");
		// must be 16 bit
		param.bits = 16;
		param.channels = (short) info.channels;
		param.sampleRate = info.sampleRate;
		
		// The 8192-byte default is kept unless the native side reports a positive buffer size.
		if(info.minOutbufSize > 0) minOutbufSize = info.minOutbufSize;
		if(info.duration <= 0) throw new IOException("duration is not ok");
		totalBytes = Util.millisToBytes(info.duration, param);
		
		Log.i(tag+decoderName, "duration:"+info.duration+",totalBytes:"+totalBytes);
		Log.i(tag+decoderName, "channels:"+info.channels+",sampleRate:"+info.sampleRate);
	}

	@Override
	public int available() {
		if(totalBytes < 0) return 0;
		else return totalBytes;
	}

	@Override
	public void close() throws IOException {
		// The isClosed guard keeps nativeStop from running twice on a stream that is already
		// closed.
		if(!isClosed()) {
			nativeStop(handle);
			handle = 0;
			super.close();
		}
	}

	@Override
	public int read() {
		throw new UnsupportedOperationException("read byte not supported");
	}

	@Override
	public int read(byte[] buffer, int byteOffset, int byteCount) {
		// Once totalBytes reaches 0, because decoding ended or the estimate ran out, every later
		// read returns -1.
		if(totalBytes <= 0) return -1;
		if(byteCount <= 0) return 0;
		
		// Example: with 5000 bytes pending and a request for 4096, the 4096 bytes are copied and
		// the remaining 904 stay pending.
		if(pendingLen >= byteCount) {
			// the pending data alone fills this read
			Util.copyBytes(pendingBuf, 0, byteCount, buffer, byteOffset);
			pendingBuf = Arrays.copyOfRange(pendingBuf, byteCount, pendingLen);
			pendingLen -= byteCount;
			if(totalBytes > 0) totalBytes -= byteCount;
			return byteCount;
		}
		
		byte[] decoded = null;
		int outIndex = 0;
		// If there are fewer pending bytes than requested, they go first and the rest of the
		// request shrinks by their count.
		if(pendingBuf != null && pendingLen != 0) {
			Util.copyBytes(pendingBuf, 0, pendingLen, buffer, byteOffset);
			byteOffset += pendingLen;
			byteCount -= pendingLen;
			outIndex += pendingLen;
			pendingBuf = null;
			pendingLen = 0;
		}
		int len = 0;
		// Each decode call gets room for at least minOutbufSize bytes, or for the whole remaining
		// request if that is larger.
		int tmpBufLen = Math.max(minOutbufSize, byteCount);
		byte[] tmpBuf = null;
		// Accumulate decoded chunks into decoded until at least byteCount bytes are gathered.
		while(len < byteCount) {
			tmpBuf = new byte[tmpBufLen];
			int chunkLen = nativeDecode(handle, tmpBuf, 0, tmpBuf.length);
			// No output from the decoder is treated as the end. If nothing was gathered, the read
			// returns -1. If only pending bytes were copied, those are returned. Otherwise the
			// short decoded run is copied out and totalBytes is set to 0.
			if(chunkLen <= 0) {
				if(outIndex == 0 && len == 0) {
					totalBytes = 0;
					return -1;
				}
				else {
					if(len == 0) {
						if(totalBytes > 0) totalBytes -= outIndex;
						return outIndex;
					}
					else {
						Util.copyBytes(decoded, 0, len, buffer, byteOffset);
						outIndex += len;
						totalBytes = 0;
						return outIndex;
					}
				}
			}
			// Each new chunk is appended by copying into a fresh array, so decoded always holds
			// exactly len bytes.
			byte[] joined = new byte[len+chunkLen];
			if(decoded != null) {
				Util.copyBytes(decoded, 0, len, joined, 0);
			}
			Util.copyBytes(tmpBuf, 0, chunkLen, joined, len);
			len+=chunkLen;
			decoded = joined;
		}
		Util.copyBytes(decoded, 0, byteCount, buffer, byteOffset);
		outIndex += byteCount;
		
		// save the pending data
		int pendingDataLen = len - byteCount;
		if(pendingDataLen != 0) {
			pendingBuf = Arrays.copyOfRange(decoded, byteCount, len);
			pendingLen = pendingBuf.length;
		}
		// outIndex includes the pending bytes copied at the start, so the whole amount delivered
		// is deducted.
		if(totalBytes > 0) totalBytes -= outIndex;
		return outIndex;
	}

	@Override
	public synchronized void reset() throws IOException {
		// The source is rewound first so that the new native session starts from its reset
		// position; param.bits stays at 16 from the constructor.
		super.reset();
		nativeStop(handle);
		info = new Info();
		pendingBuf = null;
		pendingLen = 0;
		totalBytes = -1;
		
		handle = nativeStart(decoderId, in, info);
		
		param.channels = (short) info.channels;
		param.sampleRate = info.sampleRate;
		if(info.minOutbufSize > 0) minOutbufSize = info.minOutbufSize;
		if(info.duration <= 0) throw new IOException("duration is not ok");
		totalBytes = Util.millisToBytes(info.duration, param);
	}

	@Override
	public long skip(long byteCount) {
		// At end of stream this returns -1 rather than 0.
		if(totalBytes <= 0) return -1;
		long pcmLen = Util.bytesToPcmLen(byteCount, param);
		// When the request converts to zero PCM length, the native decoder is not moved and only
		// the byte count is reduced.
		if(pcmLen == 0) {
			if(totalBytes > 0) totalBytes -= byteCount;
			return byteCount;
		}
		long bytesSkiped = nativeSkip(handle, pcmLen);
		// A result of 0 from nativeSkip is taken to mean the whole pcmLen was skipped; a negative
		// result makes skip return -1.
		if(bytesSkiped == 0) {
			bytesSkiped = pcmLen;
		}
		if(bytesSkiped > 0) {
			bytesSkiped = Util.pcmLenToBytes(bytesSkiped, param);
			if(totalBytes > 0) totalBytes -= bytesSkiped;
			return bytesSkiped;
		}
		else {
			return -1;
		}
	}
	
	private native static int nativeDecoderGetByName(String name);
	private native int nativeStart(int decoderId, InputStream is, Info info);
	private native void nativeStop(int handle);
	private native long nativeSkip(int handle, long pcmLen);
	private native int nativeDecode(int handle, short[] outBuf, int start, int len);
	private native int nativeDecode(int handle, byte[] outBuf, int start, int len);

	// filled in by the native decoder on start
	public static final class Info {
		int channels; 
		int sampleRate; 
		int duration; 
		int minOutbufSize;
		
		@SuppressWarnings("unused")
		private int frameSamples;
		@SuppressWarnings("unused")
		private int roundFrames;
		@SuppressWarnings("unused")
		private int roundSamples;
		@SuppressWarnings("unused")
		private int roundBytesConsumed;
		@SuppressWarnings("unused")
		private int frameMaxBytesConsumed;
	}
}
