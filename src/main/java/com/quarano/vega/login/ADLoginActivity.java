/*
 * Handles a login where the user enters a directory login and password, the server answers with a
 * phone number, and the flow moves on to one-time-code confirmation provided by the base activity.
 * onRequestLogin saves the login and random bytes to shared preferences and runs
 * ActiveDirectoryRegistrationTask over an anonymous XMPP connection. On success the task stores
 * the phone number and names, and onPostExecute then shows the OTP fragment. saveState and
 * restoreState keep LOGIN_STEP in preferences so a recreated activity returns to the login form or
 * to the OTP step. onRegistrationFinished copies the stored first and last name into the user's
 * vCard.
 */
package com.quarano.vega.login;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.support.design.R;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;

import com.quarano.vega.fragment.login.ActiveDirectoryRegistrationFragment;
import com.quarano.vega.fragment.login.OTPConfirmationFragment;
import com.quarano.vega.fragment.login.OTPProgressFragment;
import com.quarano.vega.utils.ExceptionUtils;
import com.quarano.vega.utils.logging.Log;
import com.quarano.vega.xmpp.stanzas.ADOtpAuthorizationRequestIQ;
import com.quarano.vega.xmpp.stanzas.ADOtpResendRequestIQ;
import com.quarano.vega.xmpp.stanzas.SMSOTPAuthorizationConfirmationIQ;
import com.crashlytics.android.Crashlytics;

import javax.net.ssl.SSLHandshakeException;

import org.jivesoftware.smack.AbstractXMPPConnection;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.StanzaCollector;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.StanzaIdFilter;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smackx.vcardtemp.VCardManager;
import org.jivesoftware.smackx.vcardtemp.packet.VCard;

public class ADLoginActivity extends LoginActivity implements ActiveDirectoryRegistrationFragment.ADRegistrationFragmentListener {

    /**
     * Read by saveState and by every error path to restore the form, so it must be set through
     * showLoginEntryFragment before a task can report an error.
     */
    private ActiveDirectoryRegistrationFragment mActiveDirectoryRegistrationFragment;
    private ActiveDirectoryRegistrationTask mPhoneRegistrationTask = null;

    /**
     * Builds a fresh form prefilled with the login, password and random bytes and makes it the
     * content of the container.
     */
    private void showLoginEntryFragment(String login, String password, byte[] oldRandom) {
        mActiveDirectoryRegistrationFragment = ActiveDirectoryRegistrationFragment.newInstance(login, password, oldRandom);
        setContentFragment(mActiveDirectoryRegistrationFragment, R.id.container);
    }


    @Override
    public void onRequestLogin(String login, String password, byte[] random) {
        // The login and random bytes are read from the form and persisted before the request, so
        // restoreState can refill the form if the activity is recreated mid-request.
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("loginParam", mActiveDirectoryRegistrationFragment.getLogin());
        updateRandom(editor, mActiveDirectoryRegistrationFragment.getRandom());
        editor.commit();
        // Only one task runs at a time. A previous task is cancelled, which routes it to
        // onCancelled, where it dismisses its dialog.
        if (mPhoneRegistrationTask != null) {
            mPhoneRegistrationTask.cancel(true);
        }
        mPhoneRegistrationTask = new ActiveDirectoryRegistrationTask(login, password);
        mPhoneRegistrationTask.execute();
    }

    @Override
    public void onEditPhone() {
        // This flow offers no phone editing, because ADRegistrationStrategy.canEditPhone returns
        // false, so reaching this method throws.
        throw new RuntimeException("Not implemented. Should never call this method");
    }

    @Override
    public void resendSMSCode() {
        // The resend runs in the background while OTP confirmation restarts at once, without
        // waiting for its result. A missing stored login is sent as an empty string.
        String phoneNumber = readPhoneNumber();
        String login = sharedPreferences.getString("loginParam", "");
        new ResendSMSTask(login, phoneNumber).execute();
        startOTPConfirmation(phoneNumber, readRandom(), null);
    }

    @Override
    protected void restoreState() {
        // A value of -1 means the key was never saved.
        final int otpEntryStep = sharedPreferences.getInt(LOGIN_STEP, -1);
        byte[] random = readRandom();
        final long otpEntryTime = sharedPreferences.getLong(COUNTER_START, -1);
        if (otpEntryStep == STEP_OTP_ENTRY) {
            // A stored counter start of -1 becomes null, so confirmation starts without a previous
            // start time. Any other value, including 0, is passed on.
            startOTPConfirmation(readPhoneNumber(), random, otpEntryTime >= 0 ? otpEntryTime : null);
            setContentFragment(mOtpConfirmationFragment, R.id.container);
        } else {
            // Any step other than STEP_OTP_ENTRY, including a missing one, returns to the login
            // form with the saved login and no password.
            showLoginEntryFragment(sharedPreferences.getString("loginParam", ""), null, random);
        }
    }


