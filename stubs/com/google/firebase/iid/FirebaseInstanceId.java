// Stand-in for com.google.firebase.iid.FirebaseInstanceId (push service, not available here): the
// push token is a random per-install value, kept in the app's SharedPreferences, by which the
// server stand-in addresses pushes to this install; deleteInstanceId drops it. Needs
// FirebaseApp.initializeApp first.
package com.google.firebase.iid;

import android.content.SharedPreferences;
import android.util.Base64;

import com.google.firebase.FirebaseApp;

import java.security.SecureRandom;

public final class FirebaseInstanceId {
    private static final FirebaseInstanceId instance = new FirebaseInstanceId();

    public static FirebaseInstanceId getInstance() {
        return instance;
    }

    /** Drops the token: the next getToken makes a new one. */
    public synchronized void deleteInstanceId() {
        FirebaseApp.getInstance().getApplicationContext().getSharedPreferences("firebase_instance_id", 0).edit().remove("token").commit();
    }

    public synchronized String getToken() {
        SharedPreferences prefs = FirebaseApp.getInstance().getApplicationContext()
                .getSharedPreferences("firebase_instance_id", 0);
        String token = prefs.getString("token", null);
        if (token == null) {
            byte[] bytes = new byte[32];
            new SecureRandom().nextBytes(bytes);
            token = Base64.encodeToString(bytes, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
            prefs.edit().putString("token", token).commit();
        }
        return token;
    }
}
