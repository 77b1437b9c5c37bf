/*
 * Keeps a user's RSA and Diffie-Hellman keys for XMPP chats: it fetches contacts' RSA certificates
 * from the server with certificate-exchange stanzas, runs per-contact DH exchanges over chat
 * messages, and creates or stores random group secrets. Every key is a KeyDetailsEntry row in
 * KeysDBRepository, found by bare JID, key id and type. DH rows also hold the exchange state as
 * JSON, encrypted through PublicSecretMessageEncryptionProvider with the user's own key
 * identifier. A DH exchange starts as a Bob state and sends "initiate"; the peer answers as Alice
 * with "process" messages until a phase finishes and the result is stored as a SharedSecret, which
 * becomes the one active DH row for that JID. Failures are reported to the peer with "lost"
 * messages and usually lead to a fresh exchange, and setMessengerService must run before the first
 * SharedSecret is stored for a JID that has no active key.
 */
package com.quarano.vega.encryption;

import android.content.Context;
import android.util.Base64;

import com.quarano.vega.db.DBHelper;
import com.quarano.vega.db.keyids.KeysDBRepository;
import com.quarano.vega.db.keyids.KeysDBRepositoryImpl;
import com.quarano.vega.db.model.ChatEntry;
import com.quarano.vega.db.model.KeyDetailsEntry;
import com.quarano.vega.encryption.dh.AliceDHExchangeState;
import com.quarano.vega.encryption.dh.AliceDHKeyExchangeProvider;
import com.quarano.vega.encryption.dh.BobDHExchangeState;
import com.quarano.vega.encryption.dh.BobDHKeyExchangeProvider;
import com.quarano.vega.encryption.dh.DHExchangeState;
import com.quarano.vega.encryption.dh.DHPhaseFailedException;
import com.quarano.vega.encryption.dh.FailedExchangeState;
import com.quarano.vega.encryption.dh.SharedSecret;
import com.quarano.vega.encryption.dh.StateReader;
import com.quarano.vega.exceptions.CertificateExchangeException;
import com.quarano.vega.exceptions.KeyMissingException;
import com.quarano.vega.messenger.MessengerService;
import com.quarano.vega.messenger.MessengerServiceImpl;
import com.quarano.vega.messenger.payloads.GroupChatSecretPayload;
import com.quarano.vega.messenger.payloads.MessagePayload;
import com.quarano.vega.utils.logging.Log;
import com.quarano.vega.utils.rx.BaseSchedulerProvider;
import com.quarano.vega.xmpp.ConnectionFactory;
import com.quarano.vega.xmpp.dhkeys.DHKeyExchangeExtension;
import com.quarano.vega.xmpp.dhkeys.KeyLostExtension;
import com.quarano.vega.xmpp.stanzas.CertificateExchangeFailureStanza;
import com.quarano.vega.xmpp.stanzas.CertificateExchangeStanza;
import com.quarano.vega.xmpp.stanzas.SMSOTPAuthorizationConfirmationIQ;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SignatureException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.Date;
import java.util.UUID;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.StanzaListener;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.chat2.Chat;
import org.jivesoftware.smack.chat2.ChatManager;
import org.jivesoftware.smack.filter.StanzaIdFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Stanza;
import org.json.JSONException;
import org.jxmpp.jid.EntityBareJid;
import org.jxmpp.util.XmppStringUtils;
import org.spongycastle.operator.OperatorCreationException;
import org.spongycastle.util.Arrays;

import rx.Observable;
import rx.Subscriber;
import rx.subjects.PublishSubject;

public class KeyManagerImpl implements KeyManager {

    /**
     * Gives the user's JID and the authenticated connection that every outgoing stanza in this
     * class uses.
     */
    private ConnectionFactory connectionFactory;

    /**
     * Holds the key rows; each lookup here filters by JID, key id and/or the type strings "RSA",
     * "rsa" or "DH".
     */
    private KeysDBRepository keysDBRepository;

    /**
     * The same instance is handed to the three providers created in the constructor, so they all
     * work against one key store.
     */
    protected KeyProvider keyProvider;

    private BaseSchedulerProvider schedulerProvider;

    /**
     * Encrypts DH state before it is saved and decrypts it on read, in storeSharedSecretState and
     * getSharedSecretState.
     */
    private PublicSecretMessageEncryptionProvider publicSecretMessageEncryptionProvider;

    /**
     * Runs the responder side: the state it creates answers an incoming "initiate" and every later
     * "process" for it.
     */
    private AliceDHKeyExchangeProvider aliceDHKeyExchangeProvider;

    /**
     * Runs the starting side: its first phase, given a null remote payload, makes the "initiate"
     * payload.
     */
    private BobDHKeyExchangeProvider bobDHKeyExchangeProvider;

    /**
     * Built with 768 and drawn twice per group secret in createGroupSharedSecret.
     */
    private RandomNumberProvider randomNumberProvider768 = new RandomNumberProviderImpl(768);

    /**
     * Stays null until setMessengerService runs; storeSharedSecretState calls it when a JID gets
     * its first active shared key.
     */
    private MessengerService messengerService;

