/*
 * Looks up the group's selected row and its index in trackViews on each click, then acts by the
 * clicked item's id.
 */
package com.alnoto.walle.widget;

import android.view.View;
import android.widget.TextView;

import com.alnoto.walle.R;

/**
 * The track menu's items: the toggle previews or stops the selected track, remove removes it.
 */
final class ClickHandler implements View.OnClickListener {
	private final WaveformGroup group;

	ClickHandler(WaveformGroup group) {
		this.group = group;
	}

	@Override
	public void onClick(View item) {
		WaveformView view = group.selectedView;
		// indexOf gives -1 if the selected row is not in the list.
		int index = group.trackViews.indexOf(view);
		if (item.getId() == R.id.track_toggle) {
			group.listener.onPreviewToggled(view, index);
			((TextView) item).setText(group.listener.isPreviewing(view) ? R.string.track_stop : R.string.track_preview);
		} else if (item.getId() == R.id.track_remove) {
			// The popup is closed and the reference cleared before removal, so trackMenu does not
			// outlive the removed row.
			if (group.trackMenu != null) {
				group.trackMenu.dismiss();
				group.trackMenu = null;
			}
			group.onRemoved(view, index);
		}
	}
}
