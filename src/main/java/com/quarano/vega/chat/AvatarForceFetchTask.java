/*
 * Forces a fresh avatar fetch for each given bare JID on a background thread. Every JID is
 * recorded in a shared static list, and failures are logged per JID so one failure does not stop
 * the rest.
 */
package com.quarano.vega.chat;

import android.os.AsyncTask;

import com.quarano.vega.VegaService;
import com.quarano.vega.utils.logging.Log;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class AvatarForceFetchTask extends AsyncTask<String, Void, Void> {

    /**
     * Shared across all tasks. A JID is appended before its fetch, so it is recorded even if the
     * fetch throws, and repeated JIDs are added again.
     */
    public static List<String> processedJids = new ArrayList<>();

    /**
     * Held weakly, so the task does not keep the service alive.
     */
    private WeakReference<VegaService> vegaServiceWeakReference;

    public AvatarForceFetchTask(VegaService vegaService) {
        vegaServiceWeakReference = new WeakReference<>(vegaService);
    }

    @Override
    protected Void doInBackground(String... bareJids) {

        for (String bareJid : bareJids) {
            try {
                processedJids.add(bareJid);
                vegaServiceWeakReference.get().getRosterRepository().forceAvatarFetch(bareJid);
            } catch (Exception e) {
                Log.e("AvatarForceFetchTask", e.getMessage(), e);
            }
        }
        return null;
    }
}
