/*
 * Handler that acts on the button id carried in arg1: the set-default button makes savedUri the
 * device's default ringtone and shows a confirmation, the assign-contact button opens the contact
 * chooser for it, and other ids are ignored.
 */
package com.alnoto.walle.app;

import android.media.RingtoneManager;
import android.os.Handler;
import android.os.Message;

final class RingtoneActionHandler extends Handler {
    @Override
    public final void handleMessage(Message response) {
        switch (response.arg1) {
            case R.id.button_set_default:
                RingtoneManager.setActualDefaultRingtoneUri(this.activity, RingtoneManager.TYPE_RINGTONE, this.activity.savedUri);
                this.activity.showMessage(R.string.ringtone_default_set);
                return;
            case R.id.button_assign_contact:
                RingEditActivity.openChooseContact(this.activity, this.activity.savedUri);
                return;
            default:
                return;
        }
    }

    RingtoneActionHandler(RingEditActivity ringEditActivity) {
        this.activity = ringEditActivity;
    }

    final RingEditActivity activity;
}