    /**
     * Wires the given keyProvider into all three encryption providers, so this constructor must
     * get a ready provider.
     */
    public KeyManagerImpl(ConnectionFactory connectionFactory, KeysDBRepository keysDBRepository,
                          BaseSchedulerProvider schedulerProvider, KeyProvider keyProvider) {
        this.connectionFactory = connectionFactory;
        this.keysDBRepository = keysDBRepository;
        this.schedulerProvider = schedulerProvider;
        this.keyProvider = keyProvider;

        this.publicSecretMessageEncryptionProvider = new PublicSecretMessageEncryptionProvider();
        this.publicSecretMessageEncryptionProvider.setKeyProvider(keyProvider);

        this.aliceDHKeyExchangeProvider = new AliceDHKeyExchangeProvider();
        this.aliceDHKeyExchangeProvider.setKeyProvider(keyProvider);
        this.bobDHKeyExchangeProvider = new BobDHKeyExchangeProvider();
        this.bobDHKeyExchangeProvider.setKeyProvider(keyProvider);
    }

    /**
     * Wraps the DBHelper in a KeysDBRepositoryImpl and defers to the main constructor.
     */
    public KeyManagerImpl(ConnectionFactory connectionFactory, DBHelper dbHelper,
                          BaseSchedulerProvider schedulerProvider, KeyProvider keyProvider) throws CertificateException, NoSuchAlgorithmException, KeyStoreException, IOException {
        this(connectionFactory, new KeysDBRepositoryImpl(dbHelper), schedulerProvider, keyProvider);
    }

    @Override
    public String generateKeyId() {
        // A random UUID with its dashes removed, so every id is 32 hex characters, e.g.
        // "123e4567-e89b-12d3-a456-426614174000" becomes "123e4567e89b12d3a456426614174000".
        return UUID.randomUUID().toString().replace("-", "");
    }

    /**
     * Both overloads use the platform default charset, so ids made by generateKeyId, which are
     * plain ASCII, map back and forth unchanged.
     */
    public static String mapKeyId(byte[] keyId) {
        return new String(keyId);
    }

    public static byte[] mapKeyId(String keyId) {
        return keyId.getBytes();
    }

    @Override
    public SMSOTPAuthorizationConfirmationIQ.CSRExtension prepareMyPrivateKeyRequest(
            Context context
    ) throws OperatorCreationException, InvalidAlgorithmParameterException, NoSuchProviderException, NoSuchAlgorithmException, IOException {
        // Only warns; the method still makes a new CSR, so calling it again replaces the key that
        // is already set up.
        if (keyProvider.isMyPrivateKeySetup())
            Log.w("KeyManagerImpl", "My private key is already setup. The old key would be dropped");

        // The one id goes both into the CSR and onto the extension, so the request and the stored
        // key use the same identifier.
        String id = generateKeyId();
        String csrData = keyProvider.generateNewPrivateKeyCSR(
                id,
                connectionFactory.getUserJid(),
                context
        );
        SMSOTPAuthorizationConfirmationIQ.CSRExtension csr = new SMSOTPAuthorizationConfirmationIQ.CSRExtension();
        csr.setCsr(csrData);
        // The certificate type is always "RSA" here.
        csr.setCertificateType("RSA");
        csr.setId(id);

        return csr;
    }

    @Override
    public void storeMyPrivateKey(
            String id,
            String data
    ) throws  UnrecoverableKeyException, CertificateException, NoSuchAlgorithmException, KeyStoreException {
        // Passes straight to the key provider; no key row is written here.
        keyProvider.storeMyPrivateKey(id, data);
    }

    @Override
    public KeyDetailsEntry persistKeyId(String jid, String id, String type, Integer active) {
        // Works as an upsert: it reuses the row for the same JID, id and type, or fills in a new
        // one.
        KeyDetailsEntry oldKey = keysDBRepository.getByJidAndKeyIdAndType(jid, id, type);
        if (oldKey == null) {
            oldKey = new KeyDetailsEntry();

            oldKey.setJid(jid);
            oldKey.setKeyId(id);
            oldKey.setKeyType(type);
        }
        oldKey.setActive(active);
        // The created time is reset on every call, so persisting an existing key again makes it
        // count as new for timestamp checks.
        oldKey.setCreated(new Date());
        return keysDBRepository.saveOrUpdate(oldKey);
    }

    @Override
    public String getActivePublicKeyId(String jid) {
        // Returns null when no active row exists; the type is passed as the lower-cased "rsa".
        KeyDetailsEntry keyEntry = keysDBRepository.getActiveByJidAndType(jid, "RSA".toLowerCase());
        if (keyEntry != null)
            return keyEntry.getKeyId();

        return null;
    }

    @Override
    public KeyDetailsEntry getActiveSharedKeyId(String jid) {
        // Returns null when the JID has no active DH row.
        KeyDetailsEntry keyEntry = keysDBRepository.getActiveByJidAndType(jid, "DH");

        return keyEntry;
    }

    @Override
    public KeyDetailsEntry getSharedKeyId(String jid, String keyId) {
        // Returns null when no DH row has this id for the JID.
        KeyDetailsEntry keyEntry = keysDBRepository.getByJidAndKeyIdAndType(jid, keyId, "DH");

        return keyEntry;
    }

