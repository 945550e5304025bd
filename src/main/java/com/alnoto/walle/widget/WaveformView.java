package com.alnoto.walle.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;

import com.alnoto.walle.sound.SoundFile;

/**
 * One track row of a WaveformGroup. Positions are pixels on the group's time line: a track starts
 * startOffset seconds in, one pixel is baseScale seconds at zoom level 0 and baseScale / scale
 * seconds at level 1, and the row shows the time line from the scroll offset on. Touches are
 * reported to the listener (the group).
 */
public class WaveformView extends View {
	/** Width of the handle column on the left: not drawn over, and touches there are left to the group. */
	private static int scrollLimit;

	private SoundFile media;
	private WaveformListener listener;
	private Drawable icon;
	private Paint wavePaint = new Paint();
	private Paint dimPaint = new Paint();
	private Paint backPaint = new Paint();
	private Paint markerPaint = new Paint();
	private float density;
	private double baseScale = 1;
	private double scale = 1;
	private int zoomLevel;
	private int startOffset;
	private float volume = 1;
	private int selectionStart;
	private int selectionEnd;
	private int offset;
	private int markerPosition = -1;
	private float downX;
	private boolean moved;
	private VelocityTracker velocityTracker;
	private int touchSlop;
	private int minFling;

	public WaveformView(Context context, AttributeSet attrs) {
		super(context, attrs);
		density = getResources().getDisplayMetrics().density;
		ViewConfiguration configuration = ViewConfiguration.get(context);
		touchSlop = configuration.getScaledTouchSlop();
		minFling = configuration.getScaledMinimumFlingVelocity();
		markerPaint.setColor(0xFFFF1744);
		markerPaint.setStrokeWidth(2 * density);
	}

	public static void setScrollLimit(int width) {
		// Static: every row shares one handle column width.
		scrollLimit = width;
	}

	public void setIconRes(int res) {
		icon = getResources().getDrawable(res);
	}

	/** The colour the waveform is drawn in. */
	public void setColorRes(int res) {
		int color = getResources().getColor(res);
		wavePaint.setColor(color);
		// setColor replaces the alpha too, so the alpha is set after it.
		dimPaint.setColor(color);
		// The waveform outside the selection is drawn at 110 of 255.
		dimPaint.setAlpha(110);
		backPaint.setColor(color);
	}

	public void setListener(WaveformListener listener) {
		this.listener = listener;
	}

	/** Seconds from the start of the time line; not below 0. */
	public void setStartOffset(int seconds) {
		// A negative offset becomes 0.
		startOffset = Math.max(0, seconds);
	}

	public int getStartOffset() {
		return startOffset;
	}

	public float getVolume() {
		return volume;
	}

	/** 0 to 1; the waveform's height follows it. */
	public void setVolume(float volume) {
		this.volume = volume;
		invalidate();
	}

	/** Length in whole seconds, rounded up. */
	public int getDuration() {
		// Rounded up: 1001 ms gives 2 seconds.
		return media == null ? 0 : (int) ((media.getDurationMs() + 999) / 1000);
	}

	private double secondsPerPixel() {
		// Example: baseScale 0.1 and scale 4 give 0.1 s per pixel at level 0 and 0.025 at level 1.
		return zoomLevel == 0 ? baseScale : baseScale / scale;
	}

	public int timeToPixels(double seconds) {
		// Truncates toward 0: 3 s at 0.025 s per pixel gives 120.
		return (int) (seconds / secondsPerPixel());
	}

	private double endSeconds() {
		return startOffset + (media == null ? 0 : media.getDurationMs() / 1000.0);
	}

	/** Where the track ends, in pixels at the current zoom level. */
	public int getMaxEnd() {
		return timeToPixels(endSeconds());
	}

	/** Where the track ends, in pixels at zoom level 0. */
	public int getScaledWidth() {
		// Ignores the zoom level, unlike getMaxEnd.
		return (int) (endSeconds() / baseScale);
	}

	/** The ratio of level 1 to level 0 pixels. */
	public void setScale(double scale) {
		this.scale = scale;
		invalidate();
	}

	/** Seconds per pixel at zoom level 0. */
	public void setBaseScale(double baseScale) {
		this.baseScale = baseScale;
	}

	public void setZoomLevel(int level) {
		zoomLevel = level;
		invalidate();
	}

	public boolean canZoomIn() {
		// There are two levels; zoomIn goes to 0 and zoomOut to 1, each only from the other.
		return zoomLevel > 0;
	}

