/*
 * Fills each song row from the RecordItem at that position: title and artist texts, and a play
 * button tagged with the position and wired to the activity's shared click listener. The row's
 * texts are disabled when the item's uri is already in trackAdded.
 */
package com.alnoto.walle.app;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Arrays;
import java.util.List;

/**
 * The song rows: title, artist and a preview button; a song already in the editor is shown
 * disabled.
 */
final class RingSelectAdapter extends ArrayAdapter<RecordItem> {
    RingSelectAdapter(RingSelectActivity ringSelectActivity, Context context, List<RecordItem> items) {
        super(context, R.layout.recorder_list_item, R.id.line1, items);
        this.activity = ringSelectActivity;
    }

    final RingSelectActivity activity;

    @Override
    public final boolean isEnabled(int position) {
        // With no trackAdded array every song is enabled; otherwise uri strings are compared with
        // equals, so the same path listed twice disables both rows.
        return this.activity.trackAdded == null
                || !Arrays.asList(this.activity.trackAdded).contains(getItem(position).uri);
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        View row = super.getView(position, convertView, parent);
        RecordItem item = getItem(position);
        TextView title = (TextView) row.findViewById(R.id.line1);
        TextView artist = (TextView) row.findViewById(R.id.line2);
        title.setText(item.title);
        artist.setText(item.artist);
        title.setEnabled(isEnabled(position));
        artist.setEnabled(isEnabled(position));
        ImageView play = (ImageView) row.findViewById(R.id.play);
        play.setVisibility(View.VISIBLE);
        // Stored as a string; the click listener parses it back to index items.
        play.setTag(position + "");
        play.setOnClickListener(this.activity.clickListener);
        // A recycled row shows pause only if it is the row playing now.
        if (this.activity.mediaPlayer != null && this.activity.mediaPlayer.isPlaying()
                && this.activity.playingPosition == position) {
            play.setImageResource(R.drawable.recordlist_pause);
            // Pointing playingView at the freshly bound button lets the next tap reset the icon
            // that is on screen, not one on a recycled row.
            this.activity.playingView = play;
        } else {
            play.setImageResource(R.drawable.recordlist_play);
        }
        return row;
    }
}