    @Override
    public Observable<String> ensureEncryptionKey(final ChatEntry chatEntry) {
        return Observable.create(new Observable.OnSubscribe<String>() {
            @Override
            public void call(Subscriber<? super String> subscriber) {

                try {
                    // A finished DH secret is preferred over RSA because the lookup for it comes
                    // first.
                    KeyDetailsEntry keyDHEntry = keysDBRepository.getActiveByJidAndType(chatEntry.getJid(), "DH");
                    if (keyDHEntry != null) {
                        subscriber.onNext(keyDHEntry.getKeyId());

                        return;
                    }

                    KeyDetailsEntry keyRSAEntry = keysDBRepository.getActiveByJidAndType(chatEntry.getJid(), "RSA");
                    if (keyRSAEntry != null) {
                        subscriber.onNext(keyRSAEntry.getKeyId());

                        return;
                    }

                    // Requesting the keys.
                    if (keyRSAEntry == null) {
                        // Direct chats hand the subscriber to the asynchronous request, which
                        // emits the server's key id later on the computation scheduler.
                        if (chatEntry.getType() == ChatEntry.ChatTypeEnum.DIRECT)
                            requestPublicRSAKey(chatEntry.getJid(), subscriber);
                        else
                            subscriber.onError(new KeyMissingException());
                    }
                } catch (Exception ex) {
                    // Errors from the database or from sending the request reach the subscriber
                    // instead of being thrown.
                    subscriber.onError(ex);
                }
            }

        });
    }

    @Override
    public Observable<String> ensureEncryptionPublicKey(final String from, final String keyId) {
        return Observable.create(new Observable.OnSubscribe<String>() {
            @Override
            public void call(Subscriber<? super String> subscriber) {
              // Strips the resource, e.g. "user@host/phone" becomes "user@host", because key rows
              // are stored under bare JIDs.
              String jid = XmppStringUtils.parseBareJid(from);
              try {
                KeyDetailsEntry keyEntry = keysDBRepository.getByJidAndKeyIdAndType(jid, keyId, "RSA");

                if (keyEntry != null) {
                    subscriber.onNext(keyEntry.getKeyId());
                }
                else {
                    // Wraps the caller's subscriber so the id the server returns can be compared
                    // with the one asked for before passing it on.
                    requestPublicRSAKey(jid, new Subscriber<String>() {
                        @Override
                        public void onCompleted() {
                            subscriber.onCompleted();
                        }

                        @Override
                        public void onError(Throwable e) {
                            subscriber.onError(e);
                        }

                        @Override
                        public void onNext(String s) {
                            if (!s.equals(keyId))
                                subscriber.onError(new KeyMissingException());
                            else
                                subscriber.onNext(s);
                        }
                    });
                }
              } catch (Exception ex) {
                subscriber.onError(ex);
              }
            }
        });
    }

    @Override
    public void ensurePublicKeySync(String from) throws CertificateException, XMPPException, CertificateExchangeException, IOException, InterruptedException, KeyStoreException, SmackException {
        String jid = XmppStringUtils.parseBareJid(from);

        KeyDetailsEntry keyEntry = keysDBRepository.getActiveByJidAndType(from, "RSA");
        if (keyEntry != null)
            return;

        requestPublicRSAKey(jid);
    }

    @Override
    public boolean ensureSharedKey(ChatEntry entity, String sharedKeyId) throws SmackException.NotConnectedException, KeyMissingException {
        // Returns false while an exchange is still in progress (an Alice or Bob state) and true
        // once a SharedSecret is stored. A null state, from a missing or unreadable row, or a
        // failed exchange throws KeyMissingException.
        DHExchangeState state = getSharedSecretState(entity.getJid(), sharedKeyId);
        if (state instanceof AliceDHExchangeState ||
                state instanceof BobDHExchangeState) {
            return false;
        }
        else if (state instanceof SharedSecret)
            return true;
        else
            throw new KeyMissingException();
    }


    @Override
    public Observable<String> ensureSharedKey(final ChatEntry chatEntry, final MessengerService messengerService) {
        return Observable.create(new Observable.OnSubscribe<String>() {
          @Override
          public void call(Subscriber<? super String> subscriber) {
              try {

              KeyDetailsEntry keyDHEntry = getActiveSharedKeyId(chatEntry.getJid());
              if (keyDHEntry != null) {
                  subscriber.onNext(keyDHEntry.getKeyId());
              }
              else {
                  // Requesting the keys.
                  if (chatEntry.getType() == ChatEntry.ChatTypeEnum.DIRECT) {
                      // Unforced, so an exchange already running for this contact is left alone
                      // rather than restarted.
                      startDHKeyExchange(chatEntry.getBareJid(), false);
                      subscriber.onCompleted();
                  }
                  else {
                      messengerService.requestOrCreateMUCKey(chatEntry);
                  }
              }
              } catch (Exception ex) {
                  subscriber.onError(ex);
              }
          }
        });
    }

