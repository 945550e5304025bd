// Stand-in for the Umeng feedback conversation (com.umeng.fb.model.Conversation, obfuscated as com.umeng.fb.c.a).
package com.umeng.fb.c;

import java.util.ArrayList;
import java.util.List;

public class a {
    private final List<g> replies = new ArrayList<g>();

    /** The replies, oldest first (the live list). */
    public List<g> by() {
        return replies;
    }
}
