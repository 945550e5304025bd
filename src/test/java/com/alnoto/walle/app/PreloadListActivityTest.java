package com.alnoto.walle.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

import standin.HostStandIns;

@RunWith(RobolectricTestRunner.class)
public class PreloadListActivityTest {
    private PreloadListActivity activity;
    private ListView list;

    @Before
    public void setUp() {
        HostStandIns.register();
        // Every source the media player opens reports 4000 ms, giving previews a known length.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(4000, 0));
        activity = Robolectric.buildActivity(PreloadListActivity.class,
                new Intent().putExtra("track_added", new String[] {"asset://maracas.mp3"})).setup().get();
        list = (ListView) activity.findViewById(R.id.track_list);
        // A ListView creates row views only during layout; the exact 480 × 2000 size must hold all
        // ten rows as children.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2000);
    }

    @Test
    public void listsTheTenSamplesWithTheirLengths() {
        String[] titles = activity.getResources().getStringArray(R.array.preload_items);
        assertEquals(10, list.getAdapter().getCount());
        for (int i = 0; i < 10; i++) {
            View row = list.getChildAt(i);
            assertEquals(titles[i], ((TextView) row.findViewById(R.id.line1)).getText().toString());
            // The second line must equal the text in assetDurations at the same index.
            assertEquals(PreloadListActivity.assetDurations[i], ((TextView) row.findViewById(R.id.line2)).getText().toString());
            // Only the sample already in the editor cannot be picked again.
            assertEquals(i != 5, list.getAdapter().isEnabled(i));
        }
    }

    @Test
    public void playButtonPreviewsTheSampleAndStopsIt() {
        View play = list.getChildAt(3).findViewById(R.id.play);
        play.performClick();
        assertTrue(activity.mediaPlayer.isPlaying());
        // playingPosition holds the previewed row and becomes -1 once the second click stops it.
        assertEquals(3, activity.playingPosition);
        play.performClick();
        assertFalse(activity.mediaPlayer.isPlaying());
        assertEquals(-1, activity.playingPosition);
    }

    @Test
    public void pickedSampleIsLoadedIntoTheEditorAsNewTrack() throws Exception {
        list.performItemClick(list.getChildAt(9), 9, 9);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Intent picked = shadowOf(activity).getResultIntent();
        assertEquals("asset://woody latin bass1.mp3", picked.getDataString());
        // The pick hands back the sample's asset URI and track_type 2.
        assertEquals(2, picked.getIntExtra("track_type", -1));

        RingEditActivity editor = Robolectric.buildActivity(RingEditActivity.class).setup().get();
        // The editor loads the sample after this call returns, so the loop polls up to 1000 × 10
        // ms, about ten seconds.
        editor.onActivityResult(3, Activity.RESULT_OK, picked);
        for (int i = 0; i < 1000 && editor.tracks.isEmpty(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(1, editor.tracks.size());
        // The expected 8000 ms ± 100 differs from the 4000 ms given to the media player shadow, so
        // SoundFile measures it itself.
        assertEquals(8000, ((com.alnoto.walle.sound.SoundFile) editor.tracks.get(0)).getDurationMs(), 100);
    }
}
