/*
 * Checks the sound I/O layer against two 0.5 s tone resources. It covers opening by format,
 * reading, skip and reset, the exception type for each bad input, WAV and MP3 encoding round
 * trips, conversion to 44100 Hz stereo or mono, mixing, and the segment, silence, splice, volume
 * and loop streams. Helpers open a path through SoundAssetLoader, drain a stream in 4096-byte
 * reads, read a little-endian sample by index, and wrap raw bytes in a SoundInputStream with the
 * given params.
 */
package com.alnoto.walle.io;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.alnoto.walle.decoder.SoundNativeDecoder;
import com.alnoto.walle.decoder.WavDecoder;
import com.alnoto.walle.encoder.SoundNativeEncoder;
import com.alnoto.walle.encoder.WavEncoder;
import com.alnoto.walle.io.error.BadFormatException;
import com.alnoto.walle.io.error.DecoderNotFoundException;
import com.alnoto.walle.io.error.UnsupportedFormatException;
import com.alnoto.walle.io.error.SoundStreamException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class SoundStreamTest {
	// 0.5 s of sine: WAV 22050 Hz mono, MP3 44100 Hz stereo (made with sox and lame)
	private static final String WAV = "src/test/resources/io/tone22k.wav";
	/**
	 * The paths are relative to the test's working directory.
	 */
	private static final String MP3 = "src/test/resources/io/tone44k.mp3";

	private static SoundInputStream open(String path) throws IOException {
		return SoundAssetLoader.open(path, RuntimeEnvironment.getApplication());
	}

	private static byte[] readAll(SoundInputStream s) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] b = new byte[4096];
		int n;
		// Reading stops at the first read that returns 0 or less.
		while ((n = s.read(b, 0, b.length)) > 0) {
			out.write(b, 0, n);
		}
		return out.toByteArray();
	}

	private static short sample(byte[] b, int index) {
		// The index counts 16-bit samples, each channel separately, so its byte offset is index *
		// 2.
		return Util.bytesToShort(b[index * 2], b[index * 2 + 1]);
	}

	private static SoundInputStream pcm(final byte[] bytes, final SoundParams p) {
		return new SoundInputStream(new ByteArrayInputStream(bytes)) {
			{
				// An instance initializer sets the param field. p may be null, as it is when raw
				// header bytes are read.
				param = p;
			}
		};
	}

	private static void assertFormat(SoundInputStream s, int rate, int channels) {
		assertEquals(rate, s.getParam().sampleRate);
		assertEquals(channels, s.getParam().channels);
		assertEquals(16, s.getParam().bits);
	}

	@Test
	public void opensWavAndMp3ByFormatWithLengthSkipAndReset() throws IOException {
		SoundInputStream wav = open(WAV);
		assertTrue(wav instanceof WavDecoder);
		assertFormat(wav, 22050, 1);
		// 0.5 s at 22050 Hz mono is 11025 samples of 2 bytes.
		assertEquals(11025 * 2, readAll(wav).length);
		// reset rewinds to the start of the data, so a second drain gives the same length.
		wav.reset();
		assertEquals(11025 * 2, readAll(wav).length);

		SoundInputStream mp3 = open(MP3);
		assertTrue(mp3 instanceof SoundNativeDecoder);
		assertFormat(mp3, 44100, 2);
		// 22050 frames of 4 bytes. available already reports the full decoded length before any
		// read.
		assertEquals(22050 * 4, mp3.available());
		byte[] all = readAll(mp3);
		assertEquals(22050 * 4, all.length);
		mp3.reset();
		// skip counts bytes: 40000 bytes are 10000 frames.
		assertEquals(10000 * 4, mp3.skip(10000 * 4));
		byte[] rest = readAll(mp3);
		assertEquals(12050 * 4, rest.length);
		// Frame 10000's left sample is sample index 20000, because indices count both channels.
		assertEquals(sample(all, 20000), sample(rest, 0));

		// a bundled sample, as the sample list names it
		SoundInputStream asset = open("asset://maracas.mp3");
		SoundInputStream file = open("src/main/assets/maracas.mp3");
		assertEquals(file.getParam().sampleRate, asset.getParam().sampleRate);
		assertEquals(file.getParam().channels, asset.getParam().channels);
		assertArrayEquals(readAll(file), readAll(asset));
	}

	@Test
	public void badInputsFailByType() throws IOException {
		try {
			// MP3 bytes given to the WAV decoder must raise BadFormatException.
			new WavDecoder(new FileInputStream(MP3));
			fail();
		} catch (BadFormatException expected) {
		}
		try {
			// Asking the native decoder for "ogg" must raise DecoderNotFoundException.
			new SoundNativeDecoder(new FileInputStream(MP3), "ogg");
			fail();
		} catch (DecoderNotFoundException expected) {
		}
		// 8-bit mono at 8000 Hz: both wrappers below must reject it, each with its own exception
		// type.
		SoundParams eightBit = new SoundParams((short) 1, 8000, (short) 8);
		try {
			new SoundAnalysisStream(pcm(new byte[8], eightBit));
			fail();
		} catch (SoundStreamException expected) {
		}
		try {
			new SoundDecodeStream(pcm(new byte[8], eightBit));
			fail();
		} catch (UnsupportedFormatException expected) {
		}
	}

	@Test
	public void encodersWriteFilesThatDecodeBack() throws IOException {
		File dir = RuntimeEnvironment.getApplication().getCacheDir();
		byte[] voice = readAll(open(WAV));
		File wavFile = new File(dir, "out.wav");
		// The encoder takes the source's params, so the file is written as 22050 Hz mono.
		WavEncoder wav = new WavEncoder(new SeekableOutputStream(wavFile.getPath()), open(WAV).getParam());
		wav.write(voice, 0, voice.length);
		wav.close();
		SoundInputStream back = open(wavFile.getPath());
		assertFormat(back, 22050, 1);
		assertArrayEquals(voice, readAll(back));
		// RIFF and data chunk sizes patched on close
		SoundInputStream header = pcm(java.nio.file.Files.readAllBytes(wavFile.toPath()), null);
		// Skips "RIFF". The RIFF size that follows must be the file length minus 8.
		header.skip(4);
		assertEquals(wavFile.length() - 8, header.readInt());
		// Skips "WAVE", "fmt ", the fmt size and the 16 fmt bytes, plus "data", to reach the data
		// size at byte 40.
		header.skip(32);
		assertEquals(voice.length, header.readInt());

		long[] sizes = new long[2];
		// Two bitrates in kbps, passed as the fourth SoundParams argument.
		int[] rates = { 64, 160 };
		for (int i = 0; i < 2; i++) {
			File mp3File = new File(dir, "out" + i + ".mp3");
			SoundNativeEncoder mp3 = new SoundNativeEncoder(new FileOutputStream(mp3File),
					new SoundParams((short) 1, 22050, (short) 16, rates[i]), "mp3");
			mp3.write(voice, 0, voice.length);
			mp3.close();
			sizes[i] = mp3File.length();
			back = open(mp3File.getPath());
			assertFormat(back, 22050, 1);
			// The decoded length may differ by up to one MP3 frame of 1152 samples of 2 bytes.
			assertEquals(voice.length, readAll(back).length, 1152 * 2);
		}
		// 0.5 s of sound take about 0.6 s of frames (encoder delay, padding, tag frame)
		assertEquals(64 / 8 * 600, sizes[0], 600);
		// 160 kbps is 20 bytes per ms, so 600 ms is about 12000 bytes, within 1200.
		assertEquals(160 / 8 * 600, sizes[1], 1200);
	}

	@Test
	public void monoInputReachesCommonFormat() throws IOException {
		// Mono 22050 Hz is brought to 44100 Hz stereo: about 22050 frames of 4 bytes, within 200
		// frames.
		SoundInputStream decoded = new SoundDecodeStream(open(WAV));
		assertFormat(decoded, 44100, 2);
		byte[] out = readAll(decoded);
		assertEquals(22050 * 4, out.length, 200 * 4);
		// Walks the sample indices in pairs, checking that left equals right because the mono
		// source is duplicated.
		for (int i = 0; i < out.length / 2; i += 2) {
			assertEquals(sample(out, i), sample(out, i + 1));
		}

		// Stereo MP3 is mixed down to mono: 22050 frames of 2 bytes.
		SoundInputStream mono = new SoundAnalysisStream(open(MP3));
		assertFormat(mono, 44100, 1);
		assertEquals(22050 * 2, readAll(mono).length);
	}

	@Test
	public void mixerMixesInputsWithClippingRule() throws IOException {
		// The reference is decoded separately, because the mixer consumes its own inputs.
		byte[] tone = readAll(new SoundDecodeStream(open(MP3)));
		SoundNativeMixer mixer = new SoundNativeMixer();
		mixer.addInput(new SoundDecodeStream(open(MP3)));
		mixer.addInput(new VolumeScaleStream(new SoundDecodeStream(open(MP3)), 400));
		byte[] mixed = readAll(mixer);
		assertEquals(tone.length, mixed.length);
		boolean clipped = false;
		for (int i = 0; i < tone.length / 2; i++) {
			short s = sample(tone, i);
			short loud = (short) Math.max(-32768, Math.min(32767, s * 4));
			assertEquals(Util.mixSamples(s, loud), sample(mixed, i));
			clipped |= Math.abs(s * 4) > 32767;
		}
		// At least one sample must overflow when scaled, so the clipping branch of mixSamples is
		// exercised.
		assertTrue(clipped);
		// samples of opposite signs cancel instead of clipping
		assertEquals(-1, Util.mixSamples((short) 32767, (short) -32768));
		byte[] inverted = new byte[tone.length];
		for (int i = 0; i < tone.length / 2; i++) {
			// The value is clamped to -32767 before negating, since negating -32768 does not fit
			// in a short.
			short v = (short) -Math.max(-32767, sample(tone, i));
			inverted[i * 2] = (byte) v;
			inverted[i * 2 + 1] = (byte) (v >> 8);
		}
		SoundParams stereo = new SoundParams((short) 2, 44100, (short) 16);
		mixer = new SoundNativeMixer();
		mixer.addInput(pcm(tone, stereo));
		mixer.addInput(pcm(inverted, stereo));
		mixed = readAll(mixer);
		for (int i = 0; i < tone.length / 2; i++) {
			// A tolerance of 1 allows for pairs such as 32767 and -32768, which mix to -1.
			assertEquals(0, sample(mixed, i), 1);
		}
	}

	@Test
	public void resamplerClosedTwiceLeavesALaterOneWorking() throws IOException {
		// The order matters: first is closed again after second exists, and second must still read
		// normally.
		ResampleSoundInputStream first = new ResampleSoundInputStream(open(WAV));
		first.close();
		ResampleSoundInputStream second = new ResampleSoundInputStream(open(WAV));
		first.close();
		// The resampler doubles the rate and keeps mono: 22050 samples of 2 bytes, within 200.
		assertEquals(22050 * 2, readAll(second).length, 200 * 2);
	}

	@Test
	public void segmentsSplicesSilenceAndVolume() throws IOException {
		// Silence comes out at 44100 Hz stereo: 250 ms times 44.1 frames times 4 bytes is 44100.
		assertEquals(44100, readAll(new SilenceStream(250)).length);
		// 22050 Hz mono: 44.1 bytes per ms
		byte[] wav = readAll(open(WAV));
		byte[] middle = readAll(new SoundSegmentStream(open(WAV), 100, 300));
		assertEquals(8820, middle.length);
		// Sample 2205 is byte 4410, which is 100 ms in, the segment's first sample.
		assertEquals(sample(wav, 2205), sample(middle, 0));
		// An end of -1 reads to the end: 300 ms, or 13230 bytes.
		assertEquals(22050 - 8820, readAll(new SoundSegmentStream(open(WAV), 200, -1)).length);

		SoundSplicer splicer = new SoundSplicer();
		splicer.add(new SilenceStream(100));
		splicer.add(open(MP3));
		splicer.add(new SilenceStream(50));
		byte[] spliced = readAll(splicer);
		// At 176.4 bytes per ms, 100 ms is 17640 bytes, the MP3 is 88200 bytes and 50 ms is 8820
		// bytes.
		assertEquals(17640 + 88200 + 8820, spliced.length);
		byte[] mp3 = readAll(open(MP3));
		assertEquals(0, sample(spliced, 100));
		// The offset of 17640 / 2 skips the 8820 silent samples.
		assertEquals(sample(mp3, 1000), sample(spliced, 17640 / 2 + 1000));
		// reads are filled across the joins and through the resampler, even small ones
		splicer = new SoundSplicer();
		splicer.add(new SilenceStream(50));
		splicer.add(open(WAV));
		byte[] b = new byte[5000];
		// The join falls at byte 8820, inside the second read, and each read must still return the
		// full count.
		assertEquals(5000, splicer.read(b, 0, 5000));
		assertEquals(5000, splicer.read(b, 0, 5000));
		assertEquals(8, splicer.read(b, 0, 8));

		// 50 is half volume.
		VolumeScaleStream half = new VolumeScaleStream(open(MP3), 50);
		byte[] scaled = readAll(half);
		for (int i = 0; i < mp3.length / 2; i += 97) {
			assertEquals(sample(mp3, i) * 0.5f, sample(scaled, i), 1);
		}
	}

	@Test
	public void carrierRepeatsForever() throws IOException {
		byte[] wav = readAll(open(WAV));
		LoopingCarrierStream carrier = new LoopingCarrierStream(open(WAV));
		byte[] looped = new byte[wav.length * 3];
		int total = 0;
		while (total < looped.length) {
			// Each read continues from total until three copies of the WAV have been filled.
			total += carrier.read(looped, total, looped.length - total);
		}
		for (int i = 0; i < looped.length; i += 101) {
			// Every 101st byte must match the byte at the same position within one copy.
			assertEquals(wav[i % wav.length], looped[i]);
		}
	}

	@Test
	public void readAllStringDropsOnlyByteOrderMark() throws IOException {
		// A leading U+FEFF is dropped, and text without one comes back unchanged.
		assertEquals("{}", Util.readAllString(new ByteArrayInputStream("\uFEFF{}".getBytes("UTF-8"))));
		assertEquals("{}", Util.readAllString(new ByteArrayInputStream("{}".getBytes("UTF-8"))));
	}
}
