/*
 * Tests RecorderListActivity against a MediaStore holding five rows, of which only the three
 * recordings in the app's folder should be listed. Each row is a ViewFlipper: displayed child 0 is
 * the open face with action buttons, child 1 the closed face. The activity tracks the expanded
 * position, the playing path and position, and one MediaPlayer, which the tests check after each
 * tap. Dialog buttons are pressed through ShadowDialog, and the main looper is idled after actions
 * that rebind the list.
 */
package com.alnoto.walle.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ViewFlipper;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

import standin.HostStandIns;

@RunWith(RobolectricTestRunner.class)
public class RecorderListActivityTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File appDir;
    private RecorderListActivity activity;

    @Before
    public void setUp() throws Exception {
        HostStandIns.register();
        // The app's own folder is listed whatever the artist.
        appDir = tmp.newFolder("com.alnoto.walle");
        add(new File(appDir, "old.wav"), "old", 1000);
        add(new File(appDir, "new.mp3"), "new", 3000);
        add(new File(appDir, "mid.wav"), "mid", 2000);
        // The voice.ogg row and the one in the music folder must stay out of the list, leaving
        // three.
        add(new File(appDir, "voice.ogg"), "unsupported", 4000);
        add(new File(tmp.newFolder("music"), "song.mp3"), "song", 5000);
        activity = Robolectric.buildActivity(RecorderListActivity.class).setup().get();
        // The cursor arrives after setup returns, so this polls up to 500 × 10 ms, idling the main
        // looper each round.
        for (int i = 0; i < 500 && activity.adapter.getCursor() == null; i++) {
            Thread.sleep(10);
            idle();
        }
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void add(File file, String title, long dateAdded) throws Exception {
        file.createNewFile();
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getPath()), new ShadowMediaPlayer.MediaInfo(5000, 0));
        ContentValues values = new ContentValues();
        values.put(MediaStore.Audio.Media.DATA, file.getPath());
        values.put(MediaStore.Audio.Media.TITLE, title);
        values.put(MediaStore.Audio.Media.ARTIST, "someone");
        // DATE_ADDED is in seconds; the date check multiplies it by 1000.
        values.put(MediaStore.Audio.Media.DATE_ADDED, dateAdded);
        values.put(MediaStore.Audio.Media.IS_MUSIC, 1);
        RuntimeEnvironment.getApplication().getContentResolver()
                .insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
    }

    private ViewFlipper row(int position) {
        // ListView child indexes count header views first, so the header count is added; this
        // holds while the list is at its top.
        return (ViewFlipper) activity.recordingList.getChildAt(position + activity.recordingList.getHeaderViewsCount());
    }

    private String title(int position) {
        return ((TextView) row(position).findViewById(R.id.name)).getText().toString();
    }

    private void tapRow(int position) {
        activity.recordingList.performItemClick(row(position),
                position + activity.recordingList.getHeaderViewsCount(), 0);
    }

    // Expands the row and presses one of its action buttons.
    private void action(int position, int buttonId) {
        tapRow(position);
        row(position).findViewById(buttonId).performClick();
        idle();
    }

    private int icon(int position) {
        // Returns the drawable resource id the play button's image was created from, read through
        // the drawable's shadow.
        return shadowOf(((android.widget.ImageView) row(position).findViewById(R.id.play)).getDrawable())
                .getCreatedFromResId();
    }

    @Test
    public void listsOwnRecordingsNewestFirstWithDates() {
        // Newest first by DATE_ADDED: 3000 gives new, 2000 mid, 1000 old; the time is 3000 s after
        // the epoch as yyyy-MM-dd HH:mm in the default zone.
        assertEquals(3, activity.adapter.getCount());
        assertEquals("new", title(0));
        assertEquals("mid", title(1));
        assertEquals("old", title(2));
        assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(3000 * 1000L)),
                ((TextView) row(0).findViewById(R.id.time)).getText().toString());
    }

    @Test
    public void tappingRowExpandsItAndTappingAnotherCollapsesTheFirst() {
        tapRow(0);
        assertEquals(0, row(0).getDisplayedChild());
        tapRow(1);
        assertEquals(1, row(0).getDisplayedChild());
        assertEquals(0, row(1).getDisplayedChild());
        // Tapping another row moves the expansion; tapping the open row again sets
        // getExpandedPosition to -1.
        assertEquals(1, RecorderListActivity.getExpandedPosition(activity));
        tapRow(1);
        assertEquals(1, row(1).getDisplayedChild());
        assertEquals(-1, RecorderListActivity.getExpandedPosition(activity));
        // Rows bound again show closed, and a tap opens them again.
        tapRow(2);
        activity.adapter.notifyDataSetChanged();
        idle();
        assertEquals(1, row(2).getDisplayedChild());
        tapRow(2);
        assertEquals(0, row(2).getDisplayedChild());
    }

    @Test
    public void playShowsPauseOnThatRowOnlyAndPauseStops() {
        row(1).findViewById(R.id.play).performClick();
        assertTrue(activity.mediaPlayer.isPlaying());
        assertEquals(new File(appDir, "mid.wav").getPath(), activity.playingPath);
        // Icons change only when rows are bound again, so the adapter is notified and the looper
        // idled.
        activity.adapter.notifyDataSetChanged();
        idle();
        assertEquals(R.drawable.recordlist_pause, icon(1));
        assertEquals(R.drawable.recordlist_play, icon(0));
        // Another row's play switches playback over to it.
        row(0).findViewById(R.id.play).performClick();
        assertEquals(0, activity.playingPosition);
        assertEquals(R.drawable.recordlist_pause, icon(0));
        row(0).findViewById(R.id.play).performClick();
        assertFalse(activity.mediaPlayer.isPlaying());
        // A paused row shows R.drawable.play, not recordlist_play.
        assertEquals(R.drawable.play, icon(0));
        // Through the open row's play button, and to the end of the sound.
        action(2, R.id.btn_play);
        assertEquals(2, activity.playingPosition);
        // Setting the position to 5000 ms, the length given in add, and calling the completion
        // listener directly acts as the end of the sound.
        shadowOf(activity.mediaPlayer).setCurrentPosition(5000);
        activity.completionListener.onCompletion(activity.mediaPlayer);
        assertNull(activity.playingPath);
    }

    @Test
    public void renameNeedsANameAndChangesTheTitle() {
        row(2).findViewById(R.id.edit).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText name = (EditText) dialog.findViewById(R.id.rename_name);
        assertEquals("old", name.getText().toString());
        dialog.findViewById(R.id.rename_clear).performClick();
        assertEquals("", name.getText().toString());
        // In this dialog the negative button confirms the rename and is disabled while the name is
        // empty.
        assertFalse(dialog.getButton(DialogInterface.BUTTON_NEGATIVE).isEnabled());
        name.setText("renamed");
        assertTrue(dialog.getButton(DialogInterface.BUTTON_NEGATIVE).isEnabled());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(dialog.isShowing());
        assertEquals("renamed", title(2));
    }

    @Test
    public void deleteAsksThenRemovesFileAndRowAndStopsItsPlayback() {
        // Row 2, old.wav, keeps playing while the rows above it are deleted.
        row(2).findViewById(R.id.play).performClick();
        action(0, R.id.delete);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // In the delete dialog the positive button keeps the file; the negative button below
        // deletes it.
        assertTrue(new File(appDir, "new.mp3").exists());
        action(0, R.id.delete);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(new File(appDir, "new.mp3").exists());
        assertEquals(2, activity.adapter.getCount());
        assertEquals("mid", title(0));
        // The playing row moved up one place and plays on.
        assertTrue(activity.mediaPlayer.isPlaying());
        // Worked case: old was at position 2 when new at 0 was deleted, so it now sits at 1 and
        // still shows pause.
        assertEquals(1, activity.playingPosition);
        assertEquals(R.drawable.recordlist_pause, icon(1));
        action(1, R.id.delete);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        // Deleting the row that is playing stops playback.
        assertFalse(activity.mediaPlayer.isPlaying());
        assertFalse(new File(appDir, "old.wav").exists());
        assertEquals(1, activity.adapter.getCount());
    }

    @Test
    public void setAsDefaultStoresThatRowAsRingtone() {
        // The button with id pause on an open row makes it the default ringtone; the stored URI is
        // queried back for its title.
        action(1, R.id.pause);
        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_RINGTONE);
        assertNotNull(uri);
        Cursor c = activity.getContentResolver().query(uri, new String[] {"title"}, null, null, null);
        assertTrue(c.moveToFirst());
        assertEquals("mid", c.getString(0));
        assertEquals(activity.getString(R.string.recorder_default_set), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void editOpensTheEditorWithTheRecording() {
        action(2, R.id.btn_edit);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(RingEditActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(new File(appDir, "old.wav").getPath(), intent.getDataString());
        // track_type 0 here, where a preloaded sample comes back with 2.
        assertEquals(0, intent.getIntExtra("track_type", -1));
    }
}
