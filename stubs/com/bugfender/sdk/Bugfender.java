/*
 * Stand-in for the Bugfender remote logging service (com.bugfender.sdk): the app only tags the
 * device's logs with the user; here the tag goes to the local log. (The served AAR's old bytecode
 * does not load under Robolectric's instrumentation.)
 */
package com.bugfender.sdk;

import android.util.Log;

public final class Bugfender {
    private Bugfender() {
    }

    public static void setDeviceString(String key, String value) {
        Log.i("Bugfender", key + " = " + value);
    }
}
