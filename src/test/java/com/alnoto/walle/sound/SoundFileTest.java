/*
 * Loads generated WAV files and a bundled MP3 with SoundFile.load, then checks format name, sample
 * rate, bitrate, duration and peak levels over ranges, and that loading stops once the CancelCheck
 * returns false. writeWav and copyResource are public static so the widget test can build the same
 * inputs.
 */
package com.alnoto.walle.sound;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class SoundFileTest {
	private final Context context = RuntimeEnvironment.getApplication();

	/** A mono 16-bit WAV: silence for silentSeconds, then a full-scale 200 Hz square wave. */
	public static File writeWav(File file, int rate, int silentSeconds, int loudSeconds) throws IOException {
		// Sample count for the whole file: rate times the silent and loud seconds.
		int samples = rate * (silentSeconds + loudSeconds);
		ByteBuffer b = ByteBuffer.allocate(44 + samples * 2).order(ByteOrder.LITTLE_ENDIAN);
		b.put("RIFF".getBytes()).putInt(36 + samples * 2).put("WAVEfmt ".getBytes()).putInt(16)
				.putShort((short) 1).putShort((short) 1).putInt(rate).putInt(rate * 2)
				.putShort((short) 2).putShort((short) 16).put("data".getBytes()).putInt(samples * 2);
		for (int i = 0; i < samples; i++) {
			// Each half-period lasts rate / 400 samples. At 8000 Hz that is 20, so 40 per cycle
			// gives 200 Hz.
			b.putShort(i < rate * silentSeconds ? 0 : (short) ((i / (rate / 400)) % 2 == 0 ? 30000 : -30000));
		}
		OutputStream out = new FileOutputStream(file);
		out.write(b.array());
		out.close();
		return file;
	}

	public static File copyResource(String name, File dir) throws IOException {
		File file = new File(dir, name);
		InputStream in = SoundFileTest.class.getResourceAsStream("/widget/" + name);
		// Files.copy without REPLACE_EXISTING throws if the target already exists.
		Files.copy(in, file.toPath());
		in.close();
		return file;
	}

	@Test
	public void wavLoadsWithItsFormatAndLevels() throws IOException {
		File wav = writeWav(new File(context.getCacheDir(), "a.WAV"), 8000, 1, 2);
		SoundFile file = SoundFile.load(wav.getPath(), () -> true, context);
		assertEquals("WAV", file.getFormatName());
		assertEquals(8000, file.getSampleRate());
		// 8000 Hz times 16 bits, mono, is 128000 bits per second.
		assertEquals(128, file.getBitrateKbps());
		assertEquals(3000, file.getDurationMs());
		// These ranges imply units of 10 ms: the 3000 ms file spans 0 to 300, silence fills 0 to
		// 100, and ranges crossing 100 or starting below 0 are handled.
		assertEquals(1f, file.getPeak(299, 300), 0f);
		assertEquals(0f, file.getPeak(0, 100), 0f);
		assertEquals(1f, file.getPeak(100, 300), 0f);
		assertEquals(1f, file.getPeak(90, 110), 0f);
		assertEquals(0f, file.getPeak(-5, 99), 0f);
	}

	@Test
	public void mp3LoadsWithItsRateBitrateAndShape() throws IOException {
		File mp3 = copyResource("tone.mp3", context.getCacheDir());
		SoundFile file = SoundFile.load(mp3.getPath(), () -> true, context);
		assertEquals("MP3", file.getFormatName());
		assertEquals(22050, file.getSampleRate());
		// 32 kbps, within 2.
		assertEquals(32, file.getBitrateKbps(), 2);
		assertEquals(3000, file.getDurationMs(), 60);
		// tone, silence, tone
		assertTrue(file.getPeak(20, 80) > 0.5f);
		// The silent middle of the tone file lies around 1.5 s.
		assertTrue(file.getPeak(130, 170) < 0.05f);
		assertTrue(file.getPeak(220, 280) > 0.5f);
	}

	@Test
	public void readingStopsWhenTheCheckSaysNoMore() throws IOException {
		File wav = writeWav(new File(context.getCacheDir(), "long.wav"), 8000, 0, 20);
		final int[] polls = new int[1];
		SoundFile file = SoundFile.load(wav.getPath(), new CancelCheck() {
			@Override
			public boolean shouldContinue() {
				// Returns true twice, then false on the third poll.
				return ++polls[0] < 3;
			}
		}, context);
		// Exactly three polls: loading must stop at the first false.
		assertEquals(3, polls[0]);
		// Only part of the 20 s was read.
		assertTrue(file.getDurationMs() > 0 && file.getDurationMs() < 20000);
	}
}
