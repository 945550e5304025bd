package com.alnoto.walle.app;

import android.app.AlertDialog;
import android.content.Context;

/**
 * The app's confirmation dialog: a title, a message or view, and two buttons.
 */
final class AppDialog extends AlertDialog {
    /**
     * Adds nothing to AlertDialog; whoever builds it sets the title, content and buttons.
     */
    AppDialog(Context context) {
        super(context);
    }
}
