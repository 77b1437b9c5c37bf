/*
 * Bob is a scripted second user that logs a Peer into the server over its own Smack connection. It
 * records what the app sends and encrypts and decrypts with the app's
 * PublicSecretMessageEncryptionProvider, acting as that provider's KeyProvider. Incoming messages
 * with a body go to inbox, and receipt or AMP notices go to receipts as "kind id" strings, which
 * tests poll while the app runs. Sending needs aliceJid, which next, decryptData, encryptFor or a
 * test sets. aliceCert holds the app user's certificate, fetched on first need, and
 * getUserCertificate returns it for any key id other than Bob's own.
 */
package com.quarano.vega.device;

import android.content.Context;
import android.util.Base64;

import com.quarano.vega.encryption.AES256Provider;
import com.quarano.vega.encryption.KeyProvider;
import com.quarano.vega.encryption.PublicSecretMessageEncryptionProvider;
import com.quarano.vega.messenger.payloads.MessagePayload;
import com.quarano.vega.messenger.payloads.TextPayload;
import com.quarano.vega.xmpp.receipts.DeliveryReceiptRead;
import com.quarano.vega.xmpp.stanzas.CertificateExchangeStanza;

import org.jivesoftware.smack.AbstractXMPPConnection;
import org.jivesoftware.smack.filter.StanzaTypeFilter;
import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smackx.amp.AMPDeliverCondition;
import org.jivesoftware.smackx.amp.packet.AMPExtension;
import org.jivesoftware.smackx.receipts.DeliveryReceipt;
import org.json.JSONObject;
import org.jxmpp.jid.impl.JidCreate;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.Date;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** The scripted second user with the crypto of the app's wire format. */
public class Bob implements KeyProvider {
    public final Peer peer;
    public final AbstractXMPPConnection connection;
    /**
     * Filled from the connection's listener, so tests take messages with poll from their own
     * thread.
     */
    public final BlockingQueue<Message> inbox = new LinkedBlockingQueue<>();
    /**
     * A concurrent set, because the listener adds entries while tests check contains from another
     * thread.
     */
    public final Set<String> receipts = ConcurrentHashMap.newKeySet();
    /**
     * When set, each later send of text flips one bit of its encrypted data.
     */
    public boolean tampered;
    final PublicSecretMessageEncryptionProvider crypto = new PublicSecretMessageEncryptionProvider();
    /**
     * The id of Bob's own certificate as the server holds it, fetched once in the constructor.
     */
    public final String keyId;
    public String aliceJid;
    public CertificateExchangeStanza aliceCert;

    public Bob(Peer peer) throws Exception {
        this.peer = peer;
        connection = peer.login(RuntimeEnvironment.getApplication(), "bob");
        // Only messages with a body enter the inbox. Receipt-only messages are left to the second
        // listener.
        connection.addSyncStanzaListener(stanza -> {
            Message message = (Message) stanza;
            if (message.getBody() != null) {
                inbox.add(message);
            }
        }, new StanzaTypeFilter(Message.class));
        connection.addSyncStanzaListener(stanza -> {
            DeliveryReceipt received = stanza.getExtension(DeliveryReceipt.ELEMENT, DeliveryReceipt.NAMESPACE);
            DeliveryReceiptRead read = stanza.getExtension(DeliveryReceiptRead.ELEMENT, DeliveryReceiptRead.NAMESPACE);
            AMPExtension amp = stanza.getExtension(AMPExtension.ELEMENT, AMPExtension.NAMESPACE);
            if (received != null) {
                receipts.add("received " + received.getId());
            }
            if (read != null) {
                receipts.add("read " + read.getId());
            }
            // Only AMP elements with a status count as notices. The first rule's condition value
            // and the stanza id are recorded, so a stored notice for id x becomes "stored x".
            if (amp != null && amp.getStatus() != null) {
                receipts.add(((AMPDeliverCondition) amp.getRules().get(0).getCondition()).getValue() + " " + stanza.getStanzaId());
            }
        }, new StanzaTypeFilter(Message.class));
        // Announces Bob as available before any test sends to him.
        connection.sendStanza(new Presence(Presence.Type.available));
        // keyId is set before the provider gets this object, because getMyKeyIdentifier and
        // getUserCertificate read it.
        keyId = certificate(peer.jid).getId();
        crypto.setKeyProvider(this);
    }

