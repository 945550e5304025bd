package com.alnoto.walle.app;

import android.view.View;

/**
 * Saves the edit, as the options menu item of the same id does.
 */
final class SaveClickListener implements View.OnClickListener {
    SaveClickListener(RingEditActivity ringEditActivity) {
        this.activity = ringEditActivity;
    }

    final RingEditActivity activity;

    @Override
    public final void onClick(View v) {
        // Goes through the menu handler, so the button and the menu item save the same way.
        this.activity.onMenuItemAction(R.id.action_save_ring);
    }
}
