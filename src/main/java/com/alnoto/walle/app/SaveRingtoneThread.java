/*
 * Background thread that renders the edited tracks into one output file. It builds an AudioSegment
 * per track from trackPaths and the waveform's per-track offset, volume and duration, gives the
 * editor the selected range and fades, then saves with a SaveProgressListener that finishes the
 * save on completion. A track-building failure or a save failure dismisses the progress dialog and
 * posts a ShowSaveExceptionTask, which clears sharingToWeixin. A save call that returns normally
 * is followed by analytics events.
 */
package com.alnoto.walle.app;

import com.umeng.a.a_2;
import com.alnoto.walle.editor.AudioSegment;
import com.alnoto.walle.editor.RingtoneEditor;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

final class SaveRingtoneThread extends Thread {
    /**
     * startOffsetSecs may be fractional, while durationSecs is whole seconds.
     */
    SaveRingtoneThread(RingEditActivity ringEditActivity, double startOffsetSecs, int durationSecs, CharSequence title) {
        this.activity = ringEditActivity;
        this.startSeconds = startOffsetSecs;
        this.durationSeconds = durationSecs;
        this.outputTitle = title;
    }

    final CharSequence outputTitle;
    final RingEditActivity activity;
    final double startSeconds;
    final int durationSeconds;

    @Override
    public final void run() {
        // The share path is used when sharingToWeixin is set; the same choice is made again for save.
        File outputFile = new File(this.activity.sharingToWeixin ? this.activity.wechatFilePath : this.activity.outputPath);
        RingtoneEditor editor = new RingtoneEditor();
        Exception failure = null;
        try {
            // Tracks are read in index order, so the waveform's i-th offset, volume and duration
            // must belong to the i-th path.
            for (int i = 0; i < this.activity.trackPaths.size(); i++) {
                AudioSegment track = new AudioSegment((String) this.activity.trackPaths.get(i), this.activity.waveform.getTrackOffsetAt(i), this.activity.getApplicationContext());
                track.setVolume(this.activity.waveform.getTrackVolumeAt(i));
                track.setDuration(this.activity.waveform.getTrackDurationAt(i) * 1000);
                editor.addSegment(track);
            }
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            failure = e;
        } catch (SecurityException e) {
            e.printStackTrace();
            failure = e;
        } catch (IllegalStateException e) {
            e.printStackTrace();
            failure = e;
        } catch (IOException e) {
            e.printStackTrace();
            failure = e;
        }
        // A track that cannot be read stops the save, reported as a save exception is.
        if (failure != null) {
            // Returning here means the editor is never given a range or told to save.
            this.activity.progressDialog.dismiss();
            this.activity.mHandler.post(new ShowSaveExceptionTask(this, failure));
            return;
        }
        // Seconds become milliseconds: a 12.3456 s start gives 12345 ms, truncating below a
        // millisecond, and a 30 s duration gives 30000.
        editor.setRange((int) (this.startSeconds * 1000.0d), this.durationSeconds * 1000);
        editor.setFadeTimes(this.activity.fadeInSeconds, this.activity.fadeOutSeconds);
        // The listener gets the same outputFile chosen above, so it must match the path passed to
        // save.
        editor.setProgressListener(new SaveProgressListener(this, outputFile));
        try {
            editor.save(this.activity.sharingToWeixin ? this.activity.wechatFilePath : this.activity.outputPath, this.activity.defaultExt);
            // Report the save parameters and the saved tracks as analytics events
            HashMap<String, String> map = new HashMap<>();
            // Values are stored as strings; the start keeps its double form, e.g. 1.5 s gives
            // 1500.0.
            map.put("start", this.startSeconds * 1000.0d + "");
            map.put("duration", (this.durationSeconds * 1000) + "");
            map.put("fadeIn", (this.activity.fadeInSeconds * 1000) + "");
            map.put("fadeOut", (this.activity.fadeOutSeconds * 1000) + "");
            map.put("fileCount", this.activity.trackPaths.size() + "");
            map.put("saveToShare", this.activity.sharingToWeixin + "");
            a_2.a(this.activity, "do_save", map);
            // Each saved mode value indexes trackTypeNames and must be within its bounds.
            for (int i = 0; i < this.activity.trackTypes.size(); i++) {
                a_2.a(this.activity, "save_track", RingEditActivity.trackTypeNames[(Integer) this.activity.trackTypes.get(i)]);
            }
        } catch (Exception e) {
            // Any exception from save or the analytics calls takes the same path as a track
            // failure.
            this.activity.progressDialog.dismiss();
            this.activity.mHandler.post(new ShowSaveExceptionTask(this, e));
        }
    }
}
