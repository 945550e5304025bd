/*
 * Lets the user preview a recording through selectable sound effects, tune tempo, rate and pitch,
 * and save or share the processed audio. Playback start and stop are posted to a dedicated play
 * thread, so isPlaying and the UI change at once while engine work runs in order off the main
 * thread. Saving flows from onSaveClicked through startEncoding, which picks a free output path
 * and starts EncodeThread, to finishRecording. That method shares the file, returns it to the
 * calling activity, or hands it on for registration. An ACTION_GET_CONTENT launch turns on pick
 * mode, and sharedPaths remembers one encoded file per effect name so a repeat share can skip
 * encoding.
 */
package com.alnoto.walle.app;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.view.animation.RotateAnimation;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

import com.umeng.a.a_2;
import com.alnoto.walle.R;
import com.alnoto.walle.WalleApplication;
import com.alnoto.walle.audio.AudioEngine;
import com.alnoto.walle.audio.NativeAudioEngine;
import com.alnoto.walle.share.ShareFactory;
import com.alnoto.walle.share.ShareTarget;
import com.alnoto.walle.share.WeChatShareHandler;
import com.alnoto.walle.effect.EffectParamInfo;
import com.alnoto.walle.effect.SoundEffectFactory;
import com.alnoto.walle.soundmagic.SoundMagicEffect;

import java.io.File;
import java.io.RandomAccessFile;
import java.text.Collator;
import java.text.SimpleDateFormat;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;

public class MagicSoundActivity extends BaseActivity {
	static final Collator collator = Collator.getInstance();
	public static final Comparator effectOrderComparator = new EffectOrderComparator();
	protected int selectedEffect;
	EffectParams effectParams;
	String sourcePath;
	PopupWindow popupWindow;
	/**
	 * Chooses the target folder and media flags: 1 alarms, 2 notifications, 3 ringtones, any other
	 * value music. is_music is set only for 0.
	 */
	int saveLocation;
    private RotateAnimation rotateAnimation;
	ProcessingDialog processingDialog;
	AudioEngine audioEngine;
	EffectAdapter effectAdapter;
	private Handler playHandler;
	private HandlerThread playThread;
	private ImageButton playButton;
	private boolean isPickMode; 
	private boolean isShareMode;
	/**
	 * Maps an effect name to the file last encoded for sharing with it. onSaveClicked reads it and
	 * finishRecording writes it.
	 */
	private HashMap sharedPaths = new HashMap();
	private String trackName;
	// Whether the artist name is stored with a saved track
	boolean includeArtist = true;
	SoundMagicEffect soundMagicEffect;
	protected String outputPath;
	Handler mHandler;
	boolean isPlaying;
	GridView gridView;
	int effectIndex;
	int screenWidth;
	private int trackIndex;
	private boolean keepRecording;
	private boolean fromWechat;
	
	SeekBar.OnSeekBarChangeListener paramSeekListener = new ParamSeekListener(this);

	/**
	 * Returns a path to a file that does not exist yet, or null when all 100 numbered names are
	 * taken.
	 */
	private String buildOutputPath(CharSequence desiredName, String extName) {
		String dir = "";
		// In pick mode the output goes beside the source file, whose path comes from the intent's
		// data string.
		if (isPickMode) {
			dir = new File(sourcePath).getParent();
		} else {
			String packageName = getPackageName();
			switch (saveLocation) {
			case 1:
				dir = Environment
						.getExternalStoragePublicDirectory(
								Environment.DIRECTORY_ALARMS).getPath()
						+ "/" + packageName;
				break;
			case 2:
				dir = Environment
						.getExternalStoragePublicDirectory(
								Environment.DIRECTORY_NOTIFICATIONS).getPath()
						+ "/" + packageName;
				break;
			case 3:
				dir = Environment.getExternalStoragePublicDirectory(
						Environment.DIRECTORY_RINGTONES).getPath()
						+ "/" + packageName;
				break;
			default:
				dir = Environment.getExternalStoragePublicDirectory(
						Environment.DIRECTORY_MUSIC).getPath()
						+ "/" + packageName;
				break;
			}
		}
		if (isShareMode) {
			dir += "/share";
		}

		// The mkdirs result is ignored; isDirectory below checks the outcome, which also covers a
		// folder that already existed.
		File path = new File(dir);
		path.mkdirs();
		// If it can't create a folder, use the SD card root as a fallback
		if (!path.isDirectory()) {
			dir = Environment.getExternalStorageDirectory().getPath();
		}

		// Keeps letters and digits only, so "My Song!" becomes "MySong".
		String fn = "";
		for (int j = 0; j < desiredName.length(); ++j) {
			if (!Character.isLetterOrDigit(desiredName.charAt(j))) {
				continue;
			}

			fn += desiredName.charAt(j);
		}
		// Allow at most 100 files with the same name
		for (int i = 0; i < 100; ++i) {
			String candidate = "";
			// The first candidate has no number, then 1 to 99 are appended: MySong.mp3,
			// MySong1.mp3, up to MySong99.mp3.
			if (i > 0) {
				candidate = dir + "/" + fn + i + extName;
			} else {
				candidate = dir + "/" + fn + extName;
			}
			// A path counts as taken when it can be opened for reading. Any exception, not only a
			// missing file, marks it free.
			try {
				RandomAccessFile file = new RandomAccessFile(new File(
						candidate), "r");
				file.close();
			} catch (Exception e) {
				// The file can't be opened, so the path is free to use
				return candidate;
			}
		}
		return null;
	}

