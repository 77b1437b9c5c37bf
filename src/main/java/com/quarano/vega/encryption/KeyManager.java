/*
 * Declares the key operations used by the messenger, on top of SharedSecretProvider. They record
 * and deactivate key ids per jid and file id, negotiate DH shared keys with XMPP peers, and handle
 * group shared secrets. They also provision the user's own private key and fetch public RSA keys.
 * Blocking methods declare Smack, XMPP, IO and interrupt exceptions, while others return RxJava
 * Observables or push results to a Subscriber.
 */
package com.quarano.vega.encryption;

import android.content.Context;

import com.quarano.vega.db.model.ChatEntry;
import com.quarano.vega.db.model.KeyDetailsEntry;
import com.quarano.vega.encryption.dh.DHExchangeState;
import com.quarano.vega.exceptions.CertificateExchangeException;
import com.quarano.vega.exceptions.KeyMissingException;
import com.quarano.vega.messenger.MessengerService;
import com.quarano.vega.messenger.payloads.MessagePayload;
import com.quarano.vega.xmpp.dhkeys.DHKeyExchangeExtension;
import com.quarano.vega.xmpp.stanzas.SMSOTPAuthorizationConfirmationIQ;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SignatureException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.Message;
import org.jxmpp.jid.EntityBareJid;
import org.spongycastle.operator.OperatorCreationException;

import rx.Observable;
import rx.Subscriber;

public interface KeyManager extends SharedSecretProvider {

    /**
     * Records a key id for a jid and file id under an XMPP domain and returns the stored entry;
     * secureMUCOccupants is a boxed Integer, so it may be null.
     */
    KeyDetailsEntry persistKeyId(String jid, String fileId, String xmppDomain, Integer secureMUCOccupants);

    void deactivateKey(String jid, String fileId);

    /**
     * Takes a received DHKeyExchangeExtension and declares no checked exceptions, so
     * implementations cannot throw Smack or IO exceptions from it. The overload below declares
     * them to its caller.
     */
    void negotiateSharedKey(EntityBareJid entityBareJid, DHKeyExchangeExtension extension);

    void negotiateSharedKey(EntityBareJid entityBareJid) throws SmackException, InterruptedException, IOException, XMPPException;

    void invalidateSharedKey(EntityBareJid from, String remoteFileId) throws SmackException.NotConnectedException, InterruptedException, SmackException, IOException, XMPPException;

    KeyDetailsEntry getActiveSharedKeyId(String address);

    String getActivePublicKeyId(String address);

    /**
     * Synchronous check that returns a boolean and can throw KeyMissingException or
     * NotConnectedException; the Observable methods below report results through the stream
     * instead.
     */
    boolean ensureSharedKey(ChatEntry chat, String fileId) throws SmackException.NotConnectedException, KeyMissingException;

    Observable<String> ensureEncryptionKey(ChatEntry message);

    /**
     * Deprecated, like ensurePublicKeySync; keep new callers on the non-deprecated methods.
     */
    @Deprecated
    Observable<String> ensureEncryptionPublicKey(String jid, String keyId);

    Observable<String> ensureSharedKey(ChatEntry message, MessengerService messengerService);

    KeyDetailsEntry getSharedKeyId(String address, String fileId);

    @Deprecated
    void ensurePublicKeySync(String participant) throws CertificateException, XMPPException, CertificateExchangeException, IOException, InterruptedException, KeyStoreException, SmackException;

    /**
     * Both group-secret methods declare cipher, padding, keystore and signature exceptions;
     * createGroupSharedSecret also returns the resulting key entry for the group chat.
     */
    void persistGroupSharedSecret(MessagePayload groupSharedSecretPayload) throws NoSuchPaddingException, NoSuchAlgorithmException, IOException, BadPaddingException, SignatureException, KeyStoreException, InvalidKeyException, IllegalBlockSizeException;

    KeyDetailsEntry createGroupSharedSecret(ChatEntry groupChat) throws NoSuchPaddingException, NoSuchAlgorithmException, IOException, BadPaddingException, SignatureException, KeyStoreException, InvalidKeyException, IllegalBlockSizeException;

    /**
     * Needs an Android Context and returns a CSR extension; storeMyPrivateKey takes its PKCS#12
     * data and key as strings.
     */
    SMSOTPAuthorizationConfirmationIQ.CSRExtension prepareMyPrivateKeyRequest(Context context) throws OperatorCreationException, InvalidAlgorithmParameterException, NoSuchProviderException, NoSuchAlgorithmException, IOException;

    void storeMyPrivateKey(String pkcs12Data, String key) throws UnrecoverableKeyException, CertificateException, NoSuchAlgorithmException, KeyStoreException;

    void requestMUCKey(ChatEntry chat, String fileId);

    String requestPublicRSAKey(String jid) throws XMPPException, IOException, SmackException, InterruptedException, CertificateException, KeyStoreException, CertificateExchangeException;

    /**
     * Callback variant: the key string goes to the given RxJava Subscriber and is not returned.
     */
    void requestPublicRSAKey(String jid, Subscriber<? super String> subscriber) throws XMPPException, IOException, SmackException, InterruptedException;

    KeyProvider getKeyProvider();

    void startDHKeyExchange(EntityBareJid from, boolean force) throws SmackException, InterruptedException, IOException, XMPPException;

    void processKeyExchange(Message mamMessage, DHKeyExchangeExtension dhKeyManagementExtension);

    String generateKeyId();

    void setRandomSeed(byte[] seeb);

    /**
     * Reports the DH exchange state for a jid and key id.
     */
    DHExchangeState getSharedSecretState(String jid, String keyId);
}
