package com.alnoto.walle.app;

import android.view.View;
import android.widget.PopupWindow;

/**
 * Takes the overlay down when the "set as" popup closes.
 */
final class GuideDismissListener implements PopupWindow.OnDismissListener {
    GuideDismissListener(RingEditActivity ringEditActivity) {
        this.activity = ringEditActivity;
    }

    final RingEditActivity activity;

    @Override
    public final void onDismiss() {
        // Runs on every dismiss: Back, an outside touch, or code.
        this.activity.guideOverlay.setVisibility(View.GONE);
    }
}
