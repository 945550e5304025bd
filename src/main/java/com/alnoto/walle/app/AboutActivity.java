package com.alnoto.walle.app;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.TextView;

/**
 * Shows the app's name and version. Downloads of the update agent are reported to
 * AboutDownloadListener.
 */
public class AboutActivity extends BaseActivity {
    protected String TAG = "AboutActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.about);
        // Stays empty when the lookup fails, so the label still shows.
        String version = "";
        try {
            version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // the running package is always found
        }
        ((TextView) findViewById(R.id.about_version)).setText(getString(R.string.about_version, version));
        // A new AboutDownloadListener holding this activity is passed on every onCreate.
        com.umeng.b.c.a(new AboutDownloadListener(this));
    }
}
