package com.alnoto.walle.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Follows the media scanner: mediaScanned is true once a scan has finished.
 */
final class MediaScanReceiver extends BroadcastReceiver {
    MediaScanReceiver(HomeActivity homeActivity) {
        this.activity = homeActivity;
    }

    final HomeActivity activity;

    @Override
    public final void onReceive(Context context, Intent intent) {
        // Any other action received, such as the scan starting, sets the flag back to false.
        this.activity.mediaScanned = Intent.ACTION_MEDIA_SCANNER_FINISHED.equals(intent.getAction());
    }
}
