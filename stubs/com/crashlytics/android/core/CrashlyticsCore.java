// Stand-in for com.crashlytics.android.core.CrashlyticsCore (crash reporting, not served): logs the
// exception instead of reporting it.
package com.crashlytics.android.core;

import android.util.Log;

public final class CrashlyticsCore {

    public void logException(Throwable throwable) {
        Log.w("Crashlytics", "logException", throwable);
    }
}
