/*
 * Lets the user pick an audio track from the external media store. The pick is either returned to
 * a caller that asked with ACTION_GET_CONTENT or opened in RingEditActivity. onCreate reads the
 * intent extras, starts a loader thread and builds a list whose header row sits above the items
 * shown by the adapter. queryTracks builds a filtered selection sorted by title key, and
 * returnTrack and openEditor read items by position. onActivityResult handles request code 1 in
 * the same two ways. One MediaPlayer is created in onCreate, stopped in onPause and released in
 * onDestroy.
 */
package com.alnoto.walle.app;

import android.content.ComponentName;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.alnoto.walle.sound.SoundFile;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Comparator;

public class RingSelectActivity extends BaseActivity {
    
    /**
     * With matchAll set, the single pattern % matches every path. Otherwise only the supported
     * extensions are allowed and espeak-data/scratch paths are left out.
     */
    final synchronized Cursor queryTracks(String condition) {
        ArrayList<String> selectionArgs = new ArrayList<String>();
        String selection;
        
        if (matchAll) {
            selection = "(_DATA LIKE ?)";
            selectionArgs.add("%");
        } else {
            String selectExtension = "(";
            String[] extensions = SoundFile.getExtensions();
            int length = extensions.length;
            for (int i = 0; i < length; i++) {
                selectionArgs.add("%." + extensions[i]);
                if (selectExtension.length() > 1) {
                    selectExtension += " OR ";
                }
                selectExtension += "(_DATA LIKE ?)";
            }
            selectExtension = selectExtension + ")";

            selection = "(" + selectExtension + ") AND (_DATA NOT LIKE ?)";
            selectionArgs.add("%espeak-data/scratch%");
        }

        // One pattern is bound three times, once for each ? in the TITLE, ARTIST and ALBUM terms;
        // for example, the condition rock gives %rock% for all three. A % or _ inside the
        // condition acts as a LIKE wildcard.
        if (condition != null && condition.length() > 0) {
            String like = "%" + condition + "%";
            selection = "(" + selection + " AND ((TITLE LIKE ?) OR (ARTIST LIKE ?) OR (ALBUM LIKE ?)))";
            selectionArgs.add(like);
            selectionArgs.add(like);
            selectionArgs.add(like);
        }
        
        // Rows are ordered by TITLE_KEY, the media store's sort key for titles.
        return getContentResolver().query(
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, 
                externalProjection, 
                selection, 
                selectionArgs.toArray(new String[selectionArgs.size()]), 
                MediaStore.Audio.Media.TITLE_KEY
        );
    }

    // Returns the chosen track to the caller and closes the list.
    static void returnTrack(RingSelectActivity activity, int position) {
        // position indexes items directly, so the caller must already have taken off the header
        // row's offset.
        String uri = activity.items.get(position).uri;
        Intent intent = new Intent();
        // The value 0 sets this result apart from PreloadListActivity's results, which carry 2.
        intent.putExtra("track_type", 0);
        intent.setData(Uri.parse(uri));
        activity.setResult(RESULT_OK, intent);
        activity.finish();
    }

    // Opens the editor, with the track at the given position if there is one.
    static void openEditor(RingSelectActivity activity, int position) {
        String uri = null;
        // A negative position opens the editor without data and without ACTION_EDIT.
        if (position >= 0) {
            uri = activity.items.get(position).uri;
        }
        try {
            Intent intent = new Intent();
            if (!TextUtils.isEmpty(uri)) {
                intent.setAction(Intent.ACTION_EDIT);
                intent.setData(Uri.parse(uri));
                intent.putExtra("track_type", activity.trackType);
            }
            // If startActivity throws, the error is logged and finish is not reached, so the list
            // stays open; otherwise the list closes with the slide animation.
            intent.setComponent(new ComponentName(activity.getApplicationContext(), RingEditActivity.class));
            activity.startActivity(intent);
            activity.finish();
            activity.overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
        } catch (Exception ex) {
            Log.e("Ringdroid", "Couldn't start editor");
        }
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent dataIntent) {
        // Only request code 1 with RESULT_OK and a data intent is handled; any other result leaves
        // the activity open.
        if (requestCode == 1 && resultCode == RESULT_OK && dataIntent != null) {
            String dataString = dataIntent.getDataString();
            // A GET_CONTENT caller gets the picked URI back with track_type 0; otherwise the URI
            // is opened in the editor, as openEditor does.
            if (fromGetContent) {
                Intent feedback = new Intent();

                feedback.putExtra("track_type", 0);
                feedback.setData(Uri.parse(dataString));
                setResult(RESULT_OK, feedback);
                finish();
            } else {
                try {
                    Intent intent = new Intent();
                    
                    if (!TextUtils.isEmpty(dataString)) {
                        intent.setAction(Intent.ACTION_EDIT);
                        intent.setData(Uri.parse(dataString));
                        intent.putExtra("track_type", trackType);
                    }
                    intent.setComponent(new ComponentName(getApplicationContext(), RingEditActivity.class));
                    startActivity(intent);
                    finish();
                    overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
                } catch (Exception ex) {
                    Log.e("Ringdroid", "Couldn't start editor");
                }
            }
            // Runs after either branch, and this later call replaces the result with the returned
            // intent itself.
            setResult(RESULT_OK, dataIntent);
            finish();
        }
    }
    
