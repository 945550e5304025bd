package com.alnoto.walle.io;

import java.io.IOException;
import java.util.ArrayList;

/**
 * A list of input streams read one after the other; one input is read straight through.
 * The inputs are in the common format (SoundDecodeStream), which this list reports.
 */
public class SoundStreamList extends SoundInputStream {
	protected ArrayList<SoundInputStream> inputStreams = new ArrayList<SoundInputStream>();
	private int current = 0;

	public SoundStreamList() {
		super(null);
	}

	public void addInput(SoundInputStream stream) {
		inputStreams.add(stream);
	}

	/**
	 * Fills the whole request from the inputs in turn unless all of them end.
	 */
	public int read(byte[] buffer, int offset, int count) throws IOException {
		int total = 0;
		// An input that returns 0 or -1 counts as finished and the next is read; current only goes
		// back on reset.
		while (total < count && current < inputStreams.size()) {
			int read = inputStreams.get(current).read(buffer, offset + total, count - total);
			if (read > 0) {
				total += read;
			} else {
				current++;
			}
		}
		// -1 only when nothing at all was read from any input.
		return total == 0 ? -1 : total;
	}

	public int available() throws IOException {
		int size = 0;
		for (int i = current; i < inputStreams.size(); i++) {
			// Negative counts are ignored so they do not lower the total.
			size += Math.max(0, inputStreams.get(i).available());
		}
		return size;
	}

	public long skip(long n) throws IOException {
		long skipped = 0;
		while (skipped < n && current < inputStreams.size()) {
			long s = inputStreams.get(current).skip(n - skipped);
			if (s > 0) {
				skipped += s;
			} else {
				current++;
			}
		}
		// -1 only when no input skipped anything.
		return skipped == 0 ? -1 : skipped;
	}

	public synchronized void reset() throws IOException {
		// Every input is reset, finished ones too, before reading starts again from the first.
		for (SoundInputStream stream : inputStreams) {
			stream.reset();
		}
		current = 0;
	}

	public void close() throws IOException {
		for (SoundInputStream stream : inputStreams) {
			stream.close();
		}
	}
}
