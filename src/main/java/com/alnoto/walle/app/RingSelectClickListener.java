/*
 * Toggles a song preview on the shared player. The tag gives the row, the player is reset and the
 * previous row's icon restored, then the song's uri is set as the data source, prepared
 * synchronously and started.
 */
package com.alnoto.walle.app;

import android.util.Log;
import android.view.View;
import android.widget.ImageView;

/**
 * A row's play button: starts the preview of that song, or stops it when it is the one playing.
 */
final class RingSelectClickListener implements View.OnClickListener {
    RingSelectClickListener(RingSelectActivity ringSelectActivity) {
        this.activity = ringSelectActivity;
    }

    final RingSelectActivity activity;

    @Override
    public final void onClick(View view) {
        int position = Integer.parseInt(view.getTag().toString());
        // Checked before reset, which stops playback; a tap on the playing row then ends at the
        // return below.
        boolean wasPlaying = this.activity.mediaPlayer.isPlaying() && this.activity.playingPosition == position;
        this.activity.mediaPlayer.reset();
        if (this.activity.playingView != null) {
            ((ImageView) this.activity.playingView).setImageResource(R.drawable.recordlist_play);
        }
        this.activity.playingView = null;
        this.activity.playingPosition = -1;
        if (wasPlaying) {
            return;
        }
        try {
            this.activity.mediaPlayer.setDataSource(this.activity.items.get(position).uri);
            this.activity.mediaPlayer.prepare();
            this.activity.mediaPlayer.start();
            ((ImageView) view).setImageResource(R.drawable.recordlist_pause);
            this.activity.playingView = view;
            this.activity.playingPosition = position;
        } catch (Exception e) {
            // On failure the player is reset again and no row is marked as playing, so the icon
            // stays on play.
            Log.e("RingSelectActivity", "Couldn't play " + this.activity.items.get(position).uri, e);
            this.activity.mediaPlayer.reset();
        }
    }
}
