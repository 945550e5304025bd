/*
 * Sets up process-wide state when the application starts: the shared context, whether the guide
 * should show and whether WeChat is installed, all exposed as statics.
 */
package com.alnoto.walle;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;

import com.alnoto.walle.app.AppSettings;
import com.alnoto.walle.app.IconCache;
import com.alnoto.walle.share.WeChatShareHandler;

public class WalleApplication extends Application {

    /** The guide is shown on start until it has been seen for this version. */
    public static boolean showGuideOnStart;
    public static int guideVersionCode;
    /** Whether WeChat is installed. */
    public static boolean wechatEnabled;

    private static final IconCache iconCache = new IconCache();
    private static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        context = this;
        PackageManager pm = getPackageManager();
        try {
            guideVersionCode = pm.getPackageInfo(getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            guideVersionCode = 0;
        }
        // The stored value defaults to -1, so the guide shows on a first run; for example, stored
        // 5 with versionCode 6 gives true, and stored 6 gives false.
        showGuideOnStart = new AppSettings(this).getLong("showed_guide_version_code", -1) < guideVersionCode;
        try {
            // The call works as a probe only: a NameNotFoundException means WeChat is absent.
            pm.getPackageInfo(WeChatShareHandler.WECHAT_PACKAGE, 0);
            wechatEnabled = true;
        } catch (PackageManager.NameNotFoundException e) {
            wechatEnabled = false;
        }
    }

    public static IconCache getIconCache() {
        return iconCache;
    }

    /**
     * Null until onCreate has run.
     */
    public static Context getContext() {
        return context;
    }
}
