/*
 * Lists audio files from the external media store that have a supported sound extension, newest
 * first. The user can play, expand, rename or delete a recording, or set it as a default ringtone
 * type. queryRecordings builds an SQL selection with ? placeholders, and its cursor goes to the
 * adapter through refreshList. The static helpers take the activity and a row position, move the
 * adapter's cursor there, and pass the cursor, URI column and _id on to dialog listeners. Playback
 * state is kept in playingPath, playingPosition and playingView. The expanded row is tracked by
 * expandedFlipper, whose tag holds the row position.
 */
package com.alnoto.walle.app;

import android.database.Cursor;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.alnoto.walle.sound.SoundFile;
import com.alnoto.walle.widget.EveListView;

import java.util.ArrayList;

public class RecorderListActivity extends BaseActivity {

    /**
     * Static entry point for helpers outside the activity; it runs the same synchronized query.
     */
    static Cursor loadRecordings(RecorderListActivity activity, String[] keywords) {
        return activity.queryRecordings(keywords);
    }
    
    /**
     * Synchronized on the activity, so calls from the loader thread and from refreshList run one
     * at a time.
     */
    private synchronized Cursor queryRecordings(String... keywords) {
        ArrayList<String> selectionArgs = new ArrayList<String>();
        String[] extensions = SoundFile.getExtensions();
        int length = extensions.length;
        String selectExtension = "(";
        // For example, extensions mp3 and wav build ((_DATA LIKE ?) OR (_DATA LIKE ?)) with
        // arguments %.mp3 and %.wav; the length check skips OR before the first term, while the
        // string is still only (.
        for (int i = 0; i < length; i++) {
            selectionArgs.add("%." + extensions[i]);
            if (selectExtension.length() > 1) {
                selectExtension += " OR ";
            }
            selectExtension += "(_DATA LIKE ?)";
        }
        selectExtension = selectExtension + ")";

        // Paths containing espeak-data/scratch are left out. Arguments must be added in the same
        // order as their ? marks, so each add follows its clause.
        String selection = "(" + selectExtension + ") AND (_DATA NOT LIKE ?)";
        selectionArgs.add("%espeak-data/scratch%");
        
        // Each non-empty keyword adds one ARTIST LIKE %word% term, and the terms are joined with
        // OR; refreshList passes typeLabels here.
        if (keywords != null && keywords.length > 0) {
            String selectKeywords = "";
            for (int i = 0; i < keywords.length; i++) {
                String word = keywords[i];
                if (word != null && word.length() > 0) {
                    if (i > 0) {
                        selectKeywords += " OR ";
                    }
                    String like = "%" + word + "%";
                    selectKeywords += "(ARTIST LIKE ?)";
                    selectionArgs.add(like);
                }
            }
            // Files stored in this app's own folder are always listed
            selection = selectKeywords.length() > 0
                    ? "(" + selection + " AND (" + selectKeywords + " OR (_DATA LIKE ?)))"
                    : "(" + selection + " AND (_DATA LIKE ?))";
            // This argument fills the final _DATA LIKE ? in either branch above and matches any
            // path containing the package name followed by a slash.
            selectionArgs.add("%" + getPackageName() + "/%");
        }

        // is_music!=0 is joined with AND after the whole selection, so it applies in every branch.
        String musicSelection = selection + " AND is_music!=0";
        
        // Rows come newest first by DATE_ADDED; ContentResolver.query can return null, which the
        // callers' null checks allow for.
        return getContentResolver().query(
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, 
                externalProjection, 
                musicSelection, 
                selectionArgs.toArray(new String[selectionArgs.size()]), 
                MediaStore.Audio.Media.DATE_ADDED + " DESC"
        );
    }

    // Makes the recording at the given position the default sound of the given ringtone type.
    static void setAsDefault(RecorderListActivity activity, int type, int position) {
        Cursor cursor = activity.adapter.getCursor();
        // moveToPosition returns false for a position outside the cursor, so a stale position does
        // nothing.
        if (cursor != null && cursor.moveToPosition(position)) {
            // The projection selects a quoted content URI as a literal, so the column is found by
            // that quoted text; the internal one is tried first, then the external one.
            int uriColumn = cursor.getColumnIndex("\"" + MediaStore.Audio.Media.INTERNAL_CONTENT_URI + "\"");
            if (uriColumn == -1) {
                uriColumn = cursor.getColumnIndex("\"" + MediaStore.Audio.Media.EXTERNAL_CONTENT_URI + "\"");
            }
            if (uriColumn != -1) {
                // The literal column holds the content URI itself, so appending a slash and _id
                // gives the item URI, such as .../audio/media/42 for _id 42.
                RingtoneManager.setActualDefaultRingtoneUri(activity, type,
                        Uri.parse(cursor.getString(uriColumn) + "/"
                        + cursor.getString(cursor.getColumnIndexOrThrow("_id"))));
                Toast.makeText(activity, R.string.recorder_default_set, Toast.LENGTH_SHORT).show();
            }
        }
    }

