/*
 * Encrypts and decrypts streams with AES in CTR mode and authenticates them with a 256-bit Keccak
 * digest used as a MAC. encryptData writes an 8-byte nonce in the clear, then the ciphertext of
 * the plaintext followed by the encrypted digest of key, nonce and plaintext. decryptData reads
 * that nonce back, decrypts the rest into the caller's stream while hashing the plaintext, and
 * compares the buffered trailing 32 bytes with the recomputed digest. The random number provider
 * is used only when encryptData gets no nonce.
 */
package com.quarano.vega.encryption;

import android.annotation.TargetApi;
import android.os.Build;

import com.quarano.vega.encryption.utils.BufferingOutputStream;
import com.quarano.vega.utils.IoProgressListener;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SignatureException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.CipherOutputStream;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AESProvider {
    public static final String AES_ALGORITHM = "AES/CTR/NoPadding";
    public static final String AES_KEY = "AES";
    /**
     * Only the first 8 of the 16 IV bytes carry the nonce; the other 8 stay zero, so the CTR
     * counter block starts from zero for every stream.
     */
    public static final int NONCE_LENGTH = 8;
    /**
     * Digest size in bits: 256 / 8 gives the 32 MAC bytes carried at the end of each ciphertext.
     */
    public static final int MAC_LENGTH = 256;

    public static final int IV_LENGTH = 16;

    protected RandomNumberProvider randomNumberProvider;

    public AESProvider(RandomNumberProvider randomNumberProvider) {
        this.randomNumberProvider = randomNumberProvider;
    }

    public KeccakProvider createHashFunction() {
        return new KeccakProvider(MAC_LENGTH);
    }

    public void decryptData(final InputStream bis, final OutputStream bos, final byte[] encryptionKey) throws IOException, SignatureException {
        decryptData(bis, bos, encryptionKey, null);
    }

    /**
     * Expects the layout encryptData writes. Plaintext reaches bos as it is decrypted, and the MAC
     * is compared only after the input ends, so a SignatureException comes after the data has
     * already been written. A listener, if given, gets the running count of bytes read after the
     * nonce, with 0 as its second argument.
     */
    public void decryptData(final InputStream bis, final OutputStream bos, final byte[] encryptionKey, IoProgressListener progressListener) throws IOException, SignatureException {
        byte[] newIV = new byte[IV_LENGTH];
        for (int i = 0; i < newIV.length; i++)
            newIV[i] = 0;

        // readFully throws EOFException if fewer than 8 bytes are available; IV bytes 8 to 15 stay
        // zero.
        new DataInputStream(bis).readFully(newIV, 0, NONCE_LENGTH);
        CipherOutputStream cos = null;

        //decrypt data
        try {
            IvParameterSpec ivParameterSpec = new IvParameterSpec(newIV);
            Cipher decryptCipher = Cipher.getInstance(AES_ALGORITHM);
            decryptCipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(encryptionKey, AES_KEY), ivParameterSpec);

            byte[] nonce = new byte[NONCE_LENGTH];
            System.arraycopy(newIV, 0, nonce, 0, NONCE_LENGTH);

            // Seeded with key, then nonce, the same order encryptData uses, so both sides hash
            // key, nonce and plaintext.
            KeccakProvider keccakDigest = createHashFunction();
            keccakDigest.reset();
            keccakDigest.update(encryptionKey);
            keccakDigest.update(nonce);

            // Each byte forwarded by the buffer goes both to bos and into the digest. The last
            // argument gives the MAC length as 32 bytes, and after flushing, the bytes cloneBuffer
            // returns are taken as the received MAC.
            BufferingOutputStream bufForMacCalculation = new BufferingOutputStream(new OutputStream() {
                @Override
                public void write(int i) throws IOException {
                    bos.write(i);
                    keccakDigest.update((byte) i);
                }

                @Override
                public void write(byte[] bytes) throws IOException {
                    bos.write(bytes);
                    keccakDigest.update(bytes);
                }

                @Override
                public void write(byte[] oBuff, int i, int i2) throws IOException {
                    bos.write(oBuff, i, i2);
                    keccakDigest.update(oBuff, i, i2);
                }
            }, 1024, MAC_LENGTH / 8); //set mac length to 32 bytes (MACLength is in bits)

            cos = new CipherOutputStream(bufForMacCalculation, decryptCipher);
            byte[] inputBuffer = new byte[1024];
            long writtenBytes = 0;
            int r = 0;
            while ((r = bis.read(inputBuffer)) > 0) {
                cos.write(inputBuffer, 0, r);
                writtenBytes += r;

                if (progressListener != null)
                    progressListener.progress(writtenBytes, 0);
            }

            // Both flushes must run before cloneBuffer and doFinal, so every decrypted byte has
            // passed through the buffer before the comparison.
            cos.flush();
            bufForMacCalculation.flush();

            byte[] mac = bufForMacCalculation.cloneBuffer();
            byte[] generatedMAC = keccakDigest.doFinal();

            if (!MessageDigest.isEqual(generatedMAC, mac)) {
                throw new SignatureException("MAC is wrong");
            }
        } catch (NoSuchAlgorithmException | InvalidKeyException | InvalidAlgorithmParameterException | NoSuchPaddingException e) {
            // Setup failures are rethrown unchecked; for example, an AES key that is not 16, 24 or
            // 32 bytes long gives InvalidKeyException here.
            throw new RuntimeException(e);
        } finally {
            // Close errors are swallowed so they cannot replace an exception thrown from the try
            // block.
            if (cos != null)
                try { cos.close(); } catch (Exception e) { }
        }
    }

    public void encryptData(final InputStream bis, final OutputStream bos, final byte[] encryptionKey, final byte[] nonce) throws IOException {
        encryptData(bis, bos, encryptionKey, nonce, null);
    }

    /**
     * For n plaintext bytes the output is 8 + n + 32 bytes, since CTR adds no padding: a 100-byte
     * input gives 140 bytes. The listener gets the running count of plaintext bytes read, with -1
     * as its second argument.
     */
    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    public void encryptData(final InputStream bis, final OutputStream bos, final byte[] encryptionKey, final byte[] nonce, IoProgressListener progressListener) throws IOException {
        CipherOutputStream cos = null;

        byte[] newIV = new byte[IV_LENGTH];
        for (int i = 0; i < newIV.length; i++)
            newIV[i] = 0;

        // A null nonce becomes the first 8 bytes of randomNumberProvider.next(); a supplied nonce
        // must be exactly 8 bytes, or IllegalArgumentException is thrown before anything is
        // written.
        byte[] newNonce = nonce;
        if (newNonce == null)
            newNonce = Arrays.copyOfRange(randomNumberProvider.next(), 0, NONCE_LENGTH);
        else {
            if (newNonce.length != NONCE_LENGTH)
                throw new IllegalArgumentException("Wrong nonce size provided");
        }

        System.arraycopy(newNonce, 0, newIV, 0, newNonce.length);

        KeccakProvider keccakDigest = createHashFunction();
        keccakDigest.reset();
        keccakDigest.update(encryptionKey);
        if (newNonce != null)
            keccakDigest.update(newNonce);

        //encrypt data
        try {
            IvParameterSpec ivParameterSpec = new IvParameterSpec(newIV);
            Cipher encryptCipher = Cipher.getInstance(AES_ALGORITHM);
            encryptCipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(encryptionKey, AES_KEY), ivParameterSpec);
            // The nonce goes out unencrypted ahead of the cipher stream, which is where
            // decryptData reads it back.
            bos.write(newNonce);
            cos = new CipherOutputStream(bos, encryptCipher);

            long readBytes = 0;
            byte[] inputBuffer = new byte[1024];
            int l = 0;

            while ((l = bis.read(inputBuffer)) > 0) {
                readBytes += l;
                // The digest covers the plaintext, not the ciphertext, so the receiver can verify
                // only after decrypting.
                keccakDigest.update(inputBuffer, 0, l);
                cos.write(inputBuffer, 0, l);

                if (progressListener != null)
                    progressListener.progress(readBytes, -1);
            }

            // The digest passes through the cipher, so the MAC is stored encrypted after the
            // payload.
            cos.write(keccakDigest.doFinal());
            cos.flush();
        } catch (NoSuchAlgorithmException | InvalidKeyException | InvalidAlgorithmParameterException | NoSuchPaddingException e) {
            throw new RuntimeException(e);
        } finally {
            // Closing a CipherOutputStream also closes the stream under it, so bos is closed when
            // this method returns.
            if (cos != null)
                try { cos.close(); } catch (Exception e) { }
        }
    }

    public RandomNumberProvider getRandomNumberProvider() {
        return randomNumberProvider;
    }

    public void setRandomNumberProvider(RandomNumberProvider randomNumberProvider) {
        this.randomNumberProvider = randomNumberProvider;
    }
}
