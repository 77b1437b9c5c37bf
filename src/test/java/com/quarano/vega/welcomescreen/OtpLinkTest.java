/*
 * Checks the OTP link flow. A phone number is entered and registration started, and then the link
 * carrying the code Peer.codeSentTo reports for that number is opened. That must create one Vega
 * account and leave RegisteringProfileActivity on top. Opening a link again afterwards must lead
 * to MainActivity.
 */
package com.quarano.vega.welcomescreen;

import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.quarano.vega.MainActivity;
import com.quarano.vega.device.Device;
import com.quarano.vega.device.Peer;
import com.quarano.vega.profile.RegisteringProfileActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class OtpLinkTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void boot() {
        Device.boot();
    }

    private static Intent link(String code) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse("https://vega.quarano.com/otp/" + code));
    }

    @Test
    public void otpLinkConfirmsAWaitingRegistrationAndWithAnAccountOpensTheMainScreen() throws Exception {
        // The 3 s wait lets registration reach the point where it waits for the code.
        Device phone = new Device().launch().act("tap login").act("type phoneEditText 5550500501")
                .act("tap register_phone_button").act("wait 3000");

        // the link in the SMS, tapped while registration waits for the code
        phone.open(link(Peer.codeSentTo("5550500501"))).act("wait 8000");
        // Exactly one account of the app's type must exist after the link is opened.
        assertEquals(1, AccountManager.get(context).getAccountsByType("account.vega.quarano.com").length);
        assertTrue(phone.top() instanceof RegisteringProfileActivity);

        // tapped again once registered: the code was used, the main screen opens
        phone.open(link("123456")).act("wait 3000");
        assertTrue(phone.top() instanceof MainActivity);
    }
}
