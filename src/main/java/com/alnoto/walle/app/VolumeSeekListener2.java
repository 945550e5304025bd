package com.alnoto.walle.app;

import android.widget.SeekBar;

/**
 * The fade-out bar: its level 0..100 becomes the editor's endVolume.
 */
final class VolumeSeekListener2 implements SeekBar.OnSeekBarChangeListener {
    VolumeSeekListener2(RingEditActivity ringEditActivity) {
        this.activity = ringEditActivity;
    }

    final RingEditActivity activity;

    @Override
    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        this.activity.endVolume = progress;
        this.activity.savedState = false;
        this.activity.updateDisplay();
    }

    @Override
    public final void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public final void onStopTrackingTouch(SeekBar seekBar) {
    }
}