    static boolean expandDetails(RecorderListActivity activity, int position) {
        // Another row's flipper is collapsed first; its tag holds that row's position as text.
        if (activity.expandedFlipper != null
                && Integer.parseInt(activity.expandedFlipper.getTag().toString()) != position) {
            activity.collapseDetails();
        }
        int firstVisiblePosition = activity.recordingList.getFirstVisiblePosition();
        // Maps the data position to a child index, since children start at the first visible row
        // and the header counts as a child; for example, position 5 with first visible 3 and one
        // header gives child 3. getChildAt returns null when the row is off screen.
        ViewFlipper flipper = (ViewFlipper) activity.recordingList.getChildAt(position - firstVisiblePosition
                + activity.recordingList.getHeaderViewsCount());
        boolean expanded;
        // Only a row that shows child 1 is expanded; collapseDetails treats child 0 as the
        // expanded face.
        if (flipper != null && flipper.getDisplayedChild() == 1) {
            View secondChild = flipper.getChildAt(1);
            ExpandAnimationListener listener = new ExpandAnimationListener(activity, secondChild);
            flipper.setInAnimation(null);
            Animation animation = AnimationUtils.loadAnimation(activity, R.anim.recorder_item_out);
            animation.setAnimationListener(listener);
            flipper.setOutAnimation(animation);
            flipper.showNext();
            // The second child stays visible while the out animation plays, and the listener
            // receives it for the end of the animation.
            secondChild.setVisibility(View.VISIBLE);
            activity.expandedFlipper = flipper;
            expanded = true;
        } else {
            expanded = false;
        }
        // False when the row is off screen or already expanded, and in that case expandedFlipper
        // is left unchanged.
        return expanded;
    }

    static void confirmDelete(RecorderListActivity activity, int position) {
        // No dialog appears unless the position exists and a URI column is found. The path,
        // cursor, column and _id go to DeleteRecordingListener, which is tied to the OK button.
        Cursor cursor = activity.adapter.getCursor();
        if (cursor != null && cursor.moveToPosition(position)) {
            int dataColumn = cursor.getColumnIndexOrThrow("_data");
            int titleColumn = cursor.getColumnIndex("title");
            String path = cursor.getString(dataColumn);
            String title = cursor.getString(titleColumn);
            int uriColumn = cursor.getColumnIndex("\"" + MediaStore.Audio.Media.INTERNAL_CONTENT_URI + "\"");
            if (uriColumn == -1) {
                uriColumn = cursor.getColumnIndex("\"" + MediaStore.Audio.Media.EXTERNAL_CONTENT_URI + "\"");
            }
            if (uriColumn != -1) {
                long id = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
                AppDialog dialog = new AppDialog(activity);
                dialog.setTitle(activity.getString(R.string.recorder_delete_title));
                // recorder_delete_message is a format string whose first placeholder receives the
                // title.
                dialog.setMessage(String.format(activity.getString(R.string.recorder_delete_message), title));
                dialog.setButton(activity.getText(R.string.recorder_cancel), new DialogDismissListener(activity));
                dialog.setButton2(activity.getText(R.string.recorder_ok),
                        new DeleteRecordingListener(activity, position, path, cursor, uriColumn, id));
                dialog.show();
            }
        }
    }
    
