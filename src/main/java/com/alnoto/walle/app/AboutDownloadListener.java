/*
 * Implements a so that each int passed to E is logged at info level under the owning
 * AboutActivity's TAG.
 */
package com.alnoto.walle.app;

import android.util.Log;

import com.umeng.b.a;

final class AboutDownloadListener implements a {
    AboutDownloadListener(AboutActivity aboutActivity) {
        this.activity = aboutActivity;
    }

    final AboutActivity activity;

    @Override
    public final void E(int result) {
        Log.i(this.activity.TAG, "AboutActivity download result : " + result);
    }
}
