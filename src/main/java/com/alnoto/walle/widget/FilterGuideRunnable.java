package com.alnoto.walle.widget;

import com.alnoto.walle.R;

/**
 * Shows once, at a track that has an indicator, the guide telling that a tap on it switches the
 * effect.
 */
final class FilterGuideRunnable implements Runnable {
	private final WaveformGroup group;
	private final WaveformView view;

	FilterGuideRunnable(WaveformGroup group, WaveformView view) {
		this.group = group;
		this.view = view;
	}

	@Override
	public void run() {
		// Recorded before showing, so this guide is never offered again once this runs.
		group.prefs.setGuideShown("filter_switch_guide_showed").commit();
		WaveformGroup.showGuide(group, view, R.drawable.guide_filter_switch, 0, null);
	}
}
