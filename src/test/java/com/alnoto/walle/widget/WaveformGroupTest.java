/*
 * Drives a WaveformGroup in a Robolectric activity with four 60 px rows, 30 px top padding and 40
 * px bottom padding. A dynamic proxy records each listener call as a "name argument" string. Tests
 * draw rows into a bitmap and count track-coloured pixels, simulate taps, drags and pinches, work
 * the track popup menu, check that the move guide comes first, and feed touches and keys to a
 * MarkerView. Guide flags in AppSettings decide whether a guide popup appears before the menu.
 * setUp marks two of them, and guidesSeen marks the move guide.
 */
package com.alnoto.walle.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.PopupWindow;
import android.widget.SeekBar;

import com.alnoto.walle.R;
import com.alnoto.walle.app.AppSettings;
import com.alnoto.walle.sound.SoundFile;
import com.alnoto.walle.sound.SoundFileTest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.lang.reflect.Proxy;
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
			// Four fixed rows. The second argument of addTrack picks the row.
			group.addView(new FrameLayout(activity), new WaveformGroup.LayoutParams(WaveformGroup.LayoutParams.MATCH_PARENT, 60));
		}
		// records "callback index" (index of the row argument, or the int argument); zooms as the editor does
		group.setListener((WaveformListener) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{WaveformListener.class},
				(proxy, method, args) -> {
					String name = method.getName();
					Object last = args[args.length - 1];
					// Example: a view argument at index 1 with no int or boolean last argument is
					// recorded as "onRemoved 1".
					calls.add(name + " " + (last instanceof Integer || last instanceof Boolean ? last : args[0] instanceof WaveformView ? group.trackViews.indexOf(args[0]) : ""));
					if (name.startsWith("waveformZoom")) {
						// Zoom callbacks zoom the group, as the editor does.
						if (name.endsWith("In")) group.zoomIn(); else group.zoomOut();
					}
					// isPreviewing answers true once preview has been toggled on row 1. Every
					// other call returns null.
					return name.equals("isPreviewing") ? calls.contains("onPreviewToggled 1") : null;
				}));
		activity.setContentView(group, new FrameLayout.LayoutParams(320, 400));
		// The expand and option guides are pre-marked, so only the move guide can still appear.
		new AppSettings(activity).setGuideShown("expand_track_guide_showed").setGuideShown("track_option_guide_showed").commit();
		idle();
	}

	private void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void guidesSeen() {
		new AppSettings(activity).setGuideShown("move_track_guide_showed").commit();
	}

	private SoundFile wav(int silent, int loud) throws Exception {
		// The file name comes from the two second counts, at 4000 Hz.
		File file = SoundFileTest.writeWav(new File(activity.getCacheDir(), "t" + silent + loud + ".wav"), 4000, silent, loud);
		return SoundFile.load(file.getPath(), () -> true, activity);
	}

	/** A touch on a row from x to x2: a tap when they are equal. */
	private void drag(float x, float x2, int row) {
		// DOWN at x, then MOVE and UP at x2, with the looper idled before each event.
		for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP}) {
			idle();
			float at = action == MotionEvent.ACTION_DOWN ? x : x2;
			// y = 60 + 60 * row is the row's vertical middle, given 30 px of top padding.
			group.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, at, 60 + 60 * row, 0));
		}
		idle();
	}

	/** The waveform's height at column x: pixels of the track's colour in the row's lower half. */
	private int level(Bitmap bitmap, int x, int row, int colorRes) {
		int count = 0;
		// From the row's middle to 30 px below it, which is its lower half.
		for (int y = 60 + 60 * row; y < 90 + 60 * row; y++) {
			// Only exact colour matches count.
			count += bitmap.getPixel(x, y) == activity.getResources().getColor(colorRes) ? 1 : 0;
		}
		return count;
	}

	@Test
	public void rowsAreShapedLikeTheirAudio() throws Exception {
		// Row 0: 2 s of silence, then 3 s of square wave. Row 1: the tone, silence, tone MP3.
		group.addTrack(wav(2, 3), 0, null);
		File mp3 = SoundFileTest.copyResource("tone.mp3", activity.getCacheDir());
		group.addTrack(SoundFile.load(mp3.getPath(), () -> true, activity), 1, null);
		// Column x0 is timeline zero, so x0 + second is 1 s in.
		int x0 = -group.getHandleInset();
		group.setSelection(0, group.getMaxEnd(), -x0);
		idle();
		Bitmap bitmap = Bitmap.createBitmap(320, 400, Bitmap.Config.ARGB_8888);
		group.draw(new Canvas(bitmap));
		int second = group.secondsToPosition(1);
		// At 1 s row 0 is silent, and at 3 s it is loud.
		assertTrue(level(bitmap, x0 + second, 0, R.color.track_song) <= 1);
		assertTrue(level(bitmap, x0 + second * 3, 0, R.color.track_song) > 20);
		assertTrue(level(bitmap, x0 + 6, 1, R.color.track_recording) > 15); // right of the start marker
		// At 1.5 s the MP3 is in its silent part.
		assertTrue(level(bitmap, x0 + second * 3 / 2, 1, R.color.track_recording) <= 2);
		assertTrue(level(bitmap, x0 + second * 5 / 2, 1, R.color.track_recording) > 15);
	}

	@Test
	public void trackMenuSetsVolumePreviewsAndRemoves() throws Exception {
		guidesSeen();
		group.addTrack(wav(0, 10), 0, null);
		group.addTrack(wav(0, 5), 2, null);
		// With the guides seen, a tap on row 1 selects that track and opens the menu.
		drag(100, 100, 1);
		assertTrue(group.trackMenu.isShowing());
		assertTrue(group.trackViews.get(1).isSelected());
		View menu = group.trackMenu.getContentView();
		SeekBar volume = (SeekBar) menu.findViewById(R.id.track_volume);
		assertEquals(volume.getMax(), volume.getProgress());
		// The listener is called directly with fromUser true. 2/5 of the maximum gives volume 0.4.
		shadowOf(volume).getOnSeekBarChangeListener().onProgressChanged(volume, volume.getMax() * 2 / 5, true);
		assertEquals(0.4f, group.getTrackVolumeAt(1), 0.001f);
		assertEquals(1f, group.getTrackVolumeAt(0), 0f);
		// Starting the preview relabels the toggle as stop, and the proxy's isPreviewing now
		// returns true.
		menu.findViewById(R.id.track_toggle).performClick();
		assertEquals(activity.getString(R.string.track_stop), ((android.widget.TextView) menu.findViewById(R.id.track_toggle)).getText());
		menu.findViewById(R.id.track_remove).performClick();
		assertTrue(calls.containsAll(Arrays.asList("waveformVolumeChanged 1", "onPreviewToggled 1", "onRemoved 1")));
		assertEquals(1, group.trackViews.size());
		assertNull(group.selectedView);
		// Removing the track empties row 1's FrameLayout and clears the selection.
		assertEquals(0, ((FrameLayout) group.getChildAt(1)).getChildCount());
		// a tap on the remaining track's handle reports that track
		drag(10, 10, 0);
		assertTrue(calls.contains("onTrackHandleTapped 0"));
	}

	@Test
	public void draggingMovesOnlyTheSelectedTrack() throws Exception {
		guidesSeen();
		group.addTrack(wav(0, 5), 0, null);
		// With nothing selected, a drag reports onTouchMove but leaves the offset at 0. A tap
		// selects the track, and the next drag moves it by 75 px converted to seconds and
		// truncated.
		drag(100, 175, 0);
		assertEquals(0, group.getTrackOffsetAt(0));
		assertTrue(calls.contains("onTouchMove 0"));
		drag(100, 100, 0);
		drag(100, 175, 0);
		assertEquals((int) (75 * group.pixelsToSeconds(1)), group.getTrackOffsetAt(0));
		// The max end is the position of the moved track's end, its offset plus 5 s.
		assertEquals(group.secondsToPosition(group.getTrackOffsetAt(0) + 5), group.getMaxEnd());
	}

	private void pinch(float fromSpan, float toSpan) {
		MotionEvent.PointerProperties[] props = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
		props[1].id = 1;
		for (int i = 0; i <= 7; i++) {
			// Eight events: DOWN, POINTER_DOWN for index 1, five MOVEs, then POINTER_UP for index
			// 1.
			int action = i == 0 ? MotionEvent.ACTION_DOWN : i == 1 ? MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT)
					: i == 7 ? MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT) : MotionEvent.ACTION_MOVE;
			// The span moves from fromSpan to toSpan over events 1 to 6. For 300 to 180, event 2
			// gives 276 and event 6 gives 180.
			float span = fromSpan + (toSpan - fromSpan) * Math.max(0, Math.min(5, i - 1)) / 5;
			MotionEvent.PointerCoords[] coords = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
			coords[0].x = 160 - span / 2;
			coords[1].x = 160 + span / 2;
			// The pointer count is 1 only for DOWN, and events are 20 ms apart.
			group.dispatchTouchEvent(MotionEvent.obtain(0, i * 20, action, i == 0 ? 1 : 2, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
		}
		idle();
	}

	@Test
	public void pinchZoomsOutToFitLongTracksAndSpreadZoomsBackIn() throws Exception {
		group.addTrack(wav(0, 50), 3, null);
		int fullEnd = group.getMaxEnd();
		// The visible width is 320 plus the handle inset.
		int visible = 320 + group.getHandleInset();
		assertTrue(fullEnd > visible);
		// Pinching in moves to zoom level 1. There the end fits within the visible width, at most
		// 3 px short, and still maps to 50 s.
		pinch(300, 180);
		assertEquals(1, group.getZoomLevel());
		assertTrue(group.getMaxEnd() <= visible && group.getMaxEnd() > visible - 3);
		assertEquals(50, group.pixelsToSeconds(group.getMaxEnd()), 0.5);
		// Spreading returns to level 0 and the original end.
		pinch(180, 300);
		assertEquals(0, group.getZoomLevel());
		assertEquals(fullEnd, group.getMaxEnd());
	}

	@Test
	public void firstTapShowsTheMoveGuideThenTheMenu() throws Exception {
		group.addTrack(wav(0, 5), 0, null);
		// Without the move guide seen, the first tap shows the guide and no menu. Dismissing the
		// guide opens the menu.
		drag(100, 100, 0);
		PopupWindow guide = shadowOf(activity.getApplication()).getLatestPopupWindow();
		assertTrue(guide.isShowing() && group.trackMenu == null && calls.contains("onGuideVisibilityChanged true"));
		guide.dismiss();
		idle();
		assertTrue(calls.contains("onGuideVisibilityChanged false") && group.trackMenu.isShowing());
	}

	@Test
	public void markerReportsDragAndArrowKeys() {
		MarkerView marker = new MarkerView(activity, null);
		calls.clear();
		marker.setListener((MarkerListener) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{MarkerListener.class},
				(proxy, method, args) -> calls.add(method.getName() + (args == null ? "" : " " + args[args.length - 1]))));
		marker.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 0, 0));
		marker.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 30, 0, 0));
		marker.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 30, 0, 0));
		// Six left presses give five steps of 1, then a step of 2. After the key-up, right starts
		// again at 1.
		for (int i = 0; i < 6; i++) {
			marker.onKeyDown(KeyEvent.KEYCODE_DPAD_LEFT, null);
		}
		marker.onKeyUp(KeyEvent.KEYCODE_DPAD_LEFT, null);
		marker.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, null);
		// Removes four of the five step-1 left calls, keeping one.
		calls.subList(3, 7).clear(); // the step grows from 1 to 2 at the sixth press
		assertEquals(Arrays.asList("onMarkerTouchStart 10.0", "onMarkerTouchMove 30.0", "onMarkerTouchEnd " + marker,
				"onMarkerLeft 1", "onMarkerLeft 2", "onMarkerReleased", "onMarkerRight 1"), calls);
	}
}
