// Stand-in for org.whispersystems.libsignal.fingerprint.NumericFingerprintGenerator of the forked
// libsignal, whose fingerprints hash with the given HashProvider and take string identifiers. It
// SHADOWS the class of signal-protocol-java 2.8.1 and carries only the members this app calls.
package org.whispersystems.libsignal.fingerprint;

import java.nio.charset.StandardCharsets;

import org.whispersystems.libsignal.IdentityKey;
import org.whispersystems.libsignal.hashing.Digest;
import org.whispersystems.libsignal.hashing.HashProvider;
import org.whispersystems.libsignal.util.ByteUtil;

public class NumericFingerprintGenerator {

    private static final int VERSION = 1;

    private final int iterations;

    /**
     * @param iterations hash rounds per fingerprint; both parties must use the same count
     */
    public NumericFingerprintGenerator(int iterations) {
        this.iterations = iterations;
    }

    public Fingerprint createFor(HashProvider hashProvider,
                                 String localStableIdentifier, IdentityKey localIdentityKey,
                                 String remoteStableIdentifier, IdentityKey remoteIdentityKey) {
        byte[] localFingerprint = getFingerprint(hashProvider, localStableIdentifier, localIdentityKey);
        byte[] remoteFingerprint = getFingerprint(hashProvider, remoteStableIdentifier, remoteIdentityKey);

        return new Fingerprint(new DisplayableFingerprint(localFingerprint, remoteFingerprint),
                new ScannableFingerprint(VERSION, localFingerprint, remoteFingerprint));
    }

    /**
     * version || key || identifier, then each round hashes the previous result followed by the key.
     */
    private byte[] getFingerprint(HashProvider hashProvider, String stableIdentifier, IdentityKey identityKey) {
        byte[] publicKey = identityKey.serialize();
        byte[] hash = ByteUtil.combine(ByteUtil.shortToByteArray(VERSION), publicKey,
                stableIdentifier.getBytes(StandardCharsets.UTF_8));

        for (int i = 0; i < iterations; i++) {
            Digest digest = hashProvider.getMac512();
            digest.update(hash);
            hash = digest.doFinal(publicKey);
        }
        return hash;
    }
}
