/*
 * Robolectric tests, run with native graphics, for the editor's waveform rows: a generated WAV and
 * the tone.mp3 resource each get their own row, the rows draw, the row menu removes a track, and
 * an unsupported extension is rejected. setUp marks five guide keys as shown so that no guide
 * overlay covers the rows or catches the taps. open() does not wait, because each test waits for
 * its own condition through RingEditActivityTest.waitUntil.
 */
package com.alnoto.walle.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;

import com.alnoto.walle.R;
import com.alnoto.walle.sound.SoundFileTest;
import com.alnoto.walle.widget.WaveformView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;

import standin.HostStandIns;

/** The waveform rows as the editor shows and drives them. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WaveformEditorTest {
	private File dir;

	@Before
	public void setUp() {
		HostStandIns.register();
		dir = RuntimeEnvironment.getApplication().getFilesDir();
		new AppSettings(RuntimeEnvironment.getApplication()).setGuideShown("my_music_button_guide_showed")
				.setGuideShown("add_track_guide_showed").setGuideShown("move_track_guide_showed")
				.setGuideShown("expand_track_guide_showed").setGuideShown("track_option_guide_showed").commit();
	}

	private RingEditActivity open(String path) {
		Intent intent = new Intent(Intent.ACTION_EDIT, Uri.parse(path)).putExtra("track_type", 0);
		return Robolectric.buildActivity(RingEditActivity.class, intent).setup().get();
	}

	@Test
	public void wavAndMp3ShowAsTwoRowsAndTheMenuRemovesOne() throws Exception {
		final RingEditActivity a = open(SoundFileTest.writeWav(new File(dir, "long.wav"), 4000, 5, 35).getPath());
		RingEditActivityTest.waitUntil(() -> a.tracks.size() == 1);
		File mp3 = SoundFileTest.copyResource("tone.mp3", dir);
		// Delivers the add-track result directly with request code 3, as the picker would return
		// it.
		a.onActivityResult(3, Activity.RESULT_OK, new Intent().setData(Uri.parse(mp3.getPath())).putExtra("track_type", 2));
		RingEditActivityTest.waitUntil(() -> a.tracks.size() == 2);
		for (int i = 0; i < 2; i++) {
			assertTrue(((ViewGroup) a.waveform.getChildAt(i)).getChildAt(0) instanceof WaveformView);
		}
		// The third row stays empty because only two tracks are open.
		assertEquals(0, ((ViewGroup) a.waveform.getChildAt(2)).getChildCount());
		((SeekBar) a.findViewById(R.id.volume1)).setProgress(100);
		((SeekBar) a.findViewById(R.id.volume2)).setProgress(100);
		// Idles so the progress changes settle, then draws the whole window into a bitmap so the
		// rows' drawing code runs. No pixels are checked.
		shadowOf(Looper.getMainLooper()).idle();
		View root = a.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));

		// remove the MP3 through its row's menu
		tap(a, 100, 112);
		// The tap at (100, 112) opens the MP3 row's popup, and its remove item drops that track.
		shadowOf(a.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.track_remove).performClick();
		assertEquals(1, a.tracks.size());
		// Removal shrinks both tracks and trackPaths.
		assertEquals(1, a.trackPaths.size());
	}

	private static void tap(RingEditActivity a, float x, float y) {
		for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
			// Sends a down and then an up event, idling after each so the click handlers posted by
			// the views run.
			a.waveform.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, y, 0));
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	@Test
	public void unsupportedExtensionShowsTheErrorAndAddsNoTrack() throws Exception {
		// WAV content saved as clip.ogg is refused by its extension, and the message ends with "
		// ogg".
		final RingEditActivity a = open(SoundFileTest.writeWav(new File(dir, "clip.ogg"), 4000, 0, 1).getPath());
		RingEditActivityTest.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertEquals(a.getString(R.string.bad_extension_error) + " ogg",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// The rejected file leaves no track and an empty first row.
		assertEquals(0, a.tracks.size());
		assertEquals(0, ((ViewGroup) a.waveform.getChildAt(0)).getChildCount());
	}
}
