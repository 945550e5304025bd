/*
 * On popup dismissal, tells the edit activity the guide is no longer visible, then forwards to the
 * delegate listener, which the constructor always sets to null.
 */
package com.alnoto.walle.app;

import android.widget.PopupWindow;

final class DismissStateListener implements PopupWindow.OnDismissListener {
    @Override
    public final void onDismiss() {
        this.activity.onGuideVisibilityChanged(false);
        if (this.delegate != null) {
            this.delegate.onDismiss();
        }
    }

    DismissStateListener(RingEditActivity ringEditActivity) {
        this.activity = ringEditActivity;
        this.delegate = null;
    }

    final RingEditActivity activity;
    final PopupWindow.OnDismissListener delegate;
}
