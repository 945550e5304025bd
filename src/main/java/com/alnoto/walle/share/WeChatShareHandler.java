package com.alnoto.walle.share;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import java.io.File;

/**
 * Shares a sound file to WeChat's friends. With no WeChat SDK here, the file goes to WeChat's package
 * with a send intent.
 */
public class WeChatShareHandler {
    public static final String WECHAT_PACKAGE = "com.tencent.mm";

    private final Context context;

    WeChatShareHandler(Context context) {
        this.context = context;
    }

    /** Sends the file at path; iconPath (the sound's icon, may be null) is for the SDK's thumbnail, which a send intent has not. */
    public void share(String path, String iconPath) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        // Only that package may take the intent; if no activity there matches, startActivity
        // throws ActivityNotFoundException, caught and logged below.
        intent.setPackage(WECHAT_PACKAGE);
        intent.setType("audio/*");
        intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(path)));
        // Required because context need not be an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (RuntimeException e) {
            Log.e("WeChatShareHandler", "Cannot share " + path, e);
        }
    }
}
