/*
 * Runs phone-number login through two screens that share one container: a phone entry fragment and
 * an OTP confirmation fragment. Requesting a code switches to the confirmation screen at once and
 * starts a background task that sends an SMS OTP request stanza over an anonymous XMPP connection.
 * A reply that is not "ok", or any exception, brings the entry screen back with an error text or
 * an alert dialog. saveState and restoreState keep the active step, phone number, random bytes and
 * counter start in shared preferences, so a recreated activity resumes on the right screen. Only
 * one registration task is tracked at a time.
 */
package com.quarano.vega.login;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.support.design.R;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;

import com.quarano.vega.VegaService;
import com.quarano.vega.fragment.login.OTPConfirmationFragment;
import com.quarano.vega.fragment.login.OTPProgressFragment;
import com.quarano.vega.fragment.login.PhoneRegistrationFragment;
import com.quarano.vega.utils.ExceptionUtils;
import com.quarano.vega.utils.logging.Log;
import com.quarano.vega.xmpp.stanzas.SMSOTPAuthorizationConfirmationIQ;
import com.quarano.vega.xmpp.stanzas.SMSOtpAuthorizationRequestIQ;

import javax.net.ssl.SSLHandshakeException;

import org.jivesoftware.smack.AbstractXMPPConnection;
import org.jivesoftware.smack.ExceptionCallback;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.StanzaListener;
import org.jivesoftware.smack.filter.StanzaIdFilter;
import org.jivesoftware.smack.packet.Stanza;

