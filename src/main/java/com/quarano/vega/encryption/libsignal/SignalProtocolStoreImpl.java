/*
 * Persists all libsignal protocol state as encrypted KeyDetailsEntry rows in KeysDBRepository.
 * Each row is addressed by a jid, a key id and a type string. The types are own identity, peer
 * identity, own prekey, own signed prekey and session state. Every record is serialized, encrypted
 * through a PublicSecretMessageEncryptionProvider bound to the given KeyProvider, and stored as
 * the row's state; loading reverses those steps. Own material uses currentUserJid as jid and the
 * record id as key id. Peer material uses the address name as jid and the device id as key id. The
 * curve, hash and random providers are only held for callers through getters and setters.
 */
package com.quarano.vega.encryption.libsignal;

import com.quarano.vega.db.keyids.KeysDBRepository;
import com.quarano.vega.db.model.KeyDetailsEntry;
import com.quarano.vega.encryption.KeyProvider;
import com.quarano.vega.encryption.PublicSecretMessageEncryptionProvider;
import com.quarano.vega.utils.logging.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.jxmpp.jid.EntityBareJid;
import org.whispersystems.libsignal.IdentityKey;
import org.whispersystems.libsignal.IdentityKeyPair;
import org.whispersystems.libsignal.InvalidKeyException;
import org.whispersystems.libsignal.InvalidKeyIdException;
import org.whispersystems.libsignal.SignalProtocolAddress;
import org.whispersystems.libsignal.ecc.CurveProvider;
import org.whispersystems.libsignal.ecc.SecureRandomProviderSupplier;
import org.whispersystems.libsignal.hashing.HashProvider;
import org.whispersystems.libsignal.state.IdentityKeyStore;
import org.whispersystems.libsignal.state.PreKeyRecord;
import org.whispersystems.libsignal.state.SessionRecord;
import org.whispersystems.libsignal.state.SignalProtocolStore;
import org.whispersystems.libsignal.state.SignedPreKeyRecord;

public class SignalProtocolStoreImpl implements SignalProtocolStore {
    public static final String TYPE_CIPHER_MESSAGE = "CipherMessage";
    public static final String TYPE_PREKEY_MESSAGE = "PreKeyMessage";


    /**
     * Log tag for failures in the key encryption helpers.
     */
    public static final String TAG = "SignalProtocolStoreImpl";

    private KeysDBRepository keysDBRepository;
    private EntityBareJid currentUserJid;
    private KeyProvider keyProvider;
    private CurveProvider curveProvider;
    private HashProvider hashProvider;
    private SecureRandomProviderSupplier secureRandomProviderSupplier;
    private PublicSecretMessageEncryptionProvider publicSecretMessageEncryptionProvider;


    /**
     * A dedicated encryption provider is created here and given keyProvider, so the KeyProvider
     * decides how every stored row can be read back. The curve, hash and random providers stay
     * null until their setters are called.
     */
    public SignalProtocolStoreImpl(KeysDBRepository keysDBRepository, EntityBareJid currentUserJid, KeyProvider keyProvider) {
        this.keysDBRepository = keysDBRepository;
        this.keyProvider = keyProvider;
        this.publicSecretMessageEncryptionProvider = new PublicSecretMessageEncryptionProvider();
        this.publicSecretMessageEncryptionProvider.setKeyProvider(keyProvider);
        this.currentUserJid = currentUserJid;
    }

    @Deprecated
    public void reset() {
        for (KeyDetailsEntry entry : keysDBRepository.getAll()) {
            // Only these five protocol row types are deleted, for every jid in the repository;
            // rows of any other type are kept.
            if ("v2_identity".equals(entry.getKeyType()) ||
                    "v2_local_identity".equals(entry.getKeyType()) ||
                    "v2_local_prekey".equals(entry.getKeyType()) ||
                    "v2_local_signed_prekey".equals(entry.getKeyType()) ||
                    "v2_session_state".equals(entry.getKeyType())) {
                keysDBRepository.delete(entry);
            }
        }
    }


    // IDENTITY KEYS

