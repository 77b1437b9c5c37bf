package com.quarano.vega.authentication;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * This service is used to bind to the Android AccountManager and return
 * an AccountAuthenticator that allows VEGA to register Accounts with the
 * Android system.
 */
public class AuthenticatorService extends Service {

    /**
     * Each bind builds a fresh authenticator. AccountManager talks to it through this binder.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new AccountAuthenticator(this).getIBinder();
    }
}
