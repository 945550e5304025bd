/*
 * Robolectric tests that drive RingEditActivity through the main editing paths: opening a track,
 * adding a second one, moving markers, playing the range, saving as a ringtone or alarm, sharing,
 * and the guards for an empty or too-short edit. setUp copies the tone.mp3 test resource into the
 * app's files directory, and open() starts the editor on that path with ACTION_EDIT and track_type
 * 0. The editor loads tracks and saves files off the main thread, so the tests wait with
 * waitUntil, which idles the main looper between polls so posted callbacks run. lengthMs and flag
 * read a saved file's PCM length and a media-store column back out.
 */
package com.alnoto.walle.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Message;
import android.provider.ContactsContract;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.Spinner;
import android.widget.TextView;

import com.alnoto.walle.ChooseContactActivity;
import com.alnoto.walle.R;
import com.alnoto.walle.WalleApplication;
import com.alnoto.walle.io.SoundAssetLoader;
import com.alnoto.walle.io.SoundInputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import standin.HostStandIns;

@RunWith(RobolectricTestRunner.class)
public class RingEditActivityTest {
	private String mp3;

	@Before
	public void setUp() throws Exception {
		HostStandIns.register();
		File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "tone.mp3");
		// Both streams close when the block ends; the loop stops once read returns 0 or -1.
		try (InputStream in = getClass().getResourceAsStream("/editor/tone.mp3"); FileOutputStream out = new FileOutputStream(file)) {
			byte[] buffer = new byte[8192];
			for (int n; (n = in.read(buffer)) > 0; ) {
				out.write(buffer, 0, n);
			}
		}
		mp3 = file.getPath();
	}

	/**
	 * Polls at most 1000 times, idling the main looper and sleeping 10 ms each round, which is
	 * roughly 10 seconds. A final call decides the assertion, so a condition that turns true
	 * during the last idle still passes.
	 */
	static void waitUntil(Callable<Boolean> done) throws Exception {
		for (int i = 0; i < 1000 && !done.call(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		assertTrue("timed out", done.call());
	}

	private RingEditActivity open() throws Exception {
		Intent intent = new Intent(Intent.ACTION_EDIT, Uri.parse(mp3)).putExtra("track_type", 0);
		final RingEditActivity activity = Robolectric.buildActivity(RingEditActivity.class, intent).setup().get();
		// The track loads asynchronously, so the editor is usable only once its single track is in
		// the tracks list.
		waitUntil(() -> activity.tracks.size() == 1);
		return activity;
	}

	/** Milliseconds of PCM in a saved file. */
	private static long lengthMs(String path) throws Exception {
		SoundInputStream in = SoundAssetLoader.open(path, RuntimeEnvironment.getApplication());
		long bytes = 0;
		byte[] buffer = new byte[16384];
		for (int n; (n = in.read(buffer, 0, buffer.length)) > 0; ) {
			bytes += n;
		}
		in.close();
		// Divides the byte count by bytes per second, which is sampleRate × channels × 2 for
		// 16-bit samples. For example, 144000 bytes of 24000 Hz mono gives 144000 × 1000 / 48000 =
		// 3000 ms.
		return bytes * 1000 / (in.getParam().sampleRate * in.getParam().channels * 2);
	}

	private static int flag(Uri uri, String column) {
		// Reads one integer column from the first row of the given URI.
		Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(uri, new String[]{column}, null, null, null);
		c.moveToFirst();
		int value = c.getInt(0);
		c.close();
		return value;
	}

	@Test
	public void opensTrackAddsSampleAndMovesMarkers() throws Exception {
		final RingEditActivity a = open();
		String info = ((TextView) a.findViewById(R.id.info)).getText().toString();
		// The seconds are captured with two decimals and checked to within 0.2 of 6.0.
		Matcher m = Pattern.compile("MP3, 24000 Hz, \\d+ kbps, (\\d+\\.\\d\\d) seconds").matcher(info);
		assertTrue(info, m.matches());
		assertEquals(6.0, Double.parseDouble(m.group(1)), 0.2);
		assertEquals(1, ((ViewGroup) a.waveform.getChildAt(0)).getChildCount());

		a.findViewById(R.id.add_track).performClick();
		// Item 2 of the add-track list opens PreloadListActivity with request code 3. The
		// track_added extra passes along the paths already open.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		org.robolectric.shadows.ShadowActivity.IntentForResult started = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(PreloadListActivity.class.getName(), started.intent.getComponent().getClassName());
		assertEquals(3, started.requestCode);
		assertEquals(mp3, started.intent.getStringArrayExtra("track_added")[0]);
		shadowOf(a).receiveResult(started.intent, Activity.RESULT_OK,
				new Intent().setData(Uri.parse("asset://80s pop beat.mp3")).putExtra("track_type", 2));
		waitUntil(() -> a.tracks.size() == 2);
		assertEquals(1, ((ViewGroup) a.waveform.getChildAt(1)).getChildCount());

		TextView duration = (TextView) a.findViewById(R.id.duration);
		assertEquals("6s", duration.getText().toString());
		a.onMarkerTouchStart(0);
		// The end marker is dragged left by half its position, so the 6 s selection becomes 3 s.
		a.onMarkerTouchMove(a.endMarker, -a.endPos / 2);
		assertEquals("3s", duration.getText().toString());
	}

	@Test
	public void playSendsTheRangeToTheAudioTrackAndStopsAtItsEnd() throws Exception {
		final RingEditActivity a = open();
		final AtomicLong bytes = new AtomicLong();
		ShadowAudioTrack.OnAudioDataWrittenListener listener = (track, data, format) -> bytes.addAndGet(data.length);
		ShadowAudioTrack.addAudioDataListener(listener);
		a.findViewById(R.id.play).performClick();
		assertEquals(a.getString(R.string.stop_playing), a.findViewById(R.id.play).getContentDescription());
		// Playback counts as finished once audio has been written and the button description has
		// returned to start_playing on its own at the range end.
		waitUntil(() -> bytes.get() > 0 && a.getString(R.string.start_playing).equals(a.findViewById(R.id.play).getContentDescription()));
		ShadowAudioTrack.removeAudioDataListener(listener);
		// Frames are 4 bytes (stereo 16-bit) at 44100 Hz. A 3 s range is therefore 529200 bytes,
		// and the check allows 120 ms of slack.
		long ms = bytes.get() * 1000 / (44100 * 4);
		assertEquals(a.playEndMs - a.playStartMs, ms, 120);
	}

	@Test
	public void savesAsRingtoneThenSetsDefaultAndAssignsContact() throws Exception {
		final RingEditActivity a = open();
		a.onMarkerTouchStart(0);
		a.onMarkerTouchMove(a.endMarker, -a.endPos / 2);
		a.findViewById(R.id.action_save_ring).performClick();
		SaveNameDialog d = (SaveNameDialog) ShadowDialog.getLatestDialog();
		((Spinner) d.findViewById(R.id.save_type)).setSelection(3);
		// Spinner entry 3 is expected to save to the public ringtones folder with is_ringtone 1
		// and is_music 0.
		d.findViewById(R.id.save_button).performClick();
		waitUntil(() -> a.savedUri != null);
		String folder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RINGTONES).getPath();
		assertTrue(a.outputPath, a.outputPath.startsWith(folder + "/") && a.outputPath.endsWith(".mp3"));
		// The halved selection should give a file of about 3000 ms, to within 100 ms.
		assertEquals(3000, lengthMs(a.outputPath), 100);
		assertEquals(1, flag(a.savedUri, "is_ringtone"));
		assertEquals(0, flag(a.savedUri, "is_music"));
		// a marker moved with the keys after the save makes the edit savable again
		a.onMarkerLeft(a.endMarker, 10);
		assertTrue(a.findViewById(R.id.action_save_ring).isEnabled());

		// After a successful save, the latest dialog is the RingtoneSavedDialog.
		Dialog saved = ShadowDialog.getLatestDialog();
		assertTrue(saved instanceof RingtoneSavedDialog);
		saved.findViewById(R.id.button_set_default).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(a.savedUri, RingtoneManager.getActualDefaultRingtoneUri(a, RingtoneManager.TYPE_RINGTONE));

		Uri bob = HostStandIns.addContact("Bob");
		// A second dialog is shown with a Message targeting a RingtoneActionHandler for the
		// activity, so its assign-contact button follows the same handler path.
		new RingtoneSavedDialog(a, Message.obtain(new RingtoneActionHandler(a))).show();
		ShadowDialog.getLatestDialog().findViewById(R.id.button_assign_contact).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent choose = shadowOf(a).getNextStartedActivityForResult().intent;
		assertEquals(ChooseContactActivity.class.getName(), choose.getComponent().getClassName());
		ChooseContactActivity c = Robolectric.buildActivity(ChooseContactActivity.class, choose).setup().get();
		// Picking the first contact writes the saved URI into that contact's CUSTOM_RINGTONE
		// column, and the test reads the column back.
		c.getListView().performItemClick(null, 0, c.getListAdapter().getItemId(0));
		Cursor cursor = a.getContentResolver().query(bob, new String[]{ContactsContract.Contacts.CUSTOM_RINGTONE}, null, null, null);
		cursor.moveToFirst();
		assertEquals(a.savedUri.toString(), cursor.getString(0));
		cursor.close();
	}

	@Test
	public void setAsAlarmSavesAndChangesTheDefault() throws Exception {
		final RingEditActivity a = open();
		a.findViewById(R.id.action_set_as).performClick();
		// The set-as action opens a popup. Its alarm button saves the file and makes it the
		// default alarm.
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		popup.getContentView().findViewById(R.id.alarm_button).performClick();
		waitUntil(() -> a.savedUri != null);
		assertEquals(a.savedUri, RingtoneManager.getActualDefaultRingtoneUri(a, RingtoneManager.TYPE_ALARM));
		assertEquals(a.getString(R.string.ring_saved), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void shareSendsTheSavedFileToWeChat() throws Exception {
		// The static flag is set before the editor opens so that the share action goes to the chat
		// app.
		WalleApplication.wechatEnabled = true;
		final RingEditActivity a = open();
		// a share refused for an empty selection does not block the next one
		a.onMarkerTouchStart(0);
		// Dragging the end marker left by its full position leaves an empty selection, which the
		// share refuses with too_short.
		a.onMarkerTouchMove(a.endMarker, -a.endPos);
		a.findViewById(R.id.action_send_sms).performClick();
		assertEquals(a.getString(R.string.too_short), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		// The same drag, moved back to offset 0, gives a nonempty selection again, and the share
		// then proceeds.
		a.onMarkerTouchMove(a.endMarker, 0);
		a.findViewById(R.id.action_send_sms).performClick();
		waitUntil(() -> a.savedUri != null);
		Intent sent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		// The share intent is addressed to that package, and its stream extra ends with the name
		// of the file written at wechatFilePath.
		assertEquals("com.tencent.mm", sent.getPackage());
		assertTrue(new File(a.wechatFilePath).length() > 0);
		assertTrue(sent.getParcelableExtra(Intent.EXTRA_STREAM).toString().endsWith(new File(a.wechatFilePath).getName()));
	}

	@Test
	public void saveStopsWhenATrackCannotBeRead() throws Exception {
		final RingEditActivity a = open();
		// The source is deleted after it loads, so reading it during the save fails. An
		// error_title dialog appears and savedUri stays null.
		new File(mp3).delete();
		a.findViewById(R.id.action_save_ring).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.save_button).performClick();
		waitUntil(() -> a.getString(R.string.error_title).equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()));
		assertNull(a.savedUri);
	}

	@Test
	public void guardsAskOrRefuse() throws Exception {
		// An editor started without an intent has no tracks, so saving only shows the
		// cannot_save_empty toast.
		RingEditActivity empty = Robolectric.buildActivity(RingEditActivity.class).setup().get();
		empty.findViewById(R.id.action_save_ring).performClick();
		assertEquals(empty.getString(R.string.cannot_save_empty), ShadowToast.getTextOfLatestToast());

		RingEditActivity a = open();
		a.onMarkerTouchStart(0);
		a.onMarkerTouchMove(a.endMarker, -a.endPos);
		a.findViewById(R.id.action_save_ring).performClick();
		assertEquals(a.getString(R.string.too_short), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

		// Back with unsaved changes asks save_changes instead of finishing.
		a.onBackPressed();
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(a.getString(R.string.save_changes), shadowOf(ask).getTitle());
		assertFalse(a.isFinishing());
	}
}
