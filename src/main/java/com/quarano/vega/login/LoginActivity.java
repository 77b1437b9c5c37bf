/*
 * Abstract base activity for signing in by phone number and a one-time password, with subclasses
 * supplying the confirmation namespace and how the screen state is saved and restored.
 * startOTPConfirmation builds the confirmation fragment and writes the phone number, a hex
 * Keccak-512 digest of the random bytes and the counter start to the default shared preferences.
 * onConfirmOTP later reads those values back and runs an OTPConfirmationTask. That task drives
 * fragments, login flags and navigation through a callback bound to this activity. restoreState
 * runs at creation and saveState at every pause.
 */
package com.quarano.vega.login;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.TaskStackBuilder;
import android.widget.Toast;

import com.quarano.vega.MainActivity;
import com.quarano.vega.R;
import com.quarano.vega.VegaActivity;
import com.quarano.vega.authentication.AccountAuthenticator;
import com.quarano.vega.encryption.KeccakProvider;
import com.quarano.vega.fragment.CommonFragment;
import com.quarano.vega.fragment.login.OTPConfirmationFragment;
import com.quarano.vega.fragment.login.OTPProgressFragment;
import com.quarano.vega.preferences.profile.MainSettingsActivity;
import com.quarano.vega.profile.RegisteringProfileActivity;
import com.quarano.vega.utils.NumberUtils;
import com.quarano.vega.utils.RootUtil;
import com.quarano.vega.utils.logging.Log;
import com.crashlytics.android.Crashlytics;

import org.jivesoftware.smack.AbstractXMPPConnection;

public abstract class LoginActivity extends VegaActivity implements OTPConfirmationFragment.OTPConfirmationFragmentListener {

    public static final String TAG = "LoginActivity";
    /**
     * Set to true only through the task callback's markAsLoggedIn.
     */
    protected boolean loggedIn = false;
    protected static String COUNTER_START = "LoginActivity.counter_start";
    protected static String LOGIN_STEP = "LoginActivity.step";
    protected static int STEP_PHONE_ENTRY = 1;
    protected static int STEP_OTP_ENTRY = 2;
    protected static String PHONE_PARAM = "LoginActivity.phone_param";

