/*
 * Connects the fade-in bar to the editor: each progress change stores the level in fadeInLevel,
 * marks the edit as unsaved and redraws the display.
 */
package com.alnoto.walle.app;

import android.widget.SeekBar;

/**
 * The fade-in bar: its level 0..100 becomes the editor's fadeInLevel.
 */
final class FadeInSeekListener implements SeekBar.OnSeekBarChangeListener {
    FadeInSeekListener(RingEditActivity ringEditActivity) {
        this.activity = ringEditActivity;
    }

    final RingEditActivity activity;

    @Override
    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // fromUser is not checked, so progress set from code also clears savedState.
        this.activity.fadeInLevel = progress;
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
