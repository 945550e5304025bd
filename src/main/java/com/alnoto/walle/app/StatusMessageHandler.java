package com.alnoto.walle.app;

import android.os.Handler;
import android.os.Message;

/**
 * Stores arg1 as the status code and shows obj as the text; obj must be a CharSequence.
 */
final class StatusMessageHandler extends Handler {
    @Override
    public final void handleMessage(Message response) {
        CharSequence message = (CharSequence) response.obj;
        this.activity.saveType = response.arg1;
        this.activity.saveAs(message);
    }

    StatusMessageHandler(RingEditActivity ringEditActivity2) {
        this.activity = ringEditActivity2;
    }

    final RingEditActivity activity;
}
