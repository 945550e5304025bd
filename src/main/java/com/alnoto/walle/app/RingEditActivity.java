/*
 * Lets the user stack audio tracks on a WaveformGroup, choose a selection with two MarkerViews,
 * set fades, play or preview it, and save the mixed selection as music, alarm, notification or
 * ringtone, or share it. A track arrives as a path and type, from the launch intent or an activity
 * result; loadTrack starts SoundFileLoadThread, and onTrackLoaded appends or replaces it in the
 * waveform. Listener callbacks from the waveform and markers change startPos, endPos, scrollOffset
 * and targetOffset, all in waveform pixels, and updateDisplay pushes that state to the views.
 * Saving runs saveRingtone, an optional name dialog, saveAs, SaveRingtoneThread, onSaveFinished,
 * finishSaving and OnSaveCompleteTask; addToMediaStore writes the media store row and then applies
 * or offers the "set as" choice. The savedState flag links all of these: each edit clears it, and
 * it decides whether save is enabled and whether leaving asks first.
 */
package com.alnoto.walle.app;

import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsoluteLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

import com.umeng.a.a_2;
import com.alnoto.walle.R;
import com.alnoto.walle.WalleApplication;
import com.alnoto.walle.audio.AudioEngine;
import com.alnoto.walle.audio.NativeAudioEngine;
import com.alnoto.walle.editor.AudioSegment;
import com.alnoto.walle.share.ShareFactory;
import com.alnoto.walle.share.ShareTarget;
import com.alnoto.walle.share.WeChatShareHandler;
import com.alnoto.walle.sound.SoundFile;
import com.alnoto.walle.widget.MarkerView;
import com.alnoto.walle.widget.SoundEffectsView;
import com.alnoto.walle.widget.WaveformGroup;
import com.alnoto.walle.widget.MarkerListener;
import com.alnoto.walle.widget.WaveformListener;
import com.alnoto.walle.widget.WaveformView;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;

/**
 * Registered as listener on the waveform group and on both markers in initViews, so all drag, key,
 * zoom and track callbacks land in the methods below.
 */
public class RingEditActivity extends BaseActivity implements WaveformListener, MarkerListener {
   /**
    * Indexed by track type, 0 to 3; onActivityResult uses it, so any other type there would index
    * outside the array. Type 1 tracks carry an origin file and an icon, and type 3 at launch turns
    * on singleTrackMode.
    */
   static String[] trackTypeNames = new String[]{"type_song", "type_recording", "type_preload", "type_single"};
   Handler mHandler;
   ProcessingDialog progressDialog;
   AppSettings settings;
   /**
    * Built in onCreate and initialized on a separate thread; released and set to null in
    * onDestroy.
    */
   AudioEngine player;
   /**
    * Set when a share starts and cleared by finishSaving or by any save path that fails or
    * refuses, so a second share request is ignored meanwhile.
    */
   boolean sharingToWeixin;
   private ImageButton playButton;
   private boolean playing;
   /**
    * Looper thread for playback work: ApplyEditsTask and StopPlayerTask are posted to
    * playerHandler, so they run in posting order off the main thread.
    */
   private HandlerThread playerThread;
   private Handler playerHandler;
   /**
    * With lastTitle, outputPath lets saveAs reuse the same file when the title is unchanged and
    * the file still exists.
    */
   private String lastTitle;
   String outputPath;
   /**
    * 0 music, 1 alarm, 2 notification, 3 ringtone, as buildOutputPath picks directories and
    * addToMediaStore sets flags.
    */
   int saveType;
   private boolean hasOptionsMenu;
   Drawable pendingIcon;
   private int effectIndex;
   private Uri pendingUri;
   WaveformGroup waveform;
   View addTrackButton;
   View guideOverlay;
   MarkerView startMarker;
   MarkerView endMarker;
   TextView infoText;
   private TextView durationText;
   private TextView saveButton;
   private SeekBar fadeInBar;
   private SeekBar fadeOutBar;
   SoundEffectsView effectsView;
   private boolean markerKeyDown;
   private int viewWidth;
   /**
    * Right end of the content in pixels, from waveform.getMaxEnd(); upper bound for startPos,
    * endPos and the scroll.
    */
   int maxOffset;
   /**
    * Lower bound for scrollOffset and targetOffset, taken from waveform.getHandleInset() and
    * refreshed in waveformUpdate.
    */
   private int minOffset;
   /**
    * The selection, in waveform pixels; the marker handlers keep 0 <= startPos <= endPos <=
    * maxOffset where they clamp.
    */
   int startPos;
   int endPos;
   /**
    * Each flag tracks whether its marker is drawn, so updateDisplay changes alpha only when
    * visibility actually flips.
    */
   boolean startMarkerVisible;
   boolean endMarkerVisible;
   private long loadStartTime;
   long lastTickTime;
   boolean keepLoading;
   String wechatFilePath;
   private String fileExtension;
   PopupWindow myMusicGuidePopup;
   private GestureDetector gestureDetector;
   /**
    * True when launched with track type 3; it skips the add-track guide and shows guides after the
    * track loads.
    */
   boolean singleTrackMode;
   boolean guideShowing;
   /**
    * True when saveAs picked a fresh path; addToMediaStore then inserts a new row instead of
    * updating savedUri.
    */
   boolean newOutputFile;
   Uri savedUri;
   /**
    * Current left edge of the visible window in pixels; updateDisplay eases it toward targetOffset
    * or moves it by flingVelocity.
    */
   private int scrollOffset;
   private int targetOffset;
   /**
    * Decays by 80 per updateDisplay call and is zeroed on reaching either scroll bound.
    */
   int flingVelocity;
   /**
    * Playback window in milliseconds set by playFromPosition; playOffsetMs is added to the engine
    * position when placing the play marker.
    */
   int playStartMs;
   int playOffsetMs;
   int playEndMs;
   /**
    * Single-track preview mode, with previewView as the track being played; stopPlayback and a
    * second tap clear both.
    */
   private boolean previewing;
   private WaveformView previewView;
   /**
    * While a finger drags the waveform or a marker, clampOffset ignores requests and updateDisplay
    * does not ease or fling.
    */
   boolean touchScrolling;
   private float touchStartX;
   private int startOffset;
   private int markerStartPos;
   private int markerEndPos;
   private long touchDownTime;
   float density;
   /**
    * Pixel offsets derived from dp in initViews, used to align the marker images with startPos and
    * endPos.
    */
   private int startMarkerOffset;
   private int endMarkerOffset;
   private int startMarkerPad;
   private int markerBottomPad;
   /**
    * Levels 0..100 feed updateDisplay, which turns them into whole fade seconds stored in
    * fadeInSeconds and fadeOutSeconds.
    */
   int fadeInSeconds;
   int fadeInLevel;
   int fadeOutSeconds;
   int fadeOutLevel;
   Runnable pendingRunnable;
   PopupWindow guidePopup;
   protected String TAG;
   /**
    * Kept index-aligned with trackPaths and trackTypes: onRemoved removes the same index from all
    * three.
    */
   ArrayList tracks;
   ArrayList trackPaths;
   ArrayList trackTypes;
   String defaultExt;
   /**
    * Paths of generated recording files; they are deleted when their track is removed and in
    * onDestroy.
    */
   HashSet recordingPaths;
   /**
    * Maps a track's URI string to its origin file name; used to reopen the effect screen and to
    * delete originals in onDestroy.
    */
   HashMap originNames;
   /**
    * -1 means the next loaded track is appended; any other value replaces that track, after which
    * onTrackLoaded resets it to -1.
    */
   int editingTrackIndex;
   String trackInfo;
   boolean useArtistTag;
   /**
    * True when there is nothing unsaved; it starts true so an empty editor has save disabled and
    * can exit without asking.
    */
   boolean savedState;
   /**
    * Bits for "set as": 1 ringtone, 2 notification, 4 alarm; applyRingtoneSettings applies them
    * after a save and resets them to 0.
    */
   int pendingSetAsFlags;
   private IconCache iconCache;
   private View.OnClickListener saveClickListener;
   private View.OnClickListener shareClickListener;
   private View.OnClickListener setAsClickListener;
   private View.OnClickListener playClickListener;
   private SeekBar.OnSeekBarChangeListener fadeInSeekListener;
   private SeekBar.OnSeekBarChangeListener fadeOutSeekListener;
   private View.OnClickListener addTrackClickListener;
   PopupWindow.OnDismissListener guideDismissListener;

