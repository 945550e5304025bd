package com.alnoto.walle.app;

import android.view.View;

/**
 * Hides the details once the short row has animated back in over them.
 */
final class CollapseAnimationListener extends ExpandAnimationListener {
    /**
     * Same behaviour as the parent; only the view passed in (the details) differs.
     */
    CollapseAnimationListener(RecorderListActivity activity, View view) {
        super(activity, view);
    }
}
