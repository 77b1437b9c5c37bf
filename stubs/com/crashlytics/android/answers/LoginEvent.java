// Stand-in for com.crashlytics.android.answers.LoginEvent (analytics, not served).
package com.crashlytics.android.answers;

/**
 * A "login" event whose success flag is kept as an attribute.
 */
public class LoginEvent extends AnswersEvent<LoginEvent> {

    public LoginEvent() {
        super("login");
    }

    public LoginEvent putSuccess(boolean success) {
        attributes.put("success", success);
        return this;
    }
}
