/*
 * Handles a tap on the effect grid: it records the position as selectedEffect, redraws the grid so
 * the highlight moves, updates the selected icon and restarts playback with the new effect. For
 * the set typed "custom" it creates the shared EffectParams and the slider popup on first use and
 * shows the popup at the grid's bottom. Any other set hides the popup.
 */
package com.alnoto.walle.app;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.SeekBar;

import com.alnoto.walle.R;
import com.alnoto.walle.WalleApplication;
import com.alnoto.walle.effect.EffectParamInfo;

/**
 * Selects the tapped effect and plays the recording through it. The custom effect also shows the
 * tempo, speed and pitch popup.
 */
final class EffectItemClickListener implements AdapterView.OnItemClickListener {
    EffectItemClickListener(MagicSoundActivity magicSoundActivity) {
        this.activity = magicSoundActivity;
    }

    final MagicSoundActivity activity;

    @Override
    public final void onItemClick(AdapterView parent, View view, int position, long id) {
        EffectParamInfo info = (EffectParamInfo) this.activity.effectAdapter.getItem(position);
        this.activity.selectedEffect = position;
        this.activity.effectAdapter.notifyDataSetChanged();
        if (FileUtils.exists(info.icon)) {
            ((ImageView) this.activity.findViewById(R.id.selected_effect_icon)).setImageBitmap(WalleApplication.getIconCache().get(info.icon));
        }
        if ("custom".equals(info.type)) {
            // Created once and then kept, so slider values survive switching to another effect and
            // back.
            if (this.activity.effectParams == null) {
                this.activity.effectParams = new EffectParams();
            }
            // The popup is built a single time, all three sliders report to the same listener, and
            // its width is the screen width.
            if (this.activity.popupWindow == null) {
                View content = this.activity.getLayoutInflater().inflate(R.layout.voice_param_popup, null);
                ((SeekBar) content.findViewById(R.id.slider_tempo)).setOnSeekBarChangeListener(this.activity.paramSeekListener);
                ((SeekBar) content.findViewById(R.id.slider_speed)).setOnSeekBarChangeListener(this.activity.paramSeekListener);
                ((SeekBar) content.findViewById(R.id.slider_pitch)).setOnSeekBarChangeListener(this.activity.paramSeekListener);
                this.activity.popupWindow = new PopupWindow(content, this.activity.screenWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
            }
            this.activity.refreshParamLabels(true);
            if (!this.activity.popupWindow.isShowing()) {
                this.activity.popupWindow.showAtLocation(this.activity.gridView, Gravity.BOTTOM, 0, 0);
            }
        } else if (this.activity.popupWindow != null) {
            this.activity.popupWindow.dismiss();
        }
        // Any playback in progress is stopped before togglePlay is called for the new selection.
        if (this.activity.isPlaying) {
            this.activity.stopPlayback();
        }
        this.activity.togglePlay();
    }
}