    @Override
    public IdentityKeyPair getIdentityKeyPair() {
        // The own identity row is found by current jid, key id "1" (the registration id) and type.
        // With no row, null is returned instead of throwing.
        KeyDetailsEntry entry = keysDBRepository.getByJidAndKeyIdAndType(currentUserJid.asEntityBareJidString(), String.valueOf(getLocalRegistrationId()), "v2_local_identity");
        if (entry == null) return null;
        try {
            return new IdentityKeyPair(decryptKey(entry.getState()));
        } catch (InvalidKeyException e) {
            throw new RuntimeException(e); // TODO handle this
        }
    }

    public void setLocalIdentityKeyPair(IdentityKeyPair localIdentityKeyPair) {
        // An existing row is reused, so a repeated call overwrites the stored pair and refreshes
        // its created date rather than adding a second row.
        KeyDetailsEntry entry = keysDBRepository.getByJidAndKeyIdAndType(currentUserJid.asEntityBareJidString(), String.valueOf(getLocalRegistrationId()), "v2_local_identity");
        if (entry == null) {
            entry = new KeyDetailsEntry();
        }
        entry.setCreated(new Date());
        entry.setKeyType("v2_local_identity");
        entry.setJid(currentUserJid.asEntityBareJidString());
        entry.setKeyId(String.valueOf(getLocalRegistrationId()));
        byte[] encryptedKey = encryptKey(localIdentityKeyPair.serialize());
        // result unused; fails fast if the encrypted key cannot be decrypted again
        decryptKey(encryptedKey);
        entry.setState(encryptedKey);
        keysDBRepository.saveOrUpdate(entry);
    }

    @Override
    public int getLocalRegistrationId() {
        // Fixed at 1 and also used as the key id of the own identity row. Changing it would make
        // an identity pair stored earlier unfindable.
        return 1;
    }

    @Override
    public boolean saveIdentity(SignalProtocolAddress address, IdentityKey identityKey) {
        KeyDetailsEntry entry = keysDBRepository.getByJidAndKeyIdAndType(address.getName(), String.valueOf(address.getDeviceId()), "v2_identity");
        // The result reports whether a row already existed for this name and device, even one
        // holding the same key. The first save for a device returns false; later saves return
        // true.
        boolean replacing = true;
        if (entry == null) {
            entry = new KeyDetailsEntry();
            replacing = false;
        }
        entry.setCreated(new Date());
        entry.setKeyType("v2_identity");
        entry.setJid(address.getName());
        entry.setKeyId(String.valueOf(address.getDeviceId()));
        // The stored key is replaced on every call. No comparison with the previous key is made
        // here.
        entry.setState(encryptKey(identityKey.serialize()));
        keysDBRepository.saveOrUpdate(entry);
        return replacing;
    }

    @Override
    public boolean isTrustedIdentity(SignalProtocolAddress address, IdentityKey identityKey, IdentityKeyStore.Direction direction) {
        IdentityKey savedKey = getIdentity(address);

        // An address with no stored identity is trusted, and afterwards only an exact key match is
        // accepted. The direction argument does not affect the decision.
        return savedKey == null || savedKey.equals(identityKey);
    }

    public IdentityKey getIdentity(SignalProtocolAddress address) {
        KeyDetailsEntry entry = keysDBRepository.getByJidAndKeyIdAndType(address.getName(), String.valueOf(address.getDeviceId()), "v2_identity");
        if (entry == null) return null;
        try {
            // The decrypted bytes are parsed as an identity key starting at offset 0.
            return new IdentityKey(decryptKey(entry.getState()), 0);
        } catch (InvalidKeyException e) {
            throw new RuntimeException(e); // TODO handle this
        }
    }

    private byte[] decryptKey(byte[] key) {
        // Any failure, checked or not, is logged and rethrown as a RuntimeException. Callers
        // therefore never see a decryption failure as IOException or InvalidKeyException.
        try {
            return publicSecretMessageEncryptionProvider.decryptKey(key);
        } catch (Exception ex) {
            Log.e(TAG, ex.getMessage(), ex);
            throw new RuntimeException(ex);
        }
    }

    private byte[] encryptKey(byte[] key) {
        // Every store method goes through here. A failure aborts the store before saveOrUpdate
        // runs, so the existing row is left unchanged.
        try {
            return publicSecretMessageEncryptionProvider.encryptKey(key);
        } catch (Exception ex) {
            Log.e(TAG, ex.getMessage(), ex);
            throw new RuntimeException(ex);
        }
    }

