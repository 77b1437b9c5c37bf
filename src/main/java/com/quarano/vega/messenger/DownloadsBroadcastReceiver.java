/*
 * Listens for system download-complete broadcasts and forwards them to DownloadsIntentService,
 * ignoring every other action. The original intent's extras are copied onto the service intent
 * together with a type field of "download", which the service checks before handling it.
 */
package com.quarano.vega.messenger;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.quarano.vega.utils.logging.Log;

public class DownloadsBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("DownloadsBroadcast", "File downloaded broadcast received");
        if (!DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(intent.getAction())) {
            return;
        }

        Intent serviceIntent = new Intent(context, DownloadsIntentService.class);
        serviceIntent.putExtra(DownloadsIntentService.TYPE_FIELD, DownloadsIntentService.TYPE_DOWNLOAD);
        serviceIntent.putExtras(intent);

        context.startService(serviceIntent);
    }
}
