package com.quarano.vega.encryption;

import android.content.Context;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.spongycastle.operator.OperatorCreationException;

/**
 * Contract for the device key store: one own private key, found by a key identifier, plus X.509
 * certificates stored per account name.
 */
public interface KeyProvider {

	public static final String DH_KEY_TYPE = "DH";
	/**
	 * Key algorithm the implementation passes to KeyPairGenerator.getInstance, so changing it
	 * changes the type of every newly generated own key.
	 */
	public static final String RSA = "RSA";
	/**
	 * Transformation shared by local encrypt and decrypt; both sides must use it. With PKCS#1 v1.5
	 * padding, a 2048-bit key takes at most 256 - 11 = 245 bytes of plaintext per call.
	 */
	public static final String RSA_ENCRYPTION_ALGORITHM = RSA + "/ECB/PKCS1Padding";

        /**
	 * Deletes all keys in keystore.
	 * @throws KeyStoreException
	 */

	public void deleteAllKeys() throws KeyStoreException;

        /**
	 * Generates new private key and a certificate signing request for it.
	 * @param keyIdentifier
	 * @param csrCommonName
	 * @param context 
	 * @return
	 * @throws OperatorCreationException
	 * @throws IOException
	 * @throws NoSuchProviderException
	 * @throws NoSuchAlgorithmException
	 * @throws InvalidAlgorithmParameterException
	 */

	public String generateNewPrivateKeyCSR(String keyIdentifier, String csrCommonName, Context context) throws OperatorCreationException, IOException, NoSuchProviderException, NoSuchAlgorithmException, InvalidAlgorithmParameterException;

        /**
	 * Retrieves user's key identifier.
	 * @return 
	 */

	public String getMyKeyIdentifier();

        /**
	 * Retrieves user's private key.
	 * @return
	 */

	public PrivateKey getMyPrivateKey() throws KeyStoreException;

        /**
	 * Retrieves user's certificate.
	 * @return
	 */

	public Certificate getUserCertificate(String accountName) throws KeyStoreException;

        /**
	 * Returns true if user's private key is setup.
	 * @return
	 */

	public boolean isMyPrivateKeySetup();

        /**
	 * Returns true if keyIdentifier matches user's keyIdentifier.
	 * @param keyIdentifier
	 * @return
	 */

	public boolean myKeyIdEquals(String keyIdentifier);

        /**
	 * RSA local decrypt.
	 * @param data
	 * @return
	 */

	public byte[] rsaLocalDecrypt(byte[] data)
			throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, IllegalBlockSizeException, BadPaddingException, KeyStoreException, IOException;

        /**
	 * RSA local encrypt.
	 * @param data
	 * @return
	 */

	public byte[] rsaLocalEncrypt(byte[] data)
			throws NoSuchPaddingException, NoSuchAlgorithmException, InvalidKeyException, BadPaddingException, IllegalBlockSizeException, KeyStoreException, IOException;
        /**
	 * Stores the certificate for the user's generated private key.
	 * @param keyIdentifier
	 * @param certificate
	 * @throws UnrecoverableKeyException
	 * @throws NoSuchAlgorithmException
	 * @throws KeyStoreException
	 */

	public void storeMyPrivateKey(String keyIdentifier, String certificate) throws UnrecoverableKeyException, NoSuchAlgorithmException, KeyStoreException, CertificateException;

        /**
	 * Stores user certificate.
	 * @param accountName
	 * @param certificate
	 * @throws KeyStoreException
	 * @throws CertificateException 
	 */

	public void storeUserCertificate(String accountName, String certificate) throws KeyStoreException, CertificateException;

	/**
	 * Stores user certificate.
	 * @param accountName
	 * @param certificate
	 * @throws KeyStoreException
	 */

	void storeUserCertificate(String accountName, Certificate certificate) throws KeyStoreException;
}
