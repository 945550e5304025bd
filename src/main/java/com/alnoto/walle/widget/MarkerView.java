/*
 * Turns touches and left/right arrow keys into MarkerListener calls. Without a listener it behaves
 * as a plain ImageView. keyRepeat counts presses while a key is held, which makes the key step
 * larger. A focus change triggers a redraw, and onDraw outlines the marker while it is focused.
 */
package com.alnoto.walle.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.ImageView;

/**
 * One of the two range markers: dragged by touch or moved with the arrow keys, reporting to its
 * listener. A focused marker is outlined.
 */
public class MarkerView extends ImageView {
	private MarkerListener listener;
	private int keyRepeat;
	private Paint focusPaint = new Paint();

	public MarkerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		focusPaint.setStyle(Paint.Style.STROKE);
		// The outline is 2 dp wide at any screen density.
		focusPaint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
		focusPaint.setColor(0xFFFFC107);
	}

	public void setListener(MarkerListener listener) {
		this.listener = listener;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (listener == null) {
			// Once a listener is set, every event is consumed, so the marker keeps getting the
			// moves and the release of its own drag.
			return super.onTouchEvent(event);
		}
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			requestFocus();
			// Raw X is a screen coordinate, so it does not shift as the marker itself moves during
			// the drag.
			listener.onMarkerTouchStart(event.getRawX());
			break;
		case MotionEvent.ACTION_MOVE:
			listener.onMarkerTouchMove(this, event.getRawX());
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			listener.onMarkerTouchEnd(this);
			break;
		}
		return true;
	}

	@Override
	protected void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect) {
		super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (isFocused()) {
			// The outline is inset by 1 pixel so the stroke is not clipped at the view's edges.
			canvas.drawRect(1, 1, getWidth() - 1, getHeight() - 1, focusPaint);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (listener != null && (keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT)) {
			keyRepeat++;
			// Integer division slows the growth: the 1st through 5th press give step 1, the 6th
			// gives sqrt(4) = 2, and the 16th gives sqrt(9) = 3.
			int step = (int) Math.sqrt(1 + keyRepeat / 2);
			if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
				listener.onMarkerLeft(this, step);
			} else {
				listener.onMarkerRight(this, step);
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// Any key release resets the count, not only an arrow release.
		keyRepeat = 0;
		if (listener != null && (keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT)) {
			listener.onMarkerReleased();
			return true;
		}
		return super.onKeyUp(keyCode, event);
	}
}
