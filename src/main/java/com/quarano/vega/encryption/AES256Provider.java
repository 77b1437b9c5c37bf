package com.quarano.vega.encryption;

import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Password-based AES-256: the key is PBKDF2 (HMAC-SHA1) of the password and salt. The output of
 * encode is a random 16-byte IV followed by the AES/CBC/PKCS5 ciphertext, so 100 input bytes give
 * 16 + 112 = 128 output bytes. Not related to AESProvider, which takes raw key bytes.
 */
public class AES256Provider {
    private static final String AES_ALGORITHM = "AES/CBC/PKCS5Padding";
    private static final String KEY_DERIVATION_ALGORITHM = "PBKDF2WithHmacSHA1";
    private static final int KEY_LENGTH = 256;
    private static final int ITERATIONS = 10000;
    private static final int SALT_LENGTH = 16;
    private static final int IV_LENGTH = 16;

    public static byte[] generateSalt() {
        byte[] salt = new byte[SALT_LENGTH];
        new SecureRandom().nextBytes(salt);
        return salt;
    }

    /**
     * Encryption picks its own random IV, so apart from the key derivation only the exceptions
     * of a plain Cipher.init can occur. A failing derivation is reported as InvalidKeyException.
     */
    public static byte[] encode(String password, byte[] salt, byte[] data) throws NoSuchAlgorithmException,
            NoSuchPaddingException, InvalidKeyException, BadPaddingException, IllegalBlockSizeException {
        Cipher cipher = Cipher.getInstance(AES_ALGORITHM);
        cipher.init(Cipher.ENCRYPT_MODE, deriveKey(password, salt));
        byte[] iv = cipher.getIV();
        byte[] encrypted = cipher.doFinal(data);

        byte[] result = new byte[iv.length + encrypted.length];
        System.arraycopy(iv, 0, result, 0, iv.length);
        System.arraycopy(encrypted, 0, result, iv.length, encrypted.length);
        return result;
    }

    /**
     * Reverses encode. A wrong password usually ends in BadPaddingException.
     */
    public static byte[] decode(String password, byte[] salt, byte[] data) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance(AES_ALGORITHM);
        cipher.init(Cipher.DECRYPT_MODE, deriveKey(password, salt), new IvParameterSpec(data, 0, IV_LENGTH));
        return cipher.doFinal(Arrays.copyOfRange(data, IV_LENGTH, data.length));
    }

    private static SecretKeySpec deriveKey(String password, byte[] salt) throws NoSuchAlgorithmException, InvalidKeyException {
        PBEKeySpec keySpec = new PBEKeySpec(password.toCharArray(), salt, ITERATIONS, KEY_LENGTH);
        try {
            byte[] key = SecretKeyFactory.getInstance(KEY_DERIVATION_ALGORITHM).generateSecret(keySpec).getEncoded();
            return new SecretKeySpec(key, "AES");
        } catch (InvalidKeySpecException e) {
            throw new InvalidKeyException(e.getMessage(), e);
        } finally {
            keySpec.clearPassword();
        }
    }
}