    public CertificateExchangeStanza certificate(String jid) throws Exception {
        // Asks the server for the certificate of this JID and blocks until the IQ response
        // arrives.
        CertificateExchangeStanza request = CertificateExchangeStanza.getCertificateRequest(null, jid);
        return (CertificateExchangeStanza) connection.sendIqRequestAndWaitForResponse(request);
    }

    /** The next message with a body, while the app runs. */
    public Message next(Device device) throws Exception {
        // Polls for up to 20 s, running the app for 200 ms between short polls. It returns null if
        // nothing arrived.
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; ) {
            Message message = inbox.poll(10, TimeUnit.MILLISECONDS);
            if (message != null) {
                // Remembers the sender's bare JID as the address for Bob's later sends and
                // receipts.
                aliceJid = message.getFrom().asBareJid().toString();
                return message;
            }
            device.act("wait 200");
        }
        return null;
    }

    public MessagePayload decrypt(Message message) throws Exception {
        // The sender's certificate is fetched first, since the provider may ask getUserCertificate
        // for it.
        aliceCert = certificate(message.getFrom().asBareJid().toString());
        // The JSON body's "encrypted" field is Base64 without line breaks.
        byte[] plain = crypto.decryptKey(Base64.decode(new JSONObject(message.getBody()).getString("encrypted"), Base64.NO_WRAP));
        return MessagePayload.fromJson(new String(plain));
    }

    /** Sends text, encrypted to the app user's certificate, as the app would. */
    public Message send(Device device, String text) throws Exception {
        // The certificate is fetched once and then reused for every later send.
        if (aliceCert == null) {
            aliceCert = certificate(aliceJid);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        crypto.encrypt(new ByteArrayInputStream(text.getBytes()), out, aliceCert.getId(), null);
        byte[] data = out.toByteArray();
        if (tampered) {
            // Flips the lowest bit of the middle byte; for 200 bytes of data that is byte 100.
            data[data.length / 2] ^= 1;
        }
        // A null type leaves the "type" field out of the body.
        return send(device, null, data);
    }

    /** Sends a body of the given type (null: the RSA one) and encrypted data. */
    public Message send(Device device, String type, byte[] data) throws Exception {
        Message message = new Message(JidCreate.entityBareFrom(aliceJid), Message.Type.chat);
        // The body's "id" repeats the stanza id. putOpt adds nothing when type is null.
        message.setBody(new JSONObject().put("id", message.getStanzaId()).putOpt("type", type)
                .put("encrypted", Base64.encodeToString(data, Base64.NO_WRAP)).toString());
        AMPExtension amp = new AMPExtension();
        // Asks the server to notify Bob when it stores the message for later delivery. The
        // listener turns that notice into "stored <id>".
        amp.addRule(new AMPExtension.Rule(AMPExtension.Action.notify, new AMPDeliverCondition(AMPDeliverCondition.Value.stored)));
        message.addExtension(amp);
        connection.sendStanza(message);
        // Returned so tests can match receipts and stored entries by its stanza id.
        return message;
    }

    /** Data encrypted to the app user's certificate, as MessengerService.encryptData writes it. */
    public String encryptData(byte[] data) throws Exception {
        if (aliceCert == null) {
            aliceCert = certificate(aliceJid);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        crypto.encrypt(new ByteArrayInputStream(data), out, aliceCert.getId(), null);
        // Base64 without line breaks, the form decryptData also reads.
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
    }

    /** Data from the app user, as MessengerService.decryptData reads it. */
    public byte[] decryptData(String from, String data) throws Exception {
        // Each call resets the address and refetches the sender's certificate, so data from
        // different users never uses a stale one.
        aliceJid = from;
        aliceCert = certificate(from);
        ByteArrayInputStream in = new ByteArrayInputStream(Base64.decode(data, Base64.NO_WRAP));
        in.read(); // the encryption mode
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        crypto.decrypt(in, out, null);
        return out.toByteArray();
    }

    /** Data encrypted to the app user at this JID, one user at a time (a scripted call member's crypto). */
    public synchronized String encryptFor(String jid, byte[] data) {
        try {
            aliceJid = JidCreate.from(jid).asBareJid().toString();
            aliceCert = null;
            return encryptData(data);
        } catch (Exception e) {
            // Checked failures come back unchecked, as IllegalStateException.
            throw new IllegalStateException(e);
        }
    }

    /** Data from the app user at this JID, one user at a time. */
    public synchronized byte[] decryptFrom(String jid, String data) {
        try {
            return decryptData(JidCreate.from(jid).asBareJid().toString(), data);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The call push the app sent this phone through the server, if any. */
    public standin.server.Main.Push callPush() {
        // Picks the first push in the server's outbox addressed to Bob's JID with the "SVEGACall"
        // notification, or null.
        return standin.server.Main.pushOutbox().stream().filter(p -> p.jid.equals(peer.jid) && "SVEGACall".equals(p.data.get("notification")))
                .findFirst().orElse(null);
    }

    /**
     * A payload with these fields over a text payload's (JSON), built with the app's payload classes;
     * a "pinCode" field locks it under that PIN as the app's own sender does.
     */
    public static String payload(String fields) throws Exception {
        // Starts from an empty TextPayload's JSON, so its default fields are present, and the
        // given fields overwrite them.
        JSONObject json = new JSONObject(new TextPayload().toJson());
        JSONObject given = new JSONObject(fields);
        // The PIN is removed before the copy, so it never appears in the payload itself.
        Object pin = given.remove("pinCode");
        for (java.util.Iterator<String> keys = given.keys(); keys.hasNext(); ) {
            String key = keys.next();
            json.put(key, given.get(key));
        }
        MessagePayload payload = MessagePayload.fromJson(json.toString());
        // For example, {"text":"Hi"} comes back as the text payload's JSON, while adding "pinCode"
        // returns the locked form.
        return pin == null ? payload.toJson() : pinLocked(payload, pin.toString());
    }

    /** The payload encrypted under the PIN, as MessengerServiceImpl.encryptMessage sends it. */
    public static String pinLocked(MessagePayload payload, String pin) throws Exception {
        // A fresh salt per call. The receiver needs both this salt and the PIN to open the data.
        byte[] salt = AES256Provider.generateSalt();
        TextPayload locked = new TextPayload();
        // Only id and type stay in the clear. The whole payload JSON is encrypted under PIN and
        // salt as UTF-8.
        locked.setId(payload.getId());
        locked.setType(payload.getType());
        locked.setProtectedData(Base64.encodeToString(AES256Provider.encode(pin, salt, payload.toJson().getBytes("UTF-8")), Base64.NO_WRAP));
        locked.setPincodeSalt(Base64.encodeToString(salt, Base64.NO_WRAP));
        return locked.toJson();
    }

    public void receipt(ExtensionElement receipt) throws Exception {
        // Wraps the receipt extension in a chat message to the app user's JID.
        Message message = new Message(JidCreate.entityBareFrom(aliceJid), Message.Type.chat);
        message.addExtension(receipt);
        connection.sendStanza(message);
    }

    @Override
    public String getMyKeyIdentifier() {
        return keyId;
    }

    @Override
    public PrivateKey getMyPrivateKey() {
        // Bob's private key comes from the peer's key pair.
        return peer.keys.getPrivate();
    }

    @Override
    public boolean myKeyIdEquals(String keyIdentifier) {
        return keyId.equals(keyIdentifier);
    }

    @Override
    public Certificate getUserCertificate(String accountName) {
        try {
            // Bob's own key id gets his certificate fresh from the server. Any other id gets the
            // cached aliceCert, parsed as X.509.
            CertificateExchangeStanza cert = accountName.equals(keyId) ? certificate(peer.jid) : aliceCert;
            return CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(cert.getBody().getBytes()));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void deleteAllKeys() {
        // Storing keys, generating requests and local RSA operations are not supported. These
        // methods throw UnsupportedOperationException.
        throw new UnsupportedOperationException();
    }

    @Override
    public String generateNewPrivateKeyCSR(String keyIdentifier, String csrCommonName, Context context) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean isMyPrivateKeySetup() {
        // Always reports a set-up key, since Bob's key pair comes with the peer.
        return true;
    }

    @Override
    public byte[] rsaLocalDecrypt(byte[] data) {
        throw new UnsupportedOperationException();
    }

    @Override
    public byte[] rsaLocalEncrypt(byte[] data) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void storeMyPrivateKey(String keyIdentifier, String certificate) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void storeUserCertificate(String accountName, String certificate) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void storeUserCertificate(String accountName, Certificate certificate) {
        throw new UnsupportedOperationException();
    }
}
