package com.alnoto.walle.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.io.File;
import java.io.IOException;

/**
 * The app's stored settings: values and once-only flags, written on commit. Also copies the bundled
 * samples out of the assets once.
 */
public class AppSettings {
    private final Context context;
    private final SharedPreferences prefs;
    /**
     * One editor per instance: puts pile up until commit(), and the getters read prefs, so they do
     * not see uncommitted puts.
     */
    private final SharedPreferences.Editor editor;

    public AppSettings(Context context) {
        this.context = context;
        // The file name "settings" is shared by every AppSettings instance.
        this.prefs = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
        this.editor = prefs.edit();
    }

    public long getLong(String key, long defValue) {
        return prefs.getLong(key, defValue);
    }

    public AppSettings putLong(String key, long value) {
        editor.putLong(key, value);
        return this;
    }

    /**
     * Stays false until setGuideShown(flag) has been committed.
     */
    public boolean isGuideShown(String flag) {
        return prefs.getBoolean(flag, false);
    }

    public AppSettings setGuideShown(String flag) {
        editor.putBoolean(flag, true);
        return this;
    }

    /**
     * Writes synchronously and returns false when the write fails.
     */
    public boolean commit() {
        return editor.commit();
    }

    /** Copies the bundled samples into the app's files folder "preload", once: flag marks it done. */
    public void copy(String flag) {
        // After a committed run, later calls copy nothing.
        if (isGuideShown(flag)) {
            return;
        }
        File dir = new File(context.getFilesDir(), "preload");
        dir.mkdirs();
        for (String name : PreloadListActivity.assetFileNames) {
            try {
                FileUtils.copyStream(context.getAssets().open(name), new File(dir, name));
            } catch (IOException e) {
                Log.w("AppSettings", "Cannot copy " + name, e);
            }
        }
        // This commit also writes any puts still pending on this editor.
        setGuideShown(flag).commit();
    }
}
