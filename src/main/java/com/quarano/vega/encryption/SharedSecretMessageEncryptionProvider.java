/*
 * Encrypts and decrypts messages with an AES key that both sides derive from a pairwise shared
 * secret, a per-message random value and a timestamp, so no key travels in the message. encrypt
 * reads its input twice through the supplier: first to hash it together with fresh randomness,
 * then to encrypt it. It writes a header of flag, key identifier, random part and timestamp ahead
 * of the AES output. decryptData parses the same header after the flag byte, rebuilds the key with
 * calculateAESKeyFromHash and hands the rest of the stream to AESProvider. keyManager must be set
 * before either direction is used.
 */
package com.quarano.vega.encryption;

import com.quarano.vega.exceptions.KeyMissingException;
import com.quarano.vega.utils.CumulativeProgressListener;
import com.quarano.vega.utils.IoProgressListener;
import com.quarano.vega.utils.rx.Supplier;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.KeyStoreException;
import java.security.SignatureException;
import java.util.Arrays;

/**
 * Both sender and recipient from message share same AES key.
 */
public class SharedSecretMessageEncryptionProvider implements MessageEncryptionProvider {

    public static byte SHARED_SECRET_ENCRYPTION_FLAG = 1;


    protected SharedSecretProvider keyManager;
    protected RandomNumberProvider randomNumberProvider;
    protected AESProvider aesProvider;

    public SharedSecretMessageEncryptionProvider() {
        this(new RandomNumberProviderImpl(256));
    }

    public SharedSecretMessageEncryptionProvider(RandomNumberProvider randomNumberProvider) {
        this.randomNumberProvider = randomNumberProvider;
        this.aesProvider = new AESProvider(randomNumberProvider);
    }

    /**
     * Argument order matters: the digest absorbs secret, then rand, then timestamp, so both
     * directions must pass the same values to get an identical 128-size Keccak key.
     */
    public byte[] calculateAESKeyFromHash(byte[] timestamp, byte[] userSharedSecret, byte[] rand) {

        KeccakProvider keccak = new KeccakProvider(128);
        keccak.update(userSharedSecret);
        keccak.update(rand);
        keccak.update(timestamp);
        return keccak.doFinal();
    }

    /**
     * Seeding the digest with a fresh random value makes the result differ between calls even for
     * identical input. Progress is reported with -1 as the total because the stream length is
     * unknown.
     */
    public byte[] calculateRandomMessageDigest(InputStream in, IoProgressListener listener) throws IOException {
        KeccakProvider keccak = new KeccakProvider(256);
        keccak.update(randomNumberProvider.next());
        byte b[] = new byte[1024];
        int blen, cumulativeRead = 0;

        while ((blen = in.read(b)) > 0) {
            cumulativeRead += blen;
            keccak.update(b, 0, blen);
            if (listener != null) listener.progress(cumulativeRead, -1L);
        }
        return keccak.doFinal();
    }

    /**
     * Expects the stream to be positioned just after the flag byte; each length prefix is read
     * unsigned, so it ranges 0 to 255.
     */
    public void decryptData(InputStream in, OutputStream out, String myKeyIdentifier, IoProgressListener listener) throws IOException, SignatureException, KeyStoreException, KeyMissingException {

        DataInputStream din = new DataInputStream(in);
        int kv = din.readUnsignedByte();
        byte[] fromBytes = new byte[kv];
        din.readFully(fromBytes);

        kv = din.readUnsignedByte();
        byte rand[] = new byte[kv];
        din.readFully(rand);

        byte[] timestampBytes = new byte[8];
        din.readFully(timestampBytes);

        // The identifier taken from the header is passed as the second argument of
        // getSharedSecret.
        byte aesKey[] = calculateAESKeyFromHash(timestampBytes, keyManager.getSharedSecret(myKeyIdentifier, KeyProviderImpl.mapKeyId(fromBytes)), rand);
        aesProvider.decryptData(in, out, aesKey, listener);
    }

    public void encrypt(Supplier<InputStream> inCreator, OutputStream out, String myKeyIdentifier, String keyIdentifier, IoProgressListener listener) throws IOException, KeyMissingException {
        byte[] rand;

        CumulativeProgressListener cumulativeListener = new CumulativeProgressListener(listener);

        InputStream rin = inCreator.get();
        try {
            // The supplier is called twice, so it must yield a new stream with the same content
            // each time, or the second pass encrypts something else.
            rand = calculateRandomMessageDigest(rin, cumulativeListener);
        } finally {
            rin.close();
        }



        // The first 8 bytes of the digest become the AES vector, and only the remainder is written
        // to the header and used in key derivation.
        byte[] randVector = Arrays.copyOfRange(rand, 0, 8);
        rand = Arrays.copyOfRange(rand, 8, rand.length);


        byte[] timestamp = this.getTimestamp();

        byte[] aesKey = calculateAESKeyFromHash(timestamp, keyManager.getSharedSecret(myKeyIdentifier, keyIdentifier), rand);

        cumulativeListener.setLatestProgressAsOffset();
        out.write(SHARED_SECRET_ENCRYPTION_FLAG);

        byte[] myKeyIdBytes = keyIdentifier.getBytes();
        // Length prefixes are single bytes, so identifiers and the random part must stay under 256
        // bytes to be parsed back correctly.
        out.write((byte) myKeyIdBytes.length);
        out.write(myKeyIdBytes);
        out.write((byte) rand.length);
        out.write(rand);
        out.write(timestamp);

        InputStream in = inCreator.get();
        try {
            aesProvider.encryptData(in, out, aesKey, randVector, cumulativeListener);
        } finally {
            in.close();
        }
        out.flush();

    }

    public AESProvider getAesProvider() {
        return aesProvider;
    }

    public SharedSecretProvider getKeyManager() {
        return keyManager;
    }

    public RandomNumberProvider getRandomNumberProvider() {
        return randomNumberProvider;
    }

    /**
     * Packs the low 48 bits of the millisecond clock big-endian into bytes 0 to 5 and zeroes bytes
     * 6 and 7. For example 0x0102030405060708 gives 03 04 05 06 07 08 00 00.
     */
    public byte[] getTimestamp() {
        long currentTime = System.currentTimeMillis();
        byte[] ret = new byte[8];
        ret[0] = (byte) ((currentTime >> 40) % 0x100);
        ret[1] = (byte) ((currentTime >> 32) % 0x100);
        ret[2] = (byte) ((currentTime >> 24) % 0x100);
        ret[3] = (byte) ((currentTime >> 16) % 0x100);
        ret[4] = (byte) ((currentTime >> 8) % 0x100);
        ret[5] = (byte) ((currentTime >> 0) % 0x100);
        ret[6] = ret[7] = 0;
        return ret;
    }

    public void setAesProvider(AESProvider aesProvider) {
        this.aesProvider = aesProvider;
    }

    public void setKeyManager(SharedSecretProvider keyManager) {
        this.keyManager = keyManager;
    }

    public void setRandomNumberProvider(RandomNumberProvider randomNumberProvider) {
        this.randomNumberProvider = randomNumberProvider;
    }


}
