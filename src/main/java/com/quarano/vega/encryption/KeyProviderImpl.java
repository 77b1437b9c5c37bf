package com.quarano.vega.encryption;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.security.KeyPairGeneratorSpec;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Enumeration;
import java.util.Locale;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherOutputStream;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.security.auth.x500.X500Principal;

import org.spongycastle.openssl.jcajce.JcaPEMWriter;
import org.spongycastle.operator.OperatorCreationException;
import org.spongycastle.operator.jcajce.JcaContentSignerBuilder;
import org.spongycastle.pkcs.PKCS10CertificationRequest;
import org.spongycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder;

/**
 * Backed by AndroidKeyStore. A private key lives under "PRIV_" + key id, and certificates live
 * under "PUB_" + account name. The own certificate uses the same id under "PUB_", and only such a
 * pair is picked up as the own key.
 */
public class KeyProviderImpl implements KeyProvider {

        /**
         * Name of keystore.
         */

	public static final String KEY_STORE_NAME = "AndroidKeyStore";

        /**
         * Alias prefix of private key entries.
         */

	public static final String PRIVATE_PREFIX = "PRIV_";

        /**
         * Public key alias.
         */

	public static final String PUBLIC_PREFIX = "PUB_";

        /**
         * KeyStore object.
         */

	protected KeyStore keyStore;

        /**
         * Key id.
         */

	protected String myKeyIdentifier;

	/**
	 * Opens the store and looks up the own key id; myKeyIdentifier stays null when no complete
	 * pair exists yet.
	 */
	public KeyProviderImpl() throws KeyStoreException, CertificateException, NoSuchAlgorithmException, IOException {
		init();
	}

        /**
         * Set app locale to EN.
         * 
         * @param context
         */

        private void setEnglishLocale(Context context) {
            setLocale(Locale.ENGLISH, context);
        }

        /**
         * Helper method to set app locale.
         * 
         * @param locale
         * @param context 
         */

        private void setLocale(Locale locale, Context context) {
        // This changes the process-wide default locale as well as the resource configuration, so
        // callers must put the old locale back.
        Locale.setDefault(locale);
        Resources resources = context.getResources();
        Configuration config = resources.getConfiguration();
        config.locale = locale;
            resources.updateConfiguration(config, resources.getDisplayMetrics());
        }

	/**
	 * Maps binary keyId to a string.
	 * @param keyId 
         * @return string key id
	 */

	public static String mapKeyId(byte[] keyId) {
		// Uses the platform default charset, the same as the String overload, so a round trip
		// keeps the id: "abc" becomes 3 bytes, then "abc" again.
		return new String(keyId);
	}

	/**
	 * Maps user's keyId into byte array.
	 * @param keyId 
         * @return byte array
	 */

	public static byte[] mapKeyId(String keyId) {
		// Must use the same charset as the byte[] overload, or ids will not survive a round trip.
		return keyId.getBytes();
	}

	/**
	 * Loads private key into class keyIdentifier.
	 */
	
	protected void loadPrivateKeyAlias() throws KeyStoreException {
                // Enumerate all entries in certificate store/keychain
                Enumeration aliases = keyStore.aliases();
                // The first "PRIV_" alias that has both a certificate and a PrivateKeyEntry wins,
                // and alias order is set by the store. If none matches, myKeyIdentifier is left as
                // it was, not reset.
                while (aliases.hasMoreElements()) {
                    String alias = (String) aliases.nextElement();
                    // If entry matches private keys aliases
                    if (alias.startsWith(PRIVATE_PREFIX)) {
                        // Fetch the certificate stored for this key identifier
                        Certificate cert = getUserCertificate(mapAliasToKeyId(PRIVATE_PREFIX, alias));
                        // Skip private keys that have no certificate stored
                        if (cert == null) {
                            continue;
                        }

                        try {
                                // Fetch the private key as a keystore entry
                                KeyStore.Entry entry =  keyStore.getEntry(alias, null);
                                // Entries of other types under a "PRIV_" alias are passed over,
                                // and the search goes on.
                                if (entry instanceof KeyStore.PrivateKeyEntry) {
                                    // Set private key identifier from alias
                                    myKeyIdentifier = alias.substring(PRIVATE_PREFIX.length());
                                    break;
                                }
                        } catch (Exception e) {
                               // A failure reading one entry is only logged, and the next alias is
                               // tried.
                               Log.d(KeyProviderImpl.class.getName(), e.getMessage(), e);
                        }
		}
            }
	}

	/**
	 * Delete private keys from AndroidKeyStore except public key.
	 */

