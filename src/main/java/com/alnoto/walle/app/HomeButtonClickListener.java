/*
 * Starts the screen that matches the tapped home entry, with start_from_home set to true, after
 * passing the choice to a_2.a.
 */
package com.alnoto.walle.app;

import android.content.ComponentName;
import android.content.Intent;
import android.view.View;

import com.umeng.a.a_2;

/**
 * The home screen's entries: the song picker that leads to the editor, the voice recorder and the
 * recordings list.
 */
final class HomeButtonClickListener implements View.OnClickListener {
    HomeButtonClickListener(HomeActivity homeActivity) {
        this.activity = homeActivity;
    }

    final HomeActivity activity;

    @Override
    public final void onClick(View view) {
        Class<?> target;
        switch (view.getId()) {
            case R.id.entry_ring_select:
                target = RingSelectActivity.class;
                break;
            case R.id.entry_recorder:
                target = SoundRecorder.class;
                break;
            case R.id.entry_recorder_list:
                target = RecorderListActivity.class;
                break;
            default:
                // Ids other than the three entries return here, before anything is reported or
                // started.
                return;
        }
        // The value passed with "entry" is the target's simple class name, for example
        // "SoundRecorder" for the recorder button.
        a_2.a(this.activity, "entry", target.getSimpleName());
        Intent intent = new Intent().setComponent(new ComponentName(this.activity.getApplicationContext(), target));
        intent.putExtra("start_from_home", true);
        this.activity.startActivity(intent);
    }
}
