package com.alnoto.walle.widget;

import android.widget.SeekBar;

/**
 * The track menu's volume bar: the user's moves set the selected track's volume.
 */
final class SeekHandler implements SeekBar.OnSeekBarChangeListener {
	private final WaveformGroup group;

	SeekHandler(WaveformGroup group) {
		this.group = group;
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		// Only the user's moves count, so setting the bar's progress in code leaves the volume
		// alone.
		if (fromUser) {
			// Progress 50 of max 100 gives 0.5.
			group.selectedView.setVolume((float) progress / seekBar.getMax());
			group.waveformVolumeChanged(group.selectedView);
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
	}
}