    @Override
    public byte[] getSharedSecret(String jid, String keyId) throws KeyMissingException {
        try {
            DHExchangeState state = getSharedSecretState(jid, keyId);
            if (state instanceof SharedSecret) {
                SharedSecret ss = (SharedSecret) state;
                return ss.getSecret();
            } else {
                throw new KeyMissingException("Key is missing or has not been yet exchanged: " + jid + " " + keyId);
            }
        } catch (KeyMissingException e) {
            // Passed through unchanged so the message naming the JID and id is kept, while other
            // errors below are wrapped with their cause.
            throw e;
        } catch (Exception ex) {
            throw new KeyMissingException("Key for id is missing, incorrect or not yet exchanged: " + jid + " " + keyId, ex);
        }
    }

    @Override
    public void requestPublicRSAKey(String jid, final Subscriber<? super String> subscriber) throws XMPPException, IOException, SmackException, InterruptedException {
        final PublishSubject<String> keyExchangeNotifier = PublishSubject.create();
        // observeOn: subscribed at once, so a quick reply is not lost before the subscription
        keyExchangeNotifier.observeOn(schedulerProvider.computation()).subscribe(subscriber);

        CertificateExchangeStanza exchangeRequest = CertificateExchangeStanza.getCertificateRequest(null, jid);
        // The StanzaIdFilter makes the callback fire only for the reply carrying the request's
        // stanza id.
        connectionFactory.getOrOpenAuthenticatedConnection().sendStanzaWithResponseCallback(exchangeRequest, new StanzaIdFilter(exchangeRequest), new StanzaListener() {
            @Override
            public void processStanza(Stanza packet) throws SmackException.NotConnectedException, InterruptedException {
                try {
                    if (packet instanceof CertificateExchangeStanza) {
                        CertificateExchangeStanza stanza = (CertificateExchangeStanza) packet;

                        // the certificate first: a key row found (ensurePublicKeySync) means its certificate is there
                        keyProvider.storeUserCertificate(((CertificateExchangeStanza) packet).getId(), ((CertificateExchangeStanza) packet).getBody());
                        // The active flag and certificate type come from the server's reply, not
                        // from local state.
                        persistKeyId(stanza.getJid(), stanza.getId(), stanza.getCertificateType(), stanza.getActive());

                        keyExchangeNotifier.onNext(((CertificateExchangeStanza) packet).getId());
                    } else if (packet instanceof CertificateExchangeFailureStanza) {
                        // A failure reply from the server reaches the subscriber as a
                        // CertificateExchangeException.
                        keyExchangeNotifier.onError(new CertificateExchangeException((CertificateExchangeFailureStanza) packet));
                    } else
                        throw new RuntimeException("Unknown stanza type received: " + packet.getClass().getName());
                } catch (Exception e) {
                    // Errors from storing the certificate, and the unknown-type RuntimeException,
                    // reach the subscriber instead of the Smack thread.
                    keyExchangeNotifier.onError(e);
                }
            }
        });
    }

    @Override
    public String requestPublicRSAKey(final String jid) throws XMPPException, IOException, SmackException, InterruptedException, CertificateException, KeyStoreException, CertificateExchangeException {
        CertificateExchangeStanza exchangeRequest = CertificateExchangeStanza.getCertificateRequest(null, jid);
        // nextResultOrThrow blocks until the reply arrives, throwing Smack's no-response or error
        // exceptions when there is none or it is an error.
        Stanza resp = connectionFactory.getOrOpenAuthenticatedConnection().createStanzaCollectorAndSend(exchangeRequest).nextResultOrThrow();
        if (resp instanceof CertificateExchangeStanza) {
            CertificateExchangeStanza stanza = (CertificateExchangeStanza) resp;

            // Same order as the asynchronous version: the certificate is stored before its key
            // row.
            keyProvider.storeUserCertificate(stanza.getId(), stanza.getBody());
            persistKeyId(stanza.getJid(), stanza.getId(), stanza.getCertificateType(), stanza.getActive());
            return stanza.getId();
        }
        else if  (resp instanceof CertificateExchangeFailureStanza) {
          // The server's failure reply is turned into a checked exception for the caller.
          throw new CertificateExchangeException((CertificateExchangeFailureStanza) resp);
        }
        else
            throw new RuntimeException("Unknown stanza type received: " + resp.getClass().getName());
    }


    @Override
    public KeyProvider getKeyProvider() {
        return keyProvider;
    }

