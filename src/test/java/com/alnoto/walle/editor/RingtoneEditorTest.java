/*
 * Plays two WAV segments through NativeAudioEngine under Robolectric and checks the PCM captured
 * from shadow AudioTrack writes for length, fade-in, timeline placement, volume and mixing. wav
 * writes a constant-valued 44100 Hz stereo WAV into the app's files dir, and at reads one
 * left-channel sample at a millisecond offset. The audio listener must be registered before play
 * and removed after the main looper has been pumped until playback ends.
 */
package com.alnoto.walle.editor;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.alnoto.walle.audio.NativeAudioEngine;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioTrack;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

@RunWith(RobolectricTestRunner.class)
public class RingtoneEditorTest {
	/** A 44100 Hz stereo WAV holding one constant sample value. */
	private static String wav(String name, int ms, short value) throws Exception {
		// Bytes of sample data are frames times 4, for two channels of 2 bytes each: 3000 ms gives
		// 132300 frames and 529200 bytes.
		int data = 44100 * ms / 1000 * 4;
		ByteBuffer b = ByteBuffer.allocate(44 + data).order(ByteOrder.LITTLE_ENDIAN);
		// Canonical 44-byte header: RIFF size 36 + data, 16-byte fmt chunk, PCM format 1, 2
		// channels, 44100 Hz, byte rate 176400, block align 4, 16 bits.
		b.put("RIFF".getBytes()).putInt(36 + data).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 2)
				.putInt(44100).putInt(44100 * 4).putShort((short) 4).putShort((short) 16).put("data".getBytes()).putInt(data);
		// Data is a whole number of 4-byte frames, so shorts fill the buffer exactly and both
		// channels get the same value.
		while (b.hasRemaining()) {
			b.putShort(value);
		}
		File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), name);
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(b.array());
		}
		return file.getPath();
	}

	private static short at(byte[] pcm, int ms) {
		// Byte offset of the frame at ms: at 500 ms this is 22050 frames, or byte 88200.
		int i = 44100 * ms / 1000 * 4;
		// The low byte is masked so it does not sign-extend, and the shifted high byte keeps the
		// sign.
		return (short) ((pcm[i] & 255) | (pcm[i + 1] << 8));
	}

	/** Offsets place segments on the timeline, overlaps mix, volume scales, the range fades in and out. */
	@Test
	public void mixesPlacedSegmentsWithFadesIntoTheRange() throws Exception {
		final ByteArrayOutputStream played = new ByteArrayOutputStream();
		ShadowAudioTrack.OnAudioDataWrittenListener listener = (track, data, format) -> played.write(data, 0, data.length);
		ShadowAudioTrack.addAudioDataListener(listener);
		NativeAudioEngine engine = new NativeAudioEngine();
		// A one-element array so the lambda can set the flag.
		final boolean[] ended = new boolean[1];
		engine.setPlaybackListener(() -> ended[0] = true);
		AudioSegment a = new AudioSegment(wav("a.wav", 3000, (short) 10000), 0, RuntimeEnvironment.getApplication());
		AudioSegment b = new AudioSegment(wav("b.wav", 4000, (short) 20000), 2, RuntimeEnvironment.getApplication());
		b.setVolume(0.5f);
		b.setDuration(2000);
		engine.addSegment(a);
		engine.addSegment(b);
		// The range runs from 500 to 4000 ms on the timeline, so at most 3500 ms of output.
		engine.setRange(500, 4000);
		engine.setFadeTimes(1, 1);
		engine.play();
		// Pumps the main looper at most 500 times, 10 ms apart, stopping once the playback
		// listener fires.
		for (int i = 0; i < 500 && !ended[0]; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		ShadowAudioTrack.removeAudioDataListener(listener);
		engine.release();
		byte[] pcm = played.toByteArray();
		// b ends at 4 s (its duration), before the range does.
		assertEquals(3500, pcm.length / (44100 * 4 / 1000), 10);
		// The fade-in starts from silence: 0 at the range start, half of 10000 after 0.5 s, and
		// full level after 1 s.
		assertEquals(0, at(pcm, 0));
		assertEquals(5000, at(pcm, 500), 50);
		assertEquals(10000, at(pcm, 1000), 50);
		// 2.5 s on the timeline: a and b (10000 at half volume) mixed as Util.mixSamples does.
		assertEquals(10000 + 10000 - 10000 * 10000 / 32767, at(pcm, 2000), 50);
		assertEquals(6000, at(pcm, 3400), 50);
	}
}
