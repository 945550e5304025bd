package com.alnoto.walle.widget;

/**
 * Runs once the add button is measured: its width can widen the handle column, so the rows and
 * the listener learn the new inset.
 */
final class LayoutRunnable implements Runnable {
	private final WaveformGroup group;

	LayoutRunnable(WaveformGroup group) {
		this.group = group;
	}

	@Override
	public void run() {
		// Static, so one limit applies to every row.
		WaveformView.setScrollLimit(-group.getHandleInset());
		if (group.listener != null) {
			group.listener.waveformUpdate(group);
		}
	}
}