    /**
     * Default shared preferences, assigned in onCreate before restoreState runs so subclasses can
     * read them there.
     */
    protected SharedPreferences sharedPreferences;
    protected OTPConfirmationFragment mOtpConfirmationFragment;
    protected OTPProgressFragment mOTPProgressFragment;
    /**
     * Holds at most one running confirmation; a new confirmation cancels the previous one, and the
     * callback clears this reference.
     */
    protected OTPConfirmationTask mOTPConfirmationTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);

        // -1 marks that no version code has been stored, so the code is written only on the first
        // launch. If the package lookup fails, the error is logged and sent to Crashlytics, and
        // the key stays unset so the next launch tries again.
        if (sharedPreferences.getInt("lastAppCodeUpdate", -1) == -1) {
            try {
                PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                sharedPreferences.edit().putInt("lastAppCodeUpdate", pInfo.versionCode).apply();
            } catch(Exception e) {
                Log.e(TAG, e.getMessage(), e);
                Crashlytics.logException(e);
            }
        }

        setContentView(R.layout.activity_login);
        // Runs after setContentView so the subclass can restore fragments into the inflated
        // layout.
        restoreState();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Both checks run in turn, so a rooted device closes the task even after the main screen
        // has been started.
        if (mAccountAuthenticator.isAuthenticated()) {
            showMainScreen();
        }
        if (RootUtil.isDeviceRooted()) {
            Toast.makeText(this, getString(R.string.device_rooted_message), Toast.LENGTH_LONG).show();
            finishAffinity();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onPause() {
        super.onPause();
        saveState();
    }

    protected abstract void saveState();

    protected abstract void restoreState();

    protected void showMainScreen() {
        // finish() first takes the login screen off the back stack, so Back from MainActivity does
        // not return here.
        finish();
        startActivity(new Intent(this, MainActivity.class));
    }

    protected void startOTPConfirmation(String phone, byte[] random, Long counterStart) {
        // A null counterStart means a fresh confirmation, so the current time in milliseconds
        // becomes the start. For example, a restored value such as 1000 is passed through
        // unchanged.
        mOtpConfirmationFragment = OTPConfirmationFragment.newInstance(phone, random, counterStart == null ? System.currentTimeMillis() : counterStart);
        SharedPreferences.Editor editor =  sharedPreferences.edit();
        editor.putString(PHONE_PARAM, phone);
        if (random != null) {
           updateRandom(editor, random);
        }
        try {
            // The value is read back from the fragment arguments rather than from the parameter,
            // so the null-replaced time is what gets stored. If the lookup throws, it is only
            // logged, and COUNTER_START keeps its old value.
            editor.putLong(COUNTER_START, mOtpConfirmationFragment.getArguments().getLong("counterStart"));
        } catch (Exception e) {
            Log.d(TAG, e.getMessage(), e);
        }

        // commit writes synchronously, so onConfirmOTP can read these values right away.
        editor.commit();
    }

    /**
     * Writes into the caller's editor without committing, so the caller must commit. Only the
     * digest of random is stored, not the bytes themselves.
     */
    protected void updateRandom(SharedPreferences.Editor editor, byte[] random) {
        if (random != null) {
            KeccakProvider hmacProvider = new KeccakProvider(512);
            String hmac = NumberUtils.bytesToHex(hmacProvider.digest(random));
            editor.putString("LoginActivity.randomWriter", hmac);
        }
    }

    @Override
    public void updateRandom(byte[] random) {
        // Does the same as the editor overload but commits on its own. With null input nothing
        // changes, and the old digest remains.
        SharedPreferences.Editor editor =  sharedPreferences.edit();
        if (random != null) {
            KeccakProvider hmacProvider = new KeccakProvider(512);
            String hmac = NumberUtils.bytesToHex(hmacProvider.digest(random));
            editor.putString("LoginActivity.randomWriter", hmac);
        }
        editor.commit();
    }

    protected byte[] readRandom() {
        // Returns the decoded stored digest rather than the original random bytes.
        return NumberUtils.hexStringToByteArray(sharedPreferences.getString("LoginActivity.randomWriter", ""));
    }

    protected String readPhoneNumber() {
        // Null until startOTPConfirmation has stored a number.
        return sharedPreferences.getString(PHONE_PARAM, null);
    }

    @Override
    public void onConfirmOTP(final String otp) {
        if(mOTPConfirmationTask != null) {
            mOTPConfirmationTask.cancel(true);
        }
        // The phone number and the random value come from preferences and not from fields, so they
        // survive the activity being recreated between OTP entry and confirmation.
        String namespace = getOTPConfirmationNamespace();
        String phoneNumber = readPhoneNumber();
        byte[] random = readRandom();
        mOTPConfirmationTask = new OTPConfirmationTask(namespace, phoneNumber, otp, random, vegaService, new OTPConfirmationTaskCallback() {

            @Override
            public void setContentFragment(CommonFragment fragment, int stepId) {
                LoginActivity.this.setContentFragment(fragment, stepId);
            }

            @Override
            public Activity getActivity() {
                return LoginActivity.this;
            }

            @Override
            public void showUserInfoSetupFragment() {
                // Starts the profile setup screen on top of a synthetic back stack containing
                // MainSettingsActivity, then closes login so Back does not return to it.
                TaskStackBuilder.create(LoginActivity.this)
                        .addParentStack(MainSettingsActivity.class)
                        .addNextIntent(new Intent(LoginActivity.this, RegisteringProfileActivity.class)).startActivities();
                LoginActivity.this.finish();
            }

            @Override
            public void showMainScreen() {
                LoginActivity.this.showMainScreen();
            }

            @Override
            public OTPConfirmationFragment getmOtpConfirmationFragment() {
                return mOtpConfirmationFragment;
            }

            @Override
            public void setmOtpConfirmationFragment(OTPConfirmationFragment mOtpConfirmationFragment) {
                LoginActivity.this.mOtpConfirmationFragment = mOtpConfirmationFragment;
            }

            @Override
            public OTPProgressFragment getmOTPProgressFragment() {
                return mOTPProgressFragment;
            }

            @Override
            public void setmOTPProgressFragment(OTPProgressFragment mOTPProgressFragment) {
                LoginActivity.this.mOTPProgressFragment = mOTPProgressFragment;
            }

            @Override
            public void stopOTPConfirmationTask() {
                // Only drops the reference; it does not cancel the task.
                mOTPConfirmationTask = null;
            }

            @Override
            public void markAsLoggedIn() {
                loggedIn = true;
            }

            @Override
            public void onRegistrationFinished(AbstractXMPPConnection connection) {
                LoginActivity.this.onRegistrationFinished(connection);
            }

            @Override
            public AccountAuthenticator getAccountAuthenticator() {
                return mAccountAuthenticator;
            }
        });
        mOTPConfirmationTask.execute();
    }

    /**
     * Empty hook that the task calls once registration completes, with its XMPP connection;
     * subclasses may override it.
     */
    protected void onRegistrationFinished(AbstractXMPPConnection conn) {
    }

    protected abstract String getOTPConfirmationNamespace();

    @Override
    protected void setupScreenshotLimitation() {
    }

    @Override
    protected boolean checkAuthentication() {
        return false;
    }
}
