/*
 * Shared tools for the exchange phases: random sources, Keccak hashing and MACs, AES, RSA signing,
 * key derivation and PEM encoding, used by subclasses through processPhase. keyProvider must be
 * set with setKeyProvider before any phase that reads certificates or the private key.
 */
package com.quarano.vega.encryption.dh;

import com.quarano.vega.encryption.AESProvider;
import com.quarano.vega.encryption.KeccakProvider;
import com.quarano.vega.encryption.KeyProvider;
import com.quarano.vega.encryption.RandomNumberProvider;
import com.quarano.vega.encryption.RandomNumberProviderImpl;
import com.quarano.vega.exceptions.KeyMissingException;
import com.quarano.vega.utils.NumberUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.util.Arrays;

import org.spongycastle.asn1.x509.SubjectPublicKeyInfo;
import org.spongycastle.util.io.pem.PemObject;
import org.spongycastle.util.io.pem.PemWriter;

public abstract class DHKeyExchangeProvider
{
	/**
	 * 1536 bits is 192 bytes, the width phase 1 pads the prime to and the most phase 3 accepts for
	 * a peer value.
	 */
	public static final int DH_PRIME_LENGTH_BITS = 1536;
	public static final int DH_PEM_LENGTH = 426;
	/**
	 * The generator is held as a byte for the wire and as a string for building the BigInteger.
	 */
	public static final byte DH_GENERATOR = 2;
	public static final String DH_GENERATOR_S = "2";

	protected KeyProvider keyProvider;

	protected RandomNumberProvider randomSeed128;
	protected RandomNumberProvider randomSeed256;
	protected RandomNumberProvider randomSecret320;

	protected KeccakProvider hashProvider256;
	protected KeccakProvider hashProvider768;

	protected transient AESProvider aesProvider;

	public DHKeyExchangeProvider()
	{
		// Default random sources of 128, 256 and 320 bits, where the 128-bit source also seeds
		// AESProvider.
		this(new RandomNumberProviderImpl(128), new RandomNumberProviderImpl(256), new RandomNumberProviderImpl(320));
	}

	public DHKeyExchangeProvider(RandomNumberProvider randomSeed128, RandomNumberProvider randomSeed256,
			RandomNumberProvider randomSecret320)
	{
		this.randomSeed128 = randomSeed128;
		this.randomSeed256 = randomSeed256;
		this.randomSecret320 = randomSecret320;

		this.hashProvider256 = new KeccakProvider(256);
		this.hashProvider768 = new KeccakProvider(768);
		this.aesProvider = new AESProvider(randomSeed128);
	}

	/**
	 * g is the peer's public value, not the generator. g^x mod p is the shared secret and is
	 * stored on the state. Its 96-byte Keccak-768 digest is cut into six 16-byte keys in argument
	 * order, so macE1 gets bytes 0 to 15 and macM12 gets bytes 48 to 63.
	 */
	protected void deriveKeys(DHExchangeState state, BigInteger g, BigInteger x, BigInteger p, byte[] macE1,
			byte[] macE2, byte[] macM11, byte[] macM12, byte[] macM21, byte[] macM22)
	{
		BigInteger gPow = g.modPow(x, p);
		state.setSecret(NumberUtils.bigintToBytes(gPow));

		byte[] signBytes = hashProvider768.digest(state.getSecret());

		System.arraycopy(signBytes, 0, macE1, 0, 16);
		System.arraycopy(signBytes, 16, macE2, 0, 16);
		System.arraycopy(signBytes, 32, macM11, 0, 16);
		System.arraycopy(signBytes, 48, macM12, 0, 16);
		System.arraycopy(signBytes, 64, macM21, 0, 16);
		System.arraycopy(signBytes, 80, macM22, 0, 16);
	}

	/**
	 * Rejects null and any value at or below 1. The upper bound against p is left to the caller.
	 */
	protected void checkPublicValue(BigInteger gPowY)
	{
		if (gPowY == null || gPowY.compareTo(BigInteger.ONE) <= 0)
		{
			throw new IllegalArgumentException("Public value out of range");
		}
	}

	protected void verifyMac(byte[] m2_, byte[] macAESc_XA, byte[] AESc_XA)
		throws SignatureException
	{
		byte[] calculatedMac = computeMac(m2_, AESc_XA);

		if ( !Arrays.equals(macAESc_XA, calculatedMac))
		{
			throw new SignatureException("MACm2_(AESc_(XA)) is not correct");
		}
	}

	/**
	 * Must name the same algorithm as sign, or no signature verifies.
	 */
	protected boolean verifySignature(byte[] message, byte[] sign, Certificate cert)
		throws NoSuchAlgorithmException, InvalidKeyException, SignatureException
	{
		Signature sig = Signature.getInstance("MD5withRSA");

		sig.initVerify(cert);
		sig.update(message);

		return sig.verify(sign);
	}

	/**
	 * Unwraps the certificate's SubjectPublicKeyInfo to the inner key encoding and writes it as
	 * PEM. These bytes enter both the identity MAC and the message, so both sides must produce
	 * them identically, and getBytes uses the platform default charset.
	 */
	protected byte[] encodePublicKeyPem(Certificate cert)
		throws IOException, CertificateEncodingException
	{
		byte[] pubKeyEnc = SubjectPublicKeyInfo.getInstance(cert.getPublicKey().getEncoded()).parsePublicKey().getEncoded();

		StringWriter sw = new StringWriter();

		PemWriter writer = new PemWriter(sw);

		writer.writeObject(new PemObject("RSA PUBLIC KEY", pubKeyEnc));

		writer.flush();
		writer.close();

		return sw.toString().getBytes();
	}

	protected byte[] hash(byte[] message)
	{
		return hashProvider256.digest(message);
	}

	protected byte[] sign(byte[] message, PrivateKey privateKey)
		throws NoSuchAlgorithmException, InvalidKeyException, SignatureException
	{
		Signature signer = Signature.getInstance("MD5withRSA");

		signer.initSign(privateKey);
		signer.update(message);

		return signer.sign();
	}

	protected byte[] computeMac(byte[] key, byte[] data)
	{
		return hashProvider256.calculateAuthenticationMAC(data, key, null);
	}

	/**
	 * Plain concatenation with no length prefixes. Both callers pass g^x first and g^y second.
	 */
	protected byte[] concatenate(byte[] g, byte[] gPowY, byte[] pubPemBytes, byte[] keyIdBytes)
		throws IOException
	{
		ByteArrayOutputStream baos = new ByteArrayOutputStream();

		try
		{
			baos.write(g);
			baos.write(gPowY);
			baos.write(pubPemBytes);
			baos.write(keyIdBytes);

			return baos.toByteArray();
		}
		finally
		{
			baos.close();
		}
	}

	public KeyProvider getKeyProvider()
	{
		return keyProvider;
	}

	public abstract byte[] processPhase(DHExchangeState state, byte[] incomingMessage)
		throws IOException, NoSuchAlgorithmException, SignatureException, InvalidKeyException, DHPhaseFailedException, KeyMissingException;

	public void setKeyProvider(KeyProvider keyProvider)
	{
		this.keyProvider = keyProvider;
	}
}
