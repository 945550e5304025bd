/*
 * Click handler that opens the recording list screen from the editor, using left-in and right-out
 * transition animations.
 */
package com.alnoto.walle.app;

import android.content.Intent;
import android.view.View;

final class OpenRecorderListListener implements View.OnClickListener {
    @Override
    public final void onClick(View v) {
        Intent intent = new Intent(this.activity.getApplicationContext(), RecorderListActivity.class);
        this.activity.startActivity(intent);
        // overridePendingTransition has to follow startActivity to apply to this transition.
        this.activity.overridePendingTransition(R.anim.activity_left_in, R.anim.activity_right_out);
    }

    OpenRecorderListListener(RingEditActivity ringEditActivity) {
        this.activity = ringEditActivity;
    }

    final RingEditActivity activity;
}
