/*
 * Drives the home screen and the screens it opens. Each test builds HomeActivity, runs the main
 * looper, then checks views, AppSettings values, or which activity the application was asked to
 * start. Started intents come from one application-wide queue, so tests drain it before the action
 * they check. The reply list reached through c_2 and the stored known_unread_feedback_timestamp
 * together decide the unread feedback indicator.
 */
package com.alnoto.walle.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alnoto.walle.WalleApplication;
import com.umeng.fb.c_2;

import java.util.Date;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {
    private Application app;
    private List<com.umeng.fb.c.g> replies;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Tests add replies to this list and expect HomeActivity to see them, so clearing it gives
        // each test an empty start.
        replies = new c_2(app).bt().by();
        replies.clear();
    }

    private HomeActivity startHome() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return home;
    }

    private String nextStarted() {
        // getNextStartedActivity removes the intent it returns, so successive calls walk the queue
        // and give null once it is empty.
        Intent intent = shadowOf(app).getNextStartedActivity();
        return intent == null ? null : intent.getComponent().getClassName();
    }

    private void clearStarted() {
        // The empty body is enough: each call pops one intent, for example the guide opened on a
        // first start, until none remain.
        while (shadowOf(app).getNextStartedActivity() != null) {
        }
    }

    @Test
    public void entriesOpenTheirScreens() {
        HomeActivity home = startHome();
        clearStarted();
        // ids[i] must open screens[i], so the two arrays stay parallel.
        int[] ids = {R.id.entry_ring_select, R.id.entry_recorder, R.id.entry_recorder_list, R.id.action_about};
        Class<?>[] screens = {RingSelectActivity.class, SoundRecorder.class, RecorderListActivity.class, AboutActivity.class};
        for (int i = 0; i < ids.length; i++) {
            View entry = home.findViewById(ids[i]);
            assertEquals(View.VISIBLE, entry.getVisibility());
            entry.performClick();
            assertEquals(screens[i].getName(), nextStarted());
        }
    }

    @Test
    public void aboutShowsNameAndVersion() {
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        String texts = texts(about.getWindow().getDecorView());
        assertTrue(texts, texts.contains(app.getString(R.string.app_name)));
        assertTrue(texts, texts.contains("1.0"));
    }

    @Test
    @Config(qualifiers = "large")
    public void onLargeScreensAboutIsInTheMenu() {
        HomeActivity home = startHome();
        clearStarted();
        // Under the large qualifier the about entry is hidden and reached through the options menu
        // instead.
        assertEquals(View.GONE, home.findViewById(R.id.action_about).getVisibility());
        shadowOf(home).clickMenuItem(R.id.action_about);
        assertEquals(AboutActivity.class.getName(), nextStarted());
    }

    @Test
    public void guideOnFirstStartOnly() {
        assertTrue(WalleApplication.showGuideOnStart);
        startHome();
        assertEquals(GuideActivity.class.getName(), nextStarted());

        GuideActivity guide = Robolectric.buildActivity(GuideActivity.class).setup().get();
        ViewGroup pages = (ViewGroup) ((ViewGroup) guide.findViewById(R.id.scroll_screen)).getChildAt(0);
        // The first child of scroll_screen holds the four guide pages; only the first is checked
        // for its picture.
        assertEquals(4, pages.getChildCount());
        assertTrue(pages.getChildAt(0).findViewById(R.id.new_features_pic) != null);
        guide.findViewById(R.id.start_to_used).performClick();
        assertTrue(guide.isFinishing());

        // a second start of the app
        ((WalleApplication) app).onCreate();
        // After onCreate runs again the flag is false, so the home screen below starts nothing.
        assertFalse(WalleApplication.showGuideOnStart);
        clearStarted();
        startHome();
        assertNull(nextStarted());
    }

    @Test
    public void unreadFeedbackIndicator() {
        long known = 1000000L;
        // Worked case with a stored time of 1000000: the c.f reply at 999999 is not newer and the
        // g reply at 1000005 does not count, so the indicator stays gone; adding a c.f reply at
        // 1000001 makes it visible.
        new AppSettings(app).putLong("known_unread_feedback_timestamp", known).commit();
        replies.add(new com.umeng.fb.c.f(new Date(known - 1)));
        // a user's own newer reply is not a developer's
        replies.add(new com.umeng.fb.c.g(new Date(known + 5)));
        HomeActivity home = startHome();
        assertEquals(View.GONE, home.findViewById(R.id.unread_feedback_indicator).getVisibility());

        replies.add(new com.umeng.fb.c.f(new Date(known + 1)));
        home = startHome();
        assertEquals(View.VISIBLE, home.findViewById(R.id.unread_feedback_indicator).getVisibility());
    }

    @Test
    public void firstCheckStoresTheKnownTimeSoLaterRepliesCountAsUnread() throws Exception {
        long before = System.currentTimeMillis();
        startHome();
        AppSettings prefs = new AppSettings(app);
        // The value can appear after startHome returns, so this polls up to 200 times at 10 ms,
        // about two seconds, idling the main looper each round; -1 marks it as still unset.
        for (int i = 0; i < 200 && prefs.getLong("known_unread_feedback_timestamp", -1) == -1; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        long known = prefs.getLong("known_unread_feedback_timestamp", -1);
        assertTrue(known >= before);
        // A reply one millisecond past the stored time must count as unread.
        replies.add(new com.umeng.fb.c.f(new Date(known + 1)));
        HomeActivity home = startHome();
        assertEquals(View.VISIBLE, home.findViewById(R.id.unread_feedback_indicator).getVisibility());
    }

    @Test
    public void lastScanTimestampStoredOnStart() {
        long before = System.currentTimeMillis();
        startHome();
        assertTrue(new AppSettings(app).getLong("last_scan_timestamp", 0) >= before);
    }

    /**
     * Unlike a visibility-filtered walk, this collects every TextView's text, empty or hidden ones
     * included, one per line.
     */
    private static String texts(View view) {
        StringBuilder sb = new StringBuilder();
        if (view instanceof TextView) {
            sb.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                sb.append(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return sb.toString();
    }
}
