package com.alnoto.walle.effect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

import com.alnoto.walle.io.SoundAssetLoader;
import com.alnoto.walle.effect.filter.SoundEffectLowPass;
import com.alnoto.walle.io.SoundInputStream;
import com.alnoto.walle.soundmagic.SoundMagicEffect;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import standin.ShadowDexClassLoader;

/** Effect engine: bundled sets installed by initialize, and each set's chain run on a 44100 Hz mono voice. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowDexClassLoader.class)
public class SoundEffectFactoryTest {
	private static final int RATE = 44100;
	private Application app;

	@Before
	public void setUp() throws IOException {
		app = RuntimeEnvironment.getApplication();
		// The list is static and outlives a single test, so it is emptied before initialize fills
		// it again.
		SoundEffectFactory.getParamInfos().clear();
		// a set whose class is not registered, left where installed sets are rescanned
		File params = new File(app.getDir("effects", Context.MODE_PRIVATE), "params");
		params.mkdirs();
		// info.json names a class that is not registered; initialize must skip this set (the test
		// checks "bogus" is absent).
		ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(params, "effectParamBogus-1.jar")));
		zip.putNextEntry(new ZipEntry("info.json"));
		zip.write(("{\"name\":\"bogus\",\"versionCode\":1,\"minAppVersionCode\":0,\"className\":\"NoSuchEffect\","
				+ "\"minClassVersionCode\":1,\"params\":{}}").getBytes("UTF-8"));
		zip.close();
		SoundEffectFactory.initialize(app);
	}

	private static EffectParamInfo find(String name) {
		for (Object o : SoundEffectFactory.getParamInfos()) {
			if (((EffectParamInfo) o).mName.equals(name)) {
				return (EffectParamInfo) o;
			}
		}
		return null;
	}

	/** A voice-like input: three 0.3 s syllables (fundamental + harmonics, rising and falling) in 0.2 s gaps. */
	private static short[] voice() {
		// 1.5 s = 66150 samples: three periods of 0.5 s.
		short[] s = new short[RATE * 3 / 2];
		for (int i = 0; i < s.length; i++) {
			// t restarts every half second; the envelope is a half sine over the first 0.3 s and
			// zero for the last 0.2 s.
			double t = (i % (RATE / 2)) / (double) RATE;
			double env = t < 0.3 ? Math.sin(Math.PI * t / 0.3) : 0;
			// Peak is 4000 * (1 + 0.5 + 0.25) = 7000, well inside the short range.
			s[i] = (short) (env * 4000 * (Math.sin(2 * Math.PI * 180 * i / RATE) + 0.5 * Math.sin(2 * Math.PI * 360 * i / RATE)
					+ 0.25 * Math.sin(2 * Math.PI * 2880 * i / RATE)));
		}
		return s;
	}

	private static short[] tone(double freq, int amp) {
		short[] s = new short[RATE];
		for (int i = 0; i < s.length; i++) {
			s[i] = (short) (amp * Math.sin(2 * Math.PI * freq * i / RATE));
		}
		return s;
	}

	private SoundInputStream open(short[] samples) throws IOException {
		File f = File.createTempFile("voice", ".wav", app.getCacheDir());
		// Mono 16-bit: byte rate RATE * 2 and block align 2 in the header below.
		int bytes = samples.length * 2;
		byte[] b = new byte[44 + bytes];
		java.nio.ByteBuffer bb = java.nio.ByteBuffer.wrap(b).order(java.nio.ByteOrder.LITTLE_ENDIAN);
		bb.put("RIFF".getBytes()).putInt(36 + bytes).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1)
				.putShort((short) 1).putInt(RATE).putInt(RATE * 2).putShort((short) 2).putShort((short) 16)
				.put("data".getBytes()).putInt(bytes);
		for (short v : samples) {
			bb.putShort(v);
		}
		FileOutputStream out = new FileOutputStream(f);
		out.write(b);
		out.close();
		return SoundAssetLoader.open(f.getPath(), app);
	}

	private static byte[] readAll(SoundInputStream s) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] b = new byte[4096];
		int n;
		// Stops at end of stream or after 20 s of 44100 Hz stereo bytes, so a stream that never
		// ends cannot hang the test.
		while ((n = s.read(b, 0, b.length)) > 0 && out.size() < RATE * 4 * 20) {
			out.write(b, 0, n);
		}
		return out.toByteArray();
	}

	/** The first channel of 16-bit PCM whose frames are frameBytes long. */
	private static short[] firstChannel(byte[] o, int frameBytes) {
		// A trailing partial frame is dropped.
		short[] first = new short[o.length / frameBytes];
		for (int i = 0; i < first.length; i++) {
			first[i] = (short) ((o[i * frameBytes] & 0xFF) | (o[i * frameBytes + 1] << 8));
		}
		return first;
	}

	/** Runs the named set on the input; returns the left channel of the 44100 Hz stereo output. */
	private short[] effect(String name, short[] in) throws IOException {
		SoundInputStream s = SoundEffectFactory.createEffect(app, name, open(in));
		assertNotNull(name, s);
		byte[] o = readAll(s);
		s.close();
		// The format is read after close; the stream still reports it.
		assertEquals(name + " gives the common stereo format", 2, s.getParam().channels);
		return firstChannel(o, 4);
	}

	private static double rms(short[] s, int from, int to) {
		double sum = 0;
		for (int i = from; i < to; i++) {
			sum += (double) s[i] * s[i];
		}
		// An empty range divides by 1 and gives 0, not NaN.
		return Math.sqrt(sum / Math.max(1, to - from));
	}

	private double gain(String name, double freq) throws IOException {
		short[] in = tone(freq, 8000);
		short[] out = effect(name, in);
		// Compares only 0.25 s to 0.75 s, leaving out the filter's start and end; output left
		// channel against mono input.
		return rms(out, RATE / 4, RATE * 3 / 4) / rms(in, RATE / 4, RATE * 3 / 4);
	}

	@Test
	public void initializeInstallsEveryBundledSetAndBroadcasts() {
		List<String> names = new ArrayList<String>();
		for (Object o : SoundEffectFactory.getParamInfos()) {
			EffectParamInfo p = (EffectParamInfo) o;
			names.add(p.mName);
			assertTrue(p.mName + " icon", new File(p.icon).isFile());
			for (String music : new String[] {p.bgMusic, p.preMusic, p.postMusic}) {
				assertTrue(music == null || new File(music).isFile());
			}
		}
		assertEquals(new java.util.TreeSet<String>(Arrays.asList("autotune", "bandpass", "bandstop", "custom",
				"distort", "echo", "fan", "fast", "highpass", "lowpass", "megaphone", "quiet", "reverse", "robot",
				"translate")), new java.util.TreeSet<String>(names));
		assertFalse(names.contains("bogus"));
		assertNotNull(find("fan").bgMusic);
		assertNotNull(find("megaphone").preMusic);
		assertNotNull(find("megaphone").postMusic);
		boolean sent = false;
		for (Intent i : shadowOf(app).getBroadcastIntents()) {
			sent |= SoundEffectFactory.ACTION_EFFECT_LOADED.equals(i.getAction());
		}
		assertTrue(sent);
	}

	@Test
	public void everySetRunsOnAVoiceAndAnUnknownNameGivesNull() throws IOException {
		short[] in = voice();
		for (Object o : new ArrayList<Object>(SoundEffectFactory.getParamInfos())) {
			String name = ((EffectParamInfo) o).mName;
			short[] out = effect(name, in);
			// Each set must keep more than half the input length and stay audible (RMS above 100).
			assertTrue(name + " length " + out.length, out.length > in.length / 2);
			assertTrue(name + " is heard", rms(out, 0, out.length) > 100);
		}
		assertNull(SoundEffectFactory.createEffect(app, "nope", open(in)));
	}

	@Test
	public void reverseVolumeEchoAndTempo() throws IOException {
		short[] in = voice();
		short[] reversed = effect("reverse", in);
		assertEquals(in.length, reversed.length);
		for (int i = 0; i < in.length; i++) {
			assertEquals(in[in.length - 1 - i], reversed[i]);
		}
		short[] quiet = effect("quiet", in);
		for (int i = 0; i < in.length; i += 97) {
			// Half volume, allowing 1.5 for rounding.
			assertEquals(in[i] / 2.0, quiet[i], 1.5);
		}
		// 150 ms delay: ten delays of tail after the voice, where the last syllable still echoes
		short[] echo = effect("echo", in);
		assertTrue(echo.length >= in.length + RATE * 3 / 2 - 2048);
		assertTrue(rms(echo, in.length, in.length + RATE / 5) > 300);
		// tempo +50 %: two thirds of the length (rounded up to 4096-byte blocks)
		double ratio = effect("fast", in).length / (double) in.length;
		// Ideal ratio is 1 / 1.5 = 0.667.
		assertTrue("tempo ratio " + ratio, ratio > 0.6 && ratio < 0.72);
		assertEquals(in.length, effect("custom", in).length, 2048);
		// the voice samples that replace the syllables play at their own speed in the common format
		int translated = effect("translate", in).length;
		// Longer than the voice but not twice as long.
		assertTrue("translate " + translated, translated > in.length && translated < in.length * 2);
	}

	@Test
	public void filtersPassAndStopTheirBands() throws IOException {
		// Gain is output RMS over input RMS at amplitude 8000; pass above 0.8, stop below 0.1
		// (below 0.4 for band-pass edges).
		assertTrue(gain("lowpass", 200) > 0.8 && gain("lowpass", 4000) < 0.1);
		assertTrue(gain("highpass", 5000) > 0.8 && gain("highpass", 300) < 0.1);
		double low = gain("bandpass", 200), mid = gain("bandpass", 1000), high = gain("bandpass", 5000);
		assertTrue(mid > 0.8 && low < 0.4 && high < 0.4);
		low = gain("bandstop", 200);
		mid = gain("bandstop", 1000);
		high = gain("bandstop", 5000);
		assertTrue(mid < 0.1 && low > 0.8 && high > 0.8);
		// settings without a cutoff keep the low-pass default of 800 Hz
		SoundInputStream plain = new SoundEffectLowPass(open(tone(4000, 8000)), new JSONObject());
		// The filter alone keeps the mono input format, so frames are 2 bytes here, not 4.
		short[] filtered = firstChannel(readAll(plain), 2);
		// A sine of amplitude 8000 has RMS 8000 / sqrt(2), about 5657; under a tenth of that is
		// about 566.
		assertTrue(rms(filtered, RATE / 4, RATE * 3 / 4) < 0.1 * 8000 / Math.sqrt(2));
	}

	@Test
	public void tempoSkipCountsOutputBytes() throws IOException {
		// +100 % tempo halves the length: skipping 8192 output bytes uses 16384 source bytes
		SoundMagicEffect fast = new SoundMagicEffect(open(tone(300, 8000)), 100, 0, 0);
		int before = fast.available();
		// skip counts output bytes: all 8192 are skipped and available drops by exactly that.
		assertEquals(8192, fast.skip(8192));
		assertEquals(before - 8192, fast.available());
	}

	@Test
	public void failedChainWithMusicGivesNull() throws IOException {
		// the delay class needs "delay"; its set also has background music
		EffectClassRef ref = new EffectClassRef();
		ref.className = "SoundEffectDelay";
		ref.params = new JSONObject();
		EffectParamInfo broken = new EffectParamInfo();
		broken.mName = "broken";
		broken.classes.add(ref);
		broken.bgMusic = find("fan").bgMusic;
		SoundEffectFactory.getParamInfos().add(broken);
		// Music files are present, yet the failed chain makes the whole effect null.
		assertNull(SoundEffectFactory.createEffect(app, "broken", open(voice())));
	}

	@Test
	public void autoTuneMovesAToneToTheNearestSemitone() throws IOException {
		// 430 Hz lies nearest to A (440 Hz); counted by rising zero crossings over half a second
		short[] out = effect("autotune", tone(430, 8000));
		int crossings = 0;
		// Rising zero crossings over 0.5 s; doubled they give the frequency in Hz, 440 within 4.
		for (int i = RATE / 4; i < RATE * 3 / 4; i++) {
			crossings += out[i - 1] < 0 && out[i] >= 0 ? 1 : 0;
		}
		assertEquals(440, crossings * 2, 4);
	}

	@Test
	public void musicStagesAndVocoder() throws IOException {
		short[] in = voice();
		// pre and post clips (0.5 s each) around the voice, whose first 500 ms the pre clip replaces
		short[] megaphone = effect("megaphone", in);
		// The pre and post clips add more than 0.4 s over the voice.
		assertTrue(megaphone.length > in.length + RATE * 4 / 10);
		// The first third of a second is loud, so it comes from the pre clip.
		assertTrue(rms(megaphone, 0, RATE / 3) > 500);
		// background music under a silent voice, cut to the voice's length
		short[] silence = new short[RATE];
		short[] fan = effect("fan", silence);
		// Background music is cut to the 1 s input within 1024 samples.
		assertEquals(silence.length, fan.length, 1024);
		assertTrue(rms(fan, RATE / 4, RATE / 2) > 300);
		// the vocoder follows the voice: loud in a syllable, quiet in a gap
		short[] robot = effect("robot", in);
		assertEquals(in.length, robot.length);
		// 0.1 to 0.2 s lies in the first syllable, 0.4 to 0.45 s in the first gap; the + 100 keeps
		// the test meaningful when the gap is silent.
		assertTrue(rms(robot, RATE / 10, RATE / 5) > 10 * rms(robot, RATE * 4 / 10, RATE * 45 / 100) + 100);
		// the vocoder made from its settings alone, read to its end, then again after a reset
		JSONObject settings = ((EffectClassRef) find("robot").classes.get(0)).params;
		SoundInputStream vocoded = new InternalSoundVocodeEffect(open(in), settings);
		int length = readAll(vocoded).length;
		// Two bytes per input sample: on its own the vocoder keeps mono 16-bit, unlike
		// createEffect's stereo output.
		assertEquals(in.length * 2, length);
		// A reset must give the same length again.
		vocoded.reset();
		assertEquals(length, readAll(vocoded).length);
	}
}
