package com.quarano.vega.device;

import android.content.Context;
import android.util.Base64;

import com.quarano.vega.xmpp.ConnectionFactoryImpl;
import com.quarano.vega.xmpp.stanzas.SMSOTPAuthorizationConfirmationIQ;
import com.quarano.vega.xmpp.stanzas.SMSOtpAuthorizationRequestIQ;

import org.jivesoftware.smack.AbstractXMPPConnection;
import org.jivesoftware.smack.filter.StanzaIdFilter;
import org.jivesoftware.smack.packet.IQ;
import org.spongycastle.asn1.x500.X500Name;
import org.spongycastle.openssl.jcajce.JcaPEMWriter;
import org.spongycastle.operator.jcajce.JcaContentSignerBuilder;
import org.spongycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder;

import java.io.StringWriter;
import java.security.KeyPair;
import java.security.KeyPairGenerator;

import javax.crypto.Cipher;

import standin.server.Main;

/** A second phone, scripted: registers through the sms-otp IQs with the app's own connection code, without screens. */
public class Peer {
    public final String jid;
    public final String password;
    /** The key pair whose public key the server's CA certified. */
    public final KeyPair keys;

    private Peer(String jid, String password, KeyPair keys) {
        this.jid = jid;
        this.password = password;
        this.keys = keys;
    }

    /** The last code the server's SMS outbox sent to a number ending in phone. */
    public static String codeSentTo(String phone) {
        String code = null;
        for (Main.Sms sms : Main.smsOutbox()) {
            if (sms.phone.endsWith(phone)) {
                code = sms.code;
            }
        }
        return code;
    }

    /** Registers +1 phone. */
    public static Peer register(Context context, String phone) throws Exception {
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
        anonymous.disconnect();
        SMSOTPAuthorizationConfirmationIQ.SMSOTPConfirmationExtension otp = reply.getExtension("x", SMSOTPAuthorizationConfirmationIQ.OTP_EXTENSION_NAMESPACE);
        Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        rsa.init(Cipher.DECRYPT_MODE, keys.getPrivate());
        return new Peer(otp.getJid(), new String(rsa.doFinal(Base64.decode(otp.getPassword(), Base64.NO_WRAP))), keys);
    }

    /** Logs in with the app's connection code, resource given. */
    public AbstractXMPPConnection login(Context context, String resource) throws Exception {
        AbstractXMPPConnection connection = new ConnectionFactoryImpl(context).registrationLogin(jid, password, resource, context);
        // the app's code named this second phone's own user "You" in a static map that the app under test shares: not its name there
        ((java.util.Map<?, ?>) org.robolectric.util.ReflectionHelpers.getStaticField(com.quarano.vega.roster.RosterRepositoryImpl.class, "namesMap")).remove(jid);
        return connection;
    }
}
