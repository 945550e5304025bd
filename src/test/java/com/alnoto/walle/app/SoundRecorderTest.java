/*
 * Robolectric tests that run SoundRecorder on a synthesized 440 Hz tone fed as microphone input.
 * They cover a recording added to the editor as a track, recording again after the voice changer
 * is cancelled, the hand-off when started from home, and the refusal when storage is full. setUp
 * installs an AudioRecordSource, and record() presses record, waits about 300 ms, idles the
 * looper, checks the remaining-time label, presses again, and returns the activity that was
 * started next, which is the voice changer.
 */
package com.alnoto.walle.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.Button;
import android.widget.TextView;

import standin.HostStandIns;
import com.alnoto.walle.R;
import com.alnoto.walle.io.SoundAssetLoader;
import com.alnoto.walle.io.SoundInputStream;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

/** The recorder fed a 440 Hz tone through Robolectric's AudioRecord source, from the editor and from home. */
@RunWith(RobolectricTestRunner.class)
public class SoundRecorderTest {
    /**
     * Running sample counter, kept across reads so the sine continues without a jump. JUnit makes
     * a new instance for each test, so each test starts at 0.
     */
    private long fed;

    @Before
    public void setUp() {
        HostStandIns.register();
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                // Writes 16-bit samples two bytes at a time. An odd last byte is left alone, and
                // fed advances once per sample.
                for (int i = 0; i + 1 < size; i += 2, fed++) {
                    short s = (short) (8000 * Math.sin(2 * Math.PI * 440 * fed / 44100));
                    // Low byte first, then high byte, which is little-endian PCM.
                    data[offset + i] = (byte) s;
                    data[offset + i + 1] = (byte) (s >> 8);
                }
                try {
                    // The short sleep paces the recording thread. An interrupt is re-flagged, not
                    // swallowed.
                    Thread.sleep(5);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                // Always reports the whole requested size as filled.
                return size;
            }
        });
    }

    /** Records about half a second, stops, and returns the intent that opened the voice changer. */
    private Intent record(SoundRecorder recorder) throws Exception {
        recorder.findViewById(R.id.voice_record_button).performClick();
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(((TextView) recorder.findViewById(R.id.voice_remaining_time)).getText().toString().contains(":"));
        recorder.findViewById(R.id.voice_record_button).performClick();
        return shadowOf(recorder).getNextStartedActivity();
    }

    @Test
    public void editorAddsRecordedVoiceAsRecordingTrack() throws Exception {
        RingEditActivity editor = Robolectric.buildActivity(RingEditActivity.class).setup().get();
        editor.findViewById(R.id.add_track).performClick();
        // Item 1 of the add-track list opens the recorder for result with request code 3.
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 1, 1);
        ShadowActivity.IntentForResult toRecorder = shadowOf(editor).getNextStartedActivityForResult();
        assertEquals(3, toRecorder.requestCode);
        SoundRecorder recorder = Robolectric.buildActivity(SoundRecorder.class, toRecorder.intent).setup().get();

        Intent toChanger = record(recorder);
        assertEquals(Intent.ACTION_GET_CONTENT, toChanger.getAction());
        SoundInputStream wav = SoundAssetLoader.open(toChanger.getDataString(), recorder);
        assertEquals(1, wav.getParam().channels);
        assertEquals(44100, wav.getParam().sampleRate);
        short[] samples = new short[2000];
        wav.read(samples);
        // Sample 1000 of the file equals the source formula at fed = 1000, to within 2, so the WAV
        // holds the fed samples from the first one onward.
        assertEquals(8000 * Math.sin(2 * Math.PI * 440 * 1000 / 44100), samples[1000], 2);

        // Picking the echo effect and accepting finishes the changer. Its result, passed back to
        // the recorder, makes the recorder finish with track_type 1.
        MagicSoundActivity changer = MagicSoundActivityTest.open(toChanger);
        int echo = MagicSoundActivityTest.indexOf(changer, "echo");
        changer.gridView.performItemClick(null, echo, echo);
        changer.findViewById(R.id.action_bar_accept).performClick();
        MagicSoundActivityTest.waitFor(changer::isFinishing);
        shadowOf(recorder).receiveResult(toChanger, Activity.RESULT_OK, shadowOf(changer).getResultIntent());
        assertTrue(recorder.isFinishing());
        Intent result = shadowOf(recorder).getResultIntent();
        assertEquals(1, result.getIntExtra("track_type", -1));

        // The recorder's result reaches the editor, which adds the path to trackPaths with type 1.
        shadowOf(editor).receiveResult(toRecorder.intent, Activity.RESULT_OK, result);
        MagicSoundActivityTest.waitFor(() -> editor.trackPaths.size() == 1);
        assertEquals(result.getDataString(), editor.trackPaths.get(0));
        assertEquals(1, ((Integer) editor.trackTypes.get(0)).intValue());
    }

    @Test
    public void cancelledVoiceChangerRecordsAgain() throws Exception {
        SoundRecorder recorder = Robolectric.buildActivity(SoundRecorder.class, new Intent(Intent.ACTION_GET_CONTENT)).setup().get();
        Intent toChanger = record(recorder);
        // A cancelled changer leaves the recorder open, and the stop label shows that it is
        // recording again.
        shadowOf(recorder).receiveResult(toChanger, Activity.RESULT_CANCELED, null);
        assertFalse(recorder.isFinishing());
        Button button = recorder.findViewById(R.id.voice_record_button);
        assertEquals(recorder.getString(R.string.voice_recorder_stop), button.getText().toString());
        Thread.sleep(200);
        button.performClick();
        Intent again = shadowOf(recorder).getNextStartedActivity();
        assertNotEquals(toChanger.getDataString(), again.getDataString());
        // The second recording is a new file longer than a 44-byte WAV header, so it holds audio.
        assertTrue(new File(again.getDataString()).length() > 44);
    }

    @Test
    public void fromHomeHandsRecordingToVoiceChangerToSave() throws Exception {
        Intent home = new Intent().putExtra("start_from_home", true);
        SoundRecorder recorder = Robolectric.buildActivity(SoundRecorder.class, home).setup().get();
        Intent toChanger = record(recorder);
        // From home, the changer is started by class with no action, and the recorder finishes
        // itself.
        assertEquals(MagicSoundActivity.class.getName(), toChanger.getComponent().getClassName());
        assertNull(toChanger.getAction());
        assertTrue(recorder.isFinishing());
    }

    @Test
    public void noFreeSpaceRefusesToRecord() throws Exception {
        // With the StatFs stats reset, the recorder finds no free space and shows the no-space
        // toast instead of recording.
        ShadowStatFs.reset();
        SoundRecorder recorder = Robolectric.buildActivity(SoundRecorder.class).setup().get();
        recorder.findViewById(R.id.voice_record_button).performClick();
        assertEquals(recorder.getString(R.string.voice_recorder_no_space), ShadowToast.getTextOfLatestToast());
    }
}
