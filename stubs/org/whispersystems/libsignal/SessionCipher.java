// Stand-in for org.whispersystems.libsignal.SessionCipher of the forked libsignal, which takes the
// curve and hash providers and also decrypts media streams. It SHADOWS the SessionCipher of
// signal-protocol-java 2.8.1 and carries only the members this app calls (plus SESSION_LOCK, which
// the jar's SessionBuilder reads). The ratchet steps are built from the jar's public state classes
// (SessionState, RootKey, ChainKey, MessageKeys); the stream decryption uses the hash provider.
package org.whispersystems.libsignal;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Iterator;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.whispersystems.libsignal.ecc.CurveProvider;
import org.whispersystems.libsignal.ecc.ECKeyPair;
import org.whispersystems.libsignal.ecc.ECPublicKey;
import org.whispersystems.libsignal.hashing.Digest;
import org.whispersystems.libsignal.hashing.HashProvider;
import org.whispersystems.libsignal.protocol.PreKeySignalMessage;
import org.whispersystems.libsignal.protocol.SignalMessage;
import org.whispersystems.libsignal.ratchet.ChainKey;
import org.whispersystems.libsignal.ratchet.MessageKeys;
import org.whispersystems.libsignal.ratchet.RootKey;
import org.whispersystems.libsignal.state.IdentityKeyStore;
import org.whispersystems.libsignal.state.SessionRecord;
import org.whispersystems.libsignal.state.SessionState;
import org.whispersystems.libsignal.state.SignalProtocolStore;
import org.whispersystems.libsignal.util.Pair;
import org.whispersystems.libsignal.util.ProgressListener;
import org.whispersystems.libsignal.util.guava.Optional;

public class SessionCipher {

    public static final Object SESSION_LOCK = new Object();

    /**
     * Length of the MAC that ends an encrypted stream.
     */
    private static final int STREAM_MAC_LENGTH = 32;
    private static final int MAX_MESSAGE_KEYS_AHEAD = 2000;

    private final SignalProtocolStore store;
    private final CurveProvider curveProvider;
    private final HashProvider hashProvider;
    private final SignalProtocolAddress remoteAddress;
    private final SessionBuilder sessionBuilder;

    public SessionCipher(SignalProtocolStore store, CurveProvider curveProvider, HashProvider hashProvider,
                         SignalProtocolAddress remoteAddress) {
        this.store = store;
        this.curveProvider = curveProvider;
        this.hashProvider = hashProvider;
        this.remoteAddress = remoteAddress;
        this.sessionBuilder = new SessionBuilder(store, remoteAddress);
    }

    /**
     * Builds the session the message starts (as the responder), then decrypts it. The one-time
     * prekey it used is removed.
     */
    public byte[] decrypt(PreKeySignalMessage ciphertext) throws DuplicateMessageException, LegacyMessageException,
            InvalidMessageException, InvalidKeyIdException, InvalidKeyException, UntrustedIdentityException {
        synchronized (SESSION_LOCK) {
            SessionRecord record = store.loadSession(remoteAddress);
            Optional<Integer> unsignedPreKeyId = sessionBuilder.process(record, ciphertext);
            byte[] plaintext = decrypt(record, ciphertext.getWhisperMessage());

            store.storeSession(remoteAddress, record);
            if (unsignedPreKeyId.isPresent()) {
                store.removePreKey(unsignedPreKeyId.get());
            }
            return plaintext;
        }
    }

    public byte[] decrypt(SignalMessage ciphertext) throws InvalidMessageException, DuplicateMessageException,
            LegacyMessageException, NoSessionException, UntrustedIdentityException {
        synchronized (SESSION_LOCK) {
            if (!store.containsSession(remoteAddress)) {
                throw new NoSessionException("No session for: " + remoteAddress);
            }
            SessionRecord record = store.loadSession(remoteAddress);
            byte[] plaintext = decrypt(record, ciphertext);

            IdentityKey remoteIdentity = record.getSessionState().getRemoteIdentityKey();
            if (!store.isTrustedIdentity(remoteAddress, remoteIdentity, IdentityKeyStore.Direction.RECEIVING)) {
                throw new UntrustedIdentityException(remoteAddress.getName(), remoteIdentity);
            }
            store.saveIdentity(remoteAddress, remoteIdentity);
            store.storeSession(remoteAddress, record);
            return plaintext;
        }
    }

