package com.alnoto.walle.app;

import android.os.Handler;
import android.os.Message;

/**
 * The save-name dialog's reply: stores arg1 as the save type and saves under the name in obj; obj must be a CharSequence.
 */
final class SaveNameReplyHandler extends Handler {
    @Override
    public final void handleMessage(Message response) {
        CharSequence title = (CharSequence) response.obj;
        // Set before saveAs is called, so saveAs sees the type just chosen.
        this.activity.saveType = response.arg1;
        this.activity.saveAs(title);
    }

    SaveNameReplyHandler(RingEditActivity ringEditActivity) {
        this.activity = ringEditActivity;
    }

    final RingEditActivity activity;
}
