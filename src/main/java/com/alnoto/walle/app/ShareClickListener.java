package com.alnoto.walle.app;

import android.view.View;

/**
 * Shares the edit, as the options menu item of the same id does.
 */
final class ShareClickListener implements View.OnClickListener {
    ShareClickListener(RingEditActivity ringEditActivity) {
        this.activity = ringEditActivity;
    }

    final RingEditActivity activity;

    @Override
    public final void onClick(View v) {
        // Goes through onMenuItemAction, so the button does exactly what the menu item with this
        // id does.
        this.activity.onMenuItemAction(R.id.action_send_sms);
    }
}
