/*
 * Routes each slider move to the activity method for that slider, then redraws the value labels;
 * one listener serves all three sliders, so the slider's id picks the target.
 */
package com.alnoto.walle.app;

import android.widget.SeekBar;

import com.alnoto.walle.R;

/**
 * Hands the custom effect's three sliders to the activity and refreshes the value labels.
 */
final class ParamSeekListener implements SeekBar.OnSeekBarChangeListener {
    ParamSeekListener(MagicSoundActivity magicSoundActivity) {
        this.activity = magicSoundActivity;
    }

    final MagicSoundActivity activity;

    @Override
    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // The progress passes on the same way whether the user or code moved the slider, since
        // fromUser is not checked; an unknown id matches no case but still refreshes the labels.
        switch (seekBar.getId()) {
            case R.id.slider_tempo:
                this.activity.onTempoProgress(progress);
                break;
            case R.id.slider_speed:
                this.activity.onRateProgress(progress);
                break;
            case R.id.slider_pitch:
                this.activity.onPitchProgress(progress);
                break;
        }
        this.activity.refreshParamLabels(false);
    }

    @Override
    public final void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public final void onStopTrackingTouch(SeekBar seekBar) {
    }
}
