package com.alnoto.walle.app;

import android.view.View;

/**
 * The "set as" popup: ringtone, notification or alarm sets its bit of pendingSetAsFlags (1, 2, 4);
 * a saved edit is then applied at once, an unsaved one is saved first and applied after.
 */
final class MoreMenuListener implements View.OnClickListener {
    MoreMenuListener(RingEditActivity ringEditActivity) {
        this.activity = ringEditActivity;
    }

    final RingEditActivity activity;

    @Override
    public final void onClick(View v) {
        int id = v.getId();
        if (id == R.id.ringtone_button) {
            // Bits are OR-ed in, so a bit set by an earlier choice stays set.
            this.activity.pendingSetAsFlags |= 1;
        } else if (id == R.id.notification_button) {
            this.activity.pendingSetAsFlags |= 2;
        } else if (id == R.id.alarm_button) {
            this.activity.pendingSetAsFlags |= 4;
        }
        // Closes the popup.
        this.activity.consumeBackPress();
        // The saved file must still exist; if it is gone, the edit is saved again before it is
        // applied.
        if (this.activity.savedState && FileUtils.exists(this.activity.outputPath)) {
            this.activity.applyRingtoneSettings();
        } else {
            RingEditActivity.saveWithoutDialog(this.activity);
        }
    }
}
