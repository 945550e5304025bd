/*
 * Feeds the effect grid from the effect factory's installed parameter sets, which are reloaded and
 * sorted on demand. Each cell shows its set's icon, or a bundled drawable when the icon file is
 * missing, and the cell whose position equals the activity's selectedEffect is highlighted.
 */
package com.alnoto.walle.app;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.alnoto.walle.R;
import com.alnoto.walle.WalleApplication;
import com.alnoto.walle.effect.EffectParamInfo;
import com.alnoto.walle.effect.SoundEffectFactory;

import java.util.ArrayList;
import java.util.Collections;

/**
 * The effect grid: one cell per installed parameter set, showing its icon and display name.
 */
final class EffectAdapter extends BaseAdapter {
    EffectAdapter(MagicSoundActivity magicSoundActivity) {
        this.activity = magicSoundActivity;
    }

    final MagicSoundActivity activity;
    /**
     * Holds EffectParamInfo items in display order; selectedEffect refers to positions in this
     * list.
     */
    private final ArrayList items = new ArrayList();

    /** Takes the factory's current list of sets, sorted for display. */
    final void reload() {
        this.items.clear();
        this.items.addAll(SoundEffectFactory.getParamInfos());
        Collections.sort(this.items, MagicSoundActivity.effectOrderComparator);
        notifyDataSetChanged();
    }

    @Override
    public final int getCount() {
        return this.items.size();
    }

    @Override
    public final Object getItem(int position) {
        return this.items.get(position);
    }

    @Override
    public final long getItemId(int position) {
        // Ids are positions, so they change whenever reload sorts a different set of items.
        return position;
    }

    @Override
    public final View getView(int position, View view, ViewGroup parent) {
        if (view == null) {
            view = this.activity.getLayoutInflater().inflate(R.layout.voice_effect_item, parent, false);
        }
        EffectParamInfo info = (EffectParamInfo) this.items.get(position);
        ((TextView) view.findViewById(R.id.voice_effect_name)).setText(info.displayName);
        ImageView icon = (ImageView) view.findViewById(R.id.voice_effect_icon);
        // IconCache decodes the file on a miss; an unreadable file gives a null bitmap, which
        // leaves the image empty.
        if (FileUtils.exists(info.icon)) {
            icon.setImageBitmap(WalleApplication.getIconCache().get(info.icon));
        } else {
            icon.setImageResource(R.drawable.voice_effect_icon);
        }
        // A recycled cell may still carry the highlight from another position, so the background
        // is set on every bind, and 0 clears it.
        view.setBackgroundResource(position == this.activity.selectedEffect ? R.drawable.voice_effect_selected : 0);
        return view;
    }
}
