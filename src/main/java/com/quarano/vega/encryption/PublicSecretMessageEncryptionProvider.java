package com.quarano.vega.encryption;

import com.quarano.vega.exceptions.KeyMissingException;
import com.quarano.vega.utils.IoProgressListener;
import com.quarano.vega.utils.NumberUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidKeyException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.Certificate;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

/**
 * This class is responsible for encrypting/decrypting files and messages using both sender's private key and recipient's public key.
 * It protects encrypted data against modification, providing authentication mechanism.
 */
public class PublicSecretMessageEncryptionProvider implements MessageEncryptionProvider {

    public static final String SIGNATURE_ALGORITHM = "MD5withRSA";

    public static final byte PUBLIC_SECRET_MODE = 2;

    protected KeyProvider keyProvider;

    protected RandomNumberProvider randomNumberProvider;
    protected AESProvider aesProvider;


    public PublicSecretMessageEncryptionProvider() {
        this(new RandomNumberProviderImpl(256));

    }

    public PublicSecretMessageEncryptionProvider(RandomNumberProvider randomNumberProvider) {
        this.randomNumberProvider = randomNumberProvider;
        this.aesProvider = new AESProvider(randomNumberProvider);
    }

    private static void readFully(InputStream in, byte[] buf) throws IOException {
        int off = 0;
        while (off < buf.length) {
            int n = in.read(buf, off, buf.length - off);
            if (n < 0) throw new EOFException("Unexpected end of message");
            off += n;
        }
    }

    private void updateSignature(Signature sign, byte data[], byte aesKey[]) throws SignatureException {
        sign.update(data);
        sign.update(NumberUtils.intTo2Bytes(aesKey.length));
        sign.update(aesKey);
    }

    public boolean checkSignature(byte[] aesData, byte[] aesKey, byte[] signature, PublicKey publicKey) throws NoSuchAlgorithmException, InvalidKeyException, SignatureException {
        Signature sign = Signature.getInstance(SIGNATURE_ALGORITHM);
        sign.initVerify(publicKey);
        updateSignature(sign, aesData, aesKey);
        return sign.verify(signature);

    }

    /**
     * Decrypt message from in to out, using AES key encrypted with RSA keys of message participants.
     *
     * @param in               input stream
     * @param out              output stream
     * @param progressListener progress listener
     * @throws IOException
     * @throws NoSuchAlgorithmException
     * @throws InvalidKeyException
     * @throws SignatureException
     * @throws NoSuchPaddingException
     * @throws BadPaddingException
     * @throws IllegalBlockSizeException
     * @throws KeyStoreException
     * @throws KeyMissingException
     */
    public void decrypt(InputStream in, OutputStream out, IoProgressListener progressListener)
            throws IOException, NoSuchAlgorithmException, InvalidKeyException, SignatureException, NoSuchPaddingException, BadPaddingException, IllegalBlockSizeException, KeyStoreException, KeyMissingException {

        int kv = in.read();
        byte[] from = new byte[kv];
        readFully(in, from);
        Certificate sourcePublicKey = keyProvider.getUserCertificate(KeyProviderImpl.mapKeyId(from));
        if (sourcePublicKey == null) throw new KeyMissingException(KeyProviderImpl.mapKeyId(from), "RSA", false);

        PublicKey senderPublicKey = sourcePublicKey.getPublicKey();

        kv = in.read();
        byte[] to = new byte[kv];
        readFully(in, to);

        int dataLength = (int) NumberUtils.readInt(in, 4);


        //check data length
        if (dataLength < 0 || dataLength > (30 * 1000 * 1000))
            throw new SignatureException("Message is wrong. Bad payload size received");

        byte[] aesData = new byte[dataLength];
        readFully(in, aesData);

        dataLength = (int) NumberUtils.readInt(in, 2);

        byte aesKey[] = new byte[dataLength];
        readFully(in, aesKey);

        dataLength = (int) NumberUtils.readInt(in, 2);
        byte signature[] = new byte[dataLength];
        readFully(in, signature);


        if (!keyProvider.myKeyIdEquals(KeyProviderImpl.mapKeyId(to))) {
            throw new KeyMissingException(KeyProviderImpl.mapKeyId(to), "RSA", true);
        }


        //check data integrity
        if (!checkSignature(aesData, aesKey, signature, senderPublicKey)) {
            throw new SignatureException("Failed to validate signature of the message.");
        }
        byte[] userSharedSecret = rsaDecrypt(aesKey, keyProvider.getMyPrivateKey());

        aesProvider.decryptData(new ByteArrayInputStream(aesData), out, userSharedSecret, progressListener);

    }

