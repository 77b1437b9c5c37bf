// Stand-in for com.crashlytics.android.answers.SignUpEvent (analytics, not served).
package com.crashlytics.android.answers;

/**
 * A "signUp" event; method and success are kept as attributes.
 */
public class SignUpEvent extends AnswersEvent<SignUpEvent> {

    public SignUpEvent() {
        super("signUp");
    }

    public SignUpEvent putMethod(String method) {
        attributes.put("method", method);
        return this;
    }

    public SignUpEvent putSuccess(boolean success) {
        attributes.put("success", success);
        return this;
    }
}
