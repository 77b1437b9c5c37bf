/*
 * Robolectric tests of account registration on a booted Device. One test calls the
 * AccountAuthenticator directly and checks that an addAccount request is refused both before and
 * after an account of the app's type exists. The other drives the Active Directory login screen
 * with a wrong password and checks that no account is created and the login field shows the error.
 */
package com.quarano.vega.authentication;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;

import com.quarano.vega.R;
import com.quarano.vega.device.Device;
import com.quarano.vega.login.ADLoginActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class AccountAuthenticatorTest {
    private static final String TYPE = "account.vega.quarano.com";
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void boot() {
        Device.boot();
    }

    @Test
    public void refusesARequestWithoutTheAppKeyAndASecondAccount() throws Exception {
        AccountAuthenticator authenticator = new AccountAuthenticator(context);
        // With a null response and an empty options bundle, the reply must carry an error message
        // and no intent, so no login screen is offered.
        Bundle reply = authenticator.addAccount(null, TYPE, null, null, new Bundle());
        assertNotNull(reply.getString(AccountManager.KEY_ERROR_MESSAGE));
        assertNull(reply.getParcelable(AccountManager.KEY_INTENT));

        // Once an account of this type exists, the same request is refused with this fixed
        // message.
        AccountManager.get(context).addAccountExplicitly(new Account("545550000000@messenger.example", TYPE), "secret", null);
        reply = authenticator.addAccount(null, TYPE, null, null, new Bundle());
        assertEquals("Account already registered.", reply.getString(AccountManager.KEY_ERROR_MESSAGE));
    }

    @Test
    public void activeDirectoryRefusesAWrongPassword() throws Exception {
        // The "wait 4000" step gives the login attempt time to finish before the assertions run.
        Device phone = new Device().open(new Intent(context, ADLoginActivity.class))
                .act("type login jdoe").act("type password wrong-password").act("tap register_phone_button").act("wait 4000");

        assertEquals(0, AccountManager.get(context).getAccountsByType(TYPE).length);
        EditText login = phone.top().findViewById(R.id.login);
        // String.valueOf turns a missing error into the text "null", so the assertion fails rather
        // than throwing.
        assertEquals(context.getString(R.string.ad_invalid_user), String.valueOf(login.getError()));
    }
}
