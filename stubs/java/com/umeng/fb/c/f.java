// Stand-in for a Umeng feedback reply from the developer (com.umeng.fb.model.DevReply, obfuscated as com.umeng.fb.c.f).
package com.umeng.fb.c;

import java.util.Date;

public class f extends g {
    public f(Date date) {
        super(date);
    }
}
