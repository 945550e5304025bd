/*
 * Maps a ShareTarget to its handler; WX_FRIENDS gets a WeChatShareHandler, any other value gets
 * null, and callers must cast the Object.
 */
package com.alnoto.walle.share;

import android.content.Context;

public class ShareFactory {

    /** The handler that shares to the target. */
    public static Object create(ShareTarget target, Context context) {
        switch (target) {
            case WX_FRIENDS:
                return new WeChatShareHandler(context);
            default:
                return null;
        }
    }
}