    /**
     * Decrypts a stream made of AES-256/CBC/PKCS5 ciphertext (cipher key and IV of messageKeys)
     * followed by a 32-byte MAC of that ciphertext (the hash provider's getHmac256 keyed with the
     * MAC key). Every byte read, MAC included, also goes into digest, so the caller can check the
     * whole file against a known hash. Plaintext is written as it is decrypted; the last block is
     * written only after the MAC matched.
     *
     * @param length bytes of the encrypted stream for progress reports, null when unknown
     */
    public void decryptStream(MessageKeys messageKeys, InputStream in, Long length, OutputStream out, Digest digest,
                              ProgressListener listener) throws IOException, InvalidMacException, InvalidMessageException {
        Cipher cipher;
        Digest mac = hashProvider.getHmac256();
        try {
            cipher = getCipher(Cipher.DECRYPT_MODE, messageKeys.getCipherKey(), messageKeys.getIv());
            mac.init(messageKeys.getMacKey().getEncoded());
        } catch (GeneralSecurityException e) {
            throw new AssertionError(e);
        }

        long total = length != null ? length : -1;
        long done = 0;
        byte[] buffer = new byte[8192 + STREAM_MAC_LENGTH];
        // The last STREAM_MAC_LENGTH bytes read are held back: they may be the MAC.
        int held = 0;
        int read;
        while ((read = in.read(buffer, held, buffer.length - held)) != -1) {
            digest.update(buffer, held, read);
            held += read;
            done += read;
            if (held > STREAM_MAC_LENGTH) {
                int body = held - STREAM_MAC_LENGTH;
                mac.update(buffer, 0, body);
                byte[] plaintext = cipher.update(buffer, 0, body);
                if (plaintext != null) {
                    out.write(plaintext);
                }
                System.arraycopy(buffer, body, buffer, 0, STREAM_MAC_LENGTH);
                held = STREAM_MAC_LENGTH;
            }
            listener.progress(done, total);
        }

        if (held < STREAM_MAC_LENGTH ||
                !MessageDigest.isEqual(Arrays.copyOf(mac.doFinal(), STREAM_MAC_LENGTH), Arrays.copyOf(buffer, STREAM_MAC_LENGTH))) {
            throw new InvalidMacException("MAC of the encrypted stream does not match");
        }
        try {
            out.write(cipher.doFinal());
        } catch (IllegalBlockSizeException | BadPaddingException e) {
            throw new InvalidMessageException(e);
        }
    }

    /**
     * Tries the current session state, then the previous ones; a previous state that decrypts the
     * message becomes the current one.
     */
    private byte[] decrypt(SessionRecord record, SignalMessage ciphertext)
            throws DuplicateMessageException, InvalidMessageException {
        SessionState current = new SessionState(record.getSessionState());
        try {
            byte[] plaintext = decrypt(current, ciphertext);
            record.setState(current);
            return plaintext;
        } catch (InvalidMessageException e) {
            Iterator<SessionState> previousStates = record.getPreviousSessionStates().iterator();
            while (previousStates.hasNext()) {
                SessionState previous = new SessionState(previousStates.next());
                try {
                    byte[] plaintext = decrypt(previous, ciphertext);
                    previousStates.remove();
                    record.promoteState(previous);
                    return plaintext;
                } catch (InvalidMessageException ignored) {
                    // try the next one
                }
            }
            throw e;
        }
    }

