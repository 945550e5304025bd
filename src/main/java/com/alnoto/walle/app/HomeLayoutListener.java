/*
 * Logs the decor view's width and height after the first global layout, when those sizes are
 * known.
 */
package com.alnoto.walle.app;

import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;

/**
 * Logs the window's size once it is laid out, then stops listening.
 */
final class HomeLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
    HomeLayoutListener(HomeActivity homeActivity) {
        this.activity = homeActivity;
    }

    final HomeActivity activity;

    @Override
    public final void onGlobalLayout() {
        View decor = this.activity.getWindow().getDecorView();
        // Removing itself first keeps the listener to one run; otherwise every later layout pass
        // would log again.
        decor.getViewTreeObserver().removeOnGlobalLayoutListener(this);
        Log.d(this.activity.TAG, "window " + decor.getWidth() + "x" + decor.getHeight());
    }
}
