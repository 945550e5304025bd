package com.alnoto.walle.app;

import android.view.View;
import android.widget.AdapterView;

/**
 * A tapped song goes back to the editor that asked for it, or opens the editor from the home
 * screen. List positions count the header first.
 */
final class RingSelectItemClickListener implements AdapterView.OnItemClickListener {
    RingSelectItemClickListener(RingSelectActivity ringSelectActivity) {
        this.activity = ringSelectActivity;
    }

    final RingSelectActivity activity;

    @Override
    public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // With one header, list position 3 is song index 2.
        int index = position - this.activity.listView.getHeaderViewsCount();
        if (index < 0) {
            // The header opens the editor with index -1 rather than a song.
            RingSelectActivity.openEditor(this.activity, -1);
        } else if (this.activity.fromGetContent) {
            RingSelectActivity.returnTrack(this.activity, index);
        } else {
            RingSelectActivity.openEditor(this.activity, index);
        }
    }
}
