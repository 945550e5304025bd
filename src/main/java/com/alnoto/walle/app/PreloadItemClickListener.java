/*
 * A row tap passes its list position unchanged to the static pickTrack together with the activity;
 * no header count is subtracted here, so positions must line up with the item list.
 */
package com.alnoto.walle.app;

import android.view.View;
import android.widget.AdapterView;

/**
 * A tapped sample goes back to the editor.
 */
final class PreloadItemClickListener implements AdapterView.OnItemClickListener {
    PreloadItemClickListener(PreloadListActivity preloadListActivity) {
        this.activity = preloadListActivity;
    }

    final PreloadListActivity activity;

    @Override
    public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        PreloadListActivity.pickTrack(this.activity, position);
    }
}