    public boolean deleteIdentity(SignalProtocolAddress address) {
        KeyDetailsEntry entry = keysDBRepository.getByJidAndKeyIdAndType(address.getName(), String.valueOf(address.getDeviceId()), "v2_identity");
        // The result is false when no identity row exists for this name and device.
        if (entry == null) {
            return false;
        }

        keysDBRepository.delete(entry);
        return true;
    }


    // PRE KEYS

    @Override
    public PreKeyRecord loadPreKey(int id) throws InvalidKeyIdException {
        KeyDetailsEntry entry = keysDBRepository.getByJidAndKeyIdAndType(currentUserJid.asEntityBareJidString(), String.valueOf(id), "v2_local_prekey");
        // A missing prekey is reported as InvalidKeyIdException, naming the id. A row that fails
        // to decrypt or parse surfaces as a RuntimeException instead.
        if (entry == null) {
            throw new InvalidKeyIdException("Prekey for id not found " + id);
        }
        try {
            return new PreKeyRecord(decryptKey(entry.getState()));
        } catch (IOException e) {
            throw new RuntimeException(e); // TODO handle this
        }
    }

    public void storePreKey(int id, PreKeyRecord record) {
        // A fresh entry is built without looking up an existing row for this id.
        KeyDetailsEntry entry = new KeyDetailsEntry();
        entry.setCreated(new Date());
        entry.setKeyType("v2_local_prekey");
        entry.setJid(currentUserJid.asEntityBareJidString());
        entry.setKeyId(String.valueOf(id));
        entry.setState(encryptKey(record.serialize()));
        keysDBRepository.saveOrUpdate(entry);
    }

    public boolean containsPreKey(int id) {
        KeyDetailsEntry entry = keysDBRepository.getByJidAndKeyIdAndType(currentUserJid.asEntityBareJidString(), String.valueOf(id), "v2_local_prekey");
        return entry != null;
    }

    @Override
    public void removePreKey(int id) {
        KeyDetailsEntry entry = keysDBRepository.getByJidAndKeyIdAndType(currentUserJid.asEntityBareJidString(), String.valueOf(id), "v2_local_prekey");
        keysDBRepository.delete(entry);
    }


    // SESSION RECORDS

    @Override
    public SessionRecord loadSession(SignalProtocolAddress address) {
        KeyDetailsEntry entry = keysDBRepository.getByJidAndKeyIdAndType(address.getName(), String.valueOf(address.getDeviceId()), "v2_session_state");
        // With no stored session, an empty SessionRecord is returned instead of null. Callers must
        // use containsSession to tell "no session" from "empty session".
        if (entry == null) return new SessionRecord();

        try {
            return new SessionRecord(decryptKey(entry.getState()));
        } catch (IOException e) {
            throw new RuntimeException(e); // TODO handle this
        }
    }

    public List<Integer> getSubDeviceSessions(String name) {
        return null;
    }

    @Override
    public void storeSession(SignalProtocolAddress address, SessionRecord record) {
        KeyDetailsEntry entry = keysDBRepository.getByJidAndKeyIdAndType(address.getName(), String.valueOf(address.getDeviceId()), "v2_session_state");
        // The created date is only set when the row is first made; later stores keep the original
        // date while replacing the state.
        if (entry == null) {
            entry = new KeyDetailsEntry();
            entry.setCreated(new Date());
        }
        entry.setKeyType("v2_session_state");
        entry.setJid(address.getName());
        entry.setKeyId(String.valueOf(address.getDeviceId()));
        // The whole serialized record is encrypted again and overwrites the previous state on
        // every store.
        entry.setState(encryptKey(record.serialize()));
        keysDBRepository.saveOrUpdate(entry);
    }

    @Override
    public boolean containsSession(SignalProtocolAddress address) {
        KeyDetailsEntry entry = keysDBRepository.getByJidAndKeyIdAndType(address.getName(), String.valueOf(address.getDeviceId()), "v2_session_state");
        return (entry != null);
    }

    public void deleteSession(SignalProtocolAddress address) {
        KeyDetailsEntry entry = keysDBRepository.getByJidAndKeyIdAndType(address.getName(), String.valueOf(address.getDeviceId()), "v2_session_state");

        keysDBRepository.delete(entry);
    }

