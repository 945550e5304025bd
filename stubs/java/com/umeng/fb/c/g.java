// Stand-in for a Umeng feedback reply (com.umeng.fb.model.Reply, obfuscated as com.umeng.fb.c.g).
package com.umeng.fb.c;

import java.util.Date;

public class g {
    private final Date date;

    public g(Date date) {
        this.date = date;
    }

    /** When the reply was written. */
    public Date bC() {
        return date;
    }
}
