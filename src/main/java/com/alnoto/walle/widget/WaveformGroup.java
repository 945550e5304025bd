/*
 * A LinearLayout that stacks up to four waveform track rows under a shared time ruler, and draws a
 * selection band, fade bars, a seek marker and a left column of track handles. It relays track
 * events to an outer WaveformListener. Tracks enter through addTrack into pre-inflated child rows,
 * and each gets a WaveformView whose listener is this group, so touch, update and zoom callbacks
 * pass through here before reaching listener. Time and pixels are converted with zoomScales
 * indexed by zoomLevel, in seconds per pixel, which fitZoomToWidth, zoomIn and zoomOut keep in
 * step with the track views. onSizeChanged sets the background and handle bounds that
 * dispatchDraw, addTrack, replaceTrack and onRemoved later read, so handle placement depends on a
 * size pass having run. Guide popups and the per-track menu are PopupWindows, dismissed on detach.
 */
package com.alnoto.walle.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsoluteLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

import com.alnoto.walle.R;
import com.alnoto.walle.app.AppSettings;
import com.alnoto.walle.sound.SoundFile;

import java.util.ArrayList;

public class WaveformGroup extends LinearLayout implements WaveformListener {

	/**
	 * Indexed by the track type passed to addTrack; type 3 is the one that switches the group into
	 * single-track mode.
	 */
	private static final int[] trackColorIds = {
		R.color.track_song,
		R.color.track_recording,
		R.color.track_preload,
		R.color.track_single,
	};

	private static final int[] trackIconIds = {
		R.drawable.track_icon_song,
		R.drawable.track_icon_recording,
		R.drawable.track_icon_preload,
		R.drawable.track_icon_single,
	};

	/**
	 * One default handle per track slot; handleWidth and handleHeight come from the first, so
	 * every slot is laid out at that size.
	 */
	private static final int[] handleDrawableIds = {
		R.drawable.track_handle_1,
		R.drawable.track_handle_2,
		R.drawable.track_handle_3,
		R.drawable.track_handle_4
	};

	/**
	 * Selection bounds in content pixels, before scrollOffset is subtracted for drawing; zoomIn
	 * and zoomOut rescale them by zoomRatio.
	 */
	private int selectionStart;
	private int selectionEnd;
	/**
	 * Horizontal edges are set by setSelection, vertical edges by onSizeChanged.
	 */
	private Rect selectionRect = new Rect();
	float density;
	/**
	 * Visible width over widest track width from the last fitZoomToWidth; zoomOut is refused while
	 * it is 1 or more, that is while everything already fits.
	 */
	private double zoomRatio;
	private float markerWidth;
	/**
	 * Stays false in the layout editor, where dispatchDraw then only draws the children.
	 */
	private boolean initialized;
	/**
	 * Fade lengths in seconds; dispatchDraw turns them into pixels by dividing by seconds per
	 * pixel.
	 */
	private int leftFade;
	private int rightFade;
	/**
	 * -1 means no seek marker; any other value makes dispatchTouchEvent swallow every touch, and
	 * dispatchDraw draws the marker only when it is above 0.
	 */
	private int markerPosition = -1;

	/**
	 * Parallel to trackDataList: index i is the track shown in child row i, and trackIndicators[i]
	 * belongs to the same track.
	 */
	ArrayList<WaveformView> trackViews = new ArrayList<WaveformView>();
	private ArrayList<SoundFile> trackDataList = new ArrayList<SoundFile>();
	/**
	 * Per-slot drawable drawn in place of the default handle when non-null; entries shift down
	 * when a track is removed.
	 */
	private Drawable[] trackIndicators = new Drawable[4];
	private Drawable[] handleDrawables = new Drawable[4];
	private NinePatchDrawable edgeMarker;
	private NinePatchDrawable seekMarker;
	private NinePatchDrawable topBackground;
	private NinePatchDrawable bottomBackground;
	private NinePatchDrawable selectionBackground;
	private Paint leftFadeBarPaint;
	private Paint rightFadeBarPaint;
	private Paint handleColumnPaint;
	private Paint dashedPaint;
	private Paint tickPaint;
	private Paint accentPaint;
	private Paint minorTickPaint;
	private Paint majorTickPaint;
	private Paint sidePaint;
	private Paint timeTextPaint;

	private LinearLayout.LayoutParams childLayoutParams;
	private int handleWidth;
	private int handleHeight;
	/**
	 * Selected track's end and start offset captured in onTouchStart, used as the base for each
	 * onTouchMove.
	 */
	private int dragStartEnd;
	private int dragStartOffset;
	/**
	 * Any positive value stops onTouchMove from sliding the selected track.
	 */
	float pinching;
	WaveformView selectedView;
	WaveformListener listener;

	private View.OnClickListener clickListener = new ClickHandler(this);

	private GestureDetector gestureDetector;

	private PopupWindow pendingPopup;
	private float touchDownX;

	/**
	 * Index into zoomScales; zoomOut increments it and zoomIn decrements it, and level 1 holds
	 * more seconds per pixel than level 0.
	 */
	int zoomLevel;
	boolean singleTrackMode;
	private double[] zoomFactors;
	private int[] zoomDurations;

	private SeekBar.OnSeekBarChangeListener seekListener = new SeekHandler(this);
	private TouchDetector zoomDetector;
	AppSettings prefs;
	private boolean needsRefit;

	private View addTrackButton;
	/**
	 * Seconds per pixel for each zoom level: [0] comes from density in the constructor, [1] from
	 * fitZoomToWidth when the tracks do not fit.
	 */
	private double[] zoomScales = new double[2];
	/**
	 * -1 until onSizeChanged replaces it with getHandleInset, a negative value that shifts content
	 * right by the width of the handle column.
	 */
	private int scrollOffset = -1;
	private static int maxDragOffset;
	PopupWindow trackMenu;

