package com.alnoto.walle.app;

import android.util.Log;

import com.umeng.b.e;

/**
 * Hears the answer of the home screen's update check.
 */
final class FeedbackUpdateListener implements e {
    FeedbackUpdateListener(HomeActivity homeActivity) {
        this.activity = homeActivity;
    }

    final HomeActivity activity;

    @Override
    public final void a(int status) {
        // Only logs the status; the screen does not change.
        Log.i(this.activity.TAG, "update status: " + status);
    }
}
