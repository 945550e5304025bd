/*
 * Runs after each edit of the rename field: an empty name hides the clear button and disables the
 * confirm button, and any other length shows and enables them. Only afterTextChanged acts; the
 * other two callbacks are empty.
 */
package com.alnoto.walle.app;

import android.content.DialogInterface;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.ImageButton;

/**
 * Keeps the rename dialog's confirm button and the clear button for a non-empty name only.
 */
final class RenameTextWatcher implements TextWatcher {
    RenameTextWatcher(RecorderListActivity activity, ImageButton clearButton, AppDialog dialog) {
        this.activity = activity;
        this.clearButton = clearButton;
        this.dialog = dialog;
    }

    final RecorderListActivity activity;
    final ImageButton clearButton;
    final AppDialog dialog;

    @Override
    public final void afterTextChanged(Editable s) {
        boolean hasName = s.length() > 0;
        // INVISIBLE rather than GONE keeps the button's space, so the layout does not shift as the
        // name empties.
        this.clearButton.setVisibility(hasName ? View.VISIBLE : View.INVISIBLE);
        // setButton2 holds the confirm action.
        this.dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setEnabled(hasName);
    }

    @Override
    public final void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public final void onTextChanged(CharSequence s, int start, int before, int count) {
    }
}
