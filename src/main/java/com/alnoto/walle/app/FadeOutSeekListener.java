/*
 * Connects the fade-out bar to the editor: every progress change becomes fadeOutLevel, clears
 * savedState and redraws the display.
 */
package com.alnoto.walle.app;

import android.widget.SeekBar;

/**
 * The fade-out bar: its level 0..100 becomes the editor's fadeOutLevel.
 */
final class FadeOutSeekListener implements SeekBar.OnSeekBarChangeListener {
    FadeOutSeekListener(RingEditActivity ringEditActivity) {
        this.activity = ringEditActivity;
    }

    final RingEditActivity activity;

    @Override
    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // This runs whether or not the user moved the bar, so a progress value set from code also
        // marks the edit as unsaved.
        this.activity.fadeOutLevel = progress;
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