    /**
     * Does nothing unless the player is playing. reset returns the stopped player to idle so that
     * it can take a new data source.
     */
    final void stopPlayback() {
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            mediaPlayer.stop();
            mediaPlayer.reset();
            if (playingView != null) {
                // The row view may since have been reused for another position, so the icon is
                // reset only if its tag still equals playingPosition.
                if (Integer.parseInt(playingView.getTag().toString()) == playingPosition) {
                    ((ImageView) playingView).setImageResource(R.drawable.play);
                }
            }
            playingPath = null;
            playingPosition = -1;
            playingView = null;
        }
    }
    
    /**
     * Runs only while the expanded row shows child 0; showPrevious moves it off that child with
     * the slide_in animation.
     */
    final void collapseDetails() {
        if (expandedFlipper != null && expandedFlipper.getDisplayedChild() == 0) {
            View firstChild = expandedFlipper.getChildAt(0);
            Animation.AnimationListener listener = new CollapseAnimationListener(this, firstChild);

            expandedFlipper.setOutAnimation(null);
            Animation animation = AnimationUtils.loadAnimation(this, R.anim.slide_in);
            animation.setAnimationListener(listener);
            expandedFlipper.setInAnimation(animation);
            expandedFlipper.showPrevious();
            firstChild.setVisibility(View.VISIBLE);
            // Cleared at once, so getExpandedPosition returns -1 even while the animation is still
            // running.
            expandedFlipper = null;
        }
    }

    /**
     * Fills the field with the current title. RenameTextWatcher gets the clear button and the
     * dialog, and RenameConfirmListener gets the field, cursor, column and _id for the OK button.
     */
    static void showRenameDialog(RecorderListActivity activity, int position) {
        Cursor cursor = activity.adapter.getCursor();
        if (cursor != null && cursor.moveToPosition(position)) {
            int titleColumn = cursor.getColumnIndex("title");
            int uriColumn = cursor.getColumnIndex("\"" + MediaStore.Audio.Media.INTERNAL_CONTENT_URI + "\"");
            if (uriColumn == -1) {
                uriColumn = cursor.getColumnIndex("\"" + MediaStore.Audio.Media.EXTERNAL_CONTENT_URI + "\"");
            }
            if (uriColumn != -1) {
                String title = cursor.getString(titleColumn);
                long id = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
                AppDialog dialog = new AppDialog(activity);
                dialog.setTitle(activity.getString(R.string.recorder_rename_title));
                View view = View.inflate(activity, R.layout.recorder_rename, null);
                EditText text = (EditText) view.findViewById(R.id.rename_name);
                text.setText(title);
                ImageButton button = (ImageButton) view.findViewById(R.id.rename_clear);
                button.setOnClickListener(new ClearTextListener(activity, text));
                text.addTextChangedListener(new RenameTextWatcher(activity, button, dialog));
                dialog.setView(view);
                dialog.setButton(activity.getText(R.string.recorder_cancel), new DialogDismissListener(activity));
                dialog.setButton2(activity.getText(R.string.recorder_ok),
                        new RenameConfirmListener(activity, text, cursor, uriColumn, id));
                dialog.show();
            }
        }
    }

    /**
     * Returns -1 when no row is expanded; otherwise it returns the flipper's tag parsed as a row
     * position.
     */
    static int getExpandedPosition(RecorderListActivity activity) {
        return activity.expandedFlipper == null ? -1
                : Integer.parseInt(activity.expandedFlipper.getTag().toString());
    }

    // Reloads the recordings and keeps track of the one that is playing, if it is still listed.
    static void refreshList(RecorderListActivity activity) {
        // Setting null first makes CursorAdapter close the old cursor before the new query runs.
        activity.adapter.changeCursor(null);
        activity.adapter.changeCursor(activity.queryRecordings(activity.typeLabels));
        Cursor cursor = activity.adapter.getCursor();
        int position = -1;
        // Searches by path because positions can shift after a reload; for example, a newer
        // recording at the top moves the playing row from 0 to 1.
        if (cursor != null && cursor.getCount() > 0 && activity.playingPath != null) {
            cursor.moveToFirst();
            int dataColumn = cursor.getColumnIndex("_data");
            do {
                if (activity.playingPath.equals(cursor.getString(dataColumn))) {
                    position = cursor.getPosition();
                    break;
                }
            } while (cursor.moveToNext());
        }
        // The playing file is no longer listed, so its icon is reset and all three playback fields
        // are cleared.
        if (position == -1 && activity.playingView != null) {
            ((ImageView) activity.playingView).setImageResource(R.drawable.play);
            activity.playingPath = null;
            activity.playingPosition = -1;
            activity.playingView = null;
            activity.adapter.notifyDataSetChanged();
        } else if (position != activity.playingPosition) {
            activity.playingPosition = position;
            // Child views cover only the visible rows after the header; a row scrolled off screen
            // has none.
            View row = activity.recordingList.getChildAt(activity.playingPosition
                    - activity.recordingList.getFirstVisiblePosition() + activity.recordingList.getHeaderViewsCount());
            activity.playingView = row == null ? null : row.findViewById(R.id.play);
            activity.adapter.notifyDataSetChanged();
        }
    }
    
    public void onButtonClicked(View v) {
        switch (v.getId()) {
        // The search button is accepted but does nothing here.
        case R.id.searchButton:
            break;
        case R.id.cancelButton:
            finish();
            break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.recorder_list);
        
        ((TextView) findViewById(R.id.creationMode)).setText(R.string.recorder_button);

        recordingList = (EveListView) findViewById(R.id.track_list);
        // The list shows this view itself when the adapter has no rows.
        recordingList.setEmptyView(findViewById(R.id.noRecordings));
        
        View header = getLayoutInflater().inflate(R.layout.recorder_filters, null);
        // The header is added before setAdapter, as older ListView versions require. Because the
        // header counts as a child, getHeaderViewsCount is added when mapping positions to
        // children.
        recordingList.addHeaderView(header);

        // typeLabels holds the localized all label followed by one string per entry of
        // typeLabelIds, so one id gives two entries; refreshList uses them as the keywords.
        typeLabels = new String[typeLabelIds.length + 1];
        typeLabels[0] = getString(R.string.all);
        for (int i = 1; i < typeLabels.length; ++i) {
            typeLabels[i] = getString(typeLabelIds[i - 1]);
        }

        // Only SecurityException and IllegalArgumentException from creating or attaching the
        // adapter are caught here, and they are logged.
        try {
            adapter = new RecorderListAdapter(this, this);
            recordingList.setAdapter(adapter);
            RecorderItemClickListener itemClick = new RecorderItemClickListener(this);
            recordingList.setOnItemActionListener(itemClick);
        } catch (SecurityException ex) {
            Log.e("RecorderListActivity", ex.toString());
        } catch (IllegalArgumentException ex) {
            Log.e("RecorderListActivity", ex.toString());
        }
        
        adapter.setViewBinder(new RecorderListViewBinder(this));
        
        // The first load is handed to a separate thread.
        new Thread(new RecorderListQueryTask(this)).start();

        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnCompletionListener(completionListener);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The adapter holds the current cursor, so closing it here releases the last query.
        Cursor cursor = adapter.getCursor();
        
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
        
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Playback stops and the open row collapses whenever the activity leaves the foreground.
        stopPlayback();
        collapseDetails();
    }
    
    View playingView;
    MediaPlayer mediaPlayer;
    int playingPosition = -1;
    /**
     * Data path of the playing file; refreshList matches rows against it after a reload.
     */
    String playingPath;
    /**
     * Flipper of the expanded row, or null when no row is expanded; its tag is the row position as
     * text.
     */
    ViewFlipper expandedFlipper;
    
    MediaPlayer.OnCompletionListener completionListener = new RecorderCompletionListener(this);
    View.OnClickListener clickListener = new RecorderClickListener(this);
    View.OnClickListener actionListener = new RecorderActionListener(this);
    
    /**
     * Same columns as externalProjection, but the last entry is the quoted internal content URI,
     * the name the helpers look up first.
     */
    private static final String[] internalProjection = new String[] {
        MediaStore.Audio.Media._ID,
        MediaStore.Audio.Media.DATA,
        MediaStore.Audio.Media.TITLE,
        MediaStore.Audio.Media.ARTIST,
        MediaStore.Audio.Media.ALBUM,
        MediaStore.Audio.Media.IS_RINGTONE,
        MediaStore.Audio.Media.DATE_ADDED,
        MediaStore.Audio.Media.IS_ALARM,
        MediaStore.Audio.Media.IS_NOTIFICATION,
        MediaStore.Audio.Media.IS_MUSIC,
        "\"" + MediaStore.Audio.Media.INTERNAL_CONTENT_URI + "\""
    };
    /**
     * The last entry is a quoted string literal, so every row carries the external content URI in
     * a column named by that quoted text.
     */
    private static final String[] externalProjection = new String[] {
        MediaStore.Audio.Media._ID,
        MediaStore.Audio.Media.DATA,
        MediaStore.Audio.Media.TITLE,
        MediaStore.Audio.Media.ARTIST,
        MediaStore.Audio.Media.ALBUM,
        MediaStore.Audio.Media.IS_RINGTONE,
        MediaStore.Audio.Media.DATE_ADDED,
        MediaStore.Audio.Media.IS_ALARM,
        MediaStore.Audio.Media.IS_NOTIFICATION,
        MediaStore.Audio.Media.IS_MUSIC,
        "\"" + MediaStore.Audio.Media.EXTERNAL_CONTENT_URI + "\""
    };
    
    /**
     * Each id adds one entry to typeLabels after the all label.
     */
    private int[] typeLabelIds = new int[] {
            R.string.recorder_type_label,
    };
    
    EveListView recordingList;
    RecorderListAdapter adapter;
    String[] typeLabels;
}
