package com.alnoto.walle.app;

import android.widget.SeekBar;

/**
 * The fade-in bar: its level 0..100 becomes the editor's startVolume.
 */
final class VolumeSeekListener1 implements SeekBar.OnSeekBarChangeListener {
    VolumeSeekListener1(RingEditActivity ringEditActivity) {
        this.activity = ringEditActivity;
    }

    final RingEditActivity activity;

    @Override
    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        this.activity.startVolume = progress;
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