	protected void deletePrivateKeys() {
		// Removes only "PRIV_" entries, so stored certificates, including the one for the old own
		// id, stay. Errors are logged rather than thrown, so key generation still proceeds.
		try {
                    // Loop through aliases and delete all private keys
                    Enumeration aliases = keyStore.aliases();
                    while (aliases.hasMoreElements()) {
                       String alias = (String) aliases.nextElement();
                        if (alias.startsWith(PRIVATE_PREFIX)) {
                            keyStore.deleteEntry(alias);
                        }
                    }
		} catch (KeyStoreException e) {
			Log.w(KeyProviderImpl.class.getName(), "Failed to delete private key: " + e.getMessage(), e);
		}
	}

	/**
	 * Create certificate from string form.
	 * @param certificateString 
         * @return Certificate
	 * @throws CertificateException
	 */

	public Certificate certificateFromString(String certificateString) throws CertificateException {
		// Strip begin-end
            certificateString = certificateString.replaceAll("-+[A-Z\\s]+-+", "");
            // Decode from base64
            byte[] encodedCert = Base64.decode(certificateString, Base64.DEFAULT);
            // Fetch the instance of X509 format
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            // Generate certificate using input string encoded bytes
            return cf.generateCertificate(new ByteArrayInputStream(encodedCert));
	}

        /**
         * Delete all keys from keystore.
         * 
         * @throws KeyStoreException
         */

        @Override
	public void deleteAllKeys() throws KeyStoreException {
	       // Removes every alias, not only the prefixed ones. myKeyIdentifier is not cleared here.
	       Enumeration aliases = keyStore.aliases();
           while (aliases.hasMoreElements()) {
               String alias = (String) aliases.nextElement();
               keyStore.deleteEntry(alias);
           }
	}

        /**
         * Generates new keys and CSR.
         * 
         * @param keyIdentifier
         * @param csrName
         * @param context
         * @return String certificate signing request document
         * @throws OperatorCreationException
         * @throws IOException
         * @throws NoSuchProviderException
         * @throws NoSuchAlgorithmException
         * @throws InvalidAlgorithmParameterException 
         */

        @Override
	public String generateNewPrivateKeyCSR(String keyIdentifier, String csrName, Context context) throws OperatorCreationException, IOException, NoSuchProviderException, NoSuchAlgorithmException, InvalidAlgorithmParameterException {
		// Delete the remaining private key before continuing
		deletePrivateKeys();

                // Generate new key pair and certification document for the identity certificate and return it
		Locale prevLocale = Locale.getDefault();
		// Key generation runs under the English default locale; the finally block below restores
		// the previous one, even on failure.
		setEnglishLocale(context);
                try {
			// Setup identity alias for the entity
			final String entityAlias = mapKeyIdToAlias(PRIVATE_PREFIX, keyIdentifier);
			// Setup key pair generator
			KeyPairGenerator kpGen;
			// On API 23 and later the key gets all four purposes. Signing is needed because the
			// CSR below is signed with this private key. Encrypt and decrypt serve rsaLocalEncrypt
			// and rsaLocalDecrypt. PKCS1 encryption padding matches RSA_ENCRYPTION_ALGORITHM, and
			// SHA-256 matches SHA256withRSA.
			AlgorithmParameterSpec parameterSpec;
                        SecureRandom secureRandomProvider;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				kpGen = KeyPairGenerator.getInstance(RSA, KEY_STORE_NAME);

				// Since 6.0, there is generator spec builder
				parameterSpec = new KeyGenParameterSpec.Builder(entityAlias,
						KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT
								| KeyProperties.PURPOSE_SIGN | KeyProperties.PURPOSE_VERIFY)
						.setKeySize(2048)
						.setDigests(KeyProperties.DIGEST_SHA256, KeyProperties.DIGEST_MD5)
						.setSignaturePaddings(KeyProperties.SIGNATURE_PADDING_RSA_PKCS1)
						.setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_RSA_PKCS1)
						.build();
                                secureRandomProvider = new SecureRandom(new RandomNumberProviderImpl(128).next());
			} else {
				// <6.0
				kpGen = KeyPairGenerator.getInstance(RSA, KEY_STORE_NAME);
                                // Create the builder
                                parameterSpec = new KeyPairGeneratorSpec.Builder(null)
                                        .setKeySize(2048).build();
                                secureRandomProvider = new SecureRandom(new RandomNumberProviderImpl(128).next());
			}

                        // Initialize key generator with the given specs
                        kpGen.initialize(parameterSpec, secureRandomProvider);

                        // Generate new keypair
                        KeyPair kp = kpGen.generateKeyPair();

                        // Generate a new certificate signing request using keyPair,
                        // specify CN/userName and sign request using SHA256withRSA algorithm
                        PKCS10CertificationRequest csr = new JcaPKCS10CertificationRequestBuilder(
                                new X500Principal("CN=" + csrName), kp.getPublic())
                                .build(new JcaContentSignerBuilder("SHA256withRSA")
                                        .build(kp.getPrivate()));
                        
