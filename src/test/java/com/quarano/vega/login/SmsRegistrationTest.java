/*
 * Robolectric tests of phone-number registration. askForCode walks a fresh device from launch to
 * the code request, codeSentTo reads the code from the server's SMS outbox, and the tests type
 * that code or a different one into the otp field. The right code must leave one account, an
 * authenticated connection and a device certificate that verifies against the CA in the app's
 * truststore. A wrong code must leave no account and an error on the otp field.
 */
package com.quarano.vega.login;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.widget.EditText;

import com.quarano.vega.R;
import com.quarano.vega.VegaActivity;
import com.quarano.vega.device.Device;
import com.quarano.vega.profile.RegisteringProfileActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Collections;

import standin.server.Main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SmsRegistrationTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void boot() {
        Device.boot();
    }

    private static Device askForCode(String phone) throws Exception {
        // The fixed wait after the tap gives the request time to reach the server before the
        // outbox is read.
        return new Device().launch().act("tap login").act("type phoneEditText " + phone)
                .act("tap register_phone_button").act("wait 3000");
    }

    private static String codeSentTo(String phone) {
        String code = null;
        // Every matching SMS overwrites code, so the newest one to that number wins, and the
        // result is null if none was sent; endsWith also matches a longer stored number that ends
        // with these digits.
        for (Main.Sms sms : Main.smsOutbox()) {
            if (sms.phone.endsWith(phone)) {
                code = sms.code;
            }
        }
        return code;
    }

    private Account[] accounts() {
        return AccountManager.get(context).getAccountsByType("account.vega.quarano.com");
    }

    @Test
    public void rightCodeGivesAccountCertificateSignedByTheServerAndLogin() throws Exception {
        Device phone = askForCode("5550001001").act("type otp " + codeSentTo("5550001001")).act("wait 8000");

        assertEquals(1, accounts().length);
        assertEquals("545550001001@messenger.example", accounts()[0].name);
        assertTrue(phone.top() instanceof RegisteringProfileActivity);
        assertTrue(((VegaActivity) phone.top()).vegaService.getConnectionFactory().isAuthenticatedConnectionOpen());

        KeyStore trust = KeyStore.getInstance("PKCS12");
        try (InputStream in = context.getResources().openRawResource(R.raw.truststore)) {
            trust.load(in, "TRUSTSTORE_PASSWORD".toCharArray());
        }
        // The CA is taken to be the certificate under the truststore's first alias.
        X509Certificate ca = (X509Certificate) trust.getCertificate(trust.aliases().nextElement());
        KeyStore device = KeyStore.getInstance("AndroidKeyStore");
        device.load(null);
        int signed = 0;
        for (String alias : Collections.list(device.aliases())) {
            Certificate certificate = device.getCertificate(alias);
            // Only certificates whose subject names the new account are checked; verify throws if
            // the signature does not match the CA key, which fails the test, so signed counts only
            // verified certificates.
            if (certificate instanceof X509Certificate
                    && ((X509Certificate) certificate).getSubjectX500Principal().getName().contains("545550001001@messenger.example")) {
                certificate.verify(ca.getPublicKey());
                signed++;
            }
        }
        assertTrue(signed > 0);
    }

    @Test
    public void wrongCodeShowsTheOtpErrorAndStoresNoAccount() throws Exception {
        Device phone = askForCode("5550001002");
        // Picks a code that always differs from the sent one: if the server sent 000000 the test
        // types 111111, otherwise it types 000000.
        String wrong = "000000".equals(codeSentTo("5550001002")) ? "111111" : "000000";
        phone.act("type otp " + wrong).act("wait 5000");

        assertEquals(0, accounts().length);
        EditText otp = phone.top().findViewById(R.id.otp);
        assertEquals(context.getString(R.string.otp_verify_error), String.valueOf(otp.getError()));
    }
}