public class PhoneNumberLoginActivity extends LoginActivity
        implements PhoneRegistrationFragment.PhoneRegistrationFragmentListener {

    /**
     * The task still tracked, or null. onRequestOTP replaces it, and a task clears it on failure
     * or cancellation only while it is still the tracked one.
     */
    private PhoneRegistrationTask mPhoneRegistrationTask = null;
    /**
     * Kept so the error handlers can put this same fragment back and call showError on it, and so
     * saveState can read the number and random bytes from it.
     */
    private PhoneRegistrationFragment mPhoneRegistrationFragment;

    @Override
    protected String getOTPConfirmationNamespace() {
        // Makes the SMS OTP namespace the confirmation namespace for this activity.
        return SMSOTPAuthorizationConfirmationIQ.SMS_OTP_NAMESPACE;
    }

    private void showPhoneEntryFragment(String phoneNumber, byte[] random) {
        // A new fragment is created on each call and replaces the reference that the error
        // handlers and saveState use.
        mPhoneRegistrationFragment = PhoneRegistrationFragment.newInstance(phoneNumber, random);
        setContentFragment(mPhoneRegistrationFragment, R.id.container);
    }

    @Override
    public void onRequestOTP(String phoneNumber, byte[] random) {
        // The confirmation screen is shown before the server is contacted. null stands where
        // restoreState passes the saved COUNTER_START.
        startOTPConfirmation(phoneNumber, random, null);
        setContentFragment(mOtpConfirmationFragment, R.id.container);

        // A task still pending from an earlier request or resend is cancelled, which may interrupt
        // its thread, so only the newest task is tracked.
        if (mPhoneRegistrationTask != null) {
            mPhoneRegistrationTask.cancel(true);
        }
        mPhoneRegistrationTask = new PhoneRegistrationTask(phoneNumber);
        mPhoneRegistrationTask.execute();
    }

    @Override
    public void onEditPhone() {
        // Number and random come from the stored values, not from the fragment currently shown.
        showPhoneEntryFragment(readPhoneNumber(), readRandom());
    }

    /**
     * doInBackground returns as soon as the stanza is sent. The reply or failure arrives later
     * through the Smack callbacks, which both end in one of the onError methods.
     */
    public class PhoneRegistrationTask extends AsyncTask<Void, Void, Void> {
        private final String mPhoneNumber;

        PhoneRegistrationTask(String phoneNumber) {
            mPhoneNumber = phoneNumber;
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                // Failures while getting the connection or sending land in the catch below. SSL
                // and connection exceptions are included and go to onError(Exception).
                AbstractXMPPConnection conn = getVegaService().getConnectionFactory().getAnonymousConnection();
                SMSOtpAuthorizationRequestIQ request = SMSOtpAuthorizationRequestIQ.getRequest(this.mPhoneNumber);
                conn.sendStanzaWithResponseCallback(
                        request,
                        new StanzaIdFilter(request),
                        new StanzaListener() {
                            @Override
                            public void processStanza(Stanza packet) throws SmackException.NotConnectedException, InterruptedException {
                                // Success does nothing here. A reply of another stanza type, or
                                // one whose status is anything but exactly "ok", counts as
                                // failure, and its raw XML becomes the shown error text. For
                                // example, an IQ error reply fails the instanceof check and is
                                // displayed as XML.
                                if (!(packet instanceof SMSOtpAuthorizationRequestIQ)
                                        || !"ok".equals(((SMSOtpAuthorizationRequestIQ) packet).getStatus())) {
                                    onError(packet.toXML(null).toString());
                                }
                            }
                        },
                        new ExceptionCallback() {
                            @Override
                            public void processException(Exception exception) {
                                // Exceptions that Smack reports asynchronously, such as no
                                // response arriving, take the same path as exceptions thrown while
                                // sending.
                                onError(exception);
                            }
                        }
                );
            } catch (Exception e) {
                onError(e);
            }
            return null;
        }

        /**
         * Callers run on the task thread or on Smack callback threads, so the screen change is
         * posted to the UI thread. Exceptions at both levels are only logged, so a failing error
         * display does not propagate.
         */
        private void onError(final String messageString) {
            try {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            setContentFragment(mPhoneRegistrationFragment, R.id.container);
                            mPhoneRegistrationFragment.showError(messageString);
                        } catch (Exception e) {
                            Log.e("LoginActivity", e.getMessage(), e);
                        }
                    }
                });
            } catch (Exception e) {
                Log.e("LoginActivity", e.getMessage(), e);
            }
        }

        /**
         * Sorts the failure. An SSLHandshakeException, thrown directly or as the cause, and a
         * Smack ConnectionException each get their own alert over the entry screen. Anything else
         * is mapped to text by ExceptionUtils and shown through onError(String).
         */
        private void onError(Exception e) {
            try {
                Log.w(PhoneRegistrationTask.class.getName(), e.getMessage(), e);
                // The check keeps a newer task started by onRequestOTP from being dropped when an
                // older one fails late.
                if (mPhoneRegistrationTask == this) {
                    mPhoneRegistrationTask = null;
                }
                if (e instanceof SSLHandshakeException || e.getCause() instanceof SSLHandshakeException) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            setContentFragment(mPhoneRegistrationFragment, R.id.container);
                            new AlertDialog.Builder(PhoneNumberLoginActivity.this)
                                    .setTitle(getString(com.quarano.vega.R.string.ssl_certificate_error))
                                    .setMessage(getString(com.quarano.vega.R.string.ssl_certificate_error_message))
                                    .setIcon(android.R.drawable.ic_dialog_alert)
                                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                        // The OK button only closes the dialog.
                                        public void onClick(DialogInterface dialog, int which) {
                                        }
                                    })
                                    .show();
                        }
                    });
                } else if (e instanceof SmackException.ConnectionException) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            setContentFragment(mPhoneRegistrationFragment, R.id.container);
                            new AlertDialog.Builder(PhoneNumberLoginActivity.this)
                                    .setTitle(getString(com.quarano.vega.R.string.connection_error))
                                    .setMessage(getString(com.quarano.vega.R.string.connection_error_message))
                                    .setIcon(android.R.drawable.ic_dialog_alert)
                                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                        }
                                    })
                                    .show();
                        }
                    });
                } else {
                    onError(ExceptionUtils.mapExceptionToMessage(e, getApplicationContext()));
                }
            } catch (Exception ex) {
                Log.e("LoginActivity", ex.getMessage(), ex);
            }
        }

        @Override
        protected void onCancelled() {
            // Same guard as in onError, so cancelling an old task leaves the newer tracked one in
            // place.
            if (mPhoneRegistrationTask == this) {
                mPhoneRegistrationTask = null;
            }
        }
    }

    @Override
    public void resendSMSCode() {
        // Resending repeats the full request with the stored values. It cancels any pending task
        // and opens a new confirmation screen.
        onRequestOTP(readPhoneNumber(), readRandom());
    }

    @Override
    protected void onVegaServiceBound(VegaService vegaService) {
        super.onVegaServiceBound(vegaService);
        // Forwards the service only when a confirmation fragment has been created.
        if (null != mOtpConfirmationFragment) {
            mOtpConfirmationFragment.onVegaServiceBound(vegaService);
        }
    }

    @Override
    protected void restoreState() {
        // The default -1, like STEP_PHONE_ENTRY, falls through to the phone entry branch.
        int step = sharedPreferences.getInt(LOGIN_STEP, -1);
        String phoneNumber = readPhoneNumber();
        byte[] random = readRandom();
        // A negative value means no counter start was saved, and it is then passed as null.
        long keyTimeLife = sharedPreferences.getLong(COUNTER_START, -1);
        if (step == STEP_OTP_ENTRY) {
            startOTPConfirmation(phoneNumber, random, keyTimeLife >= 0 ? keyTimeLife : null);
            setContentFragment(mOtpConfirmationFragment, R.id.container);

            // A confirmation code carried by the launching intent goes straight to the fragment,
            // so it is confirmed without manual entry.
            String confirmationCode = getIntent().getStringExtra(RegistrationStrategy.CONFIRMATION_CODE);
            if (confirmationCode != null) {
                mOtpConfirmationFragment.confirmCode(confirmationCode);
            }
        } else {
            showPhoneEntryFragment(phoneNumber, random);
        }
    }

    @Override
    protected void saveState() {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // The step is taken from the fragment in the container. The progress fragment counts as
        // the OTP step, so recreation during confirmation reopens the code screen. Any other
        // fragment, or an empty container, throws.
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.container);
        if (fragment instanceof PhoneRegistrationFragment) {
            editor.putInt(LOGIN_STEP, STEP_PHONE_ENTRY);
        } else if ((fragment instanceof OTPConfirmationFragment)
                || (fragment instanceof OTPProgressFragment)) {
            editor.putInt(LOGIN_STEP, STEP_OTP_ENTRY);
        } else {
            throw new IllegalStateException("Wrong active fragment");
        }
        // When both fragments exist, the confirmation fragment's random bytes win. If its
        // getRandom throws, the entry fragment's value is kept. With neither fragment, the stored
        // random is left untouched.
        byte[] random = null;
        if (null != mPhoneRegistrationFragment) {
            editor.putString(PHONE_PARAM, mPhoneRegistrationFragment.getPhoneNumber(false));
            random = mPhoneRegistrationFragment.getRandom();
        }
        if (null != mOtpConfirmationFragment) {
            try {
                random = mOtpConfirmationFragment.getRandom();
            } catch (Exception e) {
                Log.d("LoginActivity", e.getMessage(), e);
            }
        }
        if (null != random) {
            updateRandom(editor, random);
        }
        // After a successful login the counter is removed and the step reset, so the next launch
        // starts at phone entry.
        if (loggedIn) {
            editor.remove(COUNTER_START);
            editor.putInt(PhoneNumberLoginActivity.LOGIN_STEP, PhoneNumberLoginActivity.STEP_PHONE_ENTRY);
        }
        // commit writes synchronously before saveState returns.
        editor.commit();
    }
}
