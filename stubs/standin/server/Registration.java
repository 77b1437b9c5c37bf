// Stands in for the app's own XMPP server (not available): registration by SMS one-time code or
// Active Directory login, the test CA that signs the CSR sent with the code, and the
// urn:vega:iq:certificates lookup of the certificates it issued.
package standin.server;

import org.spongycastle.asn1.x500.X500Name;
import org.spongycastle.asn1.x509.BasicConstraints;
import org.spongycastle.asn1.x509.Extension;
import org.spongycastle.asn1.x509.GeneralName;
import org.spongycastle.asn1.x509.GeneralNames;
import org.spongycastle.asn1.x509.KeyUsage;
import org.spongycastle.cert.X509v3CertificateBuilder;
import org.spongycastle.cert.jcajce.JcaX509CertificateConverter;
import org.spongycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.spongycastle.openssl.PEMParser;
import org.spongycastle.openssl.jcajce.JcaPEMWriter;
import org.spongycastle.operator.jcajce.JcaContentSignerBuilder;
import org.spongycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.spongycastle.pkcs.PKCS10CertificationRequest;
import org.spongycastle.pkcs.jcajce.JcaPKCS10CertificationRequest;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.io.StringWriter;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;

final class Registration {
    static final String NS = "vega:iq:registration:";
    static final String OTP_NS = NS + "sms-otp:otp";
    static final String CSR_NS = NS + "csr";
    static final String ERRORS = NS + "error";
    static final String CERTS = "urn:vega:iq:certificates";
    private static final long OTP_LIFETIME = 10 * 60 * 1000;
    private static final int OTP_TRIES = 5;

    /** A code sent to a phone; viaAd marks one sent after an AD login. */
    private static final class Otp {
        final String code;
        final long expires = System.currentTimeMillis() + OTP_LIFETIME;
        final boolean viaAd;
        int tries;

        Otp(String code, boolean viaAd) {
            this.code = code;
            this.viaAd = viaAd;
        }
    }

    Server server;
    private final PrivateKey caKey;
    private final X509Certificate caCert;
    /** login to {password, phone, firstName, lastName}. */
    private final Map<String, String[]> adUsers = new HashMap<>();
    private final Map<String, Otp> otps = new HashMap<>();
    private final SecureRandom random = new SecureRandom();

    Registration(PrivateKey caKey, X509Certificate caCert, InputStream adUserTable) throws Exception {
        this.caKey = caKey;
        this.caCert = caCert;
        if (adUserTable != null) {
            try (BufferedReader r = new BufferedReader(new InputStreamReader(adUserTable, StandardCharsets.UTF_8))) {
                for (String line; (line = r.readLine()) != null; ) {
                    String[] f = line.trim().split(":", -1);
                    if (!line.startsWith("#") && f.length >= 3) {
                        adUsers.put(f[0], new String[]{f[1], f[2], f.length > 3 ? f[3] : "", f.length > 4 ? f[4] : ""});
                    }
                }
            }
        }
    }

    /** Handles registration and certificate IQs; false for any other namespace. */
    boolean handle(Session s, Element iq, Element q) {
        switch (q.ns) {
            case NS + "sms-otp:request" -> {
                String phone = q.childText("phone");
                if (phone == null || digits(phone).isEmpty()) {
                    server.error(s, iq, "modify", "bad-request", null);
                    return true;
                }
                sendCode(digits(phone), false);
                server.reply(s, iq, new Element("query", q.ns).add("status", "ok"));
            }
            case NS + "sms-otp:confirmation", NS + "ad:confirmation" -> confirm(s, iq, q);
            case NS + "ad:authenticate" -> {
                String[] user = adUsers.get(q.childText("login"));
                if (user == null || !user[0].equals(q.childText("password"))) {
                    server.error(s, iq, "auth", "not-authorized", new Element("invalid-user", ERRORS));
                    return true;
                }
                sendCode(digits(user[1]), true);
                server.reply(s, iq, new Element("query", q.ns).add("phone", user[1]).add("firstName", user[2]).add("lastName", user[3]));
            }
            case NS + "ad:resend-sms" -> {
                String[] user = adUsers.get(q.childText("login"));
                String phone = q.childText("phone");
                if (user == null || phone == null || !digits(user[1]).equals(digits(phone))) {
                    server.error(s, iq, "auth", "not-authorized", new Element("invalid-user", ERRORS));
                    return true;
                }
                sendCode(digits(phone), true);
                server.reply(s, iq, new Element("query", q.ns).add("login", q.childText("login")).add("phone", phone));
            }
            case CERTS -> certificates(s, iq, q);
            default -> {
                return false;
            }
        }
        return true;
    }

    static String digits(String phone) {
        return phone.replaceAll("[^0-9]", "");
    }

    private void sendCode(String digits, boolean viaAd) {
        String code = String.format("%06d", random.nextInt(1000000));
        otps.put(digits, new Otp(code, viaAd));
        // The code is only printed and kept in Main's SMS outbox, where tests read it back; no
        // text message goes to the phone, unlike the app's own server, which sends the code by
        // SMS.
        Main.sms("+" + digits, "Your Vega code is " + code, code);
    }

