package com.alnoto.walle.app;

import android.os.Handler;
import android.os.Message;

/**
 * The save-name dialog's reply: obj is the name, arg1 the save location (music, alarm,
 * notification, ringtone).
 */
final class SaveResultCallback extends Handler {
    SaveResultCallback(MagicSoundActivity magicSoundActivity) {
        this.activity = magicSoundActivity;
    }

    final MagicSoundActivity activity;

    @Override
    public final void handleMessage(Message response) {
        // Set before startEncoding, so encoding sees the chosen location; arg1 is 0..3 as in
        // SaveNameDialog.
        this.activity.saveLocation = response.arg1;
        this.activity.startEncoding((CharSequence) response.obj);
    }
}
