/*
 * Supplies libsignal with random bytes and bounded ints drawn from two RandomNumberProviderImpl
 * instances, one for byte buffers and one for integers. Any failure inside nextBytes is rethrown
 * unchecked.
 */
package com.quarano.vega.encryption;

import java.io.ByteArrayOutputStream;

import org.whispersystems.curve25519.SecureRandomProvider;
import org.whispersystems.libsignal.ecc.SecureRandomProviderSupplier;
import org.whispersystems.libsignal.util.ByteUtil;

/**
 * Random number generator for libsignal protocol.
 */

public class LibSignalSecureRandomProvider implements SecureRandomProviderSupplier {
    private RandomNumberProvider randomNumberProvider = new RandomNumberProviderImpl(768);
    private RandomNumberProvider randomNumberProvider128 = new RandomNumberProviderImpl(128);

    @Override
    public SecureRandomProvider getRandomProvider() {
        return new SecureRandomProvider() {
            @Override
            public void nextBytes(byte[] buffer) {
                try {
                    ByteArrayOutputStream bufferContainer = new ByteArrayOutputStream();
                    // Whole chunks are appended until at least buffer.length bytes are collected;
                    // only the first buffer.length are copied and the rest of the last chunk is
                    // dropped.
                    while (bufferContainer.size() < buffer.length) {
                        byte[] random = randomNumberProvider.next();
                        bufferContainer.write(random);
                    }
                    System.arraycopy(bufferContainer.toByteArray(), 0, buffer, 0, buffer.length);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }

            @Override
            public int nextInt(int n) {
                int bits, val;
                do {
                    // The unsigned shift leaves a non-negative 31-bit value. The loop condition
                    // overflows below zero only when bits lies in the top, incomplete multiple of
                    // n, so those draws are retried and each remainder stays equally likely. n
                    // must be positive, since zero makes the modulo throw.
                    bits = ByteUtil.byteArrayToInt(randomNumberProvider128.next()) >>> 1;
                    val = bits % n;
                } while (bits - val + (n - 1) < 0);
                return val;
            }
        };
    }
}