	/**
	 * Registers the saved file with the system media store, using the size of f and recording the
	 * duration as 0.
	 */
	void addToMediaStore(CharSequence title, String path, File f) {
		long length = f.length();
		String artist = "" + getResources().getText(R.string.app_artist);
		ContentValues values = new ContentValues();
		values.put("_data", path);
		values.put("title", title.toString());
		values.put("_size", Long.valueOf(length));
		values.put("mime_type", "audio/mpeg");
		if (includeArtist) {
			values.put("artist", artist);
		}
		values.put("duration", Integer.valueOf(0));
		// Exactly one of these four flags is true when saveLocation is 0 to 3; any other value
		// leaves all four false.
		values.put("is_ringtone", Boolean.valueOf(saveLocation == 3));
		values.put("is_notification", Boolean.valueOf(saveLocation == 2));
		values.put("is_alarm", Boolean.valueOf(saveLocation == 1));
		values.put("is_music", Boolean.valueOf(saveLocation == 0));
		// getContentUriForPath picks the internal or external audio table from the file's path.
		Uri contentUri = MediaStore.Audio.Media.getContentUriForPath(path);
		getContentResolver().insert(contentUri, values);
		showMessage(R.string.save_success);
	}

	/**
	 * Runs after encoding, or directly from onSaveClicked when a shared file is reused. Each
	 * branch dismisses processingDialog.
	 */
	void finishRecording(CharSequence desiredName, File f) {
		if (isShareMode) {
			WeChatShareHandler wechatHandler = (WeChatShareHandler) (ShareFactory
					.create(ShareTarget.WX_FRIENDS, this));
			String iconPath = ((EffectParamInfo) effectAdapter
					.getItem(selectedEffect)).icon;
			if (!FileUtils.exists(iconPath)) {
				iconPath = null;
			}
			wechatHandler.share(outputPath, iconPath);
			// Caches the shared file under the effect name, then clears outputPath and share mode
			// so the next save makes a fresh path decision.
			sharedPaths.put(
					((EffectParamInfo) effectAdapter.getItem(selectedEffect)).mName,
					outputPath);
			outputPath = null;
			isShareMode = false;
			processingDialog.dismiss();
		} else if (isPickMode) {
			processingDialog.dismiss();
			Intent result = new Intent();
			// From WeChat, the result is the new file's URI. With keep_recording, it is the new
			// file plus the original path and the track and effect indices. Otherwise the new file
			// replaces the source and the source path is returned.
			if (fromWechat) {
				result.setData(Uri.parse(outputPath));
				result.putExtra("extra_icon",
						((EffectParamInfo) effectAdapter.getItem(selectedEffect)).icon);
			} else if (keepRecording) {
				result.putExtra("origin_filename", sourcePath);
				result.putExtra("track_index", trackIndex);
				result.putExtra("effect_index", selectedEffect);
				result.setData(Uri.parse(outputPath));
			} else {
				// Rename it back
				File input = new File(sourcePath);
				// The source is deleted before the rename so the encoded file can take its name.
				input.delete();
				new File(outputPath).renameTo(input);
				result.setData(Uri.parse(sourcePath));
			}
			// Pass effect icon back
			result.putExtra("extra_icon",
					((EffectParamInfo) effectAdapter.getItem(selectedEffect)).icon);
			setResult(RESULT_OK, result);
			finish();
		} else {
			processingDialog.dismiss();
			// Normal saves hand the file to FinishRecordingTask on mHandler, which was created on
			// the main thread in onCreate.
			mHandler.post(new FinishRecordingTask(this, desiredName, f));
		}
	}

