/*
 * Supplies libsignal with Keccak digests in place of its default hash functions: 256-bit output
 * for the Hmac256 slot and 512-bit output for the Mac512 slot.
 */
package com.quarano.vega.encryption.libsignal;

import org.whispersystems.libsignal.hashing.Digest;
import org.whispersystems.libsignal.hashing.HashProvider;

public class KeccakSignalHashProvider implements HashProvider {

    @Override
    public Digest getHmac256() {
        // Each call builds a new digest, so callers never share hashing state.
        return new KeccakSignalDigest(256);
    }

    @Override
    public Digest getMac512() {
        return new KeccakSignalDigest(512);
    }
}