   /**
    * All listeners are built here with a reference to this activity, before any view exists;
    * initViews attaches them.
    */
   public RingEditActivity() {
      this.TAG = "RingEditActivity";
      this.tracks = new ArrayList();
      this.trackPaths = new ArrayList();
      this.trackTypes = new ArrayList();
      this.defaultExt = ".mp3";
      this.recordingPaths = new HashSet();
      this.originNames = new HashMap();
      this.editingTrackIndex = -1;
      this.trackInfo = "";
      this.useArtistTag = true;
      this.savedState = true;
      this.pendingSetAsFlags = 0;
      this.iconCache = WalleApplication.getIconCache();
      this.saveClickListener = new SaveClickListener(this);
      this.shareClickListener = new ShareClickListener(this);
      this.setAsClickListener = new SetAsClickListener(this);
      this.playClickListener = new PlayClickListener(this);
      this.fadeInSeekListener = new FadeInSeekListener(this);
      this.fadeOutSeekListener = new FadeOutSeekListener(this);
      this.addTrackClickListener = new AddTrackClickListener(this);
      this.guideDismissListener = new GuideDismissListener(this);
   }

   /**
    * Shared handler for the inline buttons and the options menu. sharingToWeixin blocks a second
    * share until finishSaving, or a refused or failed save, clears it.
    */
   final void onMenuItemAction(int itemId) {
      if (itemId == R.id.action_save_ring) {
         if (this.tracks.size() > 0) {
            a_2.d(this, "save");
            // Clearing the flags makes a plain save store the file without also setting it as a
            // default sound.
            this.pendingSetAsFlags = 0;
            this.saveRingtone(true);
         } else {
            this.showMessage(R.string.cannot_save_empty);
         }
      } else if (itemId == R.id.action_send_sms) {
         // A share already in progress makes this request a no-op until finishSaving clears the
         // flag.
         if (!this.sharingToWeixin) {
            if (this.tracks.size() > 0) {
               this.sharingToWeixin = true;
               HashMap params = new HashMap();
               params.put("effect_name", "RingEditActivity");
               a_2.a(this, "wechat", params);
               // false skips the name dialog, so the share saves under the last or a generated
               // title as music.
               this.saveRingtone(false);
            } else {
               this.showMessage(R.string.cannot_save_empty);
            }
         }
      } else if (itemId == R.id.action_set_as) {
         if (this.tracks.size() > 0) {
            // Playback is stopped before the popup opens, since the popup leads to a save that
            // stops it anyway.
            if (this.playing || this.previewing) {
               this.stopPlayback();
            }

            // Starts from no bits; the three popup buttons share one MoreMenuListener.
            this.pendingSetAsFlags = 0;
            View extraButton = this.findViewById(R.id.button_extra);
            Animation shake = AnimationUtils.loadAnimation(this, R.anim.shake);
            extraButton.startAnimation(shake);
            // The overlay stays up behind the "set as" popup until
            // guideDismissListener runs.
            this.guideOverlay.setVisibility(View.VISIBLE);
            View popupView = this.getLayoutInflater().inflate(R.layout.popup_more_rings, null);
            this.showPopup(popupView, this.findViewById(R.id.button_extra), this.guideDismissListener);
            MoreMenuListener menuListener = new MoreMenuListener(this);
            popupView.findViewById(R.id.ringtone_button).setOnClickListener(menuListener);
            popupView.findViewById(R.id.notification_button).setOnClickListener(menuListener);
            popupView.findViewById(R.id.alarm_button).setOnClickListener(menuListener);
         } else {
            this.showMessage(R.string.cannot_save_empty);
         }
      }
   }

   /**
    * Limits a pixel position to 0..maxOffset; with maxOffset 800, -5 gives 0 and 900 gives 800.
    */
   private int clampPosition(int position) {
      if (position < 0) {
         position = 0;
      } else if (position > this.maxOffset) {
         position = this.maxOffset;
      }

      return position;
   }

   /**
    * Sets targetOffset so half the view width past it does not pass maxOffset, then raises it to
    * at least minOffset, which wins on short content. Example: maxOffset 1000 and viewWidth 400
    * turn 900 into 800; with maxOffset 100 the cap gives -100 and minOffset is used. Ignored while
    * touchScrolling.
    */
   private void clampOffset(int offset) {
      if (!this.touchScrolling) {
         this.targetOffset = offset;
         if (this.targetOffset + this.viewWidth / 2 > this.maxOffset) {
            this.targetOffset = this.maxOffset - this.viewWidth / 2;
         }

         if (this.targetOffset < this.minOffset) {
            this.targetOffset = this.minOffset;
         }
      }

   }

   /**
    * Converts a pixel position to seconds with two decimals, or an empty string before the
    * waveform is initialized.
    */
   final String formatSeconds(int position) {
      String result;
      if (this.waveform != null && this.waveform.isInitialized()) {
         double seconds = this.waveform.pixelsToSeconds(position);
         int whole = (int) seconds;
         // Rounds to hundredths; 2.05 s gives 5 and "2.05", while 3.996 s gives 100, which carries
         // into whole, so the result is "4.00".
         int hundredths = (int) ((seconds - whole) * 100.0D + 0.5D);
         if (hundredths >= 100) {
            whole++;
            hundredths -= 100;
            if (hundredths < 10) {
               hundredths *= 10;
            }
         }

         if (hundredths < 10) {
            result = whole + ".0" + hundredths;
         } else {
            result = whole + "." + hundredths;
         }
      } else {
         result = "";
      }

      return result;
   }

   /**
    * Acts as a toggle: a second call while playing stops. A preview is stopped first, which also
    * clears playing, so the call then starts full playback.
    */
   final synchronized void playFromPosition(int position) {
      if (this.tracks.size() == 0) {
         this.showMessage(R.string.cannot_save_empty);
      } else {
         if (this.previewing) {
            this.stopPlayback();
         }

         if (this.playing) {
            this.stopPlayback();
         } else {
            // The end depends on where playback starts: with selection 200..600, position 100
            // plays to 200, 300 plays to 600, and 700 plays to maxOffset.
            this.playStartMs = this.waveform.pixelsToMillis(position);
            if (position < this.startPos) {
               this.playEndMs = this.waveform.pixelsToMillis(this.startPos);
            } else if (position > this.endPos) {
               this.playEndMs = this.waveform.pixelsToMillis(this.maxOffset);
            } else {
               this.playEndMs = this.waveform.pixelsToMillis(this.endPos);
            }

            this.playOffsetMs = 0;
            // playing is set right away while the engine work runs later on the player thread, so
            // the button and redraw loop react at once.
            this.playerHandler.post(new ApplyEditsTask(this));
            this.playing = true;
            this.updateDisplay();
            this.updatePlayButton();
         }
      }

   }

