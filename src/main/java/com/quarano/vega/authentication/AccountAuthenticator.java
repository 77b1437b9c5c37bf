/*
 * Registers the app's single account with the Android account system and hands it back to callers.
 * addAccount and getAuthToken first check the caller's "app" option against a key rebuilt from
 * BuildConfig, then reply with a bundle holding an intent for the registration activity that
 * BuildConfig's strategy picks; AccountManager starts that intent. setAccount replaces every
 * account of the type with one new account and turns on contacts sync for it. getPassword reads
 * that account's password back, as plain text when the deprecated dbKey marker is present, else by
 * Base64-decoding and decrypting it.
 */
package com.quarano.vega.authentication;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.accounts.NetworkErrorException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.util.Base64;

import com.quarano.vega.BuildConfig;
import com.quarano.vega.encryption.PublicSecretMessageEncryptionProvider;
import com.quarano.vega.exceptions.KeyMissingException;
import com.quarano.vega.utils.BundleBuilder;
import com.quarano.vega.utils.ProtectionUtils;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SignatureException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

/**
 * This class is an implementation of AbstractAccountAuthenticator for
 * authenticating accounts in the com.quarano.vega domain.
 */
public class AccountAuthenticator extends AbstractAccountAuthenticator {
    public static final String RESOURCE = "resource";
    public static final String KEY_SEED = "seed";
    @Deprecated
    public static final String DB_KEY = "dbKey"; // deprecated, old password key
    public static final String DB_KEY_V2 = "dbKey2";
    /**
     * Key in the options bundle under which a caller must pass the app key that checkAppKey
     * compares.
     */
    public static final String KEY_APP_KEY = "app";

    private Context mContext;
    /**
     * Fetched once here and used by every method below, so each lookup and change runs against the
     * same AccountManager.
     */
    private AccountManager mAccountManager;

    public AccountAuthenticator(Context context) {
        super(context);
        mContext = context;
        mAccountManager = AccountManager.get(mContext);
    }

    /*
     * The user has requested to add a new account to the system.  We return an intent that will launch
     * our activity in order to seed the account.
     */
    @Override
    public Bundle addAccount(AccountAuthenticatorResponse response, String accountType, String authTokenType, String[] requiredFeatures, Bundle options) throws NetworkErrorException {
        // At most one account of the requested type may exist; a second add gets an error bundle
        // under KEY_ERROR_MESSAGE instead of an intent.
        if(mAccountManager.getAccountsByType(accountType).length>0) {
            return new BundleBuilder().addString(AccountManager.KEY_ERROR_MESSAGE, "Account already registered.").build();
        }
        if(!checkAppKey(options)) {
            return new BundleBuilder().addString(AccountManager.KEY_ERROR_MESSAGE, "invalid account type.").build();
        }

        // A null account tells getAuthenticationActivityBundle to leave the account name out of
        // the intent.
        return getAuthenticationActivityBundle(response, null, accountType, options);
    }

    /*
     * Called by AccountManager to obtain the authToken for the specified account.
     * Returns an intent that launches the registration activity, or an error
     * bundle if the token type or app key is invalid.
     */
    @Override
    public Bundle getAuthToken(AccountAuthenticatorResponse response, Account account, String authTokenType, Bundle options) throws NetworkErrorException {

        // The token type must equal the account's own type; on a mismatch the || short-circuits,
        // so the app key is not checked.
        if(!authTokenType.equals(account.type) || !checkAppKey(options)) {
            return new BundleBuilder().addString(AccountManager.KEY_ERROR_MESSAGE, "invalid authTokenType").build();
        }

        return getAuthenticationActivityBundle(response, account, account.type, options);
    }

    private boolean checkAppKey(Bundle options) {
        // The expected key is rebuilt from its two BuildConfig parts on each call. An options
        // bundle with no "app" entry gives null, which equals rejects.
        String appKey = new String(ProtectionUtils.compileProtection(BuildConfig.APPLICATION_KEY[0], BuildConfig.APPLICATION_KEY[1]));
        return appKey.equals(options.getString(KEY_APP_KEY));
    }

