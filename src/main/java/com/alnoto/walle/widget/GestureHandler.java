package com.alnoto.walle.widget;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * Touches that reach the group itself: a tap on a track's handle reports that track, a fling
 * reports its velocity.
 */
final class GestureHandler extends GestureDetector.SimpleOnGestureListener {
	private final WaveformGroup group;

	GestureHandler(WaveformGroup group) {
		this.group = group;
	}

	@Override
	public boolean onSingleTapUp(MotionEvent event) {
		// -getHandleInset() is the handle column's width, the value WaveformView.setScrollLimit
		// gets; taps to its right are left to the rows.
		if (event.getX() >= -group.getHandleInset()) {
			return false;
		}
		for (int i = 0; i < group.trackViews.size(); i++) {
			// Relies on the first children being the track rows in trackViews' order.
			View row = group.getChildAt(i);
			if (event.getY() >= row.getTop() && event.getY() < row.getBottom()) {
				group.onTrackHandleTapped(group.trackViews.get(i), i);
				return true;
			}
		}
		return false;
	}

	@Override
	public boolean onFling(MotionEvent down, MotionEvent up, float velocityX, float velocityY) {
		// The group itself is reported as the view.
		group.onFling(group, velocityX);
		return true;
	}
}
