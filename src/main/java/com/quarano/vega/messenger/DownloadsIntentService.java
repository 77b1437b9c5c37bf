/*
 * Handles forwarded download intents on the IntentService worker thread by reaching VegaService
 * through a binding made in onCreate and released in onDestroy. The connection callback stores the
 * service in a volatile field and pushes it to a ReplaySubject. onHandleIntent polls the field
 * until it is set, then passes intents typed "download" to the service's DownloadService.
 */
package com.quarano.vega.messenger;

import android.app.IntentService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.quarano.vega.VegaService;
import com.quarano.vega.utils.logging.Log;

import rx.subjects.ReplaySubject;

public class DownloadsIntentService extends IntentService {
    public static final String TYPE_DOWNLOAD = "download";

    public static final String TYPE_FIELD = "type";

    /**
     * Volatile because the connection callback sets it on the main thread while onHandleIntent
     * reads it on the worker thread.
     */
    private volatile VegaService vegaService;
    private ServiceConnection mConnection;
    private ReplaySubject<VegaService> subscription = ReplaySubject.create();

    public DownloadsIntentService() {
        super("DownloadsIntentService");

        mConnection = new ServiceConnection() {

            @Override
            public void onServiceConnected(ComponentName className, IBinder service) {
                // the bound service runs in our own process, so its binder gives direct access
                vegaService = ((VegaService.Binder) service).getService();
                subscription.onNext(vegaService);
            }

            @Override
            public void onServiceDisconnected(ComponentName className) {
                vegaService = null;
            }
        };

    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Establish a connection with the service.
        bindService(new Intent(this,
                VegaService.class), mConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        vegaService = null;

        unbindService(mConnection);
    }

    /**
     * Waits for the bound VegaService and passes download intents to its download service.
     *
     * @param intent
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        Log.d("DownloadsIntentService", "File downloaded intent received. Processing it.");
        try {
            subscription.first();
            // Polls every 100 ms. After k sleeps the counter is 100 − k, so it drops below zero
            // after the 101st sleep, about ten seconds in. The exception thrown then is caught and
            // logged below.
            int retries = 100;
            while (vegaService == null) {
                Thread.sleep(100);
                retries--;
                if (retries < 0) { throw new RuntimeException("Failed to bind VegaService"); }
            }

            // Intents without the download type are consumed but trigger nothing.
            if (TYPE_DOWNLOAD.equals(intent.getStringExtra(TYPE_FIELD))) {
                vegaService.getDownloadService().onDownloadFinished(intent);
            }
        } catch (Exception e) {
            Log.e("DownloadsIntentService", e.getMessage(), e);
        }
    }
}
