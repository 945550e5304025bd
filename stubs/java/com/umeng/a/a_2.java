// Stand-in for the Umeng analytics agent (com.umeng.analytics.MobclickAgent, obfuscated as com.umeng.a.a_2):
// no analytics service here, so each event is recorded locally, in the log.
package com.umeng.a;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public class a_2 {
    private static final String TAG = "Analytics";

    public static void a(Context context, String event, String label) {
        Log.i(TAG, event + ": " + label);
    }

    public static void a(Context context, String event, Map<String, String> map) {
        Log.i(TAG, event + ": " + map);
    }

    public static void d(Context context, String event) {
        Log.i(TAG, event);
    }
}
