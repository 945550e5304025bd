package com.alnoto.walle.widget;

import android.content.Context;
import android.view.ScaleGestureDetector;

/**
 * Detects the two-finger zoom gesture on the waveform.
 */
final class TouchDetector extends ScaleGestureDetector {
	TouchDetector(Context context, TouchHandler handler) {
		// The handler gets the begin, scale and end callbacks.
		super(context, handler);
	}
}
