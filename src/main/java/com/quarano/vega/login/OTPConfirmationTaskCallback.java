/*
 * Contract the screen hosting the OTP flow fulfils, so the confirmation task can swap fragments,
 * report progress, reach the account authenticator and move on to the next screen.
 */
package com.quarano.vega.login;

import android.app.Activity;

import com.quarano.vega.authentication.AccountAuthenticator;
import com.quarano.vega.fragment.CommonFragment;
import com.quarano.vega.fragment.login.OTPConfirmationFragment;
import com.quarano.vega.fragment.login.OTPProgressFragment;

import org.jivesoftware.smack.AbstractXMPPConnection;

public interface OTPConfirmationTaskCallback {
    /**
     * Called by the task from both its error path and cancellation.
     */
    void stopOTPConfirmationTask();

    OTPConfirmationFragment getmOtpConfirmationFragment();
    void setmOtpConfirmationFragment(OTPConfirmationFragment otpFragment);

    void setContentFragment(CommonFragment fragment, int id);

    AccountAuthenticator getAccountAuthenticator();

    OTPProgressFragment getmOTPProgressFragment();
    void setmOTPProgressFragment(OTPProgressFragment fragment);

    void onRegistrationFinished(AbstractXMPPConnection connection);

    void showUserInfoSetupFragment();

    void markAsLoggedIn();

    void showMainScreen();

    /**
     * Used for UI-thread posting, strings, permissions and preferences.
     */
    Activity getActivity();
}