	static {
		// Compared against seconds in onTouchMove, so a drag cannot push a track's end past 600
		// seconds.
		maxDragOffset = 600;
	}

	/**
	 * Everything after super is skipped in edit mode, so paints and drawables stay null there;
	 * dispatchDraw and onSizeChanged check for that case before touching them.
	 */
	public WaveformGroup(Context context, AttributeSet attrs) {
		super(context, attrs);
		if (!isInEditMode()) {
			prefs = new AppSettings(context);
			Resources resources = getResources();
			density = resources.getDisplayMetrics().density;
			tickPaint = new Paint();
			tickPaint.setAntiAlias(false);
			tickPaint.setColor(resources.getColor(R.drawable.waveform_tick));
			minorTickPaint = new Paint();
			minorTickPaint.setAntiAlias(false);
			minorTickPaint.setColor(resources.getColor(R.drawable.waveform_minor_tick));
			majorTickPaint = new Paint();
			majorTickPaint.setAntiAlias(false);
			majorTickPaint.setColor(resources.getColor(R.drawable.waveform_major_tick));
			accentPaint = new Paint();
			accentPaint.setAntiAlias(false);
			accentPaint.setColor(resources.getColor(R.drawable.waveform_accent));
			dashedPaint = new Paint();
			dashedPaint.setAntiAlias(true);
			dashedPaint.setStrokeWidth(1.5f);
			// Width of both the seek marker and the selection edge markers, 10 dp.
			markerWidth = 10 * density;
			// Dashes of 3 pixels on and 2 off, starting at phase 0.
			dashedPaint.setPathEffect(new DashPathEffect(new float[]{3, 2}, 0));
			dashedPaint.setColor(resources.getColor(R.drawable.waveform_dashed));
			sidePaint = new Paint();
			sidePaint.setAntiAlias(false);
			sidePaint.setColor(resources.getColor(R.drawable.waveform_side));
			timeTextPaint = new Paint();
			timeTextPaint.setTextSize(12 * density);
			timeTextPaint.setAntiAlias(true);
			timeTextPaint.setColor(resources.getColor(R.drawable.waveform_time_text));
			timeTextPaint.setShadowLayer(2, 1, 1, resources.getColor(R.drawable.waveform_time_shadow));
			handleColumnPaint = new Paint();
			handleColumnPaint.setAntiAlias(true);
			handleColumnPaint.setColor(resources.getColor(R.color.handle_column));
			leftFadeBarPaint = new Paint();
			leftFadeBarPaint.setAntiAlias(true);
			leftFadeBarPaint.setColor(resources.getColor(R.color.fade_in_bar));
			rightFadeBarPaint = new Paint();
			rightFadeBarPaint.setAntiAlias(true);
			rightFadeBarPaint.setColor(resources.getColor(R.color.fade_out_bar));
			gestureDetector = new GestureDetector(context, new GestureHandler(this));
			zoomDetector = new TouchDetector(context, new TouchHandler(this));
			// Shared by every track view added to a row: full row width, height from content.
			childLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			zoomDurations = new int[2];
			zoomFactors = new double[2];
			zoomDurations[0] = 60000;
			zoomFactors[0] = 2.0;
			zoomDurations[1] = 30000;
			zoomFactors[1] = 1.0;
			zoomLevel = 0;
			initialized = true;
			topBackground = (NinePatchDrawable) resources.getDrawable(R.drawable.waveform_top_bg);
			bottomBackground = (NinePatchDrawable) resources.getDrawable(R.drawable.waveform_bottom_bg);
			selectionBackground = (NinePatchDrawable) resources.getDrawable(R.drawable.waveform_selection);
			edgeMarker = (NinePatchDrawable) resources.getDrawable(R.drawable.waveform_edge_marker);
			seekMarker = (NinePatchDrawable) resources.getDrawable(R.drawable.waveform_seek_marker);
			for (int i = 0; i < handleDrawableIds.length; i++) {
				handleDrawables[i] = resources.getDrawable(handleDrawableIds[i]);
			}
			handleWidth = handleDrawables[0].getIntrinsicWidth();
			handleHeight = handleDrawables[0].getIntrinsicHeight();
			if (zoomScales[0] == 0) {
				// Base scale of 32 seconds per 240 dp; at density 1.5 this is 32 / 360, about
				// 0.089 seconds per pixel or 11.25 pixels per second.
				zoomScales[0] = 32.0f / (240.0f * density);
			}
			// Passes the handle column width as a positive number; setAddButton and addTrack
			// repeat this because the inset depends on the button width and on single-track mode.
			WaveformView.setScrollLimit(-getHandleInset());
		}
	}

	// Scales the indicator to the given width, keeping its aspect ratio, and centers it.
	private void layoutHandle(Drawable trackIndicator, int centerX, int centerY, int visibleSize) {
		// Height follows the width scale: an indicator of 40 by 20 with visibleSize 80 becomes 80
		// by 40, then 2 dp comes off each side. Callers pass the full handle column width as
		// visibleSize.
		int trackIndicatorHeight = (int) (trackIndicator.getIntrinsicHeight() * ((float) visibleSize / trackIndicator.getIntrinsicWidth()));
		float offset = 2.0f * density;
		trackIndicator.setBounds(
			(int)(centerX - visibleSize / 2.0f + offset),
			(int)(centerY - trackIndicatorHeight / 2.0f + offset),
			(int)(centerX + visibleSize / 2.0f - offset),
			(int)(trackIndicatorHeight / 2.0f + centerY - offset)
		);
	}

