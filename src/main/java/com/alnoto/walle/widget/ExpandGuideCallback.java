package com.alnoto.walle.widget;

import android.view.View;
import android.widget.PopupWindow;

/**
 * After the guides: opens the track menu at x, if the track is still the selected one.
 */
final class ExpandGuideCallback implements PopupWindow.OnDismissListener {
	private final WaveformGroup group;
	private final View view;
	private final PopupWindow menu;
	private final int x;
	private final View content;

	ExpandGuideCallback(WaveformGroup group, View view, PopupWindow menu, int x, View content) {
		this.group = group;
		this.view = view;
		this.menu = menu;
		this.x = x;
		this.content = content;
	}

	@Override
	public void onDismiss() {
		// Only if the track is still selected and attached; the popup needs the anchor's window
		// token.
		if (group.selectedView == view && view.getWindowToken() != null) {
			// Centres the menu on x: x 300 and width 200 place its left edge at 200.
			menu.showAsDropDown(view, x - content.getMeasuredWidth() / 2, 0);
			group.trackMenu = menu;
		}
	}
}
