/*
 * Encodes the recording with the selected effect on a background thread. It opens the effect
 * stream, copies it into an MP3 encoder that writes outputPath, then passes fileName and the
 * output file to finishRecording.
 */
package com.alnoto.walle.app;

import com.alnoto.walle.R;
import com.alnoto.walle.encoder.SoundNativeEncoder;
import com.alnoto.walle.io.SoundInputStream;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Runs the selected effect over the recording and encodes the result as an MP3 to outputPath.
 */
final class EncodeThread extends Thread {
    EncodeThread(MagicSoundActivity magicSoundActivity, CharSequence name) {
        this.activity = magicSoundActivity;
        this.fileName = name;
    }

    final MagicSoundActivity activity;
    final CharSequence fileName;

    @Override
    public final void run() {
        try {
            SoundInputStream in = StartPlaybackTask.openEffectStream(this.activity);
            SoundNativeEncoder encoder = new SoundNativeEncoder(new FileOutputStream(this.activity.outputPath), in.getParam(), "mp3");
            byte[] buffer = new byte[8192];
            int count;
            // read returns -1 at end of stream, and each chunk is written with exactly the count
            // that was read.
            while ((count = in.read(buffer, 0, buffer.length)) != -1) {
                encoder.write(buffer, 0, count);
            }
            encoder.close();
            in.close();
            // Both the encoder and the input are closed before the file is handed on.
            this.activity.finishRecording(this.fileName, new File(this.activity.outputPath));
        } catch (final Exception e) {
            e.printStackTrace();
            this.activity.processingDialog.dismiss();
            // This code runs off the UI thread, so the error dialog is posted through mHandler
            // rather than shown directly.
            this.activity.mHandler.post(new Runnable() {
                @Override
                public void run() {
                    activity.showError(e, R.string.save_error);
                }
            });
        }
    }
}
