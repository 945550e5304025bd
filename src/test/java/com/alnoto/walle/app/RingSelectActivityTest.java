/*
 * Robolectric tests for RingSelectActivity's song list, search, preview playback, and what a
 * chosen row does. setUp gives every MediaPlayer a 4000 ms duration, then copies the
 * tambourine.mp3 asset under five names and adds each to the audio media store with its title
 * through HostStandIns.addAudio. start() builds the activity and polls until the adapter fills. It
 * then measures and lays out the ListView at 480×1600 so that its rows exist as child views.
 * rowTitle offsets by the header count, so index 0 is the first song rather than the header.
 */
package com.alnoto.walle.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

import standin.HostStandIns;

@RunWith(RobolectricTestRunner.class)
public class RingSelectActivityTest {
    private String beta;

    @Before
    public void setUp() throws Exception {
        HostStandIns.register();
        // MediaInfo(4000, 0) means a 4000 ms duration and no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(4000, 0));
        File music = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC);
        beta = song(music, "beta.mp3", "beta");
        song(music, "Alpha.wav", "Alpha");
        song(music, "gamma.mp3", "gamma");
        // This file's title, aardvark, would sort first if it were listed, so "Alpha" in row 0
        // shows that the .ogg file is left out.
        song(music, "clip.ogg", "aardvark");
        // The title "abacus" would also sort first, so its absence shows that files under
        // espeak-data are skipped.
        song(new File(music, "espeak-data/scratch"), "speech.wav", "abacus");
    }

    // A real MP3 (a bundled sample) under the given name, listed in the media store.
    private static String song(File dir, String name, String title) throws Exception {
        dir.mkdirs();
        File file = new File(dir, name);
        // The bytes are always the MP3 asset, whatever the extension. Files.copy throws if the
        // target already exists.
        try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open("tambourine.mp3")) {
            Files.copy(in, file.toPath());
        }
        HostStandIns.addAudio(file.getPath(), title);
        return file.getPath();
    }

    private static RingSelectActivity start(Intent intent) throws Exception {
        RingSelectActivity activity = Robolectric.buildActivity(RingSelectActivity.class, intent).setup().get();
        // Waits up to about 5 seconds, idling the main looper each round, for the asynchronous
        // query to fill the adapter.
        for (int i = 0; i < 500 && activity.adapter.getCount() == 0; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        ListView list = activity.listView;
        // An unattached ListView creates no child rows until it is measured and laid out, and
        // getChildAt would return null.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 1600);
        return activity;
    }

    private static String rowTitle(RingSelectActivity activity, int index) {
        View row = activity.listView.getChildAt(index + activity.listView.getHeaderViewsCount());
        return ((TextView) row.findViewById(R.id.line1)).getText().toString();
    }

    @Test
    public void listsReadableSongsInTitleOrder() throws Exception {
        RingSelectActivity activity = start(new Intent().putExtra("start_from_home", true));
        // clip.ogg (not a sound file type) and the espeak scratch file are left out.
        assertEquals(3, activity.adapter.getCount());
        assertEquals("Alpha", rowTitle(activity, 0));
        assertEquals("beta", rowTitle(activity, 1));
        assertEquals("gamma", rowTitle(activity, 2));
    }

    @Test
    public void searchQueryFiltersRowsAndNamesItsRowUri() throws Exception {
        RingSelectActivity activity = start(new Intent());
        // "ET" matches only "beta", which shows that the search ignores case.
        Cursor cursor = activity.queryTracks("ET");
        assertEquals(1, cursor.getCount());
        cursor.moveToFirst();
        assertEquals(beta, cursor.getString(cursor.getColumnIndex("_data")));
        // The quoted column gives the volume's URI; with the row id it resolves to that row.
        String base = cursor.getString(cursor.getColumnIndex("\"" + MediaStore.Audio.Media.EXTERNAL_CONTENT_URI + "\""));
        // The volume URI plus "/" plus the row's _id gives a content URI whose title query returns
        // "beta".
        Uri item = Uri.parse(base + "/" + cursor.getString(cursor.getColumnIndex("_id")));
        Cursor row = activity.getContentResolver().query(item, new String[] {"title"}, null, null, null);
        assertTrue(row.moveToFirst());
        assertEquals("beta", row.getString(0));
        assertEquals(0, activity.queryTracks("nothing like it").getCount());
    }

    @Test
    public void playButtonStartsAndStopsPreview() throws Exception {
        RingSelectActivity activity = start(new Intent());
        // Child 2 is beta because child 0 is the header. playingPosition is 1, its index among the
        // songs alone.
        View play = activity.listView.getChildAt(2).findViewById(R.id.play);
        play.performClick();
        assertTrue(activity.mediaPlayer.isPlaying());
        assertEquals(1, activity.playingPosition);
        play.performClick();
        assertFalse(activity.mediaPlayer.isPlaying());
        assertEquals(-1, activity.playingPosition);
    }

    @Test
    public void fromHomeRowOpensEditorWithSongAndHeaderOpensEmptyEditor() throws Exception {
        RingSelectActivity activity = start(new Intent().putExtra("start_from_home", true));
        ListView list = activity.listView;
        // Position 2 counts the header, so it is beta. The editor opens with ACTION_EDIT on beta's
        // path, and the selector finishes.
        list.performItemClick(list.getChildAt(2), 2, 0);
        Intent editor = shadowOf(activity).getNextStartedActivity();
        assertEquals(RingEditActivity.class.getName(), editor.getComponent().getClassName());
        assertEquals(Intent.ACTION_EDIT, editor.getAction());
        assertEquals(beta, editor.getDataString());
        assertTrue(activity.isFinishing());

        activity = start(new Intent().putExtra("start_from_home", true));
        // Tapping the header's line1 opens the editor with no data.
        activity.listView.getChildAt(0).findViewById(R.id.line1).performClick();
        editor = shadowOf(activity).getNextStartedActivity();
        assertEquals(RingEditActivity.class.getName(), editor.getComponent().getClassName());
        assertNull(editor.getData());
    }

    @Test
    public void pickingForEditorReturnsSongAsTrackTypeZero() throws Exception {
        RingSelectActivity activity = start(new Intent(Intent.ACTION_GET_CONTENT)
                .putExtra("track_added", new String[] {beta}));
        ListView list = activity.listView;
        // A song already in the editor cannot be added again.
        assertFalse(list.getAdapter().isEnabled(2));
        // Position 3 is gamma. Picking it returns RESULT_OK with track_type 0 and gamma's path,
        // and the activity finishes.
        list.performItemClick(list.getChildAt(3), 3, 0);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals(0, result.getIntExtra("track_type", -1));
        assertTrue(result.getDataString().endsWith("/gamma.mp3"));
        assertTrue(activity.isFinishing());
    }
}
