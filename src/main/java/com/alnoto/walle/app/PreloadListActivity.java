package com.alnoto.walle.app;

import android.content.Intent;
import android.content.res.AssetManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

public class PreloadListActivity extends BaseActivity {
    /**
     * Asset file names in the same order as the entries of R.array.preload_items; onCreate matches
     * the two by index, so a new clip needs a title at the same position.
     */
    static final String[] assetFileNames = {
        "80s pop beat.mp3",
        "dance floor pattern4.mp3",
        "delicate piano.mp3",
        "funky pop drum.mp3",
        "lounge vibes.mp3",
        "maracas.mp3",
        "middle eastern oud .mp3",
        "strummed acoustic.mp3",
        "tambourine.mp3",
        "woody latin bass1.mp3",
    };
    /**
     * Clip lengths as mm:ss text, one per entry of assetFileNames at the same index.
     */
    static final String[] assetDurations = {
        "00:08",
        "00:08",
        "00:08",
        "00:04",
        "00:04",
        "00:08",
        "00:04",
        "00:04",
        "00:04",
        "00:08",
    };

    // Returns the chosen preloaded track to the caller and closes the list.
    static void pickTrack(PreloadListActivity activity, int position) {
        // items is a raw list, hence the cast; position must be a valid index into items, or get
        // throws IndexOutOfBoundsException.
        String uri = ((PreloadItem) activity.items.get(position)).uri;
        Intent intent = new Intent();
        // The value 2 sets this result apart from the results of RingSelectActivity, which carry
        // 0.
        intent.putExtra("track_type", 2);
        intent.setData(Uri.parse(uri));
        activity.setResult(RESULT_OK, intent);
        activity.finish();
    }
    
    public void onButtonClicked(View v) {
        switch (v.getId()) {
        case R.id.cancelButton:
            finish();
            break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.preload_list);
        
        assets = getAssets();
        
        Intent intent = getIntent();
        trackAdded = intent.getStringArrayExtra("track_added");
        
        ((TextView) findViewById(R.id.creationMode)).setText(R.string.preload_button);

        listView = (ListView) findViewById(R.id.track_list);
        
        AppSettings copier = new AppSettings(this);
        copier.copy("asset_copied");
        
        // The adapter holds the same items list that is filled below, so notifyDataSetChanged is
        // enough to show the new rows.
        adapter = new PreloadListAdapter(this, this, items);
        
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new PreloadItemClickListener(this));
        
        items.clear();
        String[] itemNames = getResources().getStringArray(R.array.preload_items);
        // If the title and file counts differ, an error is logged and the list stays empty.
        if (itemNames.length != assetFileNames.length) {
            Log.e("PreloadListActivity", "Unknow exception!");
        } else {
            for (int idx = 0; idx < itemNames.length; ++idx) {
                PreloadItem item = new PreloadItem((byte) 0);

                item.title = itemNames[idx];
                item.uri = "asset://" + assetFileNames[idx];
                items.add(item);
            }
            adapter.notifyDataSetChanged();
        }
        
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnCompletionListener(completionListener);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops the player but keeps it; it is released only in onDestroy.
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            mediaPlayer.stop();
        }
    }
    
    View playingView;
    MediaPlayer mediaPlayer;
    /**
     * Raw list of PreloadItem objects, shared with the adapter and read by pickTrack.
     */
    ArrayList items = new ArrayList();
    int playingPosition = -1;
    String[] trackAdded;
    AssetManager assets;
    
    MediaPlayer.OnCompletionListener completionListener = new PreloadCompletionListener(this);
    View.OnClickListener clickListener = new PreloadClickListener(this);
    
    private ListView listView;
    private PreloadListAdapter adapter;
    
}
