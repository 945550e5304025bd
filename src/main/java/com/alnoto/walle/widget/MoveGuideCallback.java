/*
 * Chains the guides shown after the move guide is dismissed. It either shows the expand guide and
 * passes an ExpandGuideCallback as its dismiss follow-up, or calls that callback at once, so the
 * track menu opens either way.
 */
package com.alnoto.walle.widget;

import android.view.View;
import android.widget.PopupWindow;

import com.alnoto.walle.R;

/**
 * After the move guide: the expand guide if it is still due and the track ends on screen,
 * otherwise the track menu.
 */
final class MoveGuideCallback implements PopupWindow.OnDismissListener {
	private final WaveformGroup group;
	private final boolean expandGuideShown;
	private final View view;
	private final PopupWindow menu;
	private final int x;
	private final View content;

	MoveGuideCallback(WaveformGroup group, boolean expandGuideShown, View view, PopupWindow menu, int x, View content) {
		this.group = group;
		this.expandGuideShown = expandGuideShown;
		this.view = view;
		this.menu = menu;
		this.x = x;
		this.content = content;
	}

	@Override
	public void onDismiss() {
		WaveformView trackView = (WaveformView) view;
		// getMaxEnd is in time-line pixels, so the guide is shown only while the track's end lies
		// within the group's width.
		if (!expandGuideShown && trackView.getMaxEnd() < group.getMeasuredWidth()) {
			// The preference is recorded before the guide is shown, so it appears only once.
			group.prefs.setGuideShown("expand_track_guide_showed").commit();
			int guideWidth = group.getResources().getDrawable(R.drawable.guide_expand_track).getIntrinsicWidth();
			// Subtracting the scroll offset gives the track end's x in the row, and half the
			// guide's width centres it there: offset 100, end 400 and guide 60 give 270.
			int offset = -trackView.getOffset() + trackView.getMaxEnd() - guideWidth / 2;
			WaveformGroup.showGuide(group, view, R.drawable.guide_expand_track, offset, new ExpandGuideCallback(group, view, menu, x, content));
		} else {
			new ExpandGuideCallback(group, view, menu, x, content).onDismiss();
		}
	}
}
