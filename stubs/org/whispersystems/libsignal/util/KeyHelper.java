// Stand-in for org.whispersystems.libsignal.util.KeyHelper of the forked libsignal, whose key
// helpers take the curve to use. It SHADOWS the KeyHelper of signal-protocol-java 2.8.1 and carries
// only the members this app calls.
package org.whispersystems.libsignal.util;

import org.whispersystems.libsignal.IdentityKey;
import org.whispersystems.libsignal.IdentityKeyPair;
import org.whispersystems.libsignal.InvalidKeyException;
import org.whispersystems.libsignal.ecc.CurveProvider;
import org.whispersystems.libsignal.ecc.ECKeyPair;
import org.whispersystems.libsignal.state.SignedPreKeyRecord;

public class KeyHelper {

    private KeyHelper() {
    }

    /**
     * A new long-term identity key pair.
     */
    public static IdentityKeyPair generateIdentityKeyPair(CurveProvider curveProvider) {
        ECKeyPair keyPair = curveProvider.generateKeyPair();
        return new IdentityKeyPair(new IdentityKey(keyPair.getPublicKey()), keyPair.getPrivateKey());
    }

    /**
     * A new prekey whose serialized public key is signed with the identity's private key.
     */
    public static SignedPreKeyRecord generateSignedPreKey(CurveProvider curveProvider, IdentityKeyPair identityKeyPair,
                                                          int signedPreKeyId) throws InvalidKeyException {
        ECKeyPair keyPair = curveProvider.generateKeyPair();
        byte[] signature = curveProvider.calculateSignature(identityKeyPair.getPrivateKey(),
                keyPair.getPublicKey().serialize());
        return new SignedPreKeyRecord(signedPreKeyId, System.currentTimeMillis(), keyPair, signature);
    }
}