    @Override
    protected void saveState() {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // The step to save comes from the fragment shown in the container. Any other fragment, or
        // none at all, throws IllegalStateException.
        Fragment active = getSupportFragmentManager().findFragmentById(R.id.container);
        if (active instanceof ActiveDirectoryRegistrationFragment) {
            editor.putInt(LOGIN_STEP, STEP_PHONE_ENTRY);
        } else if (active instanceof OTPConfirmationFragment || active instanceof OTPProgressFragment) {
            editor.putInt(LOGIN_STEP, STEP_OTP_ENTRY);
        } else {
            throw new IllegalStateException("Wrong active fragment");
        }
        byte[] random = null;
        if (mActiveDirectoryRegistrationFragment != null) {
            String savedLogin = mActiveDirectoryRegistrationFragment.getLogin();
            if (savedLogin != null) {
                editor.putString("loginParam", savedLogin);
            }
            random = mActiveDirectoryRegistrationFragment.getRandom();
        }
        // When both fragments exist, the random bytes from the OTP fragment replace those from the
        // login form. A failure while reading them is logged and the earlier value is kept.
        if (mOtpConfirmationFragment != null) {
            try {
                random = mOtpConfirmationFragment.getRandom();
            } catch (Exception e) {
                Log.d("LoginActivity", e.getMessage(), e);
            }
        }
        // A null value never overwrites the random bytes already stored.
        if (random != null) {
            updateRandom(editor, random);
        }
        // After a successful login, the step chosen above is overridden and the counter is
        // removed, so the next start shows the login form.
        if (loggedIn) {
            editor.remove(COUNTER_START);
            editor.putInt(LOGIN_STEP, STEP_PHONE_ENTRY);
        }
        editor.commit();
    }

    @Override
    protected String getOTPConfirmationNamespace() {
        return SMSOTPAuthorizationConfirmationIQ.AD_NAMESPACE;
    }

    @Override
    protected void onRegistrationFinished(final AbstractXMPPConnection connection) {
        super.onRegistrationFinished(connection);
        // The vCard update runs after the base handling. Failures are reported and logged but do
        // not undo the login, and missing names are saved as empty strings.
        try {
            VCardManager vCardManager = VCardManager.getInstanceFor(connection);
            VCard vCard = vCardManager.loadVCard();
            vCard.setFirstName(sharedPreferences.getString("myFirstName", ""));
            vCard.setLastName(sharedPreferences.getString("myLastName", ""));
            vCardManager.saveVCard(vCard);
        } catch (Exception e) {
            Crashlytics.logException(e);
            Log.e("LoginActivity", e.getMessage(), e);
        }
    }

    @Override
    protected boolean checkAuthentication() {
        return false;
    }

    /**
     * Sends a resend request, waits for the matching reply, and only logs a wrong reply type or a
     * failure; the user is never shown the outcome.
     */
    public class ResendSMSTask extends AsyncTask<Void, Void, Void> {

        private final String login;
        private final String phone;

