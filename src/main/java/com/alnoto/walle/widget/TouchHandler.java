package com.alnoto.walle.widget;

import android.view.ScaleGestureDetector;

/**
 * Spreading two fingers zooms in, pinching zooms out, once per gesture; no track is dragged while
 * the gesture lasts.
 */
final class TouchHandler extends ScaleGestureDetector.SimpleOnScaleGestureListener {
	private final WaveformGroup group;
	private float factor;

	TouchHandler(WaveformGroup group) {
		this.group = group;
	}

	@Override
	public boolean onScaleBegin(ScaleGestureDetector detector) {
		// Starts from 1 so the product covers only this gesture.
		factor = 1;
		// Held at 1 until the gesture ends, so no track is dragged meanwhile.
		group.pinching = 1;
		return true;
	}

	@Override
	public boolean onScale(ScaleGestureDetector detector) {
		// Multiplied up over the gesture: a spread to 1.5 times its start gives 1.5.
		factor *= detector.getScaleFactor();
		return true;
	}

	@Override
	public void onScaleEnd(ScaleGestureDetector detector) {
		group.pinching = 0;
		// Between 0.8 and 1.2 nothing changes; at most one zoom step per gesture.
		if (factor > 1.2f) {
			group.waveformZoomIn(group);
		} else if (factor < 0.8f) {
			group.waveformZoomOut(group);
		}
	}
}
