package com.alnoto.walle.app;

import android.media.RingtoneManager;
import android.os.Handler;
import android.os.Message;

/**
 * Applies a ringtone action chosen by the button id in arg1; other ids are ignored.
 */
final class RingtoneActionHandler extends Handler {
    @Override
    public final void handleMessage(Message response) {
        switch (response.arg1) {
            case R.id.button_set_default:
                // The constant 1 is the ringtone type passed to RingtoneManager.
                RingtoneManager.setActualDefaultRingtoneUri(this.activity, 1, this.activity.savedUri);
                this.activity.showMessage(R.string.ringtone_default_set);
                return;
            case R.id.button_assign_contact:
                RingEditActivity.openChooseContact(this.activity, this.activity.savedUri);
                return;
            default:
                return;
        }
    }

    RingtoneActionHandler(RingEditActivity ringEditActivity2) {
        this.activity = ringEditActivity2;
    }

    final RingEditActivity activity;
}
