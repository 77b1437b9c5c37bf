// Stand-in for com.google.firebase.FirebaseOptions: the stand-in services need no options.
package com.google.firebase;

import android.content.Context;

public final class FirebaseOptions {

    public static FirebaseOptions fromResource(Context context) {
        return new FirebaseOptions();
    }
}
