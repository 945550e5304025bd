// Stand-in for the Umeng feedback agent (com.umeng.fb.FeedbackAgent, obfuscated as com.umeng.fb.c_2): there is no
// feedback server, so the conversation is kept in the process and holds the replies put into it.
package com.umeng.fb;

import android.content.Context;

import com.umeng.fb.c.a;

public class c_2 {
    private static final a conversation = new a();

    public c_2(Context context) {
    }

    /** The default conversation. */
    public a bt() {
        return conversation;
    }
}
