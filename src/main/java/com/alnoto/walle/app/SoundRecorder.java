/*
 * A single button toggles recording. startRecording opens a WAV encoder and an AudioRecord and
 * starts a background thread (run) that copies microphone bytes into the encoder. Meanwhile
 * timeHandler ticks each second to show the remaining recording time. stopRecording clears the
 * volatile recording flag, waits for that thread to close the file, and passes the file path to
 * MagicSoundActivity. That flag is the only state the UI thread and the recording thread share, so
 * it has to be set before the thread starts and cleared before the join.
 */
package com.alnoto.walle.app;

import android.content.ComponentName;
import android.content.Intent;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.alnoto.walle.R;
import com.alnoto.walle.encoder.WavEncoder;
import com.alnoto.walle.io.SeekableOutputStream;
import com.alnoto.walle.io.SoundParams;

import java.io.File;
import java.io.IOException;

/**
 * Records the voice from the microphone into a WAV file, then opens the voice changer on it.
 * Started for a result (the editor's add-track), the changer's result goes back to the caller as a
 * recording track; a cancelled changer (re-record) records again. Started with start_from_home, the
 * recording is handed to the changer to be saved.
 */
public class SoundRecorder extends BaseActivity implements Runnable, Handler.Callback {
    /**
     * The AudioRecord and the WAV header both use this rate, so the rate the file declares matches
     * the bytes written into it.
     */
    private static final int SAMPLE_RATE = 44100;
    private boolean startFromHome;
    /**
     * Written on the UI thread and polled by the loop in run; volatile makes the loop see the
     * cleared value and end.
     */
    private volatile boolean recording;
    private File recordFile;
    private AudioRecord audioRecord;
    private WavEncoder encoder;
    private Thread recordThread;
    private final DiskSpaceMonitor diskSpaceMonitor = new DiskSpaceMonitor();
    private final Handler timeHandler = new Handler(this);
    private Button recordButton;
    private TextView remainingText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When the extra is absent the default is false, which means the activity was started for
        // a result and must return the take to its caller.
        startFromHome = getIntent().getBooleanExtra("start_from_home", false);
        setContentView(R.layout.voice_sound_recorder);
        recordButton = (Button) findViewById(R.id.voice_record_button);
        remainingText = (TextView) findViewById(R.id.voice_remaining_time);
    }

    public void onButtonClicked(View view) {
        if (recording) {
            stopRecording();
        } else {
            startRecording();
        }
    }

    private void startRecording() {
        // Checked before any file or recorder is created, so a full disk leaves nothing behind.
        if (!diskSpaceMonitor.hasFreeSpace()) {
            showMessage(R.string.voice_recorder_no_space);
            return;
        }
        // The millisecond timestamp gives each take its own file, so recording again after a
        // cancelled changer does not write over the previous take.
        recordFile = new File(getExternalFilesDir(null), "voice-" + System.currentTimeMillis() + ".wav");
        // The platform minimum may be small; the max below makes the buffer at least 8192 bytes,
        // about 93 ms at 88200 bytes per second (44100 mono 16-bit samples).
        int bufferSize = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        try {
            // One channel, SAMPLE_RATE Hz and 16 bits, matching the AudioRecord settings below.
            encoder = new WavEncoder(new SeekableOutputStream(recordFile.getPath()), new SoundParams((short) 1, SAMPLE_RATE, (short) 16));
            audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT, Math.max(bufferSize, 8192));
            audioRecord.startRecording();
        } catch (Exception e) {
            showError(e, R.string.voice_recorder_error);
            return;
        }
        // Must be true before the thread starts, or the loop in run would exit at once.
        recording = true;
        recordThread = new Thread(this, "sound-recorder");
        recordThread.start();
        // Prepared here, before the first timer message asks it for the remaining seconds.
        diskSpaceMonitor.reset();
        diskSpaceMonitor.useDefaultRate();
        recordButton.setText(R.string.voice_recorder_stop);
        // The first tick runs at once; handleMessage then re-posts itself every 1000 ms while
        // recording lasts.
        timeHandler.sendEmptyMessage(0);
    }

    /** Records on its own thread until recording is cleared, then closes the WAV file. */
    @Override
    public void run() {
        byte[] buffer = new byte[4096];
        try {
            while (recording) {
                // read can return 0 or a negative error code, and only positive counts reach the
                // encoder.
                int count = audioRecord.read(buffer, 0, buffer.length);
                if (count > 0) {
                    encoder.write(buffer, 0, count);
                }
            }
            encoder.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // These run outside the try, so the recorder is stopped and released even after a write
        // error.
        audioRecord.stop();
        audioRecord.release();
    }

    /** Shows the seconds left each second while recording, and stops when none are left. */
    @Override
    public boolean handleMessage(Message msg) {
        if (recording) {
            long seconds = diskSpaceMonitor.getRemainingSeconds();
            // The seconds are shown as minutes and seconds, e.g. 125 appears as 2 and 5.
            remainingText.setText(getString(R.string.voice_recorder_remaining, seconds / 60, seconds % 60));
            // Running out of time stops the recording the same way the button does, so the changer
            // opens on what was recorded.
            if (seconds <= 0) {
                stopRecording();
            } else {
                timeHandler.sendEmptyMessageDelayed(0, 1000);
            }
        }
        return true;
    }

    private void stopRecording() {
        recording = false;
        // Drops any pending tick; the recording check in handleMessage also covers a tick that is
        // already queued.
        timeHandler.removeMessages(0);
        try {
            // Waits until run has closed the WAV file, so the changer never opens a half-written
            // file.
            recordThread.join();
        } catch (InterruptedException e) {
            // Puts the interrupt flag back so callers further up can still see it.
            Thread.currentThread().interrupt();
        }
        recordButton.setText(R.string.voice_recorder_record);
        Intent intent = new Intent();
        // The Uri holds the plain file path of the take.
        intent.setData(Uri.parse(recordFile.getPath()));
        intent.setComponent(new ComponentName(getApplicationContext(), MagicSoundActivity.class));
        // From home, the changer takes over and this activity finishes. Otherwise the result comes
        // back through onActivityResult.
        if (startFromHome) {
            startActivity(intent);
            finish();
        } else {
            intent.setAction(Intent.ACTION_GET_CONTENT);
            // Request code 1 is not checked in onActivityResult.
            intent.putExtra("keep_recording", true);
            startActivityForResult(intent, 1);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK && data != null) {
            // The tag is added to the changer's own result intent, which then goes back unchanged
            // to this activity's caller.
            data.putExtra("track_type", 1);
            setResult(RESULT_OK, data);
            finish();
        } else if (resultCode == RESULT_CANCELED) {
            startRecording();
        }
    }

    @Override
    protected void onDestroy() {
        // Clearing the flag lets the recording thread's loop end if the activity goes away
        // mid-take.
        recording = false;
        super.onDestroy();
    }
}
