/*
 * Produces random byte arrays by digesting fresh SecureRandom bytes, optionally mixed with a
 * process-wide extra seed and a per-call salt. The same size sets both the number of raw random
 * bytes and the KeccakProvider size, so every next call hashes at least size bytes.
 */
package com.quarano.vega.encryption;

import java.io.ByteArrayOutputStream;
import java.security.SecureRandom;

/**
 * Implementation of {@link RandomNumberProvider} interface.
 */
public class RandomNumberProviderImpl implements RandomNumberProvider{


    private final int size;

    protected SecureRandom secureRandom;
    protected KeccakProvider digester;
    /**
     * Static, so one value set here is mixed into the output of every instance in the process
     * until it is reset to null.
     */
    public static byte[] staticUserRandom = null;

    public RandomNumberProviderImpl(int size) {
        this.size = size;
        this.digester = new KeccakProvider(size);
        this.secureRandom = new SecureRandom();
    }

    public SecureRandom getSecureRandom() {
        return secureRandom;
    }

    @Override
    public byte[] next() {

        return next(null);
    }

    /**
     * Feeds the digest in a fixed order: random bytes, then staticUserRandom, then salt; any
     * checked exception is rethrown unchecked.
     */
    @Override
    public byte[] next(byte[] salt) {
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();

            byte[] rand = new byte[size];

            secureRandom.nextBytes(rand);

            bos.write(rand);
            if(staticUserRandom != null) {
                bos.write(staticUserRandom);
            }

            if(salt !=null) {
                bos.write(salt);
            }


            return digester.digest(bos.toByteArray());


        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public void setSecureRandom(SecureRandom secureRandom) {
        this.secureRandom = secureRandom;
    }
}
