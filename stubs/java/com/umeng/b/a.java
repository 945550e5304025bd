// Stand-in for the Umeng update agent's download listener type (UmengDownloadListener, obfuscated as com.umeng.b.a).
package com.umeng.b;

public interface a {
    void E(int result);
}
