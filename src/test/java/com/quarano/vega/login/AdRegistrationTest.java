package com.quarano.vega.login;

import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.quarano.vega.R;
import com.quarano.vega.VegaActivity;
import com.quarano.vega.device.Device;
import com.quarano.vega.device.Peer;
import com.quarano.vega.profile.RegisteringProfileActivity;

import org.jivesoftware.smackx.vcardtemp.VCardManager;
import org.jivesoftware.smackx.vcardtemp.packet.VCard;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import standin.server.Main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Active Directory registration. BuildConfig picks the SMS strategy in tests; the directory one is
 * reached by opening its activity, as the AD build's welcome screen does.
 */
@RunWith(RobolectricTestRunner.class)
public class AdRegistrationTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void boot() {
        Device.boot();
    }

    private int accounts() {
        return AccountManager.get(context).getAccountsByType("account.vega.quarano.com").length;
    }

    private static long smsTo(String phone) {
        return Main.smsOutbox().stream().filter(sms -> sms.phone.endsWith(phone)).count();
    }

    /** The SMS count to the directory user's phone once it reaches expected, or after ten seconds. */
    private static long smsAfter(Device phone, long expected) throws InterruptedException {
        for (int i = 0; i < 40 && smsTo("5550500201") < expected; i++) {
            phone.act("wait 250");
        }
        return smsTo("5550500201");
    }

    @Test
    public void directoryLoginRegistersWithTheResentCodeAndNamesTheVCardAndAWrongPasswordIsRefused() throws Exception {
        Device phone = new Device().open(new Intent(context, ADLoginActivity.class));
        phone.act("type login mlee").act("type password wrong").act("tap register_phone_button");
        EditText login = phone.top().findViewById(R.id.login);
        for (int i = 0; i < 40 && login.getError() == null; i++) {
            phone.act("wait 250");
        }
        assertEquals(context.getString(R.string.ad_invalid_user), String.valueOf(login.getError()));
        assertEquals(0, smsTo("5550500201"));

        phone.act("type password Summer55505").act("tap register_phone_button");
        assertEquals(1, smsAfter(phone, 1));
        phone.act("wait 1500");

        // once the countdown has run out, the code is sent again (ad:resend-sms) and only the new one counts
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(3));
        phone.act("tap resend_sms_code");
        // this build's strategy may edit the phone, so it first asks whether to resend to the same number
        if (ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing()) {
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        }
        assertEquals(2, smsAfter(phone, 2));

        phone.act("type otp " + Peer.codeSentTo("5550500201")).act("wait 8000");
        assertEquals(1, accounts());
        assertEquals("15550500201@messenger.example", AccountManager.get(context).getAccountsByType("account.vega.quarano.com")[0].name);
        assertTrue(phone.top() instanceof RegisteringProfileActivity);
        VCard vCard = VCardManager.getInstanceFor(((VegaActivity) phone.top()).vegaService.getConnectionFactory()
                .getOrOpenAuthenticatedConnection()).loadVCard();
        assertEquals("Mia", vCard.getFirstName());
        assertEquals("Lee", vCard.getLastName());
    }
}