    /**
     * Checks the code, creates (or re-keys) the account, signs the CSR with the CA and returns the
     * JID, the password encrypted to the CSR's key and the issued certificate.
     */
    private void confirm(Session s, Element iq, Element q) {
        Element otpX = q.child("x", OTP_NS);
        Element csrX = q.child("x", CSR_NS);
        String phone = otpX == null || otpX.childText("phone") == null ? "" : digits(otpX.childText("phone"));
        Otp otp = otps.get(phone);
        String failure = null;
        if (otp == null || otp.viaAd != q.ns.endsWith("ad:confirmation")) {
            failure = "otp-not-found";
        } else if (System.currentTimeMillis() > otp.expires) {
            failure = "otp-expired";
            otps.remove(phone);
        } else if (!otp.code.equals(otpX.childText("code"))) {
            failure = ++otp.tries >= OTP_TRIES ? "otp-blocked" : "otp-invalid";
            if (otp.tries >= OTP_TRIES) {
                otps.remove(phone);
            }
        }
        if (failure != null) {
            server.error(s, iq, "auth", "not-authorized", new Element(failure, ERRORS));
            return;
        }
        if (csrX == null || csrX.childText("csr") == null) {
            server.error(s, iq, "modify", "bad-request", null);
            return;
        }
        try {
            PKCS10CertificationRequest csr = parseCsr(csrX.childText("csr"));
            otps.remove(phone);
            Server.Account a = server.register(phone);
            String id = csrX.childText("id") != null ? csrX.childText("id") : server.token(16);
            String pem = sign(csr, a, id);
            Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            rsa.init(Cipher.ENCRYPT_MODE, new JcaPKCS10CertificationRequest(csr).getPublicKey());
            String password = Base64.getEncoder().encodeToString(rsa.doFinal(a.password.getBytes(StandardCharsets.UTF_8)));
            server.reply(s, iq, new Element("query", q.ns)
                    .add(new Element("x", OTP_NS).add("jid", a.bare()).add("password", password))
                    .add(certificate(new Element("x", CSR_NS), id, a.bare(), pem, true)));
        } catch (Exception e) {
            server.debug("CSR rejected: " + e);
            server.error(s, iq, "modify", "bad-request", null);
        }
    }

    private PKCS10CertificationRequest parseCsr(String pemText) throws Exception {
        try (PEMParser parser = new PEMParser(new StringReader(pemText))) {
            PKCS10CertificationRequest csr = (PKCS10CertificationRequest) parser.readObject();
            if (!csr.isSignatureValid(new JcaContentVerifierProviderBuilder().build(csr.getSubjectPublicKeyInfo()))) {
                throw new IllegalArgumentException("CSR signature does not verify");
            }
            return csr;
        }
    }

    /** Issues the user's certificate for the CSR's key and makes it the active one. */
    private String sign(PKCS10CertificationRequest csr, Server.Account a, String id) throws Exception {
        X509Certificate cert = issue(new JcaPKCS10CertificationRequest(csr).getPublicKey(), a.bare(), null);
        StringWriter sw = new StringWriter();
        try (JcaPEMWriter w = new JcaPEMWriter(sw)) {
            w.writeObject(cert);
        }
        a.certs.remove(id);
        a.certs.put(id, sw.toString().trim());
        return a.certs.get(id);
    }

    /** A certificate from the test CA; a non-null host makes it a TLS server certificate. */
    X509Certificate issue(PublicKey key, String cn, String host) throws Exception {
        long now = System.currentTimeMillis();
        X509v3CertificateBuilder b = new JcaX509v3CertificateBuilder(caCert, new BigInteger(64, random),
                new Date(now - 3600_000L), new Date(now + 2 * 365 * 86400_000L), new X500Name("CN=" + cn), key);
        b.addExtension(Extension.basicConstraints, true, new BasicConstraints(false));
        b.addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.digitalSignature | KeyUsage.keyEncipherment | KeyUsage.dataEncipherment));
        if (host != null) {
            b.addExtension(Extension.subjectAlternativeName, false, new GeneralNames(new GeneralName[]{
                    new GeneralName(GeneralName.dNSName, Server.DOMAIN),
                    new GeneralName(host.matches("[0-9.]+|.*:.*") ? GeneralName.iPAddress : GeneralName.dNSName, host)}));
        }
        return new JcaX509CertificateConverter().getCertificate(
                b.build(new JcaContentSignerBuilder("SHA256withRSA").build(caKey)));
    }

    private Element certificate(Element el, String id, String jid, String pem, boolean active) {
        return el.add("id", id).add("type", "rsa").add("jid", jid).add("active", active ? "1" : "0").add("body", pem);
    }

    /** Get: a user's active (or the named) certificate. Set with a CSR: a new one for the sender. */
    private void certificates(Session s, Element iq, Element q) {
        Server.Account self = server.acc(s);
        if (self == null) {
            server.error(s, iq, "auth", "not-authorized", null);
            return;
        }
        String id = q.childText("id");
        if ("set".equals(iq.attr("type")) && q.childText("csr") != null) {
            try {
                String cid = id != null ? id : server.token(16);
                String pem = sign(parseCsr(q.childText("csr")), self, cid);
                server.reply(s, iq, certificate(new Element("certificate", CERTS), cid, self.bare(), pem, true));
            } catch (Exception e) {
                server.error(s, iq, "modify", "bad-request", null);
            }
            return;
        }
        String jid = q.childText("jid") != null ? q.childText("jid") : self.bare();
        Server.Account a = server.acc(jid);
        List<String> ids = a == null ? List.of() : new ArrayList<>(a.certs.keySet());
        String wanted = id != null ? id : ids.isEmpty() ? null : ids.get(ids.size() - 1);
        if (wanted == null || !ids.contains(wanted)) {
            server.reply(s, iq, new Element("failed", CERTS).add("code", "not-found").add("jid", jid));
            return;
        }
        server.reply(s, iq, certificate(new Element("certificate", CERTS), wanted, jid, a.certs.get(wanted),
                wanted.equals(ids.get(ids.size() - 1))));
    }
}
