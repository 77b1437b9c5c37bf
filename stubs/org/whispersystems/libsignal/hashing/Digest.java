// Stand-in for the forked libsignal API org.whispersystems.libsignal.hashing.Digest (not in
// signal-protocol-java 2.8.1): a hash or keyed MAC fed in parts.
package org.whispersystems.libsignal.hashing;

import java.security.InvalidKeyException;

public interface Digest {

    /**
     * Keys the digest; a plain hash takes the key as its first input.
     */
    void init(byte[] key) throws InvalidKeyException;

    void update(byte input);

    void update(byte[] input, int offset, int length);

    void update(byte[] input);

    /**
     * Takes the last input and returns the result; the digest starts afresh afterwards.
     */
    byte[] doFinal(byte[] input);

    byte[] doFinal();
}