	/**
	 * Maps slider position to tempo change: progress 0 gives -95 and 100 gives 5.
	 * refreshParamLabels applies the inverse.
	 */
	void onTempoProgress(int progress) {
		double value = progress - 95;
		if (effectParams != null) {
			effectParams.tempoChange = (float) value;
			if (soundMagicEffect != null) {
				soundMagicEffect.setTempoChange((float) value);
			}
		}
	}

	final void startEncoding(CharSequence fileName) {
		// A new path is built only when the name changed or the previous output file is gone;
		// otherwise the earlier outputPath is kept for this encode.
		if (!fileName.toString().equals(trackName) || !FileUtils.exists(outputPath)) {
			trackName = fileName.toString();
			outputPath = buildOutputPath(fileName, ".mp3");
		}
		if (outputPath == null) {
			showError(new Exception(), R.string.save_error);
		} else {
			// The dialog cannot be cancelled, so the user waits until finishRecording dismisses
			// it.
			processingDialog = new ProcessingDialog(this);
			processingDialog.setCancelable(false);
			processingDialog.setTitle(R.string.progress_dialog_saving);
			processingDialog.setCancelable(false);
			processingDialog.show();
			new EncodeThread(this, fileName).start();
		}
	}

	void onRateProgress(int progress) {
		// The rate offset is progress minus 60, so progress 60 means no change.
		double value = -60.0 + progress;
		if (effectParams != null) {
			effectParams.rateChange = (float) value;
			if (soundMagicEffect != null) {
				soundMagicEffect.setRateChange((float) value);
			}
		}
	}

	private Runnable startPlaybackTask = new StartPlaybackTask(this);

	/**
	 * Removing any pending start first means rapid taps leave at most one start queued.
	 */
	final void togglePlay() {
		playHandler.removeCallbacks(startPlaybackTask);
		if (isPlaying) {
			stopPlayback();
		} else {
			// The start is delayed 500 ms on the play thread, while the button and animation
			// switch at once. A stop within that window removes it in stopPlayback.
			playHandler.postDelayed(startPlaybackTask, 500);
			isPlaying = true;
			rotateAnimation.start();
			updatePlayButton();
		}
	}

	private void updatePlayButton() {
		if (isPlaying) {
			// Alpha 0 makes the play image fully transparent while playing; 255 makes it opaque
			// again.
			playButton.setAlpha(0);
			playButton
					.setContentDescription(getResources().getText(
							R.string.accessibility_pause_play));
		} else {
			playButton.setAlpha(255);
			playButton.setContentDescription(getResources().getText(
					R.string.accessibility_start_play));
		}
	}

	private void onSaveClicked() {
		if (isPlaying) {
			stopPlayback();
		}
		// Default to a time-stamped name when there is no track name yet
		String desiredName;
		if (TextUtils.isEmpty(trackName)) {
			desiredName = "Music-"
					+ new SimpleDateFormat("yyyyMMddHHmm").format(new Date(
							System.currentTimeMillis()));
		} else {
			desiredName = trackName;
		}
		// Pick and share modes skip the naming dialog. Only share mode reuses an earlier file for
		// the same effect, and only if that file still exists.
		if (isPickMode || isShareMode) {
			String effectName = ((EffectParamInfo) effectAdapter
					.getItem(selectedEffect)).mName;
			String candidate = null;
			if (sharedPaths.containsKey(effectName)) {
				candidate = (String) sharedPaths.get(effectName);
			}
			if (isShareMode && FileUtils.exists(candidate)) {
				outputPath = candidate;
				finishRecording(desiredName, new File(outputPath));
			} else {
				startEncoding(desiredName);
			}
		} else {
			// The name dialog reports back through a Message whose target is SaveResultCallback.
			Message msg = Message.obtain(new SaveResultCallback(this));
			new SaveNameDialog(this, getResources(), desiredName,
					msg).show();
		}
	}

