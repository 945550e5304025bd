/*
 * Acts as the app's home screen. It opens the guide when the application flag asks for it, wires
 * the entry buttons to one shared click listener, and offers "about" either as a button or, when
 * feedback is enabled, as a menu item. onCreate starts a background handler thread and registers a
 * media-scanner receiver, and onDestroy releases both. It also asks for a media rescan at most
 * once a day on Jelly Bean and older. Each onResume compares the newest feedback reply with a
 * timestamp stored in AppSettings, then either shows an unread marker or queues a check on the
 * feedback thread.
 */
package com.alnoto.walle.app;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import com.umeng.a.a_2;
import com.umeng.fb.c_2;
import com.alnoto.walle.R;
import com.alnoto.walle.WalleApplication;

import java.util.List;

public class HomeActivity extends BaseActivity {

    /**
     * Background looper for feedback work. It is started in onCreate and quit in onDestroy, and
     * its handler receives the task that onResume posts.
     */
    private HandlerThread feedbackThread;
    private boolean feedbackEnabled;
    private Handler feedbackHandler;
    protected String TAG = "HomeActivity";
    View.OnClickListener clickListener = new HomeButtonClickListener(this);
    private final BroadcastReceiver scanReceiver = new MediaScanReceiver(this);

    /**
     * Created in onCreate and read again in onResume, which relies on onCreate having run first.
     */
    AppSettings prefs;
    boolean mediaScanned;

    com.umeng.b.e feedbackListener = new FeedbackUpdateListener(this);

    @Override
    public void finish() {
        super.finishActivity();
    }

    public void onButtonClicked(View view) {
        switch (view.getId()) {
            case R.id.action_about:
                a_2.a(this, "entry", "about");
                Intent intent = new Intent();
                intent.setComponent(new ComponentName(getApplicationContext(), AboutActivity.class));
                startActivity(intent);
                break;

            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        feedbackThread = new HandlerThread("Feedback");
        feedbackThread.start();
        feedbackHandler = new Handler(feedbackThread.getLooper());

        // The guide is launched on top while this activity still builds its own layout, so home is
        // underneath when the guide finishes.
        if (WalleApplication.showGuideOnStart) {
            Intent intent = new Intent().setComponent(new ComponentName(getApplicationContext(), GuideActivity.class));
            startActivity(intent);
        }

        setContentView(R.layout.local_activity);
        findViewById(R.id.entry_ring_select).setOnClickListener(clickListener);
        findViewById(R.id.entry_recorder).setOnClickListener(clickListener);
        findViewById(R.id.entry_recorder_list).setOnClickListener(clickListener);
        // Listen for layout changes of the window
        getWindow().getDecorView().getViewTreeObserver()
                .addOnGlobalLayoutListener(new HomeLayoutListener(this));

        // When feedback is enabled the about button is hidden and "about" is reached through the
        // options menu instead. onCreateOptionsMenu and onOptionsItemSelected check the same flag.
        feedbackEnabled = isFeedbackEnabled();
        if (feedbackEnabled) {
            findViewById(R.id.action_about).setVisibility(View.GONE);
        }

        // Listen to scan status changes
        IntentFilter filter = new IntentFilter(Intent.ACTION_MEDIA_SCANNER_STARTED);
        filter.addAction(Intent.ACTION_MEDIA_SCANNER_FINISHED);
        // Scanner broadcasts carry a file: URI, so the filter needs this scheme or the receiver
        // would not match them.
        filter.addDataScheme("file");
        registerReceiver(scanReceiver, filter);

        prefs = new AppSettings(getApplicationContext());
        long now = System.currentTimeMillis();
        long lastScanTime = prefs.getLong("last_scan_timestamp", 0);
        // 24 * 3600000 ms is one day. The default 0 makes the first run always rescan, and a
        // stored -1 forces a rescan regardless of elapsed time.
        if (lastScanTime == -1 || now - lastScanTime > 24 * 3600000) {
            // The mount broadcast is only sent on API 16 and below. The timestamp is still updated
            // on newer versions, so the daily check is simply skipped there too.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN) {
                sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file://" +
                        Environment.getExternalStorageDirectory())));
                Log.d(TAG, "Sent ACTION_MEDIA_MOUNTED to trigger the Media Scanner.");
            }
            prefs.putLong("last_scan_timestamp", now).commit();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (feedbackEnabled) {
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.menu_home_pad, menu);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        feedbackThread.quit();
        unregisterReceiver(scanReceiver);
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (feedbackEnabled) {
            switch (item.getItemId()) {
                case R.id.action_about:
                    a_2.a(this, "entry", "about");
                    Intent intent = new Intent();
                    intent.setComponent(new ComponentName(getApplicationContext(),
                            AboutActivity.class));
                    startActivity(intent);
                    break;
                default:
                    break;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        // Check unread feedback
        c_2 agent = new c_2(this);
        // With no stored value the default is the current time, so only replies dated after this
        // moment would count as unread.
        long recordedTimestamp = prefs.getLong("known_unread_feedback_timestamp", System.currentTimeMillis());
        long lastReplyTimestamp = -1;
        List<com.umeng.fb.c.g> replies = agent.bt().by();
        // Walks the list from the end and stops at the first com.umeng.fb.c.f entry. If none is
        // found, lastReplyTimestamp stays -1, which is never greater than the recorded time.
        for (int i = replies.size() - 1; i >= 0; --i) {
            com.umeng.fb.c.g item = replies.get(i);
            if (item instanceof com.umeng.fb.c.f) {
                lastReplyTimestamp = item.bC().getTime();
                break;
            }
        }
        if (lastReplyTimestamp > recordedTimestamp) {
            findViewById(R.id.unread_feedback_indicator).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.unread_feedback_indicator).setVisibility(View.GONE);
            // With no unread reply known, the check is queued on the feedback thread rather than
            // run on the main thread.
            FeedbackCheckTask task = new FeedbackCheckTask(this, agent, recordedTimestamp);
            feedbackHandler.post(new FeedbackPostTask(this, agent, task));
        }

        // Runs on every resume, whichever branch was taken above.
        fetchFeedbackUpdates(false, feedbackListener);

        super.onResume();
    }
}
