package com.alnoto.walle.widget;

import android.widget.PopupWindow;

/**
 * A guide popup closed: tells the group's listener, then the guide's own follow-up.
 */
final class DismissHandler implements PopupWindow.OnDismissListener {
	private final WaveformGroup group;
	private final PopupWindow.OnDismissListener next;

	DismissHandler(WaveformGroup group, PopupWindow.OnDismissListener next) {
		this.group = group;
		this.next = next;
	}

	@Override
	public void onDismiss() {
		if (group.listener != null) {
			// Told before next runs, so anything next opens comes after the listener hears the
			// dismissal.
			group.listener.onGuideVisibilityChanged(false);
		}
		if (next != null) {
			next.onDismiss();
		}
	}
}