    private byte[] decrypt(SessionState state, SignalMessage ciphertext)
            throws InvalidMessageException, DuplicateMessageException {
        if (!state.hasSenderChain()) {
            throw new InvalidMessageException("Uninitialized session!");
        }
        if (ciphertext.getMessageVersion() != state.getSessionVersion()) {
            throw new InvalidMessageException("Message version " + ciphertext.getMessageVersion() +
                    ", session version " + state.getSessionVersion());
        }

        ECPublicKey theirRatchetKey = ciphertext.getSenderRatchetKey();
        ChainKey chainKey = getOrCreateChainKey(state, theirRatchetKey);
        MessageKeys messageKeys = getOrCreateMessageKeys(state, theirRatchetKey, chainKey, ciphertext.getCounter());

        ciphertext.verifyMac(state.getRemoteIdentityKey(), state.getLocalIdentityKey(), messageKeys.getMacKey());
        byte[] plaintext;
        try {
            Cipher cipher = getCipher(Cipher.DECRYPT_MODE, messageKeys.getCipherKey(), messageKeys.getIv());
            plaintext = cipher.doFinal(ciphertext.getBody());
        } catch (GeneralSecurityException e) {
            throw new InvalidMessageException(e);
        }

        state.clearUnacknowledgedPreKeyMessage();
        return plaintext;
    }

    /**
     * A new ratchet key from the other side starts a receiving chain, and a new sending chain with
     * a fresh key pair of ours (DH ratchet step).
     */
    private ChainKey getOrCreateChainKey(SessionState state, ECPublicKey theirRatchetKey)
            throws InvalidMessageException {
        if (state.hasReceiverChain(theirRatchetKey)) {
            return state.getReceiverChainKey(theirRatchetKey);
        }
        try {
            RootKey rootKey = state.getRootKey();
            Pair<RootKey, ChainKey> receiverChain = rootKey.createChain(theirRatchetKey, state.getSenderRatchetKeyPair());
            ECKeyPair ourNewRatchetKey = curveProvider.generateKeyPair();
            Pair<RootKey, ChainKey> senderChain = receiverChain.first().createChain(theirRatchetKey, ourNewRatchetKey);

            state.setRootKey(senderChain.first());
            state.addReceiverChain(theirRatchetKey, receiverChain.second());
            state.setPreviousCounter(Math.max(state.getSenderChainKey().getIndex() - 1, 0));
            state.setSenderChain(ourNewRatchetKey, senderChain.second());
            return receiverChain.second();
        } catch (InvalidKeyException e) {
            throw new InvalidMessageException(e);
        }
    }

    /**
     * Steps the receiving chain up to counter, keeping the keys of skipped messages for when they
     * arrive late; an older counter uses such a kept key once.
     */
    private MessageKeys getOrCreateMessageKeys(SessionState state, ECPublicKey theirRatchetKey, ChainKey chainKey,
                                               int counter) throws InvalidMessageException, DuplicateMessageException {
        if (chainKey.getIndex() > counter) {
            if (state.hasMessageKeys(theirRatchetKey, counter)) {
                return state.removeMessageKeys(theirRatchetKey, counter);
            }
            throw new DuplicateMessageException("Received message with old counter: " + chainKey.getIndex() + " , " + counter);
        }
        if (counter - chainKey.getIndex() > MAX_MESSAGE_KEYS_AHEAD) {
            throw new InvalidMessageException("Over " + MAX_MESSAGE_KEYS_AHEAD + " messages into the future!");
        }
        while (chainKey.getIndex() < counter) {
            state.setMessageKeys(theirRatchetKey, chainKey.getMessageKeys());
            chainKey = chainKey.getNextChainKey();
        }
        state.setReceiverChainKey(theirRatchetKey, chainKey.getNextChainKey());
        return chainKey.getMessageKeys();
    }

    private static Cipher getCipher(int mode, SecretKeySpec key, IvParameterSpec iv) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(mode, key, iv);
        return cipher;
    }
}