    public void onButtonClicked(View v) {
        switch (v.getId()) {
        case R.id.cancelButton:
            finish();
            break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Makes queryTracks use the extension filter.
        matchAll = false;

        Intent intent = getIntent();
        // onActivityResult uses this to decide whether a picked URI is returned or opened for
        // editing.
        fromGetContent = Intent.ACTION_GET_CONTENT.equals(intent.getAction());
        startFromHome = intent.getBooleanExtra("start_from_home", false);
        // Defaults to 0 and is passed to the editor as track_type.
        trackType = intent.getIntExtra("track_type", 0);
        trackAdded = intent.getStringArrayExtra("track_added");
        
        setContentView(R.layout.ring_select);

        // The loader thread is started before the adapter and the list below are created.
        Thread loader = new Thread(new LoaderTask(this));
        loader.start();

        adapter = new RingSelectAdapter(this, this, items);

        ((TextView) findViewById(R.id.creationMode)).setText(getString(R.string.ringSelectActivity));
        
        listView = (ListView) findViewById(android.R.id.list);

        LayoutInflater inflater = getLayoutInflater();
        // The header reuses the recorder row layout, with its first line set to the create label,
        // and clicks on that text go to HeaderClickListener. Because of the header, list positions
        // are one higher than item indexes.
        View header = inflater.inflate(R.layout.recorder_list_item, null);
        TextView headerWord  = (TextView) header.findViewById(R.id.line1);
        headerWord.setText(R.string.createButton);
        headerWord.setOnClickListener(new HeaderClickListener(this));
        listView.addHeaderView(header);
        listView.setAdapter(adapter);
        // Lets focusable views inside the rows take focus.
        listView.setItemsCanFocus(true);
        listView.setEmptyView(findViewById(R.id.noRecordings));
        listView.setOnItemClickListener(new RingSelectItemClickListener(this));
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnCompletionListener(completionListener);
    }

    @Override
    protected void onDestroy() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            mediaPlayer.stop();
        }
        super.onPause();
    }

    View playingView;
    MediaPlayer mediaPlayer;
    /**
     * Typed list of RecordItem objects, shared with the adapter; returnTrack and openEditor index
     * it directly.
     */
    ArrayList<RecordItem> items = new ArrayList<RecordItem>();
    int playingPosition = -1;
    String[] trackAdded;
    boolean fromGetContent;
    private boolean startFromHome;
    Cursor cursor;
    private boolean matchAll;
    int trackType;
    
    MediaPlayer.OnCompletionListener completionListener = new RingSelectCompletionListener(this);
    View.OnClickListener clickListener = new RingSelectClickListener(this);
    
    ListView listView;
    RingSelectAdapter adapter;
    
    private static final String[] internalProjection = new String[] {
        MediaStore.Audio.Media._ID,
        MediaStore.Audio.Media.DATA,
        MediaStore.Audio.Media.TITLE,
        MediaStore.Audio.Media.ARTIST,
        MediaStore.Audio.Media.ALBUM,
        MediaStore.Audio.Media.IS_RINGTONE,
        MediaStore.Audio.Media.IS_ALARM,
        MediaStore.Audio.Media.IS_NOTIFICATION,
        MediaStore.Audio.Media.IS_MUSIC,
        "\"" + MediaStore.Audio.Media.INTERNAL_CONTENT_URI + "\""
    };
    private static final String[] externalProjection = new String[] {
        MediaStore.Audio.Media._ID,
        MediaStore.Audio.Media.DATA,
        MediaStore.Audio.Media.TITLE,
        MediaStore.Audio.Media.ARTIST,
        MediaStore.Audio.Media.ALBUM,
        MediaStore.Audio.Media.IS_RINGTONE,
        MediaStore.Audio.Media.IS_ALARM,
        MediaStore.Audio.Media.IS_NOTIFICATION,
        MediaStore.Audio.Media.IS_MUSIC,
        "\"" + MediaStore.Audio.Media.EXTERNAL_CONTENT_URI + "\""
    };

    /**
     * Collator for the default locale, shared by all instances for locale-aware comparison.
     */
    static final Collator collator = Collator.getInstance();
    public static final Comparator titleComparator = new TitleComparator();
}