    public void deleteAllSessions(String jid) {
        // All session rows of the jid are removed, covering every device id stored under that
        // name.
        for (KeyDetailsEntry entry : keysDBRepository.getAllByJidAndType(jid, "v2_session_state")) {
            keysDBRepository.delete(entry);
        }
    }


    // SIGNED PRE KEYS

    @Override
    public SignedPreKeyRecord loadSignedPreKey(int id) throws InvalidKeyIdException {
        KeyDetailsEntry entry = keysDBRepository.getByJidAndKeyIdAndType(currentUserJid.asEntityBareJidString(), String.valueOf(id), "v2_local_signed_prekey");
        // A missing signed prekey is reported the same way as a missing prekey.
        if (entry == null) {
            throw new InvalidKeyIdException("Signed Prekey for id not found: " + id);
        }
        try {
            return new SignedPreKeyRecord(decryptKey(entry.getState()));
        } catch (IOException e) {
            throw new RuntimeException(e); // TODO handle this
        }
    }

    public List<SignedPreKeyRecord> loadSignedPreKeys() {
        // An empty list is returned when no signed prekeys are stored.
        List<KeyDetailsEntry> entries = keysDBRepository.getAllByJidAndType(currentUserJid.asEntityBareJidString(), "v2_local_signed_prekey");
        List<SignedPreKeyRecord> records = new ArrayList<SignedPreKeyRecord>();
        // One unreadable entry aborts the whole load with a RuntimeException; no partial list is
        // returned.
        try {
            for (KeyDetailsEntry entry : entries) {
                records.add(new SignedPreKeyRecord(decryptKey(entry.getState())));
            }
            return records;
        } catch (Exception ex) {
            throw new RuntimeException(ex); // TODO handle this
        }
    }

    public void storeSignedPreKey(int id, SignedPreKeyRecord record) {
        // Like storePreKey, a new entry is built without first looking up the id.
        KeyDetailsEntry entry = new KeyDetailsEntry();
        entry.setCreated(new Date());
        entry.setKeyType("v2_local_signed_prekey");
        entry.setJid(currentUserJid.asEntityBareJidString());
        entry.setKeyId(String.valueOf(id));
        entry.setState(encryptKey(record.serialize()));
        keysDBRepository.saveOrUpdate(entry);
    }

    public boolean containsSignedPreKey(int id) {
        KeyDetailsEntry entry = keysDBRepository.getByJidAndKeyIdAndType(currentUserJid.asEntityBareJidString(), String.valueOf(id), "v2_local_signed_prekey");
        return (entry != null);
    }

    public void removeSignedPreKey(int id) {
        KeyDetailsEntry entry = keysDBRepository.getByJidAndKeyIdAndType(currentUserJid.asEntityBareJidString(), String.valueOf(id), "v2_local_signed_prekey");
        keysDBRepository.delete(entry);
    }

    // GETTERS / SETTERS

    public EntityBareJid getCurrentUserJid() {
        return currentUserJid;
    }

    /**
     * Own identity, prekey and signed prekey lookups all use this jid. After a change, rows stored
     * under the old jid are no longer found by those methods.
     */
    public void setCurrentUserJid(EntityBareJid currentUserJid) {
        this.currentUserJid = currentUserJid;
    }

    public HashProvider getHashProvider() {
        return hashProvider;
    }

    /**
     * Only held for callers; no other method of this class reads it.
     */
    public void setHashProvider(HashProvider hashProvider) {
        this.hashProvider = hashProvider;
    }

    public SecureRandomProviderSupplier getSecureRandomProviderSupplier() {
        return secureRandomProviderSupplier;
    }

    /**
     * Only stored and returned here; no other method of this class reads it.
     */
    public void setSecureRandomProviderSupplier(SecureRandomProviderSupplier secureRandomProviderSupplier) {
        this.secureRandomProviderSupplier = secureRandomProviderSupplier;
    }

    public CurveProvider getCurveProvider() {
        return curveProvider;
    }

    /**
     * Only stored and returned here; no other method of this class reads it.
     */
    public void setCurveProvider(CurveProvider curveProvider) {
        this.curveProvider = curveProvider;
    }
}
