// Stand-in for the Umeng update agent (UmengUpdateAgent, obfuscated under com.umeng.b): there is no update server,
// so a check always answers "no update" and nothing is ever downloaded.
package com.umeng.b;

import android.content.Context;

public class c {
    public static final int NO_UPDATE = 1;

    /** Checks for an update and reports the status to the listener. */
    public static void a(Context context, boolean force, e listener) {
        // Answers inside the call; Umeng answers later, after its server replies.
        listener.a(NO_UPDATE);
    }

    /** Sets the listener told about downloads; none is ever started, so it is never told. */
    public static void a(a listener) {
    }
}
