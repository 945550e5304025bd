package com.alnoto.walle.app;

import android.view.View;
import android.view.animation.Animation;

/**
 * Hides the given view once the animation ends: the short row when a row expands (and, as
 * CollapseAnimationListener, the details when it collapses).
 */
class ExpandAnimationListener implements Animation.AnimationListener {
    /**
     * The view passed in is the one hidden when the animation ends.
     */
    ExpandAnimationListener(RecorderListActivity activity, View view) {
        this.activity = activity;
        this.view = view;
    }

    final RecorderListActivity activity;
    final View view;

    @Override
    public final void onAnimationEnd(Animation animation) {
        // GONE, not INVISIBLE, so the hidden view no longer takes up space.
        this.view.setVisibility(View.GONE);
    }

    /**
     * Nothing to do on repeat or start; only the end matters.
     */
    @Override
    public final void onAnimationRepeat(Animation animation) {
    }

    @Override
    public final void onAnimationStart(Animation animation) {
    }
}