	private void showPopup(View anchor, int drawable, int offset, PopupWindow.OnDismissListener listener) {
		// Only one guide popup is kept; a showing one is dismissed before the next is built.
		if (pendingPopup != null && pendingPopup.isShowing()) {
			pendingPopup.dismiss();
			pendingPopup = null;
		}
		Context context = getContext();
		PopupWindow window = new PopupWindow(context);
		window.setWindowLayoutMode(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		ImageView innerLayout = (ImageView) View.inflate(context, R.layout.popup_guide, null);
		innerLayout.setImageResource(drawable);
		innerLayout.setVisibility(View.VISIBLE);
		window.setContentView(innerLayout);
		window.setBackgroundDrawable(getResources().getDrawable(android.R.color.transparent));
		window.setOutsideTouchable(true);
		// DismissHandler receives the caller's dismiss listener along with this group.
		window.setOnDismissListener(new DismissHandler(this, listener));
		// Tells the outer listener a guide is up; while pendingPopup shows, dispatchTouchEvent and
		// onSelected ignore input.
		if (this.listener != null) {
			this.listener.onGuideVisibilityChanged(true);
		}
		// offset shifts the popup horizontally from the anchor's left edge.
		window.showAsDropDown(anchor, offset, 0);
		pendingPopup = window;
	}

	// Lets the guide callbacks of this package show a guide popup.
	static void showGuide(WaveformGroup group, View anchor, int drawable, int offset, PopupWindow.OnDismissListener listener) {
		group.showPopup(anchor, drawable, offset, listener);
	}

	/**
	 * Hides the button in single-track mode or with four tracks; otherwise centres it on the first
	 * empty row. That needs a child row at index trackCount and a measured button.
	 */
	private void updateAddButton() {
		if (addTrackButton != null) {
			int trackCount = trackViews.size();
			if (singleTrackMode || trackCount >= 4) {
				addTrackButton.setVisibility(View.GONE);
			} else {
				addTrackButton.setVisibility(View.VISIBLE);
				int top = getPaddingTop();
				for (int i = 0; i < trackCount; i++) {
					View child = getChildAt(i);
					top += child.getMeasuredHeight();
				}
				View firstEmptyRow = getChildAt(trackCount);
				// Example: top padding 10, two filled rows of 100 and an empty row of 100 give 10
				// + 100 + 100 + 50 = 260.
				top += firstEmptyRow.getMeasuredHeight() / 2;
				int left = firstEmptyRow.getLeft();
				// The inset is negative, so subtracting half of it moves right to the middle of
				// the handle column.
				left -= getHandleInset() / 2;
				// The AbsoluteLayout params carry the computed centre, minus half the button size,
				// as the x and y of its top-left corner.
				AbsoluteLayout.LayoutParams params = new AbsoluteLayout.LayoutParams(
					AbsoluteLayout.LayoutParams.WRAP_CONTENT,
					AbsoluteLayout.LayoutParams.WRAP_CONTENT,
					left - (addTrackButton.getMeasuredWidth() / 2),
					top - (addTrackButton.getMeasuredHeight() / 2)
				);
				addTrackButton.setLayoutParams(params);
			}
		}
	}

	/**
	 * Fits the widest track into the width left beside the handle column. Example: width 800 and
	 * inset -100 leave 700; a widest track of 1400 gives scale 0.5, every track is scaled by 0.5,
	 * and zoomScales[1] becomes twice zoomScales[0]. With no tracks, maxTrackWidth is 0, the
	 * double division gives infinity, zoomIn returns at once, and the infinite zoomRatio keeps
	 * zoomOut disabled.
	 */
	private void fitZoomToWidth() {
		double width = getMeasuredWidth();
		width += getHandleInset();
		int maxTrackWidth = 0;
		for (WaveformView view : trackViews) {
			maxTrackWidth = Math.max(maxTrackWidth, view.getScaledWidth());
		}
		double scale = width / maxTrackWidth;
		if (scale < 1.0) {
			for (WaveformView view : trackViews) {
				view.setScale(scale);
			}
			zoomScales[1] = zoomScales[0] / scale;
		}
		// When everything already fits, the group drops back a zoom level instead.
		if (scale >= 1.0) {
			zoomIn();
		}
		zoomRatio = scale;
		// Clears the flag that waveformUpdate and waveformTouchEnd set when the widest track
		// changes.
		needsRefit = false;
	}

	@Override
	public final boolean isPreviewing(View view) {
		return false;
	}

	/**
	 * The inset is recomputed because getHandleInset widens the column to the button's measured
	 * width.
	 */
	public final void setAddButton(View addButton) {
		addTrackButton = addButton;
		updateAddButton();
		post(new LayoutRunnable(this));
		WaveformView.setScrollLimit(-getHandleInset());
	}

	public final int getTrackOffset(View selectedTrackView) {
		// indexOf matches by equals; a view that is not a track gets the defaults 0 offset, 1.0
		// volume and 0 duration.
		int selectedIndex = trackViews.indexOf(selectedTrackView);
		return selectedIndex != -1 ? trackViews.get(selectedIndex).getStartOffset() : 0;
	}

	public final float getTrackVolume(View selectedTrackView) {
		int selectedIndex = trackViews.indexOf(selectedTrackView);
		return selectedIndex != -1 ? trackViews.get(selectedIndex).getVolume() : 1.0f;
	}

	public final int getTrackDuration(View selectedTrackView) {
		int selectedIndex = trackViews.indexOf(selectedTrackView);
		return selectedIndex != -1 ? trackViews.get(selectedIndex).getDuration() : 0;
	}

	/**
	 * Example: a track starting at 3 seconds with msec 5000 gets its marker at
	 * millisToPixels(2000).
	 */
	public final void setPlaybackPosition(int msec) {
		for (WaveformView view : trackViews) {
			// the play position within each track, whose start offset is in seconds
			view.setMarkerPosition(millisToPixels(msec - view.getStartOffset() * 1000));
		}
	}

	/**
	 * Pixels times the current scale (seconds per pixel); secondsToPosition is its inverse.
	 */
	public final double pixelsToSeconds(int px) {
		return px * zoomScales[zoomLevel];
	}

	public final int millisToPixels(int millis) {
		// Example at 0.05 seconds per pixel: 2000 ms / 50 = 40 pixels. The cast truncates toward
		// zero, and negative millis give negative pixels.
		return (int) (millis / (1000.0 * zoomScales[zoomLevel]));
	}

	public final int pixelsToMillis(int px) {
		// Inverse of millisToPixels, also truncated: 40 px at 0.05 gives 2000 ms.
		return (int) (px * 1000 * zoomScales[zoomLevel]);
	}

	public final void setLeftFade(int fade) {
		leftFade = fade;
	}

	public final int timeToPixel(double time) {
		// Reads the first track, so it needs at least one track; an empty list throws.
		WaveformView view = trackViews.get(0);
		return view.timeToPixels(time);
	}

	public final void replaceTrack(int trackIndex, SoundFile dataModel, Drawable trackIndicator) {
		// trackIndex must name an existing track. The indicator is placed over that slot's handle
		// bounds from onSizeChanged before the media is swapped and the zoom refit.
		trackIndicators[trackIndex] = trackIndicator;
		if (trackIndicator != null) {
			Rect rect = handleDrawables[trackIndex].getBounds();
			int centerX = (rect.left + rect.right) / 2;
			int centerY = (rect.top + rect.bottom) / 2;
			layoutHandle(trackIndicator, centerX, centerY, -getHandleInset());
		}
		trackViews.get(trackIndex).setMedia(dataModel);
		fitZoomToWidth();
	}

	public final void addTrack(SoundFile dataModel, int trackTypeIndex, Drawable trackIndicator) {
		// Extra tracks are dropped silently: at most four, or one in single-track mode.
		if (trackDataList.size() == 4 || (singleTrackMode && trackDataList.size() == 1)) {
			return;
		}
		if (!initialized) {
			initialized = true;
		}
		trackDataList.add(dataModel);
		WaveformView view = new WaveformView(getContext(), null);
		view.setIconRes(trackIconIds[trackTypeIndex]);
		view.setColorRes(trackColorIds[trackTypeIndex]);
		view.setListener(this);
		// The new track goes into the row whose index is the new track count minus one, clearing
		// whatever that row held; the row must be a ViewGroup.
		ViewGroup parent = (ViewGroup) getChildAt(trackDataList.size() - 1);
		parent.removeAllViews();
		parent.addView(view, childLayoutParams);
		view.setStartOffset(0);
		trackViews.add(view);
		trackIndicators[trackViews.size() - 1] = trackIndicator;
		if (trackIndicator != null) {
			Rect rect = handleDrawables[trackViews.size() - 1].getBounds();
			int centerX = (rect.left + rect.right) / 2;
			int centerY = (rect.top + rect.bottom) / 2;
			layoutHandle(trackIndicator, centerX, centerY, -getHandleInset());
			// Each guide is scheduled with a 50 ms delay and only while its preference is unset:
			// the filter guide when an indicator is given, the track option guide otherwise,
			// except for type 3 or single-track mode.
			if (!prefs.isGuideShown("filter_switch_guide_showed")) {
				postDelayed(new FilterGuideRunnable(this, view), 50);
			}
		} else {
			if (trackTypeIndex != 3) {
				boolean trackGuideShowed = prefs.isGuideShown("track_option_guide_showed");
				if (!singleTrackMode && !trackGuideShowed) {
					postDelayed(new TrackGuideRunnable(this, view), 50);
				}
			}
		}
		// The new view takes the group's base scale, zoom level and selection so it lines up with
		// the existing tracks.
		view.setBaseScale(zoomScales[0]);
		view.setMedia(dataModel);
		view.setZoomLevel(zoomLevel);
		view.setSelection(selectionStart, selectionEnd, scrollOffset);
		// Type 3 gives row 0 four times its height and removes every other row.
		if (trackTypeIndex == 3) {
			singleTrackMode = true;
			LayoutParams params = (LayoutParams) getChildAt(0).getLayoutParams();
			params.height *= 4;
			getChildAt(0).setLayoutParams(params);
			// Removing from the last index down keeps the lower indices valid during the loop.
			for (int i = getChildCount() - 1; i > 0; i--) {
				removeViewAt(i);
			}
		}
		updateAddButton();
		fitZoomToWidth();
		if (listener != null) {
			listener.waveformUpdate(view);
		}
		WaveformView.setScrollLimit(-getHandleInset());
	}

	public final void setListener(WaveformListener listener) {
		this.listener = listener;
	}

	public final void setRightFade(int seconds) {
		rightFade = seconds;
	}

	public final int getTrackOffsetAt(int trackIndex) {
		WaveformView view = trackViews.get(trackIndex);
		return view.getStartOffset();
	}

	public final float getTrackVolumeAt(int trackIndex) {
		WaveformView view = trackViews.get(trackIndex);
		return view.getVolume();
	}

	public final int getTrackDurationAt(int trackIndex) {
		WaveformView view = trackViews.get(trackIndex);
		return view.getDuration();
	}

	public final void setMarkerPosition(int position) {
		// Only the group draws this marker; each track's own marker is cleared to -1.
		markerPosition = position;
		for (WaveformView view : trackViews) {
			view.setMarkerPosition(-1);
		}
		// With the marker cleared, an open track menu's toggle goes back to the preview label.
		if (position == -1 && trackMenu != null && trackMenu.isShowing()) {
			View content = trackMenu.getContentView();
			TextView textView = (TextView) content.findViewById(R.id.track_toggle);
			textView.setText(R.string.track_preview);
		}
	}

	public final int secondsToPosition(double seconds) {
		// Example at 0.05 seconds per pixel: 3 s gives 60 pixels.
		return (int) (seconds / zoomScales[zoomLevel]);
	}

	/**
	 * The offset is stored as scrollOffset and subtracted for the drawn band. Example: start 200,
	 * end 500 and offset -100 give a band from 300 to 600.
	 */
	public final void setSelection(int start, int end, int offset) {
		for (WaveformView view : trackViews) {
			view.setSelection(start, end, offset);
			view.invalidate();
		}
		selectionStart = start;
		selectionEnd = end;
		scrollOffset = offset;
		selectionRect.left = start - offset;
		selectionRect.right = end - offset;
	}

	@Override
	public final void onTouchStart(View view, float x) {
		touchDownX = x;
		// A touch on the selected track starts a drag here and is not forwarded; touches on other
		// tracks go to the outer listener.
		if (view == selectedView) {
			dragStartOffset = selectedView.getStartOffset();
			dragStartEnd = selectedView.getMaxEnd();
		} else if (listener != null) {
			listener.onTouchStart(view, x);
		}
	}

	public final void zoomOut() {
		int trackCount = trackViews.size();
		// A pending refit runs first, so zoomRatio reflects the current widest track.
		if (trackCount > 0 && needsRefit) {
			fitZoomToWidth();
		}
		boolean canZoomOut = true;
		// Blocked with no tracks, when everything already fits, or when any track refuses; every
		// track is asked.
		if (trackCount == 0 || zoomRatio >= 1.0) {
			canZoomOut = false;
		} else {
			for (WaveformView view : trackViews) {
				boolean viewCanZoomOut = view.canZoomOut();
				canZoomOut &= viewCanZoomOut;
			}
		}
		if (!canZoomOut) {
			return;
		}
		zoomLevel++;
		// The compound assignment truncates to int. With ratio 0.5, a start of 400 becomes 200,
		// matching zoomScales[1] = zoomScales[0] / ratio.
		selectionStart *= zoomRatio;
		selectionEnd *= zoomRatio;
		// The view scrolls back to the start, just right of the handle column.
		scrollOffset = getHandleInset();
		for (WaveformView view : trackViews) {
			view.zoomOut();
		}
		invalidate();
	}

	public final int getMaxEnd() {
		// 0 when there are no tracks.
		int maxEnd = 0;
		for (WaveformView view : trackViews) {
			maxEnd = Math.max(maxEnd, view.getMaxEnd());
		}
		return maxEnd;
	}

	/**
	 * Negative width of the handle column: 15 dp in single-track mode, otherwise handle width plus
	 * 24 dp, raised to the add button's measured width. Example: handle 48 at density 2 gives 96,
	 * a button of 80 leaves -96.
	 */
	public final int getHandleInset() {
		int inset = (int) (15 * density);
		if (!singleTrackMode) {
			inset = (int) (handleWidth + (24 * density));
			if (addTrackButton != null) {
				int buttonWidth = addTrackButton.getMeasuredWidth();
				inset = Math.max(inset, buttonWidth);
			}
		}
		return -inset;
	}

	public final int getSelectionStart() {
		return selectionStart;
	}

	public final int getSelectionEnd() {
		return selectionEnd;
	}

	public final void refreshLayout() {
		for (WaveformView view : trackViews) {
			view.setDensity(density);
		}
		// The ruler text size follows the density again after the tracks are updated.
		timeTextPaint.setTextSize((int) (12 * density));
		invalidate();
	}

	/**
	 * Draw order: backgrounds and selection band, ruler labels and ticks, then the tracks, then
	 * fade bars, seek marker, edge markers and handle column on top, and last the listener
	 * callback.
	 */
	@Override
	protected void dispatchDraw(Canvas canvas) {
		if (!initialized) {
			super.dispatchDraw(canvas);
			return;
		}
		int width = getMeasuredWidth();
		int height = getMeasuredHeight();
		int start = scrollOffset;
		int i;
		topBackground.draw(canvas);
		bottomBackground.draw(canvas);
		selectionBackground.setBounds(selectionRect);
		selectionBackground.draw(canvas);
		// Zoom ratio to the base scale, truncated; at level 1 it is forced to at least 2 so labels
		// spread out even when the ratio truncates to 1, e.g. 1.5.
		int scaledCount = (int) (zoomScales[zoomLevel] / zoomScales[0]);
		if (zoomLevel == 1 && scaledCount == 1) {
			scaledCount = 2;
		}
		double tickSpacing = 5.0 * scaledCount;
		double secondsPerPixel = zoomScales[zoomLevel];
		// time labels along the ruler
		double time = start * secondsPerPixel;
		// A label is drawn at each column where time enters a new tickSpacing bucket, or once at
		// the first column when time is between 0 and scaledCount × 0.1 seconds. With tickSpacing
		// 10 that gives labels every 10 seconds.
		int oldBucket = (int) (time / tickSpacing);
		boolean first = true;
		for (i = 1; i <= width; i++) {
			time += secondsPerPixel;
			int seconds = (int) time;
			int currentBucket = (int) (time / tickSpacing);
			if ((oldBucket >= 0 && currentBucket != oldBucket) || (first && time < scaledCount * 0.1f && time >= 0)) {
				// Minutes and zero-padded seconds: 75 s gives "1:15", 5 s gives "0:05".
				String min = "" + (seconds / 60);
				String sec = "" + (seconds % 60);
				if ((seconds % 60) < 10) {
					sec = "0" + sec;
				}
				String text = min + ":" + sec;
				float textWidth = timeTextPaint.measureText(text);
				canvas.drawText(text, i - (float) (0.5 * textWidth), (int) (12 * density), timeTextPaint);
				first = false;
				oldBucket = currentBucket;
			}
		}
		// ruler ticks
		scaledCount = (int) (zoomScales[zoomLevel] / zoomScales[0]);
		tickSpacing = 5.0 * scaledCount;
		// Above 0.02 seconds per pixel, that is fewer than 50 pixels per second, only whole
		// seconds divisible by tickSpacing get a tick; otherwise every whole second does. The base
		// scale of 0.089 at density 1.5 is dense, so ticks fall every 5 seconds.
		boolean denseTicks = secondsPerPixel > 0.02;
		time = start * secondsPerPixel;
		oldBucket = (int) time;
		first = true;
		for (i = 1; i <= width; i++) {
			time += secondsPerPixel;
			int bucket = (int) time;
			// bucket > 0 keeps zero and negative seconds, left of the timeline start, free of
			// ticks except for the first-column case.
			if ((bucket > 0 && bucket != oldBucket) || (first && time < scaledCount * 0.1f && time >= 0)) {
				if (!denseTicks || 0.0 == (bucket % tickSpacing)) {
					canvas.drawLine(i, 18 * density, i, 25 * density, tickPaint);
				}
				first = false;
				oldBucket = bucket;
			}
		}
		// Tracks are drawn here, over the ruler and backgrounds and under the overlays that
		// follow.
		super.dispatchDraw(canvas);
		// Selection edges in screen pixels, matching selectionRect.
		int fadeStart = selectionStart - start;
		int fadeEnd = selectionEnd - start;
		// The left fade bar runs right from the selection start; the right one ends at the
		// selection end. Example: a right fade of 3 s at 0.05 seconds per pixel is 60 pixels wide.
		if (leftFade > 0) {
			// Fade lengths are converted with the current scale, as secondsToPosition does.
			int pixels = (int) (leftFade / zoomScales[zoomLevel]);
			float top = getPaddingTop();
			float bottom = height - getPaddingBottom() - 1 * density;
			canvas.drawRect(fadeStart, top + 1 * density, fadeStart + pixels, bottom, leftFadeBarPaint);
		}
		if (rightFade > 0) {
			int pixels = (int) (rightFade / zoomScales[zoomLevel]);
			float rightFadeStart = fadeEnd - pixels;
			float top = getPaddingTop();
			float bottom = height - getPaddingBottom() - 1 * density;
			canvas.drawRect(rightFadeStart, top + 1 * density, fadeEnd, bottom, rightFadeBarPaint);
		}
		// Converted from content to screen pixels, centred on markerWidth, and reaching 3 dp past
		// the top and bottom padding.
		if (markerPosition > 0) {
			seekMarker.setBounds(
				(int)(markerPosition - start - markerWidth / 2),
				getPaddingTop() - (int)(3 * density),
				(int)(markerPosition - start + markerWidth / 2),
				height - getPaddingBottom() + (int)(3 * density)
			);
			seekMarker.draw(canvas);
		}
		// Two edge markers at the selection edges, drawn once any track exists; adding 0.5 rounds
		// the centre.
		if (trackDataList.size() > 0) {
			edgeMarker.setBounds(
				(int)(fadeStart + 0.5f - markerWidth / 2),
				getPaddingTop() - (int)(3 * density),
				(int)(fadeStart + 0.5f + markerWidth / 2),
				height - (int)(18 * density)
			);
			edgeMarker.draw(canvas);
			edgeMarker.setBounds(
				(int)(fadeEnd + 0.5f - markerWidth / 2),
				getPaddingTop() - (int)(3 * density),
				(int)(fadeEnd + 0.5f + markerWidth / 2),
				height - (int)(18 * density)
			);
			edgeMarker.draw(canvas);
		}
		// The column is filled at the inset width, then every one of the four slots is drawn,
		// using its indicator when set and its default handle otherwise, even for empty slots.
		if (!singleTrackMode) {
			float top = getPaddingTop();
			float bottom = height - getPaddingBottom() - 1 * density;
			int inset = -getHandleInset();
			canvas.drawRect(0, top + 1 * density, inset, bottom, handleColumnPaint);
			for (i = 0; i < handleDrawables.length; i++) {
				if (trackIndicators[i] == null) {
					handleDrawables[i].draw(canvas);
				} else {
					trackIndicators[i].draw(canvas);
				}
			}
		}
		if (listener != null) {
			listener.waveformDraw(this);
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		// Touches are consumed without dispatch while a seek marker is set or a guide popup shows;
		// otherwise the zoom detector sees each event before normal dispatch.
		if (markerPosition != -1 || (pendingPopup != null && pendingPopup.isShowing())) {
			return true;
		}
		zoomDetector.onTouchEvent(event);
		return super.dispatchTouchEvent(event);
	}

	public final void clearSelection() {
		if (selectedView != null) {
			selectedView.setSelected(false);
			selectedView = null;
		}
	}

	public final int getZoomLevel() {
		return zoomLevel;
	}

	/**
	 * Unlike zoomOut, there is no zoomRatio check or refit; only the tracks' canZoomIn decides.
	 */
	public final void zoomIn() {
		int trackCount = trackViews.size();
		boolean canZoomIn = true;
		if (trackCount == 0) {
			canZoomIn = false;
		} else {
			for (WaveformView view : trackViews) {
				boolean viewCanZoomIn = view.canZoomIn();
				canZoomIn &= viewCanZoomIn;
			}
		}
		if (!canZoomIn) {
			return;
		}
		zoomLevel--;
		// Adding 0.5 rounds: with ratio 0.5, a start of 200 becomes 400, undoing zoomOut.
		selectionStart = (int) (selectionStart / zoomRatio + 0.5);
		selectionEnd = (int) (selectionEnd / zoomRatio + 0.5);
		scrollOffset = getHandleInset();
		for (WaveformView view : trackViews) {
			view.zoomIn();
		}
		invalidate();
	}

	/**
	 * Dragging the selected track slides its start offset by the drag converted with the current
	 * scale. Once the dragged end passes maxDragOffset, or pinching is positive, the slide
	 * stops.
	 */
	@Override
	public final void onTouchMove(View view, float x) {
		if (view == selectedView) {
			int dragOffset = (int) (x - touchDownX);
			boolean slideStopped = pinching > 0.0f;
			int currentEnd = dragStartEnd + dragOffset;
			double endSeconds = currentEnd * zoomScales[zoomLevel];
			slideStopped = slideStopped || endSeconds > maxDragOffset;
			if (!slideStopped) {
				// The drag is turned into seconds and truncated: 40 px at 0.05 seconds per pixel
				// moves the start offset by 2, while 19 px gives 0.95 and so no move.
				int slideDelta = (int) (dragOffset * zoomScales[zoomLevel]);
				int newOffset = slideDelta + dragStartOffset;
				selectedView.setStartOffset(newOffset);
				selectedView.invalidate();
			}
		} else if (listener != null) {
			listener.onTouchMove(view, x);
		}
	}

	@Override
	public final void onFling(View view, float velocity) {
		if (listener != null) {
			listener.onFling(view, velocity);
		}
	}

	@Override
	public final void onSelected(View view, int x) {
		// Ignored while a guide popup shows. Otherwise the previous track is deselected and any
		// open menu closed before the new one is built.
		if (pendingPopup != null && pendingPopup.isShowing()) {
			return;
		}
		if (selectedView != view && selectedView != null) {
			selectedView.setSelected(false);
		}
		Context context = getContext();
		if (trackMenu != null && trackMenu.isShowing()) {
			trackMenu.dismiss();
			trackMenu = null;
		}
		if (view != null) {
			view.setSelected(true);
			if (!singleTrackMode) {
				PopupWindow window = new PopupWindow(context);
				window.setWindowLayoutMode(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				View content = View.inflate(context, R.layout.track_menu, null);
				TextView toggleView = (TextView) content.findViewById(R.id.track_toggle);
				toggleView.setOnClickListener(clickListener);
				// The toggle label follows whether the outer listener is previewing this track.
				if (listener.isPreviewing(view)) {
					toggleView.setText(R.string.track_stop);
				} else {
					toggleView.setText(R.string.track_preview);
				}
				content.findViewById(R.id.track_remove).setOnClickListener(clickListener);
				// Measured up front so its width can centre the popup on the touch position x.
				content.measure(0, 0);
				SeekBar seekBar = (SeekBar) content.findViewById(R.id.track_volume);
				seekBar.setOnSeekBarChangeListener(seekListener);
				// Volume maps linearly onto the bar: 0.5 with max 100 gives progress 50.
				float max = seekBar.getMax();
				float progress = ((WaveformView)view).getVolume() * max;
				seekBar.setProgress((int)progress);
				window.setContentView(content);
				window.setBackgroundDrawable(getResources().getDrawable(android.R.color.transparent));
				window.setOutsideTouchable(true);
				// Each guide is marked shown before it opens, so it appears once. The move guide
				// comes first; the expand guide follows only when the track ends inside the
				// visible width. The guide callbacks receive the prepared menu window, content and
				// touch x.
				boolean moveTrackGuideShowed = prefs.isGuideShown("move_track_guide_showed");
				boolean expandTrackGuideShowed = prefs.isGuideShown("expand_track_guide_showed");
				if (!moveTrackGuideShowed) {
					prefs.setGuideShown("move_track_guide_showed").commit();
					showPopup(view, R.drawable.guide_move_track, getMeasuredWidth(), new MoveGuideCallback(this, expandTrackGuideShowed, view, window, x, content));
				} else if (!expandTrackGuideShowed && ((WaveformView)view).getMaxEnd() < getMeasuredWidth()) {
					WaveformView trackView = (WaveformView) view;
					Drawable guideDrawable = getResources().getDrawable(R.drawable.guide_expand_track);
					int drawingWidth = guideDrawable.getIntrinsicWidth();
					prefs.setGuideShown("expand_track_guide_showed").commit();
					// Example: track offset -20 gives 20; with maxEnd 300 and a guide 100 wide the
					// popup sits at 20 + 300 - 50 = 270.
					int curOffset = -trackView.getOffset();
					int offset = curOffset + trackView.getMaxEnd() - drawingWidth / 2;
					showPopup(view, R.drawable.guide_expand_track, offset, new ExpandGuideCallback(this, view, window, x, content));
				} else {
					// Without a guide, the menu drops under the track centred on x and is kept so
					// later touches can close it.
					window.showAsDropDown(view, x - content.getMeasuredWidth() / 2, 0);
					trackMenu = window;
				}
			}
		}
		// Set even when view is null, which leaves nothing selected.
		selectedView = (WaveformView) view;
	}

	public final int getOffset() {
		return scrollOffset;
	}

	@Override
	public final void onRemoved(View view, int trackIndex) {
		// The passed index is replaced by the view's actual position; unknown views are ignored.
		// Example: removing track 1 of 3 turns indicators [a, b, c, null] into [a, c, null, null],
		// each moved indicator laid out on its new slot's handle.
		trackIndex = trackViews.indexOf(view);
		if (trackIndex == -1) {
			return;
		}
		trackDataList.remove(trackIndex);
		WaveformView removedView = trackViews.get(trackIndex);
		removedView.setListener(null);
		trackViews.remove(trackIndex);
		int lastTrackIndex = trackIndicators.length - 1;
		for (int i = trackIndex; i < lastTrackIndex; i++) {
			trackIndicators[i] = trackIndicators[i + 1];
			if (trackIndicators[i] != null) {
				Rect rect = handleDrawables[i].getBounds();
				int centerX = (rect.left + rect.right) / 2;
				int centerY = (rect.top + rect.bottom) / 2;
				layoutHandle(trackIndicators[i], centerX, centerY, -getHandleInset());
			}
		}
		trackIndicators[lastTrackIndex] = null;
		ViewGroup parent = (ViewGroup) getChildAt(trackIndex);
		parent.removeAllViews();
		// Removing and re-adding moves the emptied row to the end, so filled rows stay first and
		// in track order.
		removeView(parent);
		addView(parent);
		updateAddButton();
		if (selectedView == removedView) {
			selectedView = null;
		}
		fitZoomToWidth();
		if (listener != null) {
			// The listener gets the recomputed index, not the one passed in.
			listener.onRemoved(view, trackIndex);
		}
	}

	@Override
	public final void onGuideVisibilityChanged(boolean shown) {
	}

	@Override
	public final void onTrackHandleTapped(View view, int trackIndex) {
		if (listener != null) {
			listener.onTrackHandleTapped(view, trackIndex);
		}
	}

	public final boolean isInitialized() {
		return initialized;
	}

	@Override
	public final void onPreviewToggled(View view, int trackIndex) {
	}

	@Override
	protected void onDetachedFromWindow() {
		// Both popups would outlive the view otherwise, so they are dismissed before the window
		// goes.
		if (trackMenu != null && trackMenu.isShowing()) {
			trackMenu.dismiss();
			trackMenu = null;
		}
		if (pendingPopup != null && pendingPopup.isShowing()) {
			pendingPopup.dismiss();
			pendingPopup = null;
		}
		super.onDetachedFromWindow();
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
	}

	@Override
	protected void onSizeChanged(int width, int height, int oldw, int oldh) {
		super.onSizeChanged(width, height, oldw, oldh);
		if (isInEditMode()) {
			return;
		}
		// Only the first size pass sets the scroll; later resizes keep the user's position.
		if (scrollOffset == -1) {
			scrollOffset = getHandleInset();
		}
		// The top background covers the top padding; the bottom band and the selection band share
		// the strip under the tracks, the band starting 1 dp higher.
		topBackground.setBounds(0, 0, width, getPaddingTop());
		bottomBackground.setBounds(0, (int)(height - getPaddingBottom() + 16 * density), width, (int)(height - 12 * density));
		selectionRect.top = (int)(height - getPaddingBottom() + 15 * density);
		selectionRect.bottom = (int)(height - 12 * density);
		int childCount = getChildCount();
		int top = getPaddingTop();
		// Space around a handle inside the column, halved to centre it: column 96 and handle 48
		// leave 24 px on the left.
		int inset = -getHandleInset() - handleWidth;
		inset /= 2;
		// Each row's handle slot is centred vertically on that row, so there may be at most four
		// rows, one per handle drawable.
		for (int i = 0; i < childCount; i++) {
			View child = getChildAt(i);
			int centerY = top + child.getMeasuredHeight() / 2;
			handleDrawables[i].setBounds(
				child.getLeft() + inset,
				centerY - handleHeight / 2,
				child.getLeft() + inset + handleWidth,
				centerY + handleHeight / 2
			);
			if (trackIndicators[i] != null) {
				int centerX = child.getLeft();
				centerX = centerX + inset;
				centerX += handleWidth / 2;
				layoutHandle(trackIndicators[i], centerX, centerY, -getHandleInset());
			}
			// Tops are summed from measured heights, starting at the top padding, not read from
			// the children.
			top += child.getMeasuredHeight();
		}
		updateAddButton();
		if (listener != null) {
			listener.waveformUpdate(this);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean processed = true;
		// Only touches the gesture detector leaves unhandled go further: they deselect the track,
		// then either close the menu and report the event unhandled, or reach the outer listener
		// with this group as the view.
		if (!gestureDetector.onTouchEvent(event)) {
			if (selectedView != null) {
				selectedView.setSelected(false);
				selectedView = null;
			}
			if (trackMenu != null) {
				if (trackMenu.isShowing()) {
					trackMenu.dismiss();
				}
				trackMenu = null;
				processed = false;
			} else {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					listener.onTouchStart(this, event.getX());
					break;
				case MotionEvent.ACTION_MOVE:
					listener.onTouchMove(this, event.getX());
					break;
				case MotionEvent.ACTION_UP:
					listener.waveformTouchEnd(this);
					break;
				}
			}
		}
		return processed;
	}

	@Override
	public void waveformDraw(View view) {
		if (listener != null) {
			listener.waveformDraw(view);
		}
	}

	@Override
	public void waveformTouchEnd(View view) {
		if (listener != null) {
			// Releasing the selected track reports an update; if it is the widest, the next
			// zoomOut refits first.
			if (view == selectedView) {
				listener.waveformUpdate(view);
				if (selectedView.getMaxEnd() == getMaxEnd()) {
					needsRefit = true;
				}
			} else {
				listener.waveformTouchEnd(view);
			}
		}
	}

	@Override
	public void waveformUpdate(View view) {
		if (listener != null) {
			WaveformView waveform = (WaveformView) view;
			// Only a loaded track that is the widest flags a refit, and only while an outer
			// listener is set.
			if (waveform.isInitialized() && waveform.getMaxEnd() == getMaxEnd()) {
				needsRefit = true;
			}
			listener.waveformUpdate(view);
		}
	}

	@Override
	public void waveformVolumeChanged(View view) {
		// Volume and zoom callbacks from tracks go straight to the outer listener when one is set.
		if (listener != null) {
			listener.waveformVolumeChanged(view);
		}
	}

	@Override
	public void waveformZoomIn(View view) {
		if (listener != null) {
			listener.waveformZoomIn(view);
		}
	}

	@Override
	public void waveformZoomOut(View view) {
		if (listener != null) {
			listener.waveformZoomOut(view);
		}
	}

}
