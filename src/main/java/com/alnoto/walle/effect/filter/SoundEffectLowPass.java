/*
 * Low-pass effect with an 800 cutoff unless "cutoff" is set in the JSON. Each chunk is filtered
 * after a prefix of up to 256 raw bytes from the previous chunk. The filtered new portion replaces
 * the chunk in the caller's buffer.
 */
package com.alnoto.walle.effect.filter;

import com.alnoto.walle.effect.SoundEffect;
import com.alnoto.walle.io.SoundAnalysisStream;
import com.alnoto.walle.io.SoundInputStream;
import com.alnoto.walle.io.error.SoundStreamException;

import java.io.IOException;

import org.json.JSONObject;

public class SoundEffectLowPass extends SoundEffect{
	private float fc = 800;
	public SoundEffectLowPass(SoundInputStream in, JSONObject json) throws SoundStreamException {
		super(new SoundAnalysisStream(in), json);
		fc = json.optInt("cutoff", (int) fc);
		this.param = ((SoundInputStream) this.in).getParam().clone();
	}
	private byte[] cache;
	@Override
	public int read(byte[] buffer,int offset,int count) throws IOException{
		int read = super.read(buffer, offset, count);
		if(read>0){
			// E.g. reads of 1024 then 100 bytes: the second filters 356 bytes (256 cached + 100
			// new) and then caches only those 100.
			int cacheLength = Math.min(read, 256);
			int currentCacheLength = 0;
			byte allBytes[] = null;
			if(cache!=null){
				currentCacheLength = cache.length;
				allBytes = new byte[currentCacheLength+read];
				System.arraycopy(cache, 0, allBytes, 0, currentCacheLength);
			}else{
				allBytes = new byte[read];
			}
			System.arraycopy(buffer, offset, allBytes, currentCacheLength,read);
			if(currentCacheLength!=cacheLength){
				cache = new byte[cacheLength];
			}
			// The cache is refilled from raw buffer bytes before they are replaced by filtered
			// output.
			System.arraycopy(buffer, read-cacheLength+offset, cache, 0, cacheLength);
            FilterJNI.lowPassFilter(allBytes, param.channels, param.sampleRate, allBytes.length, fc);
            // Skips the prefix so that exactly read bytes are returned.
            System.arraycopy(allBytes, currentCacheLength, buffer, offset, read);
		}
		return read;
	}

}
