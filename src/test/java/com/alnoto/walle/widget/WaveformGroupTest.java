package com.alnoto.walle.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.PopupWindow;
import android.widget.SeekBar;

import com.alnoto.walle.R;
import com.alnoto.walle.app.AssetCopier;
import com.alnoto.walle.sound.SoundFile;
import com.alnoto.walle.sound.SoundFileTest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WaveformGroupTest {
	private Activity activity;
	private WaveformGroup group;
	private final List<String> calls = new ArrayList<String>();

	@Before
	public void setUp() {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		group = new WaveformGroup(activity, null);
		group.setOrientation(WaveformGroup.VERTICAL);
		group.setPadding(0, 30, 0, 40);
		for (int i = 0; i < 4; i++) {
			group.addView(new FrameLayout(activity), new WaveformGroup.LayoutParams(-1, 60));
		}
		group.setListener(new Recorder());
		activity.setContentView(group, new FrameLayout.LayoutParams(320, 400));
		idle();
	}

	private void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void guidesSeen() {
		new AssetCopier(activity).setGuideShown("move_track_guide_showed").setGuideShown("expand_track_guide_showed")
				.setGuideShown("track_option_guide_showed").setGuideShown("filter_switch_guide_showed").commit();
	}

	private SoundFile wav(int silent, int loud) throws Exception {
		File file = SoundFileTest.writeWav(new File(activity.getCacheDir(), "t" + silent + loud + ".wav"), 4000, silent, loud);
		return SoundFile.load(file.getPath(), null, activity);
	}

	private void touch(int action, float x, float y) {
		group.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, y, 0));
		idle();
	}

	private void tap(float x, float y) {
		touch(MotionEvent.ACTION_DOWN, x, y);
		touch(MotionEvent.ACTION_UP, x, y);
	}

	private int rowY(int row) {
		return 30 + 60 * row + 30;
	}

	/** Length of the waveform line's lower half at column x of a row, in pixels of the track's colour. */
	private int lineHeight(Bitmap bitmap, int x, int row, int color) {
		int count = 0;
		for (int y = rowY(row); y < rowY(row) + 30; y++) {
			count += bitmap.getPixel(x, y) == color ? 1 : 0;
		}
		return count;
	}

	@Test
	public void twoTracksShowAsRowsShapedLikeTheirAudio() throws Exception {
		guidesSeen();
		group.addTrack(wav(2, 3), 0, null);
		File mp3 = SoundFileTest.copyResource("tone.mp3", activity.getCacheDir());
		group.addTrack(SoundFile.load(mp3.getPath(), null, activity), 1, null);
		group.refreshLayout();
		int inset = group.getHandleInset();
		group.setSelection(0, group.getMaxEnd(), inset);
		idle();
		assertEquals(2, group.trackViews.size());
		assertEquals(group.trackViews.get(1), ((FrameLayout) group.getChildAt(1)).getChildAt(0));
		Bitmap bitmap = Bitmap.createBitmap(320, 400, Bitmap.Config.ARGB_8888);
		group.draw(new Canvas(bitmap));
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, new FileOutputStream("/tmp/waveform-group.png"));
		int song = activity.getResources().getColor(R.color.track_song);
		int recording = activity.getResources().getColor(R.color.track_recording);
		// column x shows the time (x - handle column) * seconds per pixel
		int perSecond = group.secondsToPosition(1);
		int x0 = -inset;
		assertTrue(lineHeight(bitmap, x0 + perSecond, 0, song) <= 1);
		assertTrue(lineHeight(bitmap, x0 + perSecond * 3, 0, song) > 20);
		assertTrue(lineHeight(bitmap, x0 + perSecond / 2, 1, recording) > 15);
		assertTrue(lineHeight(bitmap, x0 + perSecond * 3 / 2, 1, recording) <= 2);
		assertTrue(lineHeight(bitmap, x0 + perSecond * 5 / 2, 1, recording) > 15);
	}

	@Test
	public void tapOpensTheTrackMenuWithVolumePreviewAndRemove() throws Exception {
		guidesSeen();
		group.addTrack(wav(0, 10), 0, null);
		group.addTrack(wav(0, 5), 2, null);
		idle();
		WaveformView second = group.trackViews.get(1);
		tap(100, rowY(1));
		assertTrue(group.trackMenu.isShowing());
		assertTrue(second.isSelected());
		View menu = group.trackMenu.getContentView();
		SeekBar volume = (SeekBar) menu.findViewById(R.id.track_volume);
		assertEquals(volume.getMax(), volume.getProgress());
		shadowOf(volume).getOnSeekBarChangeListener().onProgressChanged(volume, volume.getMax() * 2 / 5, true);
		assertEquals(0.4f, group.getTrackVolumeAt(1), 0.001f);
		assertEquals(1f, group.getTrackVolumeAt(0), 0f);
		menu.findViewById(R.id.track_toggle).performClick();
		menu.findViewById(R.id.track_remove).performClick();
		assertTrue(calls.containsAll(Arrays.asList("volume 1", "preview 1", "removed 1")));
		assertEquals(1, group.trackViews.size());
		assertNull(group.selectedView);
		assertEquals(0, ((FrameLayout) group.getChildAt(1)).getChildCount());
		// a tap on the remaining track's handle reports it
		tap(10, rowY(0));
		assertTrue(calls.contains("handle 0"));
	}

	@Test
	public void draggingMovesOnlyTheSelectedTrack() throws Exception {
		guidesSeen();
		group.addTrack(wav(0, 5), 0, null);
		idle();
		touch(MotionEvent.ACTION_DOWN, 100, rowY(0));
		touch(MotionEvent.ACTION_MOVE, 175, rowY(0));
		touch(MotionEvent.ACTION_UP, 175, rowY(0));
		assertEquals(0, group.getTrackOffsetAt(0));
		assertTrue(calls.contains("move"));
		tap(100, rowY(0));
		touch(MotionEvent.ACTION_DOWN, 100, rowY(0));
		touch(MotionEvent.ACTION_MOVE, 175, rowY(0));
		touch(MotionEvent.ACTION_UP, 175, rowY(0));
		assertEquals((int) (75 * group.pixelsToMillis(1)), group.getTrackOffsetAt(0));
		assertEquals(group.secondsToPosition(group.getTrackOffsetAt(0) + 5), group.getMaxEnd());
	}

	private void pinch(float fromSpan, float toSpan) {
		long t = SystemClock.uptimeMillis();
		MotionEvent.PointerProperties[] props = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
		props[1].id = 1;
		for (int i = 0; i <= 7; i++) {
			int action = i == 0 ? MotionEvent.ACTION_DOWN : i == 1 ? MotionEvent.ACTION_POINTER_DOWN | (1 << 8)
					: i == 7 ? MotionEvent.ACTION_POINTER_UP | (1 << 8) : MotionEvent.ACTION_MOVE;
			float span = fromSpan + (toSpan - fromSpan) * Math.max(0, Math.min(5, i - 1)) / 5;
			MotionEvent.PointerCoords[] coords = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
			coords[0].x = 160 - span / 2;
			coords[1].x = 160 + span / 2;
			coords[0].y = coords[1].y = 5;
			group.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, action, i == 0 ? 1 : 2, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
		}
		idle();
	}

	@Test
	public void pinchZoomsOutToFitLongTracksAndSpreadZoomsBackIn() throws Exception {
		guidesSeen();
		group.addTrack(wav(0, 50), 0, null);
		idle();
		int fullEnd = group.getMaxEnd(); System.err.println("MINSPAN " + android.view.ViewConfiguration.get(activity).getScaledMinimumScalingSpan() + " slop " + android.view.ViewConfiguration.get(activity).getScaledTouchSlop());
		int visible = 320 + group.getHandleInset();
		assertTrue(fullEnd > visible);
		pinch(300, 180);
		assertEquals(1, group.getZoomLevel());
		assertTrue(group.getMaxEnd() <= visible && group.getMaxEnd() > visible - 3);
		assertEquals(50, group.pixelsToMillis(group.getMaxEnd()), 0.5);
		pinch(180, 300);
		assertEquals(0, group.getZoomLevel());
		assertEquals(fullEnd, group.getMaxEnd());
	}

	@Test
	public void firstTapShowsTheMoveGuideThenTheMenu() throws Exception {
		new AssetCopier(activity).setGuideShown("expand_track_guide_showed").setGuideShown("track_option_guide_showed").commit();
		group.addTrack(wav(0, 5), 0, null);
		idle();
		tap(100, rowY(0));
		PopupWindow guide = shadowOf(activity.getApplication()).getLatestPopupWindow();
		assertTrue(guide.isShowing());
		assertNull(group.trackMenu);
		assertTrue(calls.contains("guide true"));
		guide.dismiss();
		idle();
		assertTrue(calls.contains("guide false"));
		assertNotNull(group.trackMenu);
		assertTrue(group.trackMenu.isShowing());
	}

	private class Recorder implements WaveformListener {
		public boolean isPreviewing(View view) {
			return calls.contains("preview " + group.trackViews.indexOf(view));
		}

		public void onTouchStart(View view, float x) {
		}

		public void onTouchMove(View view, float x) {
			calls.add("move");
		}

		public void onTouchUp(View view, float velocity) {
		}

		public void onSelected(View view, int x) {
		}

		public void onRemoved(View view, int trackIndex) {
			calls.add("removed " + trackIndex);
		}

		public void onTrackLimitChanged(boolean shown) {
			calls.add("guide " + shown);
		}

		public void onWaveformScrolled(View view, int trackIndex) {
			calls.add("handle " + trackIndex);
		}

		public void onWaveformIdle(View view, int trackIndex) {
			calls.add("preview " + trackIndex);
		}

		public void waveformDraw(View view) {
		}

		public void waveformTouchEnd(View view) {
		}

		public void waveformUpdate(View view) {
		}

		public void waveformVolumeChanged(View view) {
			calls.add("volume " + group.trackViews.indexOf(view));
		}

		public void waveformZoomIn(View view) {
			group.zoomIn();
		}

		public void waveformZoomOut(View view) {
			group.zoomOut();
		}
	}
}
