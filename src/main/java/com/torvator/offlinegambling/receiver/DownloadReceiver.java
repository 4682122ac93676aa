/*
 * Defines a broadcast receiver for the download manager's completion broadcast and a factory for
 * the filter that registers it for that single action.
 */
package com.torvator.offlinegambling.receiver;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * Receives the download-complete broadcast.
 *
 */
public class DownloadReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {


    }

    /**
     * Builds a fresh filter on every call, so each dynamic registration gets its own instance.
     */
    public static IntentFilter getIntentFilter() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        return filter;
    }

}