	void onPitchProgress(int progress) {
		// The pitch offset is progress minus 95; for example, progress 100 gives +5.
		double value = -95.0 + progress;
		if (effectParams != null) {
			effectParams.pitchChange = (float) value;
			if (soundMagicEffect != null) {
				soundMagicEffect.setPitchChange((float) value);
			}
		}
	}

	/**
	 * Writes the current values to the popup labels and, when seekUpdate is true, moves the
	 * sliders using the inverse of the progress mappings. For example, tempo 10 puts its slider at
	 * 105 and rate 0 puts its slider at 60.
	 */
	final void refreshParamLabels(boolean seekUpdate) {
		((TextView) popupWindow.getContentView()
				.findViewById(R.id.label_tempo)).setText(effectParams.tempoChange
				+ "");
		((TextView) popupWindow.getContentView()
				.findViewById(R.id.label_speed)).setText((effectParams.rateChange)
				+ "");
		((TextView) popupWindow.getContentView()
				.findViewById(R.id.label_pitch)).setText((effectParams.pitchChange)
				+ "");
		if (seekUpdate) {
			((SeekBar) popupWindow.getContentView().findViewById(
					R.id.slider_tempo))
					.setProgress((int) (effectParams.tempoChange - -95.0));
			((SeekBar) popupWindow.getContentView().findViewById(
					R.id.slider_speed))
					.setProgress((int) ((effectParams.rateChange - -60.0)));
			((SeekBar) popupWindow.getContentView().findViewById(
					R.id.slider_pitch))
					.setProgress((int) (effectParams.pitchChange - -95.0));
		}
	}

	/**
	 * The stop is posted to the play thread after any pending start is removed, so no start queued
	 * before this call runs after it.
	 */
	protected final void stopPlayback() {
		playHandler.removeCallbacks(startPlaybackTask);
		playHandler.post(new StopPlaybackTask(this));
		isPlaying = false;
		rotateAnimation.cancel();
		updatePlayButton();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Pick mode replaces the default exit transition with a zoom, applied after super has
		// finished the activity.
		if (isPickMode) {
			overridePendingTransition(R.anim.zoomin, R.anim.zoomunout);
		}
	}

