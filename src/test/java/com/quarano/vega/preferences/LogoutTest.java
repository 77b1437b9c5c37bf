/*
 * Drives a registered device through logout and checks that it lands on the welcome screen with no
 * accounts and no local database. It then runs the connection diagnostics from the registration
 * screen and registers the same number again. The device is booted before the test, each UI step
 * goes through an act string, and within polls until its check holds or its time runs out.
 */
package com.quarano.vega.preferences;

import android.accounts.AccountManager;
import android.content.Context;
import android.widget.TextView;

import com.quarano.vega.BuildConfig;
import com.quarano.vega.MainActivity;
import com.quarano.vega.R;
import com.quarano.vega.device.Device;
import com.quarano.vega.device.Peer;
import com.quarano.vega.welcomescreen.WelcomeScreenActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class LogoutTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void boot() {
        Device.boot();
    }

    @Test
    public void logoutEndsAtTheWelcomeScreenWithNoAccountAndDiagnosticsThenFindTheServerButNotAMissingHost() throws Exception {
        Device alice = Device.registered("5551800021", "Alice");
        // the dialog's title says "Log out" too: its button is pressed
        alice.act("menu app_bar_settings").act("tap logout").act("tap Log out");
        // The wait gives the logout work time to finish before the account and database checks
        // run.
        alice.act("wait 2000");
        assertTrue(alice.top() instanceof WelcomeScreenActivity);
        // Zero accounts means logout removed the account from the platform's AccountManager, not
        // only from the app's own state.
        assertEquals(0, AccountManager.get(context).getAccounts().length);
        assertTrue(!context.getDatabasePath("vega.db").exists());

        // the registration screen offers the diagnostics on a long press
        alice.act("tap login").act("hold register_phone").act("tap OK").act("tap run");
        TextView output = alice.top().findViewById(R.id.output);
        // Either message ends the diagnostics run, so the poll stops on success or on failure, and
        // the asserts below then check each line.
        assertTrue(alice.within(40000, () -> output.getText().toString().contains("CALLING IS READY")
                || output.getText().toString().contains("Failed to establish")));
        String shown = output.getText().toString();
        // The whole output is passed as the assert message, so a failing check shows everything
        // the diagnostics printed.
        assertTrue(shown, shown.contains("Checking connection to " + BuildConfig.HOST_IP + ":443\nOK."));
        assertTrue(shown, shown.contains("Checking connection to chat.service.example:5282\n!!!ERROR!!!"));
        assertTrue(shown, shown.contains("User not registered"));

        // and the same number registers afresh; its name is still in the server's vCard
        alice.act("back").act("type phoneEditText 5551800021").act("tap register_phone_button").act("wait 3000");
        // The code is read from the peer side only after the wait, so the request for it has
        // reached the server.
        alice.act("type otp " + Peer.codeSentTo("5551800021"));
        assertTrue(alice.within(15000, () -> alice.top() instanceof MainActivity));
    }
}
