package com.alnoto.walle.widget;

/**
 * Callbacks of the two range markers.
 */
public interface MarkerListener {
	/** x is the touch's screen position. */
	void onMarkerTouchStart(float x);

	/**
	 * x is the touch's screen position, as in onMarkerTouchStart.
	 */
	void onMarkerTouchMove(MarkerView marker, float x);

	/**
	 * Sent on release and on cancel alike.
	 */
	void onMarkerTouchEnd(MarkerView marker);

	/** An arrow key moves the marker by step pixels; the step grows while the key is held. */
	void onMarkerLeft(MarkerView marker, int step);

	void onMarkerRight(MarkerView marker, int step);

	/** The arrow key was released. */
	void onMarkerReleased();
}
