package com.alnoto.walle.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * The editor's effects panel; the editor keeps it hidden.
 */
public class SoundEffectsView extends LinearLayout {
	public SoundEffectsView(Context context, AttributeSet attrs) {
		// Only a layout container; it adds no behaviour of its own.
		super(context, attrs);
	}
}
