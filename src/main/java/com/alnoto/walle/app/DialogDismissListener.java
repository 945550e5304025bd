/*
 * Dialog button handler that dismisses the dialog whichever button was pressed, with no other
 * effect.
 */
package com.alnoto.walle.app;

import android.content.DialogInterface;

final class DialogDismissListener implements DialogInterface.OnClickListener {
    @Override
    public final void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    DialogDismissListener(RecorderListActivity activity) {
        this.activity = activity;
    }

    final RecorderListActivity activity;
}
