/*
 * Runs the SMS one-time-password confirmation step of registration: it sends the phone number,
 * code and a key request over the anonymous XMPP connection, then finishes the login inside the
 * reply listener. From the reply it derives a random seed and a local database key, stores the
 * returned private key, decrypts the account password with it, logs in as the user and saves the
 * re-encrypted credentials in the Android account. A second phase registers the push token,
 * fetches the avatar, blocking lists and MUC info, clears the roster and picks the next screen
 * from the user's vCard. Progress stages one to five are posted to the progress fragment on the UI
 * thread. A failed request, a non-confirmation reply or an exception in either phase goes through
 * onError, which returns to the confirmation fragment and stops the task through the callback.
 */
package com.quarano.vega.login;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.support.design.R;
import android.support.v4.app.ActivityCompat;
import android.util.Base64;

import com.quarano.vega.VegaService;
import com.quarano.vega.authentication.AccountAuthenticator;
import com.quarano.vega.encryption.KeccakProvider;
import com.quarano.vega.encryption.PublicSecretMessageEncryptionProvider;
import com.quarano.vega.encryption.libsignal.SignalProtocolStoreImpl;
import com.quarano.vega.fragment.login.OTPProgressFragment;
import com.quarano.vega.ui.exceptions.ExceptionConsumer;
import com.quarano.vega.utils.ExceptionUtils;
import com.quarano.vega.utils.NumberUtils;
import com.quarano.vega.utils.PhoneUtils;
import com.quarano.vega.utils.logging.Log;
import com.quarano.vega.xmpp.avatar.AvatarIq;
import com.quarano.vega.xmpp.stanzas.RemoveAllContactsIq;
import com.quarano.vega.xmpp.stanzas.SMSOTPAuthorizationConfirmationIQ;
import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.SignUpEvent;

import java.security.SecureRandom;
import java.util.Arrays;
import java.util.UUID;

import javax.crypto.Cipher;

import org.jivesoftware.smack.AbstractXMPPConnection;
import org.jivesoftware.smack.ExceptionCallback;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.StanzaListener;
import org.jivesoftware.smack.filter.StanzaIdFilter;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smackx.avatar.MetadataInfo;
import org.jivesoftware.smackx.avatar.UserAvatarManager;
import org.jivesoftware.smackx.vcardtemp.VCardManager;
import org.jivesoftware.smackx.vcardtemp.packet.VCard;
import org.jsoup.helper.StringUtil;
import org.whispersystems.libsignal.IdentityKeyPair;
import org.whispersystems.libsignal.state.SignedPreKeyRecord;

/**
 * Used for confirmation of user registration by providing received OTP code from SMS
 */

public class OTPConfirmationTask extends AsyncTask<Void, Void, Void> {

    /**
     * Log tag shared by every log call in this task.
     */
    private static final String LOGTAG = "LoginActivity";
    private final String mPhoneNumber;
    private final String mOTP;
    /**
     * Only link to the hosting screen: UI changes, the account authenticator and navigation are
     * all reached through it.
     */
    private OTPConfirmationTaskCallback otpConfirmationTaskCallback;
    /**
     * Caller-supplied bytes mixed into the digest that yields the seed and database key; the array
     * is stored as given, not copied.
     */
    private byte[] random;
    private VegaService vegaService;

    /**
     * Namespace placed on the confirmation request, passed through unchanged.
     */
    private String namespace;
    SignalProtocolStoreImpl signalProtocol = null;
    IdentityKeyPair identityKeyPair = null;
    SignedPreKeyRecord signedPreKeyRecord = null;
    /**
     * Only stores its arguments; nothing is checked here, so a null callback fails in onPreExecute
     * and a null service fails in doInBackground.
     */
    OTPConfirmationTask(String namespace, String phoneNumber, String OTP, byte[] random, VegaService vegaService,
                        OTPConfirmationTaskCallback otpConfirmationTaskCallback) {
        this.namespace = namespace;
        this.mPhoneNumber = phoneNumber;
        this.mOTP = OTP;
        this.random = random;
        this.vegaService = vegaService;
        this.otpConfirmationTaskCallback = otpConfirmationTaskCallback;
    }

