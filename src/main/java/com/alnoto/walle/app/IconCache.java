package com.alnoto.walle.app;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.LruCache;

/**
 * Effect icons by file path: get(path) gives the cached bitmap, decoding the file on a miss, or null
 * when it cannot be read.
 */
public class IconCache extends LruCache<String, Bitmap> {
    public IconCache() {
        // sizeOf is not overridden, so the limit counts entries: at most 32 bitmaps.
        super(32);
    }

    @Override
    protected Bitmap create(String path) {
        // A null result is not cached, so the next get for that path tries decoding again.
        return BitmapFactory.decodeFile(path);
    }
}