        ResendSMSTask(String login, String phone) {
            this.login = login;
            this.phone = phone;
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                //Initialize anonymous connection
                AbstractXMPPConnection anonymousConnection = getVegaService().getConnectionFactory().getAnonymousConnection();
                //Send the resend request to server
                ADOtpResendRequestIQ iq = ADOtpResendRequestIQ.getRequest(login, phone);
                // StanzaIdFilter matches the reply by the request's stanza id. nextResultOrThrow
                // throws if the server returns an error or no reply arrives within Smack's reply
                // timeout.
                StanzaCollector collector = anonymousConnection.createStanzaCollectorAndSend(new StanzaIdFilter(iq), iq);
                Stanza stanza = collector.nextResultOrThrow();
                if (!(stanza instanceof ADOtpResendRequestIQ)) {
                    Log.e("LoginActivity", "Wrong stanza type received " + stanza);
                }
            } catch (Exception e) {
                Crashlytics.logException(e);
                Log.e("LoginActivity", e.getMessage(), e);
            }
            return null;
        }
    }

    /**
     * Shows a progress dialog the user cannot cancel, sends the login and password in one IQ, and
     * on a reply that carries a phone number stores the phone and names and clears failed.
     */
    public class ActiveDirectoryRegistrationTask extends AsyncTask<Void, Void, Void> {

        private final String login;
        private final String password;
        private String phoneNumber;
        ProgressDialog dialog;
        /**
         * Starts as true, so any path that misses the success branch, including an exception,
         * keeps onPostExecute from opening the OTP step.
         */
        private boolean failed = true;

        ActiveDirectoryRegistrationTask(String login, String password) {
            this.login = login;
            this.password = password;
            dialog = new ProgressDialog(ADLoginActivity.this);
            dialog.setCancelable(false);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Resources are named in full here because the imported R is the support design
            // library's.
            dialog.setTitle(com.quarano.vega.R.string.authenticating);
            dialog.setMessage(getString(com.quarano.vega.R.string.active_directory_authentication_progress_message));
            dialog.show();
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                //Initialize anonymous connection
                AbstractXMPPConnection anonymousConnection = getVegaService().getConnectionFactory().getAnonymousConnection();
                //Send the authorization request to server
                ADOtpAuthorizationRequestIQ iq = ADOtpAuthorizationRequestIQ.getRequest(login, password);
                StanzaCollector collector = anonymousConnection.createStanzaCollectorAndSend(new StanzaIdFilter(iq), iq);
                Stanza stanza = collector.nextResultOrThrow();
                if (stanza instanceof ADOtpAuthorizationRequestIQ) {
                    //OK
                    phoneNumber = ((ADOtpAuthorizationRequestIQ) stanza).getPhone();
                    // A null or empty phone number counts as a failure, and the form shows the
                    // error about fetching the phone number instead.
                    if (phoneNumber != null && !phoneNumber.isEmpty()) {
                        SharedPreferences.Editor editor = sharedPreferences.edit();
                        editor.putString(PHONE_PARAM, phoneNumber);
                        editor.putString("myFirstName", ((ADOtpAuthorizationRequestIQ) stanza).getFirstName());
                        editor.putString("myLastName", ((ADOtpAuthorizationRequestIQ) stanza).getLastName());
                        editor.commit();
                        failed = false;
                    } else {
                        onError(getString(com.quarano.vega.R.string.ad_login_failed_fecth_phone_number));
                        failed = true;
                    }
                } else {
                    Log.e("LoginActivity", "Wrong stanza type received " + stanza);
                    onError(getString(com.quarano.vega.R.string.error_login_failed));
                    failed = true;
                }
            } catch (Exception e) {
                // Exceptions, including an error reply thrown by nextResultOrThrow, are mapped to
                // UI feedback by onError(Exception), which also sets failed.
                onError(e);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // Runs on the UI thread after doInBackground, so the dialog is dismissed on both
            // success and failure.
            dialog.dismiss();
            if (!failed) {
                // The stored random bytes are reused and no counter start is passed, so the OTP
                // countdown starts fresh.
                startOTPConfirmation(phoneNumber, readRandom(), null);
                setContentFragment(mOtpConfirmationFragment, R.id.container);
            }
        }

        /**
         * An SSL handshake failure, either directly or as the cause, and a connection failure each
         * restore the form and show a modal alert. A server error stanza is turned into a message
         * by ExceptionUtils, and anything else gets the generic login error. Any exception thrown
         * while reporting is logged, not rethrown.
         */
        private void onError(Exception e) {
            failed = true;
            try {
                Log.w(PhoneNumberLoginActivity.PhoneRegistrationTask.class.getName(), e.getMessage(), e);
                // The task is cleared only if it is still the current one, so a newer task started
                // meanwhile keeps its reference.
                if (mPhoneRegistrationTask == this) {
                    mPhoneRegistrationTask = null;
                }
                if (e instanceof SSLHandshakeException || e.getCause() instanceof SSLHandshakeException) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            setContentFragment(mActiveDirectoryRegistrationFragment, R.id.container);
                            // hide only makes the dialog invisible; onPostExecute still dismisses
                            // it afterwards.
                            dialog.hide();
                            new AlertDialog.Builder(ADLoginActivity.this)
                                    .setTitle(getString(com.quarano.vega.R.string.ssl_certificate_error))
                                    .setMessage(getString(com.quarano.vega.R.string.ssl_certificate_error_message))
                                    .setIcon(android.R.drawable.ic_dialog_alert)
                                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                        }
                                    })
                                    .show();
                        }
                    });
                } else if (e instanceof SmackException.ConnectionException) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            setContentFragment(mActiveDirectoryRegistrationFragment, R.id.container);
                            dialog.hide();
                            new AlertDialog.Builder(ADLoginActivity.this)
                                    .setTitle(getString(com.quarano.vega.R.string.connection_error))
                                    .setMessage(getString(com.quarano.vega.R.string.connection_error_message))
                                    .setIcon(android.R.drawable.ic_dialog_alert)
                                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                        }
                                    })
                                    .show();
                        }
                    });
                } else if (e instanceof XMPPException.XMPPErrorException) {
                    onError(ExceptionUtils.mapErrorStanza(((XMPPException.XMPPErrorException) e).getXMPPError(), ADLoginActivity.this.getApplicationContext()));
                } else {
                    onError(getString(com.quarano.vega.R.string.error_login_failed));
                }
            } catch (Exception ex) {
                Log.e("LoginActivity", ex.getMessage(), ex);
            }
        }

        /**
         * Runs on the UI thread because it is called from doInBackground. It puts the login form
         * back and shows the message there, and failures on either thread are only logged.
         */
        private void onError(final String errorMessage) {
            failed = true;
            try {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            setContentFragment(mActiveDirectoryRegistrationFragment, R.id.container);
                            mActiveDirectoryRegistrationFragment.showError(errorMessage);
                        } catch (Exception innerEx) {
                            Log.e("LoginActivity", innerEx.getMessage(), innerEx);
                        }
                    }
                });
            } catch (Exception ex) {
                Log.e("LoginActivity", ex.getMessage(), ex);
            }
        }

        @Override
        protected void onCancelled() {
            // AsyncTask calls onCancelled instead of onPostExecute, so the dialog must be dismissed
            // here too.
            dialog.dismiss();
            if (mPhoneRegistrationTask == this) {
                mPhoneRegistrationTask = null;
            }
        }
    }
}
