// Stand-in for com.google.firebase.iid.FirebaseInstanceIdService (push service, not available
// here). The push service tells it of a new token (after FirebaseInstanceId.deleteInstanceId) by
// starting it with the action com.google.firebase.INSTANCE_ID_EVENT; onTokenRefresh is then called
// (its subclass does the work).
package com.google.firebase.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseInstanceIdService extends Service {

    public void onTokenRefresh() {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && "com.google.firebase.INSTANCE_ID_EVENT".equals(intent.getAction())) {
            onTokenRefresh();
        }
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
