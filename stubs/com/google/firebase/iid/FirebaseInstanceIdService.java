// Stand-in for com.google.firebase.iid.FirebaseInstanceIdService (push service, not available
// here). The stand-in token never changes, so onTokenRefresh is only called if the service is told
// to (its subclass does the work).
package com.google.firebase.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseInstanceIdService extends Service {

    public void onTokenRefresh() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
