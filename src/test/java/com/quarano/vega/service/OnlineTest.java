package com.quarano.vega.service;

import android.content.Context;
import android.util.Base64;

import com.quarano.vega.MainActivity;
import com.quarano.vega.device.Device;
import com.quarano.vega.xmpp.ConnectionFactoryImpl;
import com.quarano.vega.xmpp.stanzas.SMSOTPAuthorizationConfirmationIQ;
import com.quarano.vega.xmpp.stanzas.SMSOtpAuthorizationRequestIQ;

import org.jivesoftware.smack.AbstractXMPPConnection;
import org.jivesoftware.smack.filter.StanzaIdFilter;
import org.jivesoftware.smack.sasl.SASLErrorException;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.roster.Roster;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.jxmpp.jid.BareJid;
import org.jxmpp.jid.impl.JidCreate;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.spongycastle.asn1.x500.X500Name;
import org.spongycastle.openssl.jcajce.JcaPEMWriter;
import org.spongycastle.operator.jcajce.JcaContentSignerBuilder;
import org.spongycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder;

import java.io.StringWriter;
import java.security.KeyPair;
import java.security.KeyPairGenerator;

import javax.crypto.Cipher;

import standin.server.Main;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** A second user is a scripted phone: the app's own connection code, driven without its screens. */
@RunWith(RobolectricTestRunner.class)
public class OnlineTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void boot() {
        Device.boot();
    }

    private static String codeSentTo(String phone) {
        String code = null;
        for (Main.Sms sms : Main.smsOutbox()) {
            if (sms.phone.endsWith(phone)) {
                code = sms.code;
            }
        }
        return code;
    }

    /** Registers a phone number through the sms-otp IQs; returns {jid, password}. */
    private String[] registerScripted(String phone) throws Exception {
        AbstractXMPPConnection anonymous = new ConnectionFactoryImpl(context).getAnonymousConnection();
        IQ request = SMSOtpAuthorizationRequestIQ.getRequest("+1" + phone);
        anonymous.createStanzaCollectorAndSend(new StanzaIdFilter(request), request).nextResultOrThrow();
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair keys = generator.generateKeyPair();
        StringWriter csr = new StringWriter();
        try (JcaPEMWriter pem = new JcaPEMWriter(csr)) {
            pem.writeObject(new JcaPKCS10CertificationRequestBuilder(new X500Name("CN=" + phone), keys.getPublic())
                    .build(new JcaContentSignerBuilder("SHA256withRSA").build(keys.getPrivate())));
        }
        IQ confirmation = SMSOTPAuthorizationConfirmationIQ.getRequest(
                SMSOTPAuthorizationConfirmationIQ.SMS_OTP_NAMESPACE, "+1" + phone, codeSentTo(phone), null, null, csr.toString());
        IQ reply = anonymous.createStanzaCollectorAndSend(new StanzaIdFilter(confirmation), confirmation).nextResultOrThrow();
        SMSOTPAuthorizationConfirmationIQ.SMSOTPConfirmationExtension otp = reply.getExtension("x", SMSOTPAuthorizationConfirmationIQ.OTP_EXTENSION_NAMESPACE);
        Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        rsa.init(Cipher.DECRYPT_MODE, keys.getPrivate());
        return new String[]{otp.getJid(), new String(rsa.doFinal(Base64.decode(otp.getPassword(), Base64.NO_WRAP)))};
    }

    @Test
    public void loggedInAccountIsShownOnlineToASecondUserAndAWrongPasswordIsRefused() throws Exception {
        Device alice = new Device().launch().act("tap login").act("type phoneEditText 5550002001")
                .act("tap register_phone_button").act("wait 3000");
        alice.act("type otp " + codeSentTo("5550002001")).act("wait 8000")
                .act("type first_name Alice").act("tap save").act("wait 6000");
        assertTrue(alice.top() instanceof MainActivity);

        String[] bob = registerScripted("5550002002");
        try {
            new ConnectionFactoryImpl(context).registrationLogin(bob[0], bob[1] + "x", "wrong", context);
            fail("a wrong password logged in");
        } catch (SASLErrorException expected) {
        }
        AbstractXMPPConnection connection = new ConnectionFactoryImpl(context).registrationLogin(bob[0], bob[1], "bob", context);
        connection.sendStanza(new Presence(Presence.Type.available));
        Roster roster = Roster.getInstanceFor(connection);
        BareJid aliceJid = JidCreate.bareFrom("545550002001@messenger.example");
        roster.createEntry(aliceJid, "Alice", null);
        long until = System.currentTimeMillis() + 10000;
        while (!roster.getPresence(aliceJid).isAvailable() && System.currentTimeMillis() < until) {
            Thread.sleep(200);
        }
        assertTrue(roster.getPresence(aliceJid).isAvailable());
    }
}