    @Override
    public void startDHKeyExchange(EntityBareJid jid, boolean forced) throws SmackException, InterruptedException, IOException, XMPPException {
        // Logged at wtf level with a fresh Exception so the call stack of every exchange start is
        // recorded.
        Log.wtf("KeyManagerImpl", "startDHKeyExchange " + jid.toString() + " forced " + forced, new Exception());
        if (!forced) {
            final KeyDetailsEntry lastKeyEntry = keysDBRepository.getLatestByJid(jid.toString());
            if (lastKeyEntry != null) {
                final DHExchangeState lastState = getSharedSecretState(jid.toString(), lastKeyEntry.getKeyId());
                if (!(lastState instanceof FailedExchangeState) && !(lastState instanceof SharedSecret)) {
                    Log.i("KeyManagerImpl", "There's already an ongoing process " + lastKeyEntry.getKeyId() + " of key exchange. Ignoring new Key request for " + jid);
                    return;
                }
            }
        }

        // Each attempt gets its own id, so an old failed or finished exchange is never reused.
        final String newId = generateKeyId();
        final BobDHExchangeState initialState = new BobDHExchangeState();
        byte[] dhInitPayload = null;
        try {
            // Bob's first phase with no remote input makes the initiate payload; the state is then
            // stored and the payload sent as "initiate".
            dhInitPayload = bobDHKeyExchangeProvider.processPhase(initialState, null);
            processExchangePhase(jid, newId, dhInitPayload, initialState, DHKeyExchangeExtension.DHKeyExchangePhaseType.initiate);
        } catch (DHPhaseFailedException ex) {
            Log.e(KeyManagerImpl.class.getSimpleName(), ex.getMessage(), ex);
            processExchangePhase(jid, newId, null, new FailedExchangeState(), DHKeyExchangeExtension.DHKeyExchangePhaseType.process);

            sendKeyLostStanza(jid, newId);
        } catch (KeyMissingException ex) {
            // A key missing on the remote side is reported back with its id and type. A local miss
            // only fetches the contact's RSA key in the background; the exchange is not retried
            // here.
            if (ex.isRemote())
                sendKeyLostStanza(jid, ex.getKeyId(), ex.getKeyType());
            else
                requestPublicRSAKey(jid.toString(), new Subscriber<String>() {
                    // Only errors are logged; the fetched key id is ignored because nothing
                    // retries the exchange.
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        Log.e("KeyManagerImpl", e.getMessage(), e);
                    }

                    @Override
                    public void onNext(String s) {
                        // Do nothing
                    }
                });
        }
    }


    @Override
    public void processKeyExchange(Message packet, DHKeyExchangeExtension dhKeyExchangeExtension
                                  ) {
                        processKeyExchange(packet, dhKeyExchangeExtension, true);
    }


    /**
     * Handles one incoming DH message of type process, lost or initiate for the key id it carries.
     * processMissingKey limits recovery from a missing local key to a single recursive retry.
     */
    protected void processKeyExchange(Message packet, DHKeyExchangeExtension dhKeyExchangeExtension,
                                      boolean processMissingKey) {
        EntityBareJid jid = packet.getFrom().asEntityBareJidIfPossible();
        // This timestamp is checked against the active key's created time below.
        Date msgTimestamp = MessengerServiceImpl.getIncomingMessageTimestamp(packet);

        // We first make sure this is not a lagged message. If we already have a newer secret key
        // for the other party, we must reject the outdated one.
        KeyDetailsEntry latestKeyEntry = getActiveSharedKeyId(jid.toString());
        // E.g. an active key created at 10:05 and a message stamped 10:00: the message is dropped.
        // A message stamped 10:10 goes on.
        if (latestKeyEntry != null && latestKeyEntry.getCreated().after(msgTimestamp)) {
            Log.w("KeyManagerImpl", "Outdated key exchange process received. Fresh active shared key is already present. Aborting the request " + packet, new Exception());
            return;
        }

        String payloadSharedSecretId = dhKeyExchangeExtension.getSharedSecretId();

        // Both the raw row and the decrypted state are loaded: the row is needed to deactivate or
        // delete, the state to continue the exchange.
        KeyDetailsEntry currentKeyEntry = keysDBRepository.getByJidAndKeyIdAndType(jid.toString(), payloadSharedSecretId, "DH");
        DHExchangeState currentState = getSharedSecretState(jid.toString(), payloadSharedSecretId);
        byte[] remotePayload = null;

        // Lost messages built in this class pass a null payload, so a missing payload becomes an
        // empty array rather than null.
        if (dhKeyExchangeExtension.getPayload() != null)
            remotePayload = Base64.decode(dhKeyExchangeExtension.getPayload(), Base64.DEFAULT);
        else
            remotePayload = new byte[0];

        try {
            // A process step continues whichever role this side stored for the id. With no state
            // in progress (null, failed or already finished), the peer is told the key is lost.
            if (dhKeyExchangeExtension.getType() == DHKeyExchangeExtension.DHKeyExchangePhaseType.process) {
                if (currentState instanceof AliceDHExchangeState) {
                    AliceDHExchangeState state = (AliceDHExchangeState) currentState;
                    byte[] bytes2Send = aliceDHKeyExchangeProvider.processPhase(state, remotePayload);
                    processExchangePhase(jid, payloadSharedSecretId, bytes2Send, state, DHKeyExchangeExtension.DHKeyExchangePhaseType.process);
                } else if (currentState instanceof BobDHExchangeState) {
                    BobDHExchangeState state = (BobDHExchangeState) currentState;
                    byte[] bytes2Send = bobDHKeyExchangeProvider.processPhase(state, remotePayload);
                    processExchangePhase(jid, payloadSharedSecretId, bytes2Send, state, DHKeyExchangeExtension.DHKeyExchangePhaseType.process);
                } else
                    sendKeyLostStanza(jid, payloadSharedSecretId);
            } else if (dhKeyExchangeExtension.getType() == DHKeyExchangeExtension.DHKeyExchangePhaseType.lost) {
                // The peer lost this key. A finished secret is only deactivated, so its row and
                // state stay readable; an unfinished one is deleted. When the state is a
                // SharedSecret the row is non-null, because the state was read from it.
                if (currentState instanceof SharedSecret) {
                    currentKeyEntry.setActive(0);
                    keysDBRepository.saveOrUpdate(currentKeyEntry);
                } else if (currentKeyEntry != null)
                    keysDBRepository.delete(currentKeyEntry);
            } else if (dhKeyExchangeExtension.getType() == DHKeyExchangeExtension.DHKeyExchangePhaseType.initiate) {
                // An initiate makes this side the Alice responder under the peer's chosen id. Its
                // reply goes out as "process", and storing it overwrites any row already using
                // that id.
                AliceDHExchangeState newState = new AliceDHExchangeState();
                byte[] bytes2Send = aliceDHKeyExchangeProvider.processPhase(newState, remotePayload);
                processExchangePhase(jid, payloadSharedSecretId, bytes2Send, newState, DHKeyExchangeExtension.DHKeyExchangePhaseType.process);
            }
        }
        catch (Exception ex)  {
            Log.e(KeyManagerImpl.class.getName(), ex.getMessage(), ex);

            if (ex instanceof KeyMissingException)  {
                try {
                    if (((KeyMissingException) ex).isRemote())
                        sendKeyLostStanza(jid,
                                ((KeyMissingException) ex).getKeyId(),
                                ((KeyMissingException) ex).getKeyType());
                    else {
                        // A blocking fetch of the peer's RSA key, then one retry of the same
                        // message with retries turned off, so a second miss cannot recurse again.
                        requestPublicRSAKey(jid.toString());

                        if (processMissingKey)
                           processKeyExchange(packet, dhKeyExchangeExtension, false);
                    }
                }
                catch (Exception ex1) {
                    Log.e("KeyManagerImpl", ex1.getMessage(), ex1);
                }
            }

            // Only a failed DH phase marks the exchange failed; missing keys, network and storage
            // errors leave the stored state as it was.
            boolean markAsFail = ex instanceof DHPhaseFailedException;

            try {
                if (markAsFail) {
                    // Deactivates the key, notifies the peer and starts an unforced new exchange;
                    // then the FailedExchangeState is written under the old id.
                    invalidateSharedKey(jid, payloadSharedSecretId);
                    storeSharedSecretState(jid.toString(), payloadSharedSecretId, new FailedExchangeState());
                }
            }
            catch (Exception ex1) {
                Log.e(KeyManagerImpl.class.getName(), ex1.getMessage(), ex1);
            }
        }
    }

    /**
     * Tells the peer that a DH key id is lost, using a DHKeyExchangeExtension of type lost with no
     * payload. This is the form processKeyExchange handles in its lost branch.
     */
    private void sendKeyLostStanza(EntityBareJid jid, String payloadSharedSecretId) throws SmackException, InterruptedException, XMPPException, IOException {
        Message message = new Message();
        message.setType(Message.Type.chat);
        message.addExtension(
                DHKeyExchangeExtension.forType(DHKeyExchangeExtension.DHKeyExchangePhaseType.lost, payloadSharedSecretId, null)
        );

        Chat newChat = ChatManager.getInstanceFor(connectionFactory.getOrOpenAuthenticatedConnection()).chatWith(jid);
        newChat.send(message);
    }

    /**
     * Sends a KeyLostExtension instead: "RSA" builds an RSA key-lost notice, "DH" a resend request
     * for the shared key, and any other type throws before anything is sent.
     */
    public void sendKeyLostStanza(EntityBareJid jid, String keyId, String keyType) throws SmackException, InterruptedException, XMPPException, IOException {
        Message message = new Message();
        message.setType(Message.Type.chat);

        KeyLostExtension keyLostExtension;
        if (keyType == "RSA")
            keyLostExtension = KeyLostExtension.createForRSA(keyId);
        else if (keyType == "DH")
            keyLostExtension = KeyLostExtension.createResendRequestForSharedKey(keyId);
        else
            throw new RuntimeException("Unknown key type: " + keyType);

        message.addExtension(
                keyLostExtension
        );

        Chat newChat = ChatManager.getInstanceFor(connectionFactory.getOrOpenAuthenticatedConnection()).chatWith(jid);
        newChat.send(message);

    }

    @Override
    public void invalidateSharedKey(EntityBareJid jid, String sharedSecretId) throws SmackException, InterruptedException, IOException, XMPPException {
        // Deactivates by JID and id whatever the key type.
        deactivateKey(jid.toString(), sharedSecretId);

        // Notify the other party about the event. And start a new key exchange process.
        sendKeyLostStanza(jid, sharedSecretId);
        startDHKeyExchange(jid, false);
    }

    @Override
    public void negotiateSharedKey(EntityBareJid jid) throws SmackException, InterruptedException, IOException, XMPPException {
        Log.wtf("KeyManagerImpl", "negotiateSharedKey " + jid.toString(), new Exception());

        KeyDetailsEntry latestKeyEntry = getActiveSharedKeyId(jid.toString());

        Message message = new Message();
        message.setType(Message.Type.chat);
        message.addExtension(
                DHKeyExchangeExtension.negotiate(latestKeyEntry == null ? null : latestKeyEntry.getKeyId())
        );
        message.setTo(jid);
        connectionFactory.getOrOpenAuthenticatedConnection().sendStanza(message);
    }

    @Override
    public void negotiateSharedKey(EntityBareJid jid, DHKeyExchangeExtension extension) {
        Log.wtf("KeyManagerImpl", "negotiateSharedKey " + jid.toString(), new Exception());
        try {
            KeyDetailsEntry latestKeyEntry = getActiveSharedKeyId(jid.toString());
            if (latestKeyEntry == null) {
                Log.d("KeyManagerImpl", "Key is missing for the " + jid.toString() + " sending lost key and starting a new exchange.");

                // Sync the latest public keys
                requestPublicRSAKey(jid.asEntityBareJidString());

                // Tell the remote its key is lost
                if (extension.getSharedSecretId() != null && !extension.getSharedSecretId().isEmpty())
                    sendKeyLostStanza(jid, extension.getSharedSecretId());

                // Forced so that an exchange left over in progress cannot block the new one.
                startDHKeyExchange(jid, true);
            } else if (!latestKeyEntry.getKeyId().equals(extension.getSharedSecretId())) {
                Log.d("KeyManagerImpl", "Local key " + latestKeyEntry.getKeyId() + "; differs from remote " + extension.getSharedSecretId() + ". sending lost key and starting a new exchange");

                // Sync the latest public keys
                requestPublicRSAKey(jid.asEntityBareJidString());

                // Tell the remote its key is lost
                if (extension.getSharedSecretId() != null && !extension.getSharedSecretId().isEmpty())
                    sendKeyLostStanza(jid, extension.getSharedSecretId());

                deactivateKey(jid.asEntityBareJidString(), latestKeyEntry.getKeyId());
                startDHKeyExchange(jid, true);
            } else
                Log.d("KeyManagerImpl", "Key of the remote is matching the local DB. Everything is fine.");
        }
        catch (Exception ex) {
            Log.e("KeyManagerImpl", ex.getMessage(), ex);
        }
    }

    @Override
    public void persistGroupSharedSecret(MessagePayload payload) throws NoSuchPaddingException, NoSuchAlgorithmException, IOException, BadPaddingException, SignatureException, KeyStoreException, InvalidKeyException, IllegalBlockSizeException {
        Log.d("KeyManagerImpl", "persistGroupSharedSecret Key exchanged for the " + payload.toString());

        GroupChatSecretPayload remotePayload = (GroupChatSecretPayload)payload;
        byte[] secret = Base64.decode(remotePayload.getSecret(), Base64.NO_WRAP);
            storeSharedSecretState(remotePayload.getJid(), remotePayload.getSecretId(), new SharedSecret(secret));
    }

    @Override
    public void requestMUCKey(ChatEntry chatEntry, String secretId) {
        try {
            Message message = new Message();
            message.setTo(chatEntry.getBareJid());
            message.setType(Message.Type.groupchat);
            message.addExtension(
                    DHKeyExchangeExtension.mucRequest(secretId)
            );

            connectionFactory.getOrOpenAuthenticatedConnection().sendStanza(message);
        }
        catch (Exception ex) {
            Log.e(MessengerServiceImpl.class.getSimpleName(), ex.getMessage(), ex);
        }
    }

    @Override
    public void setRandomSeed(byte[] staticUserRandom) {
        // Assigns a static field, so the seed is shared by every RandomNumberProviderImpl in the
        // process, not only this manager's.
        RandomNumberProviderImpl.staticUserRandom = staticUserRandom;
    }

    @Override
    public KeyDetailsEntry createGroupSharedSecret(ChatEntry chatEntry) throws NoSuchPaddingException, NoSuchAlgorithmException, IOException, BadPaddingException, SignatureException, KeyStoreException, InvalidKeyException, IllegalBlockSizeException {
        Log.d("KeyManagerImpl", "createGroupSharedSecret");
        byte[] secretValue = randomNumberProvider768.next();
        secretValue = Arrays.concatenate(secretValue, randomNumberProvider768.next());

        String secretId = generateKeyId();
        return storeSharedSecretState(chatEntry.getJid(), secretId, new SharedSecret(secretValue));
    }

    /**
     * Saves the state before sending, so a reply that comes back at once finds it stored. A save
     * failure is rethrown as RuntimeException and nothing is sent. A null response, as for a
     * failed state, only stores.
     */
    private void processExchangePhase(EntityBareJid jid, String secretKeyId, byte[] response, DHExchangeState currentState, DHKeyExchangeExtension.DHKeyExchangePhaseType type) throws SmackException, InterruptedException, XMPPException, IOException {
        // A state that reports finished is stored in its toFinished() form instead of the
        // in-progress form.
        DHExchangeState recoveredState = currentState.isFinished() ? currentState.toFinished() : currentState;
        try {
            storeSharedSecretState(jid.toString(), secretKeyId, recoveredState);
        }
        catch (Exception ex) {
            throw new RuntimeException(ex);
        }

        if (response != null) {
            Message message = new Message();
            message.setType(Message.Type.chat);
            message.addExtension(
                    DHKeyExchangeExtension.forType(type, secretKeyId, response)
            );

            Chat newChat = ChatManager.getInstanceFor(connectionFactory.getOrOpenAuthenticatedConnection()).chatWith(jid);
            newChat.send(message);
        }
    }

    /**
     * Upserts the encrypted DH state for a bare JID and key id; any state other than the four
     * known types throws IllegalArgumentException. Every save refreshes the created time. Only a
     * SharedSecret changes the active flags: it sets its own row active and deactivates another
     * active DH row, or notifies the messenger service when none was active. Storing again the
     * same id that is already active does neither.
     */
    public KeyDetailsEntry storeSharedSecretState(String jid, String secretKeyId, DHExchangeState state) throws NoSuchPaddingException, SignatureException, NoSuchAlgorithmException, IOException, BadPaddingException, IllegalBlockSizeException, KeyStoreException, InvalidKeyException {
        if ((state instanceof  AliceDHExchangeState) ||
                (state instanceof  BobDHExchangeState) ||
                (state instanceof  SharedSecret) ||
                (state instanceof FailedExchangeState)) {

            // Key rows are always under the bare JID, so full JIDs with a resource map to the same
            // row.
            String bareJid = XmppStringUtils.parseBareJid(jid);
            KeyDetailsEntry currentKeyEntry = keysDBRepository.getByJidAndKeyIdAndType(bareJid, secretKeyId, "DH");
            if (currentKeyEntry == null) {
                currentKeyEntry = new KeyDetailsEntry();

                currentKeyEntry.setJid(bareJid);
                currentKeyEntry.setKeyId(secretKeyId);
                currentKeyEntry.setKeyType("DH");
            }

            currentKeyEntry.setCreated(new Date());

            if (state instanceof SharedSecret) {
                KeyDetailsEntry latestKeyEntry = getActiveSharedKeyId(bareJid);

                // E.g. active "a1" and new secret "b2": "a1" is set to 0 and "b2" to 1, so at most
                // one DH key per JID stays active through this path.
                if (latestKeyEntry != null && !latestKeyEntry.getKeyId().equals(secretKeyId)) {
                    Log.d(KeyManagerImpl.class.getName(), "Deactivating old key id: " + latestKeyEntry);
                    latestKeyEntry.setActive(0);

                    keysDBRepository.saveOrUpdate(latestKeyEntry);
                }
                else if (latestKeyEntry == null)
                    messengerService.onKeyExchanged(bareJid, secretKeyId, "DH");

                currentKeyEntry.setActive(1);
                Log.d(KeyManagerImpl.class.getName(), "Shared secret has been exchanged with " + jid + ", key id: " + secretKeyId);
            }

            try {
                // The JSON is turned into bytes with the default charset; getSharedSecretState
                // decodes with the same default.
                byte[] data = state.toJson().getBytes();

                ByteArrayOutputStream os = new ByteArrayOutputStream();
                ByteArrayInputStream is = new ByteArrayInputStream(data);
                // Encrypted with the user's own key identifier; the stored blob is what
                // getSharedSecretState decrypts.
                publicSecretMessageEncryptionProvider.encrypt(is, os, keyProvider.getMyKeyIdentifier(), null);

                currentKeyEntry.setState(os.toByteArray());

                os.close();
                is.close();

                return keysDBRepository.saveOrUpdate(currentKeyEntry);
            }
            catch (JSONException ex) {
                throw new RuntimeException(ex);
            }
        }
        else
            throw new IllegalArgumentException("Wrong state provided: " + state);
    }

    @Override
    public DHExchangeState getSharedSecretState(String jid, String keyId) {
        KeyDetailsEntry currentKeyEntry = keysDBRepository.getByJidAndKeyIdAndType(XmppStringUtils.parseBareJid(jid), keyId, "DH");
        if (currentKeyEntry == null)
            return null;

        try {
            ByteArrayInputStream is = new ByteArrayInputStream(currentKeyEntry.getState());
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            // The first byte is read and thrown away, so decrypt starts at the second byte of the
            // stored blob.
            is.read();
            publicSecretMessageEncryptionProvider.decrypt(is, os, null);

            os.close();
            is.close();

            // StateReader picks the concrete state class from the JSON, so callers branch on the
            // result with instanceof.
            DHExchangeState state = StateReader.parse(new String(os.toByteArray()));
            return state;
        }
        catch (Exception ex) {
            // Dropping corrupted states from the database.
            keysDBRepository.delete(currentKeyEntry);
            Log.e(KeyManagerImpl.class.getName(), ex.getMessage(), ex);
            return null;
        }
    }

    @Override
    public void deactivateKey(String jid, String keyId) {
        KeyDetailsEntry currentKeyEntry = keysDBRepository.getByJidAndKeyId(jid, keyId);
        if (currentKeyEntry == null)
            return;

        currentKeyEntry.setActive(0);

        keysDBRepository.saveOrUpdate(currentKeyEntry);
    }

    public MessengerService getMessengerService() {
        return messengerService;
    }

    /**
     * Must be set before storeSharedSecretState first activates a key for a JID, because that path
     * calls onKeyExchanged on this reference.
     */
    public void setMessengerService(MessengerService messengerService) {
        this.messengerService = messengerService;
    }

}
