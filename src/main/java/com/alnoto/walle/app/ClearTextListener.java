/*
 * Click handler that empties the EditText passed to its constructor, leaving the rest of the
 * recorder list screen untouched.
 */
package com.alnoto.walle.app;

import android.view.View;
import android.widget.EditText;

final class ClearTextListener implements View.OnClickListener {
    ClearTextListener(RecorderListActivity recorderListActivity, EditText fileNameText) {
        this.activity = recorderListActivity;
        this.editText = fileNameText;
    }

    final EditText editText;
    final RecorderListActivity activity;

    @Override
    public final void onClick(View v) {
        this.editText.setText("");
    }
}