                        // Serialize the request into PEM
                        StringWriter sw = new StringWriter();
                        JcaPEMWriter pw = new JcaPEMWriter(sw);
                        // Writing and flushing to the StringWriter must finish before toString is
                        // read, or the PEM text comes out incomplete.
                        pw.writeObject(csr);
                        pw.flush();
                        pw.close();
                        String csrString = sw.toString();
                        // Only one trailing "\n" is removed, so the returned CSR ends with the PEM
                        // footer line.
                        if (csrString.endsWith("\n")) {
                            // Remove trailing new line
                            csrString = csrString.substring(0, csrString.length() - 1);
                        }
                        
                        return csrString;
		} finally {
			// Runs on both return and exception, so the global locale never stays English.
			setLocale(prevLocale, context);
		}
	}

        /**
         * Retrieve user key identifier.
         * 
         * @return string key identifier
         */

	@Override
	public String getMyKeyIdentifier() {
		return myKeyIdentifier;
	}

	/**
	 * Retrieve user private key.
         * 
	 * @return PrivateKey user private key
	 * @throws KeyStoreException
	 */

	@Override
	public PrivateKey getMyPrivateKey() throws KeyStoreException {
		// Returns null when no own key id is known, for example before a certificate has been
		// stored.
		if (myKeyIdentifier == null) {
			return null;
		}
		Key key;
		try {
			// AndroidKeyStore entries are read with a null password.
			key = keyStore.getKey(mapKeyIdToAlias(PRIVATE_PREFIX, myKeyIdentifier), null);
		} catch (NoSuchAlgorithmException e) {
			// Checked exceptions are wrapped so the method keeps to the KeyStoreException
			// signature.
			throw new KeyStoreException(e);
		} catch (UnrecoverableKeyException e) {
			throw new KeyStoreException(e);
		}

                // If key is null return null
		if (key == null) {
			// Returns null when no entry exists under the alias, which differs from a wrong entry
			// type.
			return null;
		}

                // If key not null but it is not a PrivateKey throw KeyStoreException
		if (!(key instanceof PrivateKey)) {
			throw new KeyStoreException("Got wrong type of Key. Expected PrivateKey, got " + key.getClass().getName());
		}

                // Return the found private key
		return (PrivateKey) key;
	}

        /**
         * Retrieve certificate by key identifier.
         * 
         * @param accountName
         * @return Certificate
         * @throws KeyStoreException
         */

	@Override
	public Certificate getUserCertificate(String accountName) throws KeyStoreException {
		// Create public alias
		String publicAlias = mapKeyIdToAlias(PUBLIC_PREFIX, accountName);
		// Fetches X509 certificate from key store
		return keyStore.getCertificate(publicAlias);
	}

        /**
         * Initialize the KeyProvider. Find everything needed for the class to function.
         * 
         * @throws KeyStoreException
         * @throws CertificateException
         * @throws NoSuchAlgorithmException
         * @throws IOException 
         */

	public void init() throws KeyStoreException, CertificateException, NoSuchAlgorithmException, IOException {
                // Load certificate key store
		keyStore = KeyStore.getInstance(KEY_STORE_NAME);
		keyStore.load(null);
		// Load private key identifier
		loadPrivateKeyAlias();
	}

        /**
         * Return true if private key is setup.
         * 
         * @return boolean
         */

	@Override
	public boolean isMyPrivateKeySetup() {
		// Requires a known id and a key entry under its "PRIV_" alias; store errors count as not
		// set up.
		if (myKeyIdentifier == null) {
			return false;
		}

		try {
			return keyStore.isKeyEntry(mapKeyIdToAlias(PRIVATE_PREFIX, myKeyIdentifier));
		} catch (KeyStoreException e) {
			return false;
		}
	}

        /**
         * Maps alias to key identifier.
         * 
         * @param prefix
         * @param alias
         * @return String key identifier
         */

	public String mapAliasToKeyId(String prefix, String alias) {
		// The prefix is not checked, only its length is cut: with "PRIV_", "PRIV_x1" gives "x1".
		// An alias shorter than the prefix throws.
		return alias.substring(prefix.length());
	}

        /**
         * Maps key id to alias.
         * 
         * @param prefix
         * @param keyId
         * @return String alias
         */

	public String mapKeyIdToAlias(String prefix, String keyId) {
		// Inverse of mapAliasToKeyId: "PUB_" + "x1" gives "PUB_x1".
		return prefix + keyId;
	}

        /**
         * Check whether selected key matches the users key identifier.
         * 
         * @param selectedKeyId
         * @return boolean
         */

	@Override
	public boolean myKeyIdEquals(String selectedKeyId) {
		// With no own id, nothing matches, not even a null argument.
		if (myKeyIdentifier == null) {
			return false;
		}

		return myKeyIdentifier.equals(selectedKeyId);
	}

        /**
         * Decrypt RSA message using a local decryption process and key.
         * 
         * @param encryptedMessage
         * @return byte[]
         * @throws NoSuchAlgorithmException
         * @throws NoSuchPaddingException
         * @throws InvalidKeyException
         * @throws IllegalBlockSizeException
         * @throws BadPaddingException
         * @throws KeyStoreException
         * @throws IOException 
         */

	@Override
	public byte[] rsaLocalDecrypt(byte[] encryptedMessage) throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, IllegalBlockSizeException, BadPaddingException, KeyStoreException, IOException {
		CipherOutputStream cipherOutputStream = null;
		ByteArrayOutputStream outStream = new ByteArrayOutputStream();
		try {
			final Cipher rsaCipher = Cipher.getInstance(RSA_ENCRYPTION_ALGORITHM);
			rsaCipher.init(Cipher.DECRYPT_MODE, getMyPrivateKey());
			cipherOutputStream = new CipherOutputStream(outStream, rsaCipher);
			cipherOutputStream.write(encryptedMessage);
			cipherOutputStream.flush();
		}
                finally {
			try {
                            if (cipherOutputStream != null) {
                                cipherOutputStream.close();
                            }
			} catch (Exception e) { }
		}
		
		// Read only after the finally block, because RSA output is produced when close finalizes
		// the cipher; flush alone writes nothing.
		return outStream.toByteArray();
	}

        /**
         * Encrypt RSA message using local encryption process.
         * 
         * @param message
         * @return byte[] encrypted message
         * @throws NoSuchPaddingException
         * @throws NoSuchAlgorithmException
         * @throws InvalidKeyException
         * @throws BadPaddingException
         * @throws IllegalBlockSizeException
         * @throws KeyStoreException
         * @throws IOException 
         */

	@Override
	public byte[] rsaLocalEncrypt(byte[] message) throws NoSuchPaddingException, NoSuchAlgorithmException, InvalidKeyException, BadPaddingException, IllegalBlockSizeException, KeyStoreException, IOException {
		CipherOutputStream cipherOutputStream = null;
		ByteArrayOutputStream outStream = new ByteArrayOutputStream();
		try {
			final Cipher rsaCipher = Cipher.getInstance(RSA_ENCRYPTION_ALGORITHM);
			// Encrypts with the public key of the own certificate under "PUB_", so only the
			// matching own private key can decrypt.
			rsaCipher.init(Cipher.ENCRYPT_MODE, getUserCertificate(myKeyIdentifier));
			cipherOutputStream = new CipherOutputStream(outStream, rsaCipher);
			cipherOutputStream.write(message);
			cipherOutputStream.flush();
		} finally {
			try {
                            if (cipherOutputStream != null) {
                                cipherOutputStream.close();
                            }
			} catch (Exception e) { }
		}
		
		return outStream.toByteArray();
	}

        /**
         * Set users private key for this user.
         * 
         * @param keyIdentifier
         * @param certificate
         * @throws UnrecoverableKeyException
         * @throws NoSuchAlgorithmException
         * @throws KeyStoreException
         * @throws CertificateException 
         */

	@Override
	public void storeMyPrivateKey(String keyIdentifier, String certificate) throws UnrecoverableKeyException, NoSuchAlgorithmException, KeyStoreException, CertificateException {
		// Check that private key for this entity has been generated
		PrivateKey pk = (PrivateKey) keyStore.getKey(mapKeyIdToAlias(PRIVATE_PREFIX, keyIdentifier), null);
		// Thrown unchecked; a certificate may only be stored for a key generated earlier under
		// "PRIV_" + keyIdentifier.
		if (pk == null) {
			throw new IllegalStateException("Private key is not found.");
		}

		// Store certificate
		Certificate cert = certificateFromString(certificate);
		// The certificate must be stored before the reload, because loadPrivateKeyAlias skips
		// private keys that have no certificate.
		storeUserCertificate(keyIdentifier, cert);
		loadPrivateKeyAlias();
	}

        /**
         * Stores user certificate into the keyprovider keystore.
         * 
         * @param accountName
         * @param certificate
         * @throws KeyStoreException
         * @throws CertificateException 
         */

	@Override
	public void storeUserCertificate(String accountName, String certificate) throws KeyStoreException, CertificateException {
		Certificate cert = certificateFromString(certificate);
		storeUserCertificate(accountName, cert);
	}

        /**
         * Stores user certificate into the keyprovider keystore.
         * 
         * @param accountName
         * @param certificate 
         * @throws KeyStoreException
         */

	@Override
	public void storeUserCertificate(String accountName, Certificate certificate) throws KeyStoreException {
		String publicAlias = mapKeyIdToAlias(PUBLIC_PREFIX, accountName);
		// Replaces any certificate already stored under the same alias.
		keyStore.setCertificateEntry(publicAlias, certificate);
	}
}
