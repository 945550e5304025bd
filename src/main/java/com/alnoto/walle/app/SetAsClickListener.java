package com.alnoto.walle.app;

import android.view.View;

/**
 * Opens the "set as" choice for the edit, as the options menu item of the same id does.
 */
final class SetAsClickListener implements View.OnClickListener {
    SetAsClickListener(RingEditActivity ringEditActivity) {
        this.activity = ringEditActivity;
    }

    final RingEditActivity activity;

    @Override
    public final void onClick(View v) {
        // Goes through onMenuItemAction, so the button and the menu item with this id share one
        // path.
        this.activity.onMenuItemAction(R.id.action_set_as);
    }
}
