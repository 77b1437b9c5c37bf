// Stand-in for com.crashlytics.android.answers.Answers (analytics, not served): events go to the
// log.
package com.crashlytics.android.answers;

import android.util.Log;

/**
 * Works without Fabric.with, which the library's getInstance requires.
 */
public final class Answers {
    private static final Answers instance = new Answers();

    public static Answers getInstance() {
        return instance;
    }

    public void logCustom(CustomEvent event) {
        Log.d("Answers", event.toString());
    }

    public void logLogin(LoginEvent event) {
        Log.d("Answers", event.toString());
    }

    public void logSignUp(SignUpEvent event) {
        Log.d("Answers", event.toString());
    }
}
