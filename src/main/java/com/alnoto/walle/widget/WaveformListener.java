package com.alnoto.walle.widget;

import android.view.View;

/**
 * Callbacks of a track row (WaveformView) and of WaveformGroup. The group listens to its rows and
 * relays to the editor; view is the row or the group itself.
 */
public interface WaveformListener {
	/** Whether the track of this row is being previewed; chooses the track menu's text. */
	boolean isPreviewing(View view);

	/**
	 * x is in the row's own coordinates.
	 */
	void onTouchStart(View view, float x);

	/**
	 * Only sent once the touch has gone past the touch slop.
	 */
	void onTouchMove(View view, float x);

	/** The touch ended in a fling with this horizontal velocity, pixels per second. */
	void onFling(View view, float velocity);

	/** A tap on a row at x. */
	void onSelected(View view, int x);

	/**
	 * trackIndex is -1 if the view is not among the group's tracks.
	 */
	void onRemoved(View view, int trackIndex);

	/** A guide popup was shown (true) or dismissed (false). */
	void onGuideVisibilityChanged(boolean shown);

	/** A tap on the handle of the track at trackIndex. */
	void onTrackHandleTapped(View view, int trackIndex);

	/** The track menu's preview toggle for the track at trackIndex. */
	void onPreviewToggled(View view, int trackIndex);

	void waveformDraw(View view);

	/**
	 * Sent after any onFling and before any onSelected for the same touch.
	 */
	void waveformTouchEnd(View view);

	/**
	 * The group sends it with itself as the view once the handle inset may have changed.
	 */
	void waveformUpdate(View view);

	void waveformVolumeChanged(View view);

	void waveformZoomIn(View view);

	void waveformZoomOut(View view);
}