   /**
    * Returns a path that does not exist yet, or null when every candidate exists; saveAs and
    * saveRingtone treat null as a storage error.
    */
   private String buildOutputPath(CharSequence title, String extension, boolean forSharing) {
      int suffix = 0;
      String packageName = this.getPackageName();
      String dirPath;
      switch (this.saveType) {
      case 1:
         dirPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_ALARMS).getPath() + "/" + packageName;
         break;
      case 2:
         dirPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_NOTIFICATIONS).getPath() + "/" + packageName;
         break;
      case 3:
         dirPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RINGTONES).getPath() + "/" + packageName;
         break;
      default:
         dirPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC).getPath() + "/" + packageName;
      }

      // Shared copies go to a "share" subfolder, so they never take the saved file's name.
      if (forSharing) {
         dirPath = dirPath + "/share";
      }

      File dir = new File(dirPath);
      dir.mkdirs();
      // If the folder cannot be made, files go to the root of external storage.
      if (!dir.isDirectory()) {
         dirPath = Environment.getExternalStorageDirectory().getPath();
      }

      String fileName = "";
      // Only letters and digits survive, so "My Ring-1!" becomes "MyRing1".
      for (int i = 0; i < title.length(); i++) {
         if (Character.isLetterOrDigit(title.charAt(i))) {
            fileName = fileName + title.charAt(i);
         }
      }

      // Take the first numbered name whose file cannot be opened yet.
      String path;
      // Tries "name.ext", then "name1.ext" through "name99.ext"; a file that opens for reading
      // counts as taken.
      while (suffix < 100) {
         if (suffix > 0) {
            path = dirPath + "/" + fileName + suffix + extension;
         } else {
            path = dirPath + "/" + fileName + extension;
         }

         try {
            new RandomAccessFile(new File(path), "r").close();
            ++suffix;
         } catch (Exception e) {
            return path;
         }
      }

      return null;
   }

   /**
    * Each guide is shown at most once per install, as the settings record it; commit runs only if
    * a guide was shown.
    */
   static void showGuides(RingEditActivity activity) {
      boolean shown;
      if (!activity.settings.isGuideShown("my_music_button_guide_showed")) {
         int guideWidth = activity.getResources().getDrawable(R.drawable.guide_my_music).getIntrinsicWidth();
         activity.myMusicGuidePopup = activity.showGuidePopup(activity.findViewById(R.id.record_from_phone), R.drawable.guide_my_music,
               -guideWidth / 2 - (int) (20.0F * activity.density));
         activity.settings.setGuideShown("my_music_button_guide_showed");
         shown = true;
      } else {
         shown = false;
      }

      if (!activity.singleTrackMode && !activity.settings.isGuideShown("add_track_guide_showed")) {
         activity.guidePopup = activity.showGuidePopup(activity.addTrackButton, R.drawable.guide_add_track, 0);
         activity.settings.setGuideShown("add_track_guide_showed");
         shown = true;
      }

      if (shown) {
         activity.guideShowing = true;
         activity.settings.commit();
      }
   }

   static void openChooseContact(RingEditActivity activity, Uri uri) {
      try {
         Intent intent = new Intent("android.intent.action.EDIT", uri);
         intent.setClassName("com.alnoto.walle", "com.alnoto.walle.ChooseContactActivity");
         // Request code 2; onActivityResult finishes this activity on any result with that code.
         activity.startActivityForResult(intent, 2);
      } catch (Exception e) {
         Log.e(activity.TAG, "Couldn't open Choose Contact window");
      }
   }

   /**
    * Called once the loader thread has decoded a track; it adds or replaces the track, refreshes
    * bounds and resets scrolling.
    */
   static void onTrackLoaded(RingEditActivity activity, SoundFile soundFile, int trackType) {
      activity.savedState = false;
      if (activity.editingTrackIndex == -1) {
         activity.waveform.addTrack(soundFile, trackType, activity.pendingIcon);
         activity.tracks.add(soundFile);
      } else {
         activity.waveform.replaceTrack(activity.editingTrackIndex, soundFile, activity.pendingIcon);
         activity.tracks.set(activity.editingTrackIndex, soundFile);
      }

      activity.pendingIcon = null;
      activity.editingTrackIndex = -1;
      Log.d("WallE", "" + soundFile);
      activity.waveform.refreshLayout();
      activity.maxOffset = activity.waveform.getMaxEnd();
      activity.touchScrolling = false;
      activity.flingVelocity = 0;
      // Only the first track sets a default selection of 0 to 15 seconds; later tracks keep the
      // user's selection.
      if (activity.tracks.size() == 1) {
         activity.startPos = activity.waveform.secondsToPosition(0.0D);
         activity.endPos = activity.waveform.secondsToPosition(15.0D);
      }

      // A track shorter than 15 seconds, or a shrunk layout, clips the selection end to the
      // content end.
      if (activity.endPos > activity.maxOffset) {
         activity.endPos = activity.maxOffset;
      }

      // Summary built from the last loaded file plus the total length formatted from maxOffset in
      // seconds.
      activity.trackInfo = soundFile.getFormatName() + ", " + soundFile.getSampleRate() + " Hz, "
            + soundFile.getBitrateKbps() + " kbps, " + activity.formatSeconds(activity.maxOffset) + " "
            + activity.getResources().getString(R.string.seconds);
      activity.infoText.setText(activity.trackInfo);
      activity.updateDisplay();
      if (activity.singleTrackMode) {
         // In single-track mode guides come after the load, because onCreate schedules its startup
         // guides only when no track is loaded.
         activity.mHandler.post(new ShowGuidesTask(activity));
      }
   }

   static void onSaveFinished(RingEditActivity activity, CharSequence title, int duration, File file) {
      activity.finishSaving(title, duration, file);
   }

   /**
    * Writes path, title, size, MIME type, duration and one type flag for the saved file; saveType
    * 0 to 3 sets exactly one of is_music, is_alarm, is_notification or is_ringtone.
    */
   static void addToMediaStore(RingEditActivity activity, CharSequence title, String path, File file, int duration) {
      long length = file.length();
      String artist = "" + activity.getResources().getText(R.string.artist_name);
      ContentValues values = new ContentValues();
      values.put("_data", path);
      values.put("title", title.toString());
      values.put("_size", Long.valueOf(length));
      values.put("mime_type", "audio/mpeg");
      if (activity.useArtistTag) {
         values.put("artist", artist);
      }

      values.put("duration", Integer.valueOf(duration));
      values.put("is_ringtone", Boolean.valueOf(activity.saveType == 3));
      values.put("is_notification", Boolean.valueOf(activity.saveType == 2));
      values.put("is_alarm", Boolean.valueOf(activity.saveType == 1));
      values.put("is_music", Boolean.valueOf(activity.saveType == 0));
      Uri contentUri = MediaStore.Audio.Media.getContentUriForPath(path);
      // Re-saving to the same file updates its existing row, so the media store does not get a
      // duplicate entry.
      if (!activity.newOutputFile && activity.savedUri != null) {
         activity.getContentResolver().update(activity.savedUri, values, null, null);
      } else {
         activity.savedUri = activity.getContentResolver().insert(contentUri, values);
      }

      // The result carries the content URI so a caller that asked for a ringtone gets the saved
      // one.
      activity.setResult(RESULT_OK, new Intent().setData(activity.savedUri));
      // Pending "set as" bits take priority; otherwise music and alarm saves show a toast,
      // ringtone saves open RingtoneSavedDialog, and notification saves end here.
      if (activity.pendingSetAsFlags > 0) {
         activity.applyRingtoneSettings();
      } else if (activity.saveType != 0 && activity.saveType != 1) {
         if (activity.saveType != 2) {
            Message message = Message.obtain(new RingtoneActionHandler(activity));
            new RingtoneSavedDialog(activity, message).show();
         }
      } else {
         activity.showMessage(R.string.save_success_message);
      }
   }

   private void finishSaving(CharSequence title, int duration, File file) {
      Log.i(this.TAG, "progress: complete");
      OnSaveCompleteTask completeTask = new OnSaveCompleteTask(this, title, file, duration);
      // When sharing, the share is started, the flag is cleared so another share can begin, and
      // the share file is copied to the output path on its own thread before the completion task.
      // Otherwise completion is posted to mHandler, which was created on the main thread in onCreate.
      if (this.sharingToWeixin) {
         ((WeChatShareHandler) ShareFactory.create(ShareTarget.WX_FRIENDS, this)).share(this.wechatFilePath, null);
         this.sharingToWeixin = false;
         new Thread(new CopyShareFileTask(this, file, completeTask)).start();
         this.progressDialog.dismiss();
      } else {
         this.mHandler.post(completeTask);
      }
   }

   final void saveAs(CharSequence title) {
      // Same title and an existing file mean overwrite: the path is kept and the media store row
      // updated instead of inserted.
      if (title.toString().equals(this.lastTitle) && FileUtils.exists(this.outputPath)) {
         this.newOutputFile = false;
      } else {
         this.lastTitle = title.toString();
         this.outputPath = this.buildOutputPath(title, this.defaultExt, false);
         this.newOutputFile = true;
      }

      // A null path means no free name or no storage; the share flag is cleared so a later share
      // is not blocked.
      if (this.outputPath == null) {
         this.sharingToWeixin = false;
         this.showError(new Exception(), R.string.sdcard_error);
      } else {
         double startSeconds = this.waveform.pixelsToSeconds(this.startPos);
         double endSeconds = this.waveform.pixelsToSeconds(this.endPos);
         this.waveform.timeToPixel(startSeconds);
         this.waveform.timeToPixel(endSeconds);
         this.progressDialog = new ProcessingDialog(this);
         this.progressDialog.setTitle(R.string.progress_wait_title);
         this.progressDialog.setCancelable(false);
         this.progressDialog.show();
         // Length is rounded to whole seconds: a selection from 2.3 s to 17.6 s passes 15. The
         // non-cancelable dialog stays until the save path ends.
         new SaveRingtoneThread(this, startSeconds, (int) (endSeconds - startSeconds + 0.5D), title).start();
      }
   }

   final PopupWindow showGuidePopup(View anchor, int imageRes, int xOffset) {
      PopupWindow popup = new PopupWindow(this);
      // Wraps the guide image; the transparent background plus outside-touchable lets a tap
      // outside dismiss the popup.
      popup.setWindowLayoutMode(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
      ImageView imageView = (ImageView) View.inflate(this, R.layout.popup_guide, null);
      imageView.setImageResource(imageRes);
      imageView.setVisibility(View.VISIBLE);
      popup.setContentView(imageView);
      popup.setBackgroundDrawable(this.getResources().getDrawable(android.R.color.transparent));
      popup.setOutsideTouchable(true);
      popup.setOnDismissListener(new DismissStateListener(this));
      // The overlay is shown before the popup, and DismissStateListener runs when the popup
      // closes.
      this.onGuideVisibilityChanged(true);
      popup.showAsDropDown(anchor, xOffset, 0);
      return popup;
   }

   private void loadTrack(String path, int trackType) {
      File file = new File(path);
      // The extension keeps its dot, so ".m4a" comes from "/x/song.m4a"; the path must contain a
      // '.'.
      this.fileExtension = path.substring(path.lastIndexOf('.'), path.length());
      this.loadStartTime = System.currentTimeMillis();
      this.lastTickTime = System.currentTimeMillis();
      this.keepLoading = true;
      this.progressDialog = new ProcessingDialog(this);
      this.progressDialog.setTitle(R.string.progress_loading);
      this.progressDialog.setCancelable(false);
      // The dialog is shown before the loader thread starts, so the user cannot interact until
      // onTrackLoaded or a failure.
      this.progressDialog.show();
      CancelCheckCallback cancelCheck = new CancelCheckCallback(this);
      new SoundFileLoadThread(this, path, cancelCheck, file, trackType).start();
   }

   /**
    * Clears top-level files in the external cache once they total more than 1 MiB (1048576 bytes);
    * all of them are deleted, not just enough to get under the limit, and subfolders are left
    * alone.
    */
   private void trimCacheDir() {
      File cacheDir = this.getExternalCacheDir();
      if (cacheDir != null) {
         File[] files = cacheDir.listFiles();
         if (files != null) {
            long totalSize = 0L;
            for (File file : files) {
               if (file.isFile()) {
                  totalSize += file.length();
               }
            }

            if (totalSize > 1048576L) {
               Log.d(this.TAG, "cache size:" + totalSize);
               for (File file : files) {
                  if (file.isFile()) {
                     file.delete();
                  }
               }
            }
         }
      }

   }

   /**
    * Builds the whole view tree; it runs in onCreate and again in onConfigurationChanged, so each
    * listener and view field is reattached on every call.
    */
   private void initViews() {
      this.setContentView(R.layout.edit);
      DisplayMetrics metrics = new DisplayMetrics();
      this.getWindowManager().getDefaultDisplay().getMetrics(metrics);
      this.density = metrics.density;
      // dp to pixels: at density 2.0, 21 dp becomes 42 px and 22 dp becomes 44 px.
      this.startMarkerOffset = (int) (21.0F * this.density);
      this.endMarkerOffset = (int) (22.0F * this.density);
      this.startMarkerPad = (int) (this.density * 0.0F);
      this.markerBottomPad = (int) (this.density * 0.0F);
      this.playButton = (ImageButton) this.findViewById(R.id.play);
      this.playButton.setOnClickListener(this.playClickListener);
      this.fadeInBar = (SeekBar) this.findViewById(R.id.volume1);
      this.fadeInBar.setOnSeekBarChangeListener(this.fadeInSeekListener);
      this.fadeOutBar = (SeekBar) this.findViewById(R.id.volume2);
      this.fadeOutBar.setOnSeekBarChangeListener(this.fadeOutSeekListener);
      this.effectsView = (SoundEffectsView) this.findViewById(R.id.effects_panel);
      this.effectsView.setVisibility(View.GONE);
      this.updatePlayButton();
      this.waveform = (WaveformGroup) this.findViewById(R.id.waveform);
      this.waveform.getViewTreeObserver().addOnGlobalLayoutListener(new PendingLayoutListener(this));
      this.waveform.setListener(this);
      this.addTrackButton = this.findViewById(R.id.add_track);
      this.addTrackButton.setOnClickListener(this.addTrackClickListener);
      this.infoText = (TextView) this.findViewById(R.id.info);
      this.infoText.setText(this.trackInfo);
      this.durationText = (TextView) this.findViewById(R.id.duration);
      View saveView = this.findViewById(R.id.action_save_ring);
      saveView.setOnClickListener(this.saveClickListener);
      this.saveButton = (TextView) saveView;
      this.findViewById(R.id.action_set_as).setOnClickListener(this.setAsClickListener);
      View shareView = this.findViewById(R.id.action_send_sms);
      shareView.setOnClickListener(this.shareClickListener);
      if (!WalleApplication.wechatEnabled) {
         shareView.setVisibility(View.GONE);
      }

      this.findViewById(R.id.record_from_phone).setOnClickListener(new OpenRecorderListListener(this));
      this.guideOverlay = this.findViewById(R.id.overlay);
      this.guideOverlay.setOnClickListener(new NoOpClickListener(this));
      this.maxOffset = 0;
      this.startMarker = (MarkerView) this.findViewById(R.id.leftmarker);
      this.startMarker.setListener(this);
      this.startMarker.setAlpha(255);
      this.startMarker.setFocusable(true);
      this.startMarker.setFocusableInTouchMode(true);
      this.startMarkerVisible = true;
      // Bottom padding reserves room for the marker images plus 8 dp below the waveform tracks.
      this.waveform.setPadding(0, this.waveform.getPaddingTop(), 0, this.startMarker.getDrawable().getIntrinsicHeight() + (int) (8.0F * this.density));
      this.waveform.setAddButton(this.addTrackButton);
      this.endMarker = (MarkerView) this.findViewById(R.id.rightmarker);
      this.endMarker.setListener(this);
      this.endMarker.setAlpha(255);
      this.endMarker.setFocusable(true);
      this.endMarker.setFocusableInTouchMode(true);
      this.endMarkerVisible = true;
      this.minOffset = this.waveform.getHandleInset();
      // Scrolling starts at the handle inset, with no easing pending.
      this.scrollOffset = this.minOffset;
      this.targetOffset = this.scrollOffset;
      // When the options menu is used, the inline action bar is hidden so each action appears only
      // once.
      if (this.hasOptionsMenu) {
         this.findViewById(R.id.layout_actions).setVisibility(View.GONE);
      }

      this.updateDisplay();
   }

   /**
    * Runs on every input change and repeatedly from waveformDraw; each call moves scrolling one
    * step and repositions the markers.
    */
   final synchronized void updateDisplay() {
      if (this.savedState) {
         this.saveButton.setEnabled(false);
      } else {
         this.saveButton.setEnabled(true);
      }

      if (this.playing) {
         // The play marker follows the engine position plus playOffsetMs, and the view is asked to
         // center it.
         int position = this.player.getCurrentPosition() + this.playOffsetMs;
         int pixel = this.waveform.millisToPixels(position);
         this.waveform.setMarkerPosition(pixel);
         this.clampOffset(pixel - this.viewWidth / 2);
      }

      if (this.previewing) {
         int position = this.player.getCurrentPosition() + this.playOffsetMs;
         // A preview plays one track from its own start, so its position is shifted by the track's
         // offset in seconds (times 1000) for the view, while the track's own marker uses the
         // unshifted position.
         int trackOffset = this.waveform.getTrackOffset(this.previewView);
         int pixel = this.waveform.millisToPixels(trackOffset * 1000 + position);
         this.previewView.setMarkerPosition(this.waveform.millisToPixels(position));
         this.clampOffset(pixel - this.viewWidth / 2);
      }

      if (!this.touchScrolling) {
         if (this.flingVelocity != 0) {
            // Each call moves by a thirtieth of the velocity, then brings it 80 closer to zero:
            // 400 gives steps of 13, 10, 8, 5 and 2.
            int step = this.flingVelocity / 30;
            if (this.flingVelocity > 80) {
               this.flingVelocity -= 80;
            } else if (this.flingVelocity < -80) {
               this.flingVelocity += 80;
            } else {
               this.flingVelocity = 0;
            }

            this.scrollOffset = step + this.scrollOffset;
            if (this.scrollOffset + this.viewWidth / 2 > this.maxOffset) {
               this.scrollOffset = this.maxOffset - this.viewWidth / 2;
               this.flingVelocity = 0;
            }

            if (this.scrollOffset < this.minOffset) {
               this.scrollOffset = this.minOffset;
               this.flingVelocity = 0;
            }

            this.targetOffset = this.scrollOffset;
         } else {
            // Eases by a tenth of the remaining distance, or one pixel when within ten; 250 px
            // away moves 25, then 22, and so on.
            int step = this.targetOffset - this.scrollOffset;
            if (step > 10) {
               step /= 10;
            } else if (step > 0) {
               step = 1;
            } else if (step < -10) {
               step /= 10;
            } else if (step < 0) {
               step = -1;
            } else {
               step = 0;
            }

            this.scrollOffset = step + this.scrollOffset;
         }
      }

      // Fades are capped at a third of the selection length. The fade time maps the level 0..100
      // to 0..5 seconds, rounded, so level 100 gives 5. With a 9-second selection the cap is 3, so the
      // level becomes 3.
      int maxFade = (int) (this.waveform.pixelsToSeconds(this.endPos - this.startPos) / 3.0D + 0.5D);
      this.fadeInSeconds = (int) Math.min(this.fadeInLevel / 100.0F * 5.0F + 0.5F, maxFade);
      this.waveform.setLeftFade(this.fadeInSeconds);
      this.fadeOutSeconds = (int) Math.min(this.fadeOutLevel / 100.0F * 5.0F + 0.5F, maxFade);
      this.waveform.setRightFade(this.fadeOutSeconds);
      this.waveform.setSelection(this.startPos, this.endPos, this.scrollOffset);
      this.waveform.invalidate();
      this.startMarker.setContentDescription(this.getResources().getText(R.string.start_marker) + " " + this.formatSeconds(this.startPos));
      this.endMarker.setContentDescription(this.getResources().getText(R.string.end_marker) + " " + this.formatSeconds(this.endPos));
      // The start marker is placed at startPos in view pixels; it is hidden and parked at x 0 when
      // fully left of the view or when no track exists, and reshown through a posted task.
      int startX = this.startPos - this.scrollOffset - this.startMarkerOffset;
      if (this.startMarker.getWidth() + startX >= 0 && this.trackPaths.size() > 0) {
         if (!this.startMarkerVisible) {
            this.mHandler.postDelayed(new ShowStartMarkerTask(this), 0L);
         }
      } else {
         if (this.startMarkerVisible) {
            this.startMarker.setAlpha(0);
            this.startMarkerVisible = false;
         }

         startX = 0;
      }

      // The end marker's right edge is aligned with endPos, shifted by endMarkerOffset.
      int endX = this.endPos - this.scrollOffset - this.endMarker.getWidth() + this.endMarkerOffset;
      if (this.endMarker.getWidth() + endX >= 0 && this.trackPaths.size() > 0) {
         if (!this.endMarkerVisible) {
            this.mHandler.postDelayed(new ShowEndMarkerTask(this), 0L);
         }
      } else {
         if (this.endMarkerVisible) {
            this.endMarker.setAlpha(0);
            this.endMarkerVisible = false;
         }

         endX = 0;
      }

      this.startMarker.setLayoutParams(new AbsoluteLayout.LayoutParams(AbsoluteLayout.LayoutParams.WRAP_CONTENT, AbsoluteLayout.LayoutParams.WRAP_CONTENT, startX, this.waveform.getMeasuredHeight() - this.startMarker.getHeight() - this.markerBottomPad));
      this.endMarker.setLayoutParams(new AbsoluteLayout.LayoutParams(AbsoluteLayout.LayoutParams.WRAP_CONTENT, AbsoluteLayout.LayoutParams.WRAP_CONTENT, endX, this.waveform.getMeasuredHeight() - this.endMarker.getHeight() - this.markerBottomPad));
      // Selection length in seconds rounded to the nearest whole.
      this.durationText.setText((int) (this.waveform.pixelsToSeconds(this.endPos - this.startPos) + 0.5D) + "s");
   }

   /**
    * Needs savedUri from addToMediaStore; each set bit makes the saved sound the default for that
    * type.
    */
   final void applyRingtoneSettings() {
      if ((this.pendingSetAsFlags & 1) != 0) {
         RingtoneManager.setActualDefaultRingtoneUri(this, RingtoneManager.TYPE_RINGTONE, this.savedUri);
         a_2.a(this, "setasring", "ringtone");
      }

      if ((this.pendingSetAsFlags & 4) != 0) {
         RingtoneManager.setActualDefaultRingtoneUri(this, RingtoneManager.TYPE_ALARM, this.savedUri);
         a_2.a(this, "setasring", "alarm");
      }

      if ((this.pendingSetAsFlags & 2) != 0) {
         RingtoneManager.setActualDefaultRingtoneUri(this, RingtoneManager.TYPE_NOTIFICATION, this.savedUri);
         a_2.a(this, "setasring", "notification");
      }

      this.pendingSetAsFlags = 0;
      this.showMessage(R.string.ring_saved);
   }

   /**
    * The engine is stopped on the player thread, while the marker and flags are cleared here at
    * once.
    */
   final synchronized void stopPlayback() {
      this.playerHandler.post(new StopPlayerTask(this));
      this.waveform.setMarkerPosition(-1);
      this.playing = false;
      this.previewing = false;
      this.previewView = null;
      this.updatePlayButton();
   }

   private void updatePlayButton() {
      if (this.playing) {
         this.playButton.setImageResource(R.drawable.ic_pause_circle);
         this.playButton.setContentDescription(this.getResources().getText(R.string.stop_playing));
      } else {
         this.playButton.setImageResource(R.drawable.ic_play_circle);
         this.playButton.setContentDescription(this.getResources().getText(R.string.start_playing));
      }

   }

   /**
    * Closes the guide overlay and hint with a click sound; does nothing when no guide is showing.
    */
   static void dismissGuides(RingEditActivity activity) {
      if (activity.guideShowing) {
         activity.guideOverlay.setVisibility(View.GONE);
         activity.getWindow().getDecorView().playSoundEffect(SoundEffectConstants.CLICK);
         activity.findViewById(R.id.guide_hint).setVisibility(View.GONE);
         activity.findViewById(R.id.guide_arrow).setVisibility(View.GONE);
         activity.guideShowing = false;
      }
   }

   /**
    * askForName true opens the name dialog; false saves at once as music.
    */
   private void saveRingtone(boolean askForName) {
      if (this.playing || this.previewing) {
         this.stopPlayback();
      }

      // An empty selection cannot be saved; the share flag is cleared so a retry is possible.
      if (this.startPos == this.endPos) {
         this.sharingToWeixin = false;
         this.showError(new IllegalArgumentException(), this.getText(R.string.too_short));
      } else {
         // If the saved file has vanished, the edit counts as unsaved again.
         if (!FileUtils.exists(this.outputPath)) {
            this.savedState = false;
         }

         // An unchanged, already saved edit is not saved again unless it is being shared.
         if (!this.savedState || this.sharingToWeixin) {
            String title;
            if (TextUtils.isEmpty(this.lastTitle)) {
               // With no earlier title, the default is "Music-" plus a timestamp to the minute.
               title = "Music-" + new SimpleDateFormat("yyyyMMddHHmm").format(new Date(System.currentTimeMillis()));
            } else {
               title = this.lastTitle;
            }

            if (this.sharingToWeixin) {
               this.wechatFilePath = this.buildOutputPath(title, this.defaultExt, true);
               if (this.wechatFilePath == null) {
                  this.sharingToWeixin = false;
                  this.showError(new Exception(), R.string.sdcard_error);
                  return;
               }

               if (this.savedState) {
                  // Nothing changed since the last save: share a copy of the saved file.
                  FileUtils.copyFile(this.outputPath, this.wechatFilePath);
                  this.finishSaving(null, 0, null);
                  return;
               }
            }

            if (!askForName) {
               // The share path and the no-dialog path always save as music.
               this.saveType = 0;
               this.saveAs(title);
            } else {
               Message message = Message.obtain(new SaveNameReplyHandler(this));
               new SaveNameDialog(this, this.getResources(), title, message).show();
            }
         }
      }

   }

   /**
    * Static access to private state for helper classes; the return values are fixed.
    */
   static boolean disableArtistTag(RingEditActivity activity) {
      activity.useArtistTag = false;
      return false;
   }

   static void saveWithoutDialog(RingEditActivity activity) {
      activity.saveRingtone(false);
   }

   static boolean markStartMarkerVisible(RingEditActivity activity) {
      activity.startMarkerVisible = true;
      return true;
   }

   static boolean markEndMarkerVisible(RingEditActivity activity) {
      activity.endMarkerVisible = true;
      return true;
   }

   @Override
   public final boolean isPreviewing(View view) {
      // True only for the view whose preview is running now.
      return this.previewView == view && this.previewing;
   }

   @Override
   public final void onMarkerTouchEnd(MarkerView marker) {
      this.touchScrolling = false;
      if (marker == this.startMarker) {
         this.clampOffset(this.startPos - this.viewWidth / 2);
         this.updateDisplay();
      } else {
         this.clampOffset(this.endPos - this.viewWidth / 2);
         this.updateDisplay();
      }

   }

   @Override
   public final void onMarkerTouchMove(MarkerView marker, float x) {
      // The offset is measured from the touch start and applied to the position saved in
      // onMarkerTouchStart, not added step by step.
      float delta = x - this.touchStartX;
      int oldStart = this.startPos;
      int oldEnd = this.endPos;
      if (marker == this.startMarker) {
         this.startPos = this.clampPosition((int) (delta + this.markerStartPos));
         if (this.startPos > this.maxOffset) {
            this.startPos = this.maxOffset;
         }

         // Dragging one marker past the other pushes it: start 100, end 300 and a drag of +250
         // give both 350.
         if (this.startPos > this.endPos) {
            this.endPos = this.startPos;
         }
      } else {
         this.endPos = this.clampPosition((int) (delta + this.markerEndPos));
         if (this.endPos < 0) {
            this.endPos = 0;
         }

         if (this.endPos < this.startPos) {
            this.startPos = this.endPos;
         }
      }

      if (oldStart != this.startPos || oldEnd != this.endPos) {
         this.savedState = false;
      }

      this.updateDisplay();
   }

   @Override
   public final void onMarkerLeft(MarkerView marker, int step) {
      this.markerKeyDown = true;
      int keptStart = this.startPos;
      int keptEnd = this.endPos;
      if (marker == this.startMarker) {
         int oldStart = this.startPos;
         this.startPos = this.clampPosition(this.startPos - step);
         this.endPos = this.clampPosition(this.endPos - (oldStart - this.startPos));
         this.clampOffset(this.startPos - this.viewWidth / 2);
         this.updateDisplay();
      }

      if (marker == this.endMarker) {
         // A collapsed selection moves as one point instead of the end moving alone.
         if (this.endPos == this.startPos) {
            this.startPos = this.clampPosition(this.startPos - step);
            this.endPos = this.startPos;
         } else {
            this.endPos = this.clampPosition(this.endPos - step);
         }

         this.clampOffset(this.endPos - this.viewWidth / 2);
         this.updateDisplay();
      }

      // As with dragging, a real change of the selection marks the edit unsaved.
      if (keptStart != this.startPos || keptEnd != this.endPos) {
         this.savedState = false;
      }

      this.updateDisplay();
   }

   @Override
   public final void onMarkerRight(MarkerView marker, int step) {
      this.markerKeyDown = true;
      int keptStart = this.startPos;
      int keptEnd = this.endPos;
      if (marker == this.startMarker) {
         int oldStart = this.startPos;
         this.startPos += step;
         if (this.startPos > this.maxOffset) {
            this.startPos = this.maxOffset;
         }

         int oldEnd = this.endPos;
         this.endPos = this.startPos - oldStart + oldEnd;
         if (this.endPos > this.maxOffset) {
            this.endPos = this.maxOffset;
         }

         this.clampOffset(this.startPos - this.viewWidth / 2);
         this.updateDisplay();
      }

      if (marker == this.endMarker) {
         this.endPos += step;
         if (this.endPos > this.maxOffset) {
            this.endPos = this.maxOffset;
         }

         this.clampOffset(this.endPos - this.viewWidth / 2);
         this.updateDisplay();
      }

      // As with dragging, a real change of the selection marks the edit unsaved.
      if (keptStart != this.startPos || keptEnd != this.endPos) {
         this.savedState = false;
      }

      this.updateDisplay();
   }

   @Override
   public final void onMarkerReleased() {
      // Releasing the key lets waveformDraw resume easing toward targetOffset.
      this.markerKeyDown = false;
      this.updateDisplay();
   }

   @Override
   public final void onTouchStart(View view, float x) {
      this.touchScrolling = true;
      this.touchStartX = x;
      this.startOffset = this.scrollOffset;
      this.flingVelocity = 0;
      this.touchDownTime = System.currentTimeMillis();
   }

   @Override
   public boolean dispatchTouchEvent(MotionEvent event) {
      boolean handled;
      // The gesture detector sees each event first; while a guide is showing, every touch is
      // consumed before reaching the views.
      if (!this.gestureDetector.onTouchEvent(event) && !this.guideShowing) {
         handled = super.dispatchTouchEvent(event);
      } else {
         handled = true;
      }

      return handled;
   }

   @Override
   public final void onTouchMove(View view, float x) {
      // Dragging left moves the content forward: a 50 px leftward drag adds 50 to the saved start
      // offset, then the same bounds as clampOffset apply.
      this.scrollOffset = (int) (this.startOffset + (this.touchStartX - x));
      if (this.maxOffset - this.scrollOffset <= this.viewWidth / 2) {
         this.scrollOffset = this.maxOffset - this.viewWidth / 2;
      }

      if (this.scrollOffset < this.minOffset) {
         this.scrollOffset = this.minOffset;
      }

      this.updateDisplay();
   }

   @Override
   public final void onFling(View view, float velocity) {
      this.touchScrolling = false;
      this.targetOffset = this.scrollOffset;
      // Negated so a leftward swipe scrolls forward; updateDisplay then decays it.
      this.flingVelocity = (int) (-velocity);
      this.updateDisplay();
   }

   @Override
   public final void onMarkerTouchStart(float x) {
      this.touchScrolling = true;
      this.touchStartX = x;
      // Saves both ends so onMarkerTouchMove can apply the total drag offset.
      this.markerStartPos = this.startPos;
      this.markerEndPos = this.endPos;
   }

   @Override
   public final void onSelected(View view, int x) {
   }

   @Override
   public final void onRemoved(View view, int index) {
      if (index != -1) {
         this.savedState = false;
         this.stopPlayback();
         this.tracks.remove(index);
         String path = (String) this.trackPaths.remove(index);
         this.trackTypes.remove(index);
         if (this.recordingPaths.contains(path)) {
            new TrackFileDeleter(this, path).start();
         }

         this.maxOffset = this.waveform.getMaxEnd();
         if (this.startPos > this.maxOffset) {
            this.startPos = this.maxOffset;
         }

         if (this.endPos > this.maxOffset) {
            this.endPos = this.maxOffset;
         }

         this.updateDisplay();
      }

   }

   @Override
   public final void onGuideVisibilityChanged(boolean visible) {
      this.guideOverlay.setVisibility(visible ? View.VISIBLE : View.GONE);
   }

   @Override
   public final void onTrackHandleTapped(View view, int index) {
      if (((Integer) this.trackTypes.get(index)).intValue() == 1) {
         view.playSoundEffect(SoundEffectConstants.CLICK);
         Intent intent = new Intent("android.intent.action.GET_CONTENT");
         intent.putExtra("keep_recording", true);
         intent.putExtra("track_index", index);
         intent.putExtra("effect_index", this.effectIndex);
         String path = (String) this.trackPaths.get(index);
         intent.setData(Uri.parse((String) this.originNames.get(path)));

         try {
            new File(path).delete();
         } catch (Exception e) {
            e.printStackTrace();
         }

         intent.setComponent(new ComponentName(this.getApplicationContext(), MagicSoundActivity.class));
         this.startActivityForResult(intent, 4);
         this.overridePendingTransition(R.anim.fade, R.anim.fade_out);
      }

   }

   @Override
   public final void onPreviewToggled(View view, int index) {
      if (this.previewView == view && this.previewing) {
         this.player.stop();
         this.previewView.setMarkerPosition(-1);
         this.previewView = null;
         this.previewing = false;
         this.updateDisplay();
      } else {
         try {
            // The segment takes the track's current volume and its duration converted from seconds
            // to milliseconds.
            AudioSegment segment = new AudioSegment((String) this.trackPaths.get(index), 0, this.getApplicationContext());
            segment.setVolume(this.waveform.getTrackVolume(view));
            segment.setDuration(this.waveform.getTrackDuration(view) * 1000);
            this.player.play(segment);
            if (this.previewView != null) {
               this.previewView.setMarkerPosition(-1);
            }

            this.waveform.setMarkerPosition(-1);
            this.previewView = (WaveformView) view;
            this.previewing = true;
            this.playing = false;
            this.playOffsetMs = 0;
            this.updatePlayButton();
            this.updateDisplay();
         } catch (IllegalArgumentException e) {
            e.printStackTrace();
         } catch (SecurityException e) {
            e.printStackTrace();
         } catch (IllegalStateException e) {
            e.printStackTrace();
         } catch (IOException e) {
            e.printStackTrace();
         }
      }

   }

   @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent data) {
      // Code 3 adds a new track, code 4 replaces an edited recording, code 2 (contact chooser)
      // always finishes, and code 1 finishes unless it returns RESULT_OK with data. Codes 3 and 4
      // need a non-null data URI.
      if (requestCode == 3 && data != null) {
         int trackType = data.getIntExtra("track_type", -1);
         String uriString = data.getData().toString();
         if (trackType != -1 && !TextUtils.isEmpty(uriString)) {
            if (trackType == 1) {
               String originName = data.getStringExtra("origin_filename");
               if (originName != null) {
                  this.originNames.put(uriString, originName);
               }

               String iconPath = data.getStringExtra("extra_icon");
               Bitmap icon;
               // Icon order: the default magic icon with no path, then the cached bitmap, then
               // decoding the file.
               if (iconPath == null) {
                  icon = BitmapFactory.decodeResource(this.getResources(), R.drawable.ic_magic);
               } else if (iconPath != null && this.iconCache.get(iconPath) != null) {
                  icon = this.iconCache.get(iconPath);
               } else {
                  icon = BitmapFactory.decodeFile(iconPath);
               }

               this.pendingIcon = new BitmapDrawable(this.getResources(), icon);
               this.effectIndex = data.getIntExtra("effect_index", 0);
            }

            this.loadTrack(uriString, trackType);
            a_2.a(this, "add_track", trackTypeNames[trackType]);
         }
      } else if (requestCode == 4 && data != null) {
         String uriString = data.getData().toString();
         String originName = data.getStringExtra("origin_filename");
         if (originName != null) {
            this.originNames.put(uriString, originName);
         }

         String iconPath = data.getStringExtra("extra_icon");
         Bitmap icon;
         if (iconPath == null) {
            icon = BitmapFactory.decodeResource(this.getResources(), R.drawable.ic_magic);
         } else if (iconPath != null && this.iconCache.get(iconPath) != null) {
            icon = this.iconCache.get(iconPath);
         } else {
            icon = BitmapFactory.decodeFile(iconPath);
         }

         this.pendingIcon = new BitmapDrawable(this.getResources(), icon);
         // Sets the index that onTrackLoaded will replace instead of appending.
         this.editingTrackIndex = data.getIntExtra("track_index", -1);
         this.effectIndex = data.getIntExtra("effect_index", 0);
         this.loadTrack(uriString, 1);
         a_2.d(this, "change_track_effect");
      } else if (requestCode == 2) {
         this.finish();
      } else if (requestCode == 1) {
         if (resultCode != RESULT_OK) {
            this.finish();
         } else if (data == null) {
            this.finish();
         }
      }

   }

   @Override
   public void onBackPressed() {
      // BaseActivity gets the first chance to consume the press; unsaved tracks then bring up a
      // save-or-discard dialog.
      if (!this.consumeBackPress()) {
         if (!this.savedState && this.trackPaths.size() != 0) {
            this.showConfirmDialog(this.getString(R.string.save_changes), this.getString(R.string.discard_changes), new DiscardChangesListener(this), this.getString(R.string.save_and_exit), this.getString(R.string.cancel));
         } else {
            super.onBackPressed();
         }
      }

   }

   @Override
   public void onConfigurationChanged(Configuration configuration) {
      // Zoom is read before initViews rebuilds the views, then restored after 500 ms so the new
      // layout can measure first.
      int zoomLevel = this.waveform.getZoomLevel();
      super.onConfigurationChanged(configuration);
      this.initViews();
      this.mHandler.postDelayed(new RestoreZoomTask(this, zoomLevel), 500L);
   }

   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      this.hasOptionsMenu = this.shouldUseOptionsMenu();
      // The player thread and its handler must exist before any playback task is posted.
      this.playerThread = new HandlerThread("play-operator");
      this.playerThread.start();
      this.playerHandler = new Handler(this.playerThread.getLooper());
      this.pendingUri = null;
      this.playing = false;
      Intent intent = this.getIntent();
      String dataString = intent.getDataString();
      int trackType = intent.getIntExtra("track_type", -1);
      if (trackType == 3) {
         this.singleTrackMode = true;
      }

      this.markerKeyDown = false;
      // mHandler is bound to the main thread and created before initViews, whose updateDisplay may
      // post marker tasks to it.
      this.mHandler = new Handler();
      this.settings = new AppSettings(this.getApplicationContext());
      this.initViews();
      if (trackType != -1 && !TextUtils.isEmpty(dataString)) {
         this.loadTrack(dataString, trackType);
      } else {
         // With no track to load, showing the guides is scheduled instead.
         this.mHandler.postDelayed(new ShowStartupGuidesTask(this), 500L);
      }

      // The engine is created after the load starts and initialized on its own thread.
      this.player = new NativeAudioEngine();
      this.player.setPlaybackListener(new PlaybackStopListener(this));
      new Thread(new PlayerInitTask(this)).start();
      this.gestureDetector = new GestureDetector(this, new EditGestureListener(this));
   }

   @Override
   public boolean onCreateOptionsMenu(Menu menu) {
      if (this.hasOptionsMenu) {
         this.getMenuInflater().inflate(R.menu.action_menu, menu);
      }

      return super.onCreateOptionsMenu(menu);
   }

   @Override
   protected void onDestroy() {
      Log.i(this.TAG, "EditActivity OnDestroy");
      if (this.guidePopup != null && this.guidePopup.isShowing()) {
         this.guidePopup.dismiss();
         this.guidePopup = null;
      }

      if (this.myMusicGuidePopup != null && this.myMusicGuidePopup.isShowing()) {
         this.myMusicGuidePopup.dismiss();
         this.myMusicGuidePopup = null;
      }

      // The player thread is quit before the engine is released, and then the reference is
      // cleared.
      this.playerThread.quit();
      if (this.player != null) {
         this.player.release();
      }

      this.player = null;
      if (this.recordingPaths.size() > 0) {
         try {
            // Deletes each recording and, when present, its origin file; a failed delete of a
            // recording is only logged.
            for (String path : (HashSet<String>) this.recordingPaths) {
               if (!new File(path).delete()) {
                  Log.e(this.TAG, "unable to delete recording file:" + path);
               }

               String originPath = (String) this.originNames.get(path);
               if (FileUtils.exists(originPath)) {
                  new File(originPath).delete();
               }
            }
         } catch (SecurityException e) {
            e.printStackTrace();
         }
      }

      this.trimCacheDir();
      super.onDestroy();
   }

   @Override
   public boolean onKeyDown(int keyCode, KeyEvent event) {
      boolean handled;
      // Space toggles playback from the selection start.
      if (keyCode == KeyEvent.KEYCODE_SPACE) {
         this.playFromPosition(this.startPos);
         handled = true;
      } else {
         handled = super.onKeyDown(keyCode, event);
      }

      return handled;
   }

   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
      if (this.hasOptionsMenu) {
         this.onMenuItemAction(item.getItemId());
      }

      return super.onOptionsItemSelected(item);
   }

   @Override
   protected void onPause() {
      // Leaving the screen always ends playback or preview.
      this.stopPlayback();
      super.onPause();
   }

   @Override
   protected void onResume() {
      // A saved file deleted while the activity was in the background turns save back on.
      if (this.savedState && this.trackPaths.size() > 0 && !FileUtils.exists(this.outputPath)) {
         this.savedState = false;
         this.updateDisplay();
      }

      super.onResume();
   }

   @Override
   public void waveformDraw(View view) {
      // The view width is refreshed on every draw, so centering uses the current width.
      this.viewWidth = this.waveform.getMeasuredWidth();
      boolean needsScroll;
      // A held marker key suppresses easing towards targetOffset. While playing with nothing to
      // scroll, the view is redrawn every 100 ms; otherwise updateDisplay runs each draw until the
      // scroll settles and the fling ends.
      if (this.targetOffset != this.scrollOffset && !this.markerKeyDown) {
         needsScroll = true;
      } else {
         needsScroll = false;
      }

      if ((this.playing || this.previewing) && !needsScroll) {
         this.mHandler.postDelayed(new WaveformRedrawTask(this), 100L);
      } else if (needsScroll || this.flingVelocity != 0) {
         this.updateDisplay();
      }

   }

   @Override
   public void waveformTouchEnd(View view) {
      this.touchScrolling = false;
      this.targetOffset = this.scrollOffset;
      // A tap shorter than 300 ms outside the playing range stops playback; the tap's pixel is the
      // touch x plus scrollOffset.
      if (System.currentTimeMillis() - this.touchDownTime < 300L && this.playing) {
         int position = this.waveform.pixelsToMillis((int) (this.touchStartX + this.scrollOffset));
         if (position < this.playStartMs || position >= this.playEndMs) {
            this.stopPlayback();
         }
      }

   }

   @Override
   public void waveformUpdate(View view) {
      int oldMax = this.maxOffset;
      int oldStart = this.startPos;
      int oldEnd = this.endPos;
      this.maxOffset = this.waveform.getMaxEnd();
      // If the handle inset changed while scrolled to the old minimum, the scroll and target move
      // to the new minimum.
      if (this.minOffset != this.waveform.getHandleInset() && this.scrollOffset == this.minOffset) {
         this.scrollOffset = this.waveform.getHandleInset();
         if (this.targetOffset == this.minOffset) {
            this.targetOffset = this.scrollOffset;
         }
      }

      this.minOffset = this.waveform.getHandleInset();
      if (this.endPos > this.maxOffset) {
         this.endPos = this.maxOffset;
      }

      if (this.startPos > this.maxOffset) {
         this.startPos = this.maxOffset;
      }

      // Any change to the content end or any clipping of the selection marks the edit unsaved.
      if (oldMax != this.maxOffset || oldStart != this.startPos || oldEnd != this.endPos) {
         this.savedState = false;
      }

      this.updateDisplay();
   }

   @Override
   public void waveformVolumeChanged(View view) {
      this.savedState = false;
      this.updateDisplay();
   }

   @Override
   public void waveformZoomIn(View view) {
      this.waveform.zoomIn();
      this.startPos = this.waveform.getSelectionStart();
      this.endPos = this.waveform.getSelectionEnd();
      this.maxOffset = this.waveform.getMaxEnd();
      this.scrollOffset = this.waveform.getOffset();
      this.targetOffset = this.scrollOffset;
      this.updateDisplay();
   }

   @Override
   public void waveformZoomOut(View view) {
      this.waveform.zoomOut();
      this.startPos = this.waveform.getSelectionStart();
      this.endPos = this.waveform.getSelectionEnd();
      this.maxOffset = this.waveform.getMaxEnd();
      this.scrollOffset = this.waveform.getOffset();
      this.targetOffset = this.scrollOffset;
      this.updateDisplay();
   }
}
