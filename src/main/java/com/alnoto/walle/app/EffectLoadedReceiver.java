package com.alnoto.walle.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Fills the effect grid once the effect factory has installed its parameter sets.
 */
final class EffectLoadedReceiver extends BroadcastReceiver {
    EffectLoadedReceiver(MagicSoundActivity magicSoundActivity) {
        this.activity = magicSoundActivity;
    }

    final MagicSoundActivity activity;

    @Override
    public final void onReceive(Context context, Intent intent) {
        // Each broadcast rebuilds the list, so repeated broadcasts are harmless.
        this.activity.effectAdapter.reload();
    }
}