    /**
     * Runs on the UI thread before doInBackground: creates the progress fragment only if the
     * callback has none, shows it in the container and marks stage one.
     */
    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        if (otpConfirmationTaskCallback.getmOTPProgressFragment() == null) {
            otpConfirmationTaskCallback.setmOTPProgressFragment(new OTPProgressFragment());
        }
        otpConfirmationTaskCallback.setContentFragment(otpConfirmationTaskCallback.getmOTPProgressFragment(), R.id.container);

        otpConfirmationTaskCallback.getmOTPProgressFragment().progress1();
    }

    /**
     * Only sends the request: the send call returns at once and the login continues in the
     * listener on a Smack thread, so returning null here does not mean registration is done.
     */
    @Override
    protected Void doInBackground(Void... params) {
        try {
            // The confirmation is sent before any user login, over the anonymous connection; user
            // credentials come only from the reply.
            AbstractXMPPConnection connection = vegaService.getConnectionFactory().getAnonymousConnection();

            // Key request carried by the confirmation; the reply's CSR extension returns the
            // private key with its id and metadata.
            SMSOTPAuthorizationConfirmationIQ.CSRExtension csrExtension = vegaService.getKeyManager().prepareMyPrivateKeyRequest(vegaService.getApplicationContext());

            // The phone number is normalized to E.164 form before it goes into the request.
            SMSOTPAuthorizationConfirmationIQ confirmation = SMSOTPAuthorizationConfirmationIQ.getRequest(namespace,
                    PhoneUtils.formatPhoneE164(mPhoneNumber), mOTP, csrExtension);

            // Replies are matched by stanza id only, so an error IQ with the same id also reaches
            // the listener; if nothing arrives within 20000 ms the exception callback runs
            // instead.
            connection.sendStanzaWithResponseCallback(confirmation, new StanzaIdFilter(confirmation),
                    new StanzaListener() {
                        @Override
                        public void processStanza(Stanza packet) throws SmackException.NotConnectedException, InterruptedException {
                            // Only a typed confirmation reply proceeds; anything else is reported
                            // in the else branch.
                            if (packet instanceof SMSOTPAuthorizationConfirmationIQ) {

                                // The listener runs off the UI thread, so each progress stage is
                                // posted to it.
                                otpConfirmationTaskCallback.getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        otpConfirmationTaskCallback.getmOTPProgressFragment().progress2();
                                    }
                                });

                                // Declared outside the try so the catch can disconnect a user
                                // connection that was already opened.
                                AbstractXMPPConnection userConnection = null;

                                try {

                                    // init random seed and local db key
                                    KeccakProvider keccakProvider = new KeccakProvider(512);
                                    // The digest mixes the current time, the caller's random bytes
                                    // and 1024 fresh SecureRandom bytes, so its output does not
                                    // rest on any one source.
                                    keccakProvider.update(NumberUtils.intTo4Bytes(System.currentTimeMillis()));
                                    keccakProvider.update(random);
                                    byte[] randomMaterial = new byte[1024];
                                    new SecureRandom().nextBytes(randomMaterial);
                                    keccakProvider.update(randomMaterial);
                                    // With the 512-bit digest, bytes 0 to 31 become the random
                                    // seed and bytes 32 to 63 the local database key; the two
                                    // ranges never overlap.
                                    byte[] inputBytes = keccakProvider.doFinal();
                                    byte[] seed = Arrays.copyOfRange(inputBytes, 0, 32);
                                    vegaService.getKeyManager().setRandomSeed(seed);
                                    byte[] dbKey2 = Arrays.copyOfRange(inputBytes, 32, 64);
                                    // The database key is stored Base64 without line breaks; the
                                    // raw bytes in dbKey2 are reused for the account data below.
                                    vegaService.getDbHelper().setDBKey(Base64.encodeToString(dbKey2, Base64.NO_WRAP));

                                    // The existing local database is deleted and a writable one
                                    // opened only after the new key has been set.
                                    vegaService.getDbHelper().delete();
                                    vegaService.getDbHelper().getWritableDatabase();


                                    //private key
                                    SMSOTPAuthorizationConfirmationIQ.CSRExtension csrX509Extension = (SMSOTPAuthorizationConfirmationIQ.CSRExtension)
                                            packet.getExtension("x", SMSOTPAuthorizationConfirmationIQ.CSR_EXTENSION_NAMESPACE);


                                    // Key id and metadata are persisted first, then the key body
                                    // under the same id from the reply.
                                    vegaService.getKeyManager().persistKeyId(csrX509Extension.getJid(), csrX509Extension.getId(), csrX509Extension.getCertificateType(),
                                            csrX509Extension.getActive());

                                    // Must come before the decryption below, which reads this
                                    // private key back from the key provider.
                                    vegaService.getKeyManager().storeMyPrivateKey(csrX509Extension.getId(), csrX509Extension.getBody());

                                    // decrypt the account password with the private key
                                    SMSOTPAuthorizationConfirmationIQ.SMSOTPConfirmationExtension smsotpConfirmationExtension = (SMSOTPAuthorizationConfirmationIQ.SMSOTPConfirmationExtension)
                                            packet.getExtension("x", SMSOTPAuthorizationConfirmationIQ.OTP_EXTENSION_NAMESPACE);

                                    // The server sends the account password Base64-encoded and
                                    // RSA-encrypted with PKCS#1 v1.5 padding.
                                    String encryptedPassword = smsotpConfirmationExtension.getPassword();
                                    Cipher rsaCipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
                                    rsaCipher.init(Cipher.DECRYPT_MODE, vegaService.getKeyManager().getKeyProvider().getMyPrivateKey());
                                    byte[] password = rsaCipher.doFinal(Base64.decode(encryptedPassword, Base64.NO_WRAP));

                                    // The decrypted bytes become a string in the platform default
                                    // charset; a fresh random UUID serves as the XMPP resource and
                                    // is saved to the account later.
                                    String passwordStr = new String(password);
                                    String resource = UUID.randomUUID().toString();
                                    // Logs in as the user with the decrypted password; from here
                                    // on a failure disconnects this connection in the catch.
                                    userConnection = vegaService.getConnectionFactory().registrationLogin(smsotpConfirmationExtension.getJid(), passwordStr, resource,
                                            otpConfirmationTaskCallback.getActivity());

                                    otpConfirmationTaskCallback.getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            otpConfirmationTaskCallback.getmOTPProgressFragment().progress3();
                                        }
                                    });

                                    // The plain password is re-encrypted with this provider before
                                    // it goes into the Android account, and the database key is
                                    // encrypted the same way.
                                    PublicSecretMessageEncryptionProvider secretMessageEncryptionProvider = vegaService.getPublicSecretMessageEncryptionProvider();
                                    byte[] bPassword = secretMessageEncryptionProvider.encryptKey(passwordStr.getBytes());
                                    encryptedPassword = Base64.encodeToString(bPassword, Base64.NO_WRAP);

                                    AccountAuthenticator accountAuthenticator = otpConfirmationTaskCallback.getAccountAuthenticator();
                                    accountAuthenticator.setAccount(smsotpConfirmationExtension.getJid(), encryptedPassword, otpConfirmationTaskCallback.getActivity());
                                    Account account = accountAuthenticator.getAccount();
                                    AccountManager am = accountAuthenticator.getAccountManager();
                                    // Account user data: the seed as hex, the resource as is, and
                                    // the database key encrypted and Base64-encoded, under the
                                    // keys seed, resource and dbKey2.
                                    am.setUserData(account, "seed", NumberUtils.bytesToHex(seed));
                                    am.setUserData(account, "resource", resource);
                                    am.setUserData(account, "dbKey2",
                                            Base64.encodeToString(secretMessageEncryptionProvider.encryptKey(dbKey2), Base64.NO_WRAP));
                                } catch (Exception e) {
                                    Log.i(LOGTAG, e.getMessage(), e);
                                    Crashlytics.getInstance().core.logException(e);
                                    if (userConnection != null) {
                                        userConnection.disconnect();
                                    }
                                    onError(otpConfirmationTaskCallback.getActivity().getString(com.quarano.vega.R.string.error_login_failed), e.getClass().getName());
                                    // The return is required: none of the later steps may run
                                    // after a failed login.
                                    return;
                                }

                                otpConfirmationTaskCallback.getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        otpConfirmationTaskCallback.getmOTPProgressFragment().progress4();
                                    }
                                });

                                // Second phase: failures here show a message mapped from the
                                // exception instead of the generic login-failed text.
                                try {
                                    vegaService.getConnectionFactory().sendPushToken(userConnection, otpConfirmationTaskCallback.getActivity());

                                    final String userJid = vegaService.getConnectionFactory().getUserJid();
                                    // Loaded now but read only at the end, to choose the next
                                    // screen.
                                    VCard myVCard = VCardManager.getInstanceFor(userConnection).loadVCard();

                                    // The avatar URL comes from published metadata when present;
                                    // otherwise an AvatarIq asks for it asynchronously, and a
                                    // failure there is only logged and never fails the login.
                                    MetadataInfo metadataInfo = UserAvatarManager.fetchMetadataInfo(userConnection, null);
                                    if (metadataInfo != null) {
                                        vegaService.getRosterRepository().updateContactAvatar(userJid, metadataInfo.getUrl(), true);
                                    } else {
                                        AvatarIq getAvatarUrlRequest = AvatarIq.fetchRequest(userJid);
                                        userConnection.sendIqWithResponseCallback(getAvatarUrlRequest, new StanzaListener() {
                                            @Override
                                            public void processStanza(Stanza avatarPacket) throws SmackException.NotConnectedException, InterruptedException {
                                                if (avatarPacket instanceof AvatarIq) {
                                                    try {
                                                        vegaService.getRosterRepository().updateContactAvatar(userJid, ((AvatarIq) avatarPacket).getUrl(), true);
                                                    } catch (Exception e) {
                                                        Log.e(LOGTAG, e.getMessage(), e);
                                                    }
                                                }
                                            }
                                        });
                                    }

                                    otpConfirmationTaskCallback.getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            otpConfirmationTaskCallback.getmOTPProgressFragment().progress5();
                                        }
                                    });


                                    // Blocking lists are fetched and the user marked as logged in
                                    // before the roster is cleared.
                                    vegaService.getRosterRepository().fetchBlockingLists(userConnection);
                                    otpConfirmationTaskCallback.markAsLoggedIn();


                                    // Make sure that there are no contacts left.
                                    // This removes all contacts from the roster (even synchronized externally)
                                    RemoveAllContactsIq removeAllContactsIq = new RemoveAllContactsIq();
                                    // nextResult blocks until the server answers or the collector
                                    // times out, so the roster removal is settled before MUC info
                                    // is loaded.
                                    userConnection.createStanzaCollectorAndSend(removeAllContactsIq).nextResult();
                                    vegaService.getMessengerService().loadMUCInfo(otpConfirmationTaskCallback.getActivity(), userConnection);

                                    // The callback receives the connection while it is still open;
                                    // it is disconnected only afterwards.
                                    otpConfirmationTaskCallback.onRegistrationFinished(userConnection);
                                    userConnection.disconnect();

                                    // Contact sync runs only with READ_CONTACTS granted; its
                                    // errors are logged and do not fail registration.
                                    if (ActivityCompat.checkSelfPermission(otpConfirmationTaskCallback.getActivity(), android.Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
                                        vegaService.getRosterRepository().syncContactsBackground(otpConfirmationTaskCallback.getActivity(), new ExceptionConsumer() {
                                            @Override
                                            public void accept(Exception e) {
                                                Log.e(LOGTAG, e.getMessage(), e);
                                            }
                                        }, true);
                                    }

                                    // The successful sign-up event is logged after the roster, MUC
                                    // and contact steps, before the next screen is chosen.
                                    Answers.getInstance().logSignUp(new SignUpEvent()
                                            .putMethod("OTPv1").putSuccess(true));

                                    // The setup screen opens only when both names are missing; a
                                    // vCard with just one name counts as complete and its fields
                                    // are copied to preferences.
                                    if (myVCard.getFirstName() == null && myVCard.getLastName() == null) {
                                        otpConfirmationTaskCallback.showUserInfoSetupFragment();
                                    } else {
                                        // commit writes synchronously, so the profile is saved
                                        // before the main screen opens.
                                        SharedPreferences.Editor sharedPrefsEditor = PreferenceManager.getDefaultSharedPreferences(otpConfirmationTaskCallback.getActivity())
                                                .edit();
                                        sharedPrefsEditor.putString("myFirstName", myVCard.getFirstName());
                                        sharedPrefsEditor.putString("myLastName", myVCard.getLastName());
                                        sharedPrefsEditor.putString("myBirthday", myVCard.getField("BDAY"));
                                        sharedPrefsEditor.putString("myGender", myVCard.getField("GENDER"));
                                        sharedPrefsEditor.putString("myWorkAddressGeo", myVCard.getField("GEO"));
                                        sharedPrefsEditor.putString("myWorkAddress", myVCard.getAddressFieldWork("STREET"));
                                        sharedPrefsEditor.putString("myIndustry", myVCard.getField("X-VEGA-INDUSTRY"));
                                        sharedPrefsEditor.putString("mySubIndustry", myVCard.getField("X-VEGA-SUB-INDUSTRY"));
                                        sharedPrefsEditor.putString("myCompany", myVCard.getOrganization());
                                        sharedPrefsEditor.putString("myStatus", myVCard.getField("X-VEGA-STATUS"));
                                        sharedPrefsEditor.commit();

                                        otpConfirmationTaskCallback.showMainScreen();
                                    }

                                    // Default status values are initialized before the current
                                    // status is read.
                                    vegaService.getUserStatusRepository().initDefaultValues(vegaService.getApplicationContext());
                                    String status = vegaService.getConnectionFactory().getUserStatus();

                                    // isBlank treats null, empty and whitespace-only alike, so a
                                    // status of " " is also replaced by the default message.
                                    if (StringUtil.isBlank(status)) {
                                        vegaService.getConnectionFactory().setStatus(vegaService.getApplicationContext(),
                                                vegaService.getApplicationContext().getString(com.quarano.vega.R.string.default_status_message));
                                    }
                                } catch (Exception e) {
                                    Log.e(LOGTAG, e.getMessage(), e);
                                    Crashlytics.getInstance().core.logException(e);
                                    if (userConnection.isConnected()) {
                                        userConnection.disconnect();
                                    }
                                    onError(ExceptionUtils.mapExceptionToMessage(e, otpConfirmationTaskCallback.getActivity()), e.getClass().getName());
                                    return;
                                }


                            } else {
                                Log.e(LOGTAG, "Wrong type of stanza received. Expected VegaAuthorizationConfirmationIQ, got:" + packet.getClass().getName());

                                // A message mapped from the error stanza is shown when one exists;
                                // otherwise the generic unknown-error text is used.
                                String errorMessage = ExceptionUtils.mapErrorStanza(packet, otpConfirmationTaskCallback.getActivity());
                                if (errorMessage != null) {
                                    onError(errorMessage, packet.getClass().getName());
                                } else {
                                    onError(otpConfirmationTaskCallback.getActivity().getString(com.quarano.vega.R.string.error_unknown),
                                            packet.getClass().getName());
                                }

                            }
                        }
                    },
                    new ExceptionCallback() {
                        @Override
                        public void processException(Exception e) {
                            // Runs when sending fails or when no reply arrives within the 20000 ms
                            // timeout.
                            Log.d(LOGTAG, e.getMessage(), e);
                            onError(ExceptionUtils.mapExceptionToMessage(e, otpConfirmationTaskCallback.getActivity()), e.getClass().getName());
                        }
                    }, 20000L);
        } catch (Exception e) {
            // Errors while building or sending the request, before any reply, end here.
            Log.d(LOGTAG, e.getMessage(), e);
            Crashlytics.getInstance().core.logException(e);
            onError(ExceptionUtils.mapExceptionToMessage(e, otpConfirmationTaskCallback.getActivity()), e.getClass().getName());
        }

        return null;
    }

    /**
     * Logs a failed sign-up with the exception or stanza class name as error type, puts the
     * confirmation fragment back, shows the message on the UI thread and stops the task. Its own
     * exceptions are only logged, so it never throws into the listener or callback that called it.
     */
    private void onError(final String error, String errorType) {
        try {
            Answers.getInstance().logSignUp(new SignUpEvent()
                    .putMethod("OTPv1").putCustomAttribute("error", errorType).putSuccess(false));

            otpConfirmationTaskCallback.setContentFragment(otpConfirmationTaskCallback.getmOtpConfirmationFragment(), R.id.container);
            otpConfirmationTaskCallback.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    otpConfirmationTaskCallback.getmOtpConfirmationFragment().showError(error);
                }
            });

            otpConfirmationTaskCallback.stopOTPConfirmationTask();
        } catch (Exception e) {
            Log.e(LOGTAG, e.getMessage(), e);
        }
    }


    /**
     * Cancellation stops the task through the callback the same way as an error, but shows no
     * message.
     */
    @Override
    protected void onCancelled() {
        otpConfirmationTaskCallback.stopOTPConfirmationTask();
    }


}