	public void onButtonClicked(View view) {
		Intent intent;
		switch (view.getId()) {
		// Re-record opens SoundRecorder unless in pick mode, runs RecordRestartTask on a new
		// thread, and closes this screen with RESULT_CANCELED.
		case R.id.record_about:
			intent = new Intent();
			intent.putExtra("start_from_home", true);
			intent.setComponent(new ComponentName(getApplicationContext(),
					SoundRecorder.class));
			if (!isPickMode) {
				startActivity(intent);
			}
			new Thread(new RecordRestartTask(this)).start();
			a_2.d(this, "re-recording");
			setResult(RESULT_CANCELED);
			finish();
			overridePendingTransition(R.anim.fadezoomin, R.anim.holdout);
			break;
		case R.id.effect_show:
			intent = new Intent(getApplicationContext(),
					RecorderListActivity.class);
			startActivity(intent);
			overridePendingTransition(R.anim.fade, R.anim.hold);
			break;
		case R.id.action_bar_share:
			// Guarded so a second tap while share mode is on does not start another save;
			// finishRecording turns the mode off.
			if (!isShareMode) {
				isShareMode = true;
				HashMap<String, String> map = new HashMap<String, String>();
				map.put("effect_name",
						((EffectParamInfo) effectAdapter.getItem(selectedEffect)).mName);
				map.put("effect_versionCode",
						((EffectParamInfo) effectAdapter.getItem(selectedEffect)).versionCode
								+ "");
				a_2.a(this, "wechat",
						map);
				onSaveClicked();
			}
			break;
		case R.id.action_bar_accept:
			HashMap<String, String> map = new HashMap<String, String>();
			map.put("effect_name",
					((EffectParamInfo) effectAdapter.getItem(selectedEffect)).mName);
			map.put("effect_versionCode",
					((EffectParamInfo) effectAdapter.getItem(selectedEffect)).versionCode
							+ "");
			a_2.a(this, "accept",
					map);
			onSaveClicked();
			break;
		case R.id.play_button:
			togglePlay();
			break;
		// Each stepper moves one unit and clamps: tempo between -95 and 5000, rate between -60 and
		// 5000, pitch between -60 and 60. Labels and sliders are refreshed before the new value
		// goes to soundMagicEffect.
		case R.id.stepper_tempo_down:
			effectParams.tempoChange = Math.max(-95.0f, effectParams.tempoChange - 1);
			refreshParamLabels(true);
			soundMagicEffect.setTempoChange(effectParams.tempoChange);
			break;
		case R.id.stepper_tempo_up:
			effectParams.tempoChange = Math.min(5000.0f, effectParams.tempoChange + 1);
			refreshParamLabels(true);
			soundMagicEffect.setTempoChange(effectParams.tempoChange);
			break;
		case R.id.stepper_speed_down:
			effectParams.rateChange = Math.max(-60.0f, effectParams.rateChange - 1);
			refreshParamLabels(true);
			soundMagicEffect.setRateChange(effectParams.rateChange);
			break;
		case R.id.stepper_speed_up:
			effectParams.rateChange =Math.min(5000.0f, effectParams.rateChange + 1);
			refreshParamLabels(true);
			soundMagicEffect.setRateChange(effectParams.rateChange);
			break;
		case R.id.stepper_pitch_down:
			effectParams.pitchChange = Math.max(-60.0f, effectParams.pitchChange - 1);
			refreshParamLabels(true);
			soundMagicEffect.setPitchChange(effectParams.pitchChange);
			break;
		case R.id.stepper_pitch_up:
			effectParams.pitchChange = Math.min(60.0f, effectParams.pitchChange + 1);
			refreshParamLabels(true);
			soundMagicEffect.setPitchChange(effectParams.pitchChange);
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The play thread must exist before togglePlay or stopPlayback are called, since both post
		// to its handler.
		playThread = new HandlerThread("play-operator");
		playThread.start();
		playHandler = new Handler(playThread.getLooper());
		Intent intent = getIntent();
		if (Intent.ACTION_GET_CONTENT.equals(intent.getAction())) {
			isPickMode = true;
		}
		fromWechat = intent.getBooleanExtra("start_from_wechat", false);
		keepRecording = intent.getBooleanExtra("keep_recording", false);
		// Missing extras default to track -1 and effect 0.
		trackIndex = intent.getIntExtra("track_index", -1);
		effectIndex = intent.getIntExtra("effect_index", 0);
		sourcePath = intent.getDataString();
		screenWidth = getResources().getDisplayMetrics().widthPixels;
		setContentView(R.layout.effect_select_activity);
		playButton = (ImageButton) findViewById(R.id.play_button);

		gridView = (GridView) findViewById(R.id.effect_grid);
		gridView.setPressed(true);
		effectAdapter = new EffectAdapter(this);
		gridView.setAdapter(effectAdapter);
		gridView.setOnItemClickListener(new EffectItemClickListener(this));
		// Sharing is offered only when WeChat is enabled and the screen is neither picking content
		// nor opened from WeChat.
		if (WalleApplication.wechatEnabled && !isPickMode && !fromWechat) {
			findViewById(R.id.action_bar_share).setVisibility(View.VISIBLE);
		}
		
		audioEngine = new NativeAudioEngine();
		audioEngine.setPlaybackListener(new AudioEngineListener(this));
		// This Handler is created on the main thread, so tasks posted to it from background
		// threads run on the UI thread.
		mHandler = new Handler();
		// Initialize audio engine in the background
		new Thread(new AudioInitTask(this)).start();

		rotateAnimation = (RotateAnimation) AnimationUtils.loadAnimation(this,R.anim.rotate_interpolater);
		findViewById(R.id.selected_effect_icon)
				.setAnimation(rotateAnimation);
		findViewById(R.id.orbs)
				.setAnimation(rotateAnimation);
		// The shared animation is attached to both views and then cancelled, so they stay still
		// until togglePlay starts it.
		rotateAnimation.cancel();

		IntentFilter filter = new IntentFilter(SoundEffectFactory.ACTION_EFFECT_LOADED);
		registerReceiver(effectLoadedReceiver, filter);
	}

	private BroadcastReceiver effectLoadedReceiver = new EffectLoadedReceiver(this);

	@Override
	protected void onDestroy() {
		// Undoes the setup from onCreate: the receiver, the play thread and the engine.
		// audioEngine is set to null after release.
		unregisterReceiver(effectLoadedReceiver);
		playThread.quit();
		if (audioEngine != null) {
			audioEngine.release();
		}
		audioEngine = null;
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		// Playback stops whenever the activity leaves the foreground.
		stopPlayback();
		super.onPause();
	}
}
