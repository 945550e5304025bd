package com.alnoto.walle.widget;

import com.alnoto.walle.R;

/**
 * Shows once, at a new track, the guide telling that a tap on a track opens its options.
 */
final class TrackGuideRunnable implements Runnable {
	private final WaveformGroup group;
	private final WaveformView view;

	TrackGuideRunnable(WaveformGroup group, WaveformView view) {
		this.group = group;
		this.view = view;
	}

	@Override
	public void run() {
		// Recorded before showing, so this guide is never offered again once this runs.
		group.prefs.setGuideShown("track_option_guide_showed").commit();
		WaveformGroup.showGuide(group, view, R.drawable.guide_track_option, 0, null);
	}
}