	public void zoomIn() {
		zoomLevel = 0;
		invalidate();
	}

	public boolean canZoomOut() {
		return zoomLevel == 0;
	}

	public void zoomOut() {
		zoomLevel = 1;
		invalidate();
	}

	public void setMedia(SoundFile media) {
		this.media = media;
		invalidate();
	}

	/** The selected range and the scroll offset, in time line pixels. */
	public void setSelection(int start, int end, int offset) {
		selectionStart = start;
		selectionEnd = end;
		this.offset = offset;
	}

	/** The play position in pixels from the track's start; -1 hides it. */
	public void setMarkerPosition(int position) {
		markerPosition = position;
		invalidate();
	}

	public void setDensity(float density) {
		this.density = density;
		invalidate();
	}

	public int getOffset() {
		return offset;
	}

	public boolean isInitialized() {
		return media != null;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (media == null) {
			return;
		}
		int width = getWidth();
		int height = getHeight();
		double step = secondsPerPixel();
		// The track's start and end on screen, after the scroll offset.
		int left = timeToPixels(startOffset) - offset;
		int right = getMaxEnd() - offset;
		float pad = 2 * density;
		canvas.save();
		// Nothing is drawn over the handle column.
		canvas.clipRect(scrollLimit, 0, width, height);
		// The background alpha is chosen per draw, as it follows selection.
		backPaint.setAlpha(isSelected() ? 100 : 40);
		canvas.drawRect(left, pad, right, height - pad, backPaint);
		float center = height / 2.0f;
		// Half the height less the padding, times the volume.
		float maxHalf = (center - pad) * volume;
		// One column per visible pixel, between the handle column and the right edge.
		for (int x = Math.max(left, scrollLimit); x < Math.min(right, width); x++) {
			double time = (x - left) * step;
			// Each column covers [time, time + step) and at least one frame: step 0.05 s at x -
			// left 10 gives frames 50 to 54.
			int frame = (int) (time * SoundFile.FRAMES_PER_SECOND);
			int frameEnd = Math.max(frame + 1, (int) ((time + step) * SoundFile.FRAMES_PER_SECOND));
			// At least half a pixel, so silence still draws a line.
			float half = Math.max(0.5f, media.getPeak(frame, frameEnd) * maxHalf);
			int position = x + offset;
			// Compared in time line pixels, so the scroll offset is added back.
			boolean inSelection = position >= selectionStart && position < selectionEnd;
			// The 0.5 centres a one-pixel line on its pixel.
			canvas.drawLine(x + 0.5f, center - half, x + 0.5f, center + half, inSelection ? wavePaint : dimPaint);
		}
		if (markerPosition >= 0) {
			// Measured from the track's start on screen.
			canvas.drawLine(left + markerPosition, 0, left + markerPosition, height, markerPaint);
		}
		if (icon != null) {
			int size = (int) (20 * density);
			icon.setBounds(left + (int) pad, (int) pad, left + (int) pad + size, (int) pad + size);
			icon.draw(canvas);
		}
		canvas.restore();
	}

	/**
	 * A touch reports start, moves past the touch slop and its end; a touch that did not move is a
	 * tap (onSelected), and a fast release of an unselected row a fling (onFling).
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (listener == null) {
			return false;
		}
		float x = event.getX();
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			// Touches in the handle column are refused, so they go to the group.
			if (x < scrollLimit) {
				return false;
			}
			downX = x;
			moved = false;
			velocityTracker = VelocityTracker.obtain();
			velocityTracker.addMovement(event);
			listener.onTouchStart(this, x);
			break;
		case MotionEvent.ACTION_MOVE:
			velocityTracker.addMovement(event);
			// Once past the slop the touch stays moved, even if it comes back.
			moved |= Math.abs(x - downX) > touchSlop;
			if (moved) {
				listener.onTouchMove(this, x);
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			velocityTracker.addMovement(event);
			// Velocity in pixels per second.
			velocityTracker.computeCurrentVelocity(1000);
			float velocity = velocityTracker.getXVelocity();
			// Recycled here; the next down obtains a new tracker.
			velocityTracker.recycle();
			// A selected row never reports a fling.
			if (moved && !isSelected() && Math.abs(velocity) > minFling) {
				listener.onFling(this, velocity);
			}
			listener.waveformTouchEnd(this);
			// A cancelled touch is never a tap.
			if (!moved && event.getActionMasked() == MotionEvent.ACTION_UP) {
				listener.onSelected(this, (int) x);
			}
			break;
		}
		return true;
	}
}