    private Bundle getAuthenticationActivityBundle(AccountAuthenticatorResponse response, Account account, String authTokenType, Bundle options) {
        Bundle reply = new Bundle();
        // Despite its name, the authTokenType parameter carries the account type, which is put in
        // the intent as KEY_ACCOUNT_TYPE.
        Intent intent = new Intent(mContext, BuildConfig.REGISTRATION_STRATEGY.getRegistrationActivityClass());
        // The response travels with the intent so the launched activity can report the outcome
        // back to AccountManager.
        intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);
        intent.putExtra(AccountManager.KEY_ACCOUNT_TYPE, authTokenType);
        if (account != null) {
            intent.putExtra(AccountManager.KEY_ACCOUNT_NAME, account.name);
        }

        // Returning KEY_INTENT instead of a result makes AccountManager start the activity itself.
        reply.putParcelable(AccountManager.KEY_INTENT, intent);
        return reply;
    }

    /**
     * Removes every account of the fixed type before adding one, so afterwards getAccount normally
     * finds only this one.
     */
    public void setAccount(String username, String password, Context context) {
        // first remove all older Accounts
        Account[] accounts = mAccountManager.getAccountsByType("account.vega.quarano.com");
        for(Account a : accounts) {
            // removeAccountExplicitly exists from API 22. Older releases use the asynchronous
            // removeAccount and wait for it, so an account with the same name can be added below.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                mAccountManager.removeAccountExplicitly(a);
            } else {
                try {
                    // getResult blocks until the removal has finished. A failure is printed and
                    // the loop moves on to the next account.
                    mAccountManager.removeAccount(a, null, null).getResult();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        Bundle bundle = new Bundle();

        Account account = new Account(username, "account.vega.quarano.com");
        // The user-data bundle is empty, so the new account has no dbKey entry and getPassword
        // will Base64-decode and decrypt its password.
        mAccountManager.addAccountExplicitly(account, password, bundle);
        // Marks the account as syncable for the contacts provider and lets it sync automatically.
        ContentResolver.setSyncAutomatically(account, ContactsContract.AUTHORITY, true);
        ContentResolver.setIsSyncable(account, ContactsContract.AUTHORITY, 1);
    }

    public boolean isAuthenticated() {
        return mAccountManager.getAccountsByType("account.vega.quarano.com").length > 0;
    }

    public AccountManager getAccountManager() {
        return mAccountManager;
    }

    /**
     * Returns the first account of the type, or null when none exists.
     */
    public Account getAccount() {
        Account[] accounts = mAccountManager.getAccountsByType("account.vega.quarano.com");
        if (accounts.length > 0) {
            return accounts[0];
        }
        return null;
    }

    /**
     * Returns the stored password, decrypting it with the given provider unless
     * the account still uses the deprecated plain dbKey.
     */
    public String getPassword(Account account, PublicSecretMessageEncryptionProvider eckA)  throws IOException, NoSuchAlgorithmException, InvalidKeyException, SignatureException, NoSuchPaddingException, BadPaddingException, KeyMissingException, KeyStoreException, IllegalBlockSizeException {
        if(mAccountManager.getUserData(account, DB_KEY)!=null) {//deprecated dbKey
            return mAccountManager.getPassword(account);
        }else {
            // The stored password is Base64 text with no line wraps; the provider decrypts the
            // decoded bytes, which are turned into a String with the platform's default charset.
            return new String(eckA.decryptKey(Base64.decode(mAccountManager.getPassword(account), Base64.NO_WRAP)));
        }
    }

    /**
     * Unused AccountManager callbacks return null, and the token label is just the type it was
     * given.
     */
    @Override
    public Bundle editProperties(AccountAuthenticatorResponse response, String accountType) { return null; }
    @Override
    public Bundle hasFeatures(AccountAuthenticatorResponse response, Account account, String[] features) throws NetworkErrorException { return null; }
    @Override
    public Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account,  Bundle options) throws NetworkErrorException { return null; }
    @Override
    public String getAuthTokenLabel(String authTokenType) { return authTokenType; }
    @Override
    public Bundle updateCredentials(AccountAuthenticatorResponse response, Account account, String authTokenType, Bundle options) throws NetworkErrorException { return null; }

}