    /**
     * Decrypt encrypted input.
     *
     * @param in
     * @return
     * @throws IOException
     * @throws NoSuchAlgorithmException
     * @throws InvalidKeyException
     * @throws SignatureException
     * @throws NoSuchPaddingException
     * @throws BadPaddingException
     * @throws KeyMissingException
     * @throws KeyStoreException
     * @throws IllegalBlockSizeException
     */
    public byte[] decryptKey(byte[] in) throws IOException, NoSuchAlgorithmException, InvalidKeyException, SignatureException, NoSuchPaddingException, BadPaddingException, KeyMissingException, KeyStoreException, IllegalBlockSizeException {

        ByteArrayInputStream bis = new ByteArrayInputStream(in);
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        bis.read(); //skip first mode byte
        decrypt(bis, bos, null);
        bos.close();
        bis.close();
        return bos.toByteArray();

    }

    /**
     * Encrypt message from in to out, using AES key encrypted with RSA keys of message participants.
     *
     * @param in               input stream
     * @param out              output stream
     * @param to               recipient ID
     * @param progressListener progress listener
     * @throws IOException
     * @throws InvalidKeyException
     * @throws NoSuchPaddingException
     * @throws NoSuchAlgorithmException
     * @throws BadPaddingException
     * @throws IllegalBlockSizeException
     * @throws SignatureException
     * @throws KeyStoreException
     */
    public void encrypt(InputStream in, OutputStream out, String to, IoProgressListener progressListener) throws IOException, InvalidKeyException, NoSuchPaddingException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, SignatureException, KeyStoreException {

        byte[] rand = randomNumberProvider.next();
        byte[] rndVector = Arrays.copyOfRange(rand, 0, 8);
        byte[] userSharedSecret = Arrays.copyOfRange(rand, 8, 24);

        byte[] aesKey = this.rsaEncrypt(userSharedSecret, keyProvider.getUserCertificate(to));

        ByteArrayOutputStream dataOut = new ByteArrayOutputStream();

        aesProvider.encryptData(in, dataOut, userSharedSecret, rndVector, progressListener);

        byte[] aesData = dataOut.toByteArray();

        //sign data
        byte sign[] = this.sign(aesData, aesKey, keyProvider.getMyPrivateKey());


        out.write(PUBLIC_SECRET_MODE);
        byte[] kns = KeyProviderImpl.mapKeyId(keyProvider.getMyKeyIdentifier());
        out.write((byte) kns.length);
        out.write(kns);
        kns = KeyProviderImpl.mapKeyId(to);
        out.write((byte) kns.length);
        out.write(kns);


        out.write(NumberUtils.intTo4Bytes(aesData.length));
        out.write(aesData);


        out.write(NumberUtils.intTo2Bytes(aesKey.length));
        out.write(aesKey);

        out.write(NumberUtils.intTo2Bytes(sign.length));
        out.write(sign);


    }

    /**
     * Encrypt input.
     *
     * @param in
     * @return
     * @throws NoSuchPaddingException
     * @throws SignatureException
     * @throws NoSuchAlgorithmException
     * @throws IOException
     * @throws BadPaddingException
     * @throws IllegalBlockSizeException
     * @throws KeyStoreException
     * @throws InvalidKeyException
     */

    public byte[] encryptKey(byte[] in) throws NoSuchPaddingException, SignatureException, NoSuchAlgorithmException, IOException, BadPaddingException, IllegalBlockSizeException, KeyStoreException, InvalidKeyException {
        ByteArrayInputStream bis = new ByteArrayInputStream(in);
        ByteArrayOutputStream bos = new ByteArrayOutputStream();

        this.encrypt(bis, bos, keyProvider.getMyKeyIdentifier(), null);
        bos.close();
        bis.close();
        return bos.toByteArray();

    }

    /**
     * Get key provider.
     *
     * @return
     */
    public KeyProvider getKeyProvider() {
        return keyProvider;
    }

    public byte[] rsaDecrypt(byte[] data, PrivateKey key) throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, IllegalBlockSizeException, BadPaddingException {
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.DECRYPT_MODE, key);
        return cipher.doFinal(data);
    }

    /**
     * Encrypt data with public key of message recipient.
     *
     * @param data
     * @param cert
     * @return
     * @throws NoSuchPaddingException
     * @throws NoSuchAlgorithmException
     * @throws InvalidKeyException
     * @throws BadPaddingException
     * @throws IllegalBlockSizeException
     */
    public byte[] rsaEncrypt(byte[] data, Certificate cert) throws NoSuchPaddingException, NoSuchAlgorithmException, InvalidKeyException, BadPaddingException, IllegalBlockSizeException {
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.ENCRYPT_MODE, cert);
        return cipher.doFinal(data);
    }


    public void setKeyProvider(KeyProvider keyProvider) {
        this.keyProvider = keyProvider;
    }

    /**
     * Sign data using own private key and RSA algorithm.
     *
     * @param data
     * @param aesKey
     * @param key
     * @return
     * @throws NoSuchAlgorithmException
     * @throws InvalidKeyException
     * @throws SignatureException
     */
    public byte[] sign(byte[] data, byte[] aesKey, PrivateKey key) throws NoSuchAlgorithmException, InvalidKeyException, SignatureException {
        Signature sign = Signature.getInstance(SIGNATURE_ALGORITHM);
        sign.initSign(key);
        updateSignature(sign, data, aesKey);
        return sign.sign();
    }
}
