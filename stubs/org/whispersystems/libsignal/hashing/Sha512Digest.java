// Stand-in for the forked libsignal API org.whispersystems.libsignal.hashing.Sha512Digest (not in
// signal-protocol-java 2.8.1): SHA-512 through java.security.MessageDigest.
package org.whispersystems.libsignal.hashing;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Sha512Digest implements Digest {

    private final MessageDigest digest;

    public Sha512Digest() {
        try {
            digest = MessageDigest.getInstance("SHA-512");
        } catch (NoSuchAlgorithmException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * SHA-512 has no key: the key becomes the first input after a reset.
     */
    @Override
    public void init(byte[] key) {
        digest.reset();
        digest.update(key);
    }

    @Override
    public void update(byte input) {
        digest.update(input);
    }

    @Override
    public void update(byte[] input, int offset, int length) {
        digest.update(input, offset, length);
    }

    @Override
    public void update(byte[] input) {
        digest.update(input);
    }

    @Override
    public byte[] doFinal(byte[] input) {
        return digest.digest(input);
    }

    @Override
    public byte[] doFinal() {
        return digest.digest();
    }
}
