/*
 * Toggles the preview of a bundled sample on the activity's shared player. The button's tag gives
 * the row, the player is reset and the old row's icon restored, then the asset is opened and
 * played, with playingView and playingPosition naming the row so the adapter and the completion
 * listener can restore its icon.
 */
package com.alnoto.walle.app;

import android.content.res.AssetFileDescriptor;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

/**
 * A row's play button: plays the sample from the assets, or stops it when it is the one playing.
 */
final class PreloadClickListener implements View.OnClickListener {
    PreloadClickListener(PreloadListActivity preloadListActivity) {
        this.activity = preloadListActivity;
    }

    final PreloadListActivity activity;

    @Override
    public final void onClick(View view) {
        int position = Integer.parseInt(view.getTag().toString());
        // Read before reset, since reset stops the player and isPlaying would then be false.
        boolean wasPlaying = this.activity.mediaPlayer.isPlaying() && this.activity.playingPosition == position;
        this.activity.mediaPlayer.reset();
        if (this.activity.playingView != null) {
            ((ImageView) this.activity.playingView).setImageResource(R.drawable.recordlist_play);
        }
        this.activity.playingView = null;
        this.activity.playingPosition = -1;
        // A second tap on the row already playing only stops it.
        if (wasPlaying) {
            return;
        }
        try {
            // An asset can lie inside the package file, so the descriptor's start offset and
            // length pick out the sample's bytes.
            AssetFileDescriptor fd = this.activity.assets.openFd(PreloadListActivity.assetFileNames[position]);
            this.activity.mediaPlayer.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            fd.close();
            this.activity.mediaPlayer.prepare();
            this.activity.mediaPlayer.start();
            ((ImageView) view).setImageResource(R.drawable.recordlist_pause);
            this.activity.playingView = view;
            this.activity.playingPosition = position;
        } catch (Exception e) {
            Log.e("PreloadListActivity", "Couldn't play " + PreloadListActivity.assetFileNames[position], e);
            this.activity.mediaPlayer.reset();
        }
    }
}
