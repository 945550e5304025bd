// Stand-in for the Umeng update agent's update listener type (UmengUpdateListener, obfuscated as com.umeng.b.e).
package com.umeng.b;

public interface e {
    /** status 0: an update is offered, 1: no update. */
    void a(int status);
}
