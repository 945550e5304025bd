/*
 * Runs MagicSoundActivity on a one-second WAV tone in the app's external files folder. It checks
 * the effect grid, custom sliders, accept in pick and home mode, re-recording and sharing. A
 * Robolectric listener appends every PCM buffer any AudioTrack receives to played, so tests
 * compare effects by the length and content of those bytes. waitFor polls a condition while idling
 * the main looper, and open waits for the effect list to load before a test touches it.
 */
package com.alnoto.walle.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import standin.HostStandIns;
import com.alnoto.walle.R;
import com.alnoto.walle.WalleApplication;
import com.alnoto.walle.effect.EffectParamInfo;
import com.alnoto.walle.io.SoundAssetLoader;
import com.alnoto.walle.io.SoundInputStream;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowDialog;

/** The voice changer on a WAV recording made here: effects, custom sliders, accept, save, re-record, share. */
@RunWith(RobolectricTestRunner.class)
public class MagicSoundActivityTest {
    /**
     * Used under its own lock because the listener may write while a test resets or reads it.
     */
    private final ByteArrayOutputStream played = new ByteArrayOutputStream();
    private File wav;

    @Before
    public void setUp() throws Exception {
        HostStandIns.register();
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> {
            synchronized (played) {
                played.write(data, 0, data.length);
            }
        });
        wav = writeTone(new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "voice.wav"));
    }

    /** 1 s of a 440 Hz tone, mono 44100 Hz 16-bit WAV. */
    static File writeTone(File file) throws Exception {
        int samples = 44100;
        // A 44-byte header plus two bytes per sample: 44100 samples give 88200 data bytes and an
        // 88244-byte file.
        java.nio.ByteBuffer b = java.nio.ByteBuffer.allocate(44 + samples * 2).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        // Standard little-endian PCM header: RIFF size 36 + data size, a 16-byte fmt chunk, format
        // 1, one channel, 44100 Hz, byte rate 88200 (44100 × 2), block align 2, 16 bits.
        b.put("RIFF".getBytes()).putInt(36 + samples * 2).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1)
                .putShort((short) 1).putInt(44100).putInt(88200).putShort((short) 2).putShort((short) 16)
                .put("data".getBytes()).putInt(samples * 2);
        for (int i = 0; i < samples; i++) {
            b.putShort((short) (8000 * Math.sin(2 * Math.PI * 440 * i / 44100)));
        }
        // Files.write truncates an existing file, so the tone can be rewritten in place.
        return Files.write(file.toPath(), b.array()).toFile();
    }

    private Intent voice(String action) {
        return new Intent(action).setData(Uri.parse(wav.getPath()));
    }

    static void waitFor(Callable<Boolean> done) throws Exception {
        // Polls every 20 ms for up to 30 s, idling the main looper between checks so posted
        // callbacks can make the condition true.
        long end = System.currentTimeMillis() + 30000;
        while (!done.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    static MagicSoundActivity open(Intent intent) throws Exception {
        intent.setClass(RuntimeEnvironment.getApplication(), MagicSoundActivity.class);
        MagicSoundActivity a = Robolectric.buildActivity(MagicSoundActivity.class, intent).setup().get();
        // The effect list fills after setup returns, so an empty adapter means loading is still
        // under way.
        waitFor(() -> a.effectAdapter.getCount() > 0);
        return a;
    }

    static int indexOf(MagicSoundActivity a, String name) {
        for (int i = 0; i < a.effectAdapter.getCount(); i++) {
            if (((EffectParamInfo) a.effectAdapter.getItem(i)).mName.equals(name)) {
                return i;
            }
        }
        throw new AssertionError(name);
    }

    /** Taps the effect; returns the PCM played until its end. */
    private byte[] play(MagicSoundActivity a, String name) throws Exception {
        int index = indexOf(a, name);
        synchronized (played) {
            played.reset();
        }
        a.gridView.performItemClick(null, index, index);
        assertEquals(index, a.selectedEffect);
        // Advances the main looper clock by 600 ms so delayed work before playback runs, then
        // waits for isPlaying to fall back to false.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        waitFor(() -> !a.isPlaying);
        synchronized (played) {
            return played.toByteArray();
        }
    }

    @Test
    public void gridHoldsBundledEffectsAndTwoEffectsPlayDifferently() throws Exception {
        MagicSoundActivity a = open(voice(null));
        // Each bundled effectParam*.jar asset must appear in the grid, no more and no fewer.
        long bundled = Arrays.stream(a.getAssets().list("")).filter(n -> n.matches("effectParam.*\\.jar")).count();
        assertEquals(bundled, a.effectAdapter.getCount());
        byte[] reverse = play(a, "reverse");
        byte[] echo = play(a, "echo");
        // Reverse must play more than 44100 × 4 × 9 / 10 = 158760 bytes; echo must be longer and
        // differ from reverse over reverse's length.
        assertTrue(reverse.length > 44100 * 4 * 9 / 10);
        assertTrue(echo.length > reverse.length);
        assertFalse(Arrays.equals(reverse, Arrays.copyOf(echo, reverse.length)));
    }

    @Test
    public void customSlidersChangeTempoSpeedAndPitch() throws Exception {
        MagicSoundActivity a = open(voice(null));
        int plain = play(a, "custom").length;
        assertTrue(a.popupWindow.isShowing());
        View popup = a.popupWindow.getContentView();
        ((SeekBar) popup.findViewById(R.id.slider_tempo)).setProgress(190);
        ((SeekBar) popup.findViewById(R.id.slider_speed)).setProgress(100);
        ((SeekBar) popup.findViewById(R.id.slider_pitch)).setProgress(100);
        popup.findViewById(R.id.stepper_pitch_up).performClick();
        // After the sliders and one pitch-up step, the effect holds a rate change of 40 and a
        // pitch change of 6, shown as "6.0".
        assertEquals(40f, a.soundMagicEffect.getRateChange(), 0);
        assertEquals(6f, a.soundMagicEffect.getPitchChange(), 0);
        assertEquals("6.0", ((TextView) popup.findViewById(R.id.label_pitch)).getText().toString());
        // Worked ratio: 1.95 × 1.4 = 2.73, so a plain length of 200000 bytes expects about 73260,
        // within 16000 (8 % of plain).
        int faster = play(a, "custom").length;
        assertEquals(a.effectParams.tempoChange, a.soundMagicEffect.getTempoChange(), 0);
        // tempo +95 %, rate +40 %
        assertEquals(plain / (1.95 * 1.4), faster, plain * 0.08);
    }

    @Test
    public void acceptInPickModeHandsTheProcessedRecordingBack() throws Exception {
        // track_index must come back unchanged in the result.
        Intent pick = voice(Intent.ACTION_GET_CONTENT)
                .putExtra("keep_recording", true).putExtra("track_index", 2);
        MagicSoundActivity a = open(pick);
        int reverse = indexOf(a, "reverse");
        a.gridView.performItemClick(null, reverse, reverse);
        a.findViewById(R.id.action_bar_accept).performClick();
        waitFor(a::isFinishing);
        Intent result = shadowOf(a).getResultIntent();
        assertEquals(MagicSoundActivity.RESULT_OK, shadowOf(a).getResultCode());
        assertEquals(wav.getPath(), result.getStringExtra("origin_filename"));
        assertEquals(2, result.getIntExtra("track_index", -1));
        assertEquals(reverse, result.getIntExtra("effect_index", -1));
        // The data string, opened with SoundAssetLoader, must hold about 176400 bytes, give or
        // take 17640.
        assertTrue(new File(result.getStringExtra("extra_icon")).isFile());
        SoundInputStream mp3 = SoundAssetLoader.open(result.getDataString(), a);
        assertEquals(44100 * 4, mp3.available(), 44100 * 4 / 10);
    }

    @Test
    public void savingFromHomeWritesMp3InChosenFolderWithMediaStoreRow() throws Exception {
        MagicSoundActivity a = open(voice(null));
        a.findViewById(R.id.action_bar_accept).performClick();
        // Outside pick mode, accept opens SaveNameDialog instead of returning a result.
        SaveNameDialog dialog = (SaveNameDialog) ShadowDialog.getLatestDialog();
        ((TextView) dialog.findViewById(R.id.save_name)).setText("My voice");
        ((Spinner) dialog.findViewById(R.id.save_type)).setSelection(3);
        dialog.findViewById(R.id.save_button).performClick();
        // The expected name drops the space from "My voice" and sits in a folder named after the
        // package under the public ringtones directory.
        File mp3 = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RINGTONES),
                a.getPackageName() + "/Myvoice.mp3");
        String[] args = {mp3.getPath()};
        // Passes once the MediaStore row for that path exists with is_ringtone 1, the outcome
        // expected from save type position 3.
        waitFor(() -> {
            try (Cursor c = a.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, "_data=?", args, null)) {
                return c.moveToFirst() && c.getInt(c.getColumnIndexOrThrow("is_ringtone")) == 1;
            }
        });
        assertTrue(mp3.length() > 1000);
    }

    @Test
    public void reRecordCancelsToTheRecorderOrStartsItFromHome() throws Exception {
        MagicSoundActivity picked = open(voice(Intent.ACTION_GET_CONTENT));
        picked.findViewById(R.id.record_about).performClick();
        // In pick mode re-record only cancels: the result is RESULT_CANCELED and no recorder is
        // started.
        assertEquals(MagicSoundActivity.RESULT_CANCELED, shadowOf(picked).getResultCode());
        assertTrue(picked.isFinishing());
        assertNull(shadowOf(picked).getNextStartedActivity());

        writeTone(wav); // the re-record above deleted it
        MagicSoundActivity home = open(voice(null));
        home.findViewById(R.id.record_about).performClick();
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(SoundRecorder.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("start_from_home", false));
    }

    @Test
    public void shareSendsTheProcessedFileToWeChat() throws Exception {
        // The static flag is on only while the activity is built, so the share button exists, then
        // off again so other tests start with it off.
        WalleApplication.wechatEnabled = true;
        MagicSoundActivity a = open(voice(null));
        WalleApplication.wechatEnabled = false;
        View share = a.findViewById(R.id.action_bar_share);
        assertEquals(View.VISIBLE, share.getVisibility());
        share.performClick();
        // A one-element array lets the lambda keep the intent it found.
        Intent[] sent = new Intent[1];
        waitFor(() -> (sent[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        assertEquals("com.tencent.mm", sent[0].getPackage());
    }
}
