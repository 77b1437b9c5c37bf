/*
 * Runs Bob's side of a three-phase authenticated Diffie-Hellman exchange, one phase per
 * processPhase call, with the phase chosen from three flags on the BobDHExchangeState. Phase 1
 * builds a fresh 1536-bit prime and Bob's public value g^x, and sends the prime, the generator, a
 * hash of g^x and g^x encrypted under a random nonce. Phase 3 takes the peer's public value,
 * derives the shared secret and six 16-byte keys, and answers with the nonce plus Bob's signed
 * identity, encrypted and MACed. Phase 5 checks the peer's identity message against the keys
 * stored in phase 3. Other failures raise DHPhaseFailedException carrying random fallback bytes,
 * while a missing certificate passes through as KeyMissingException.
 */
package com.quarano.vega.encryption.dh;

import com.quarano.vega.encryption.KeyProviderImpl;
import com.quarano.vega.exceptions.KeyMissingException;
import com.quarano.vega.utils.NumberUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SignatureException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.util.Arrays;

import org.spongycastle.math.Primes;

public class BobDHKeyExchangeProvider extends DHKeyExchangeProvider
{
    /**
     * Phase 1 reads no incoming data. The flag is set only after build returns, so a failed build
     * leaves the state at its start, and the exception carries fallback's random bytes instead of
     * a message.
     */
    protected byte[] runPhase1(BobDHExchangeState bobState)
		throws DHPhaseFailedException
	{
		Phase1 phase1 = new Phase1();

		try
		{
			byte[] fMessage = phase1.build(bobState);
			bobState.setPhase1Processed(true);

			return fMessage;
		}
		catch (Exception e)
		{
			try
			{
				throw new DHPhaseFailedException(e, phase1.fallback());
			}
			catch (IOException e1)
			{
				// The IOException that fallback declares is rethrown unchecked, so this method's
				// throws clause stays limited to the phase exception.
				throw new RuntimeException(e1);
			}
		}
	}

	/**
	 * Phase 5 has no reply, so success returns null. KeyMissingException passes through unwrapped.
	 * Any other failure, such as a bad MAC, a bad signature or a message too short to split,
	 * becomes a DHPhaseFailedException with one random chunk as fallback.
	 */
	protected byte[] runPhase5(BobDHExchangeState bobState, byte[] lMessage)
		throws DHPhaseFailedException, KeyMissingException
	{
		Phase5 phase5 = new Phase5();

		try
		{
			phase5.process(bobState, lMessage);

			bobState.setPhase5Processed(true);

			return null;
		} catch (KeyMissingException e)
		{
			throw e;
		} catch (Exception e)
		{
			throw new DHPhaseFailedException(e, randomSecret320.next());
		}
	}

	/**
	 * Needs P, X, R and gPowX as stored by phase 1's build. On success the returned message
	 * carries R and Bob's encrypted, signed identity.
	 */
	protected byte[] runPhase3(BobDHExchangeState bobState, byte[] eMessage)
		throws DHPhaseFailedException, KeyMissingException
	{
		Phase3 phase3 = new Phase3();

		try
		{
			byte[] kMessage = phase3.process(bobState, eMessage);
			bobState.setPhase3Processed(true);

			return kMessage;
		} catch (KeyMissingException e)
		{
			throw e;
		} catch (Exception e)
		{
			try
			{
				throw new DHPhaseFailedException(e, phase3.fallback());
			}
			catch (IOException e1)
			{
				throw new RuntimeException(e1);
			}
		}
	}

	/**
	 * The flags advance from (false,false,false) to (true,false,false) to (true,true,false) to
	 * (true,true,true). Any other combination, including a completed exchange, throws
	 * IllegalStateException, and incomingMessage is ignored for phase 1.
	 */
	@Override
	public byte[] processPhase(DHExchangeState state, byte[] incomingMessage)
		throws DHPhaseFailedException, KeyMissingException
	{
		if ( !(state instanceof BobDHExchangeState))
		{
			throw new IllegalStateException("Unknown state: " + state);
		}

		BobDHExchangeState bobState = (BobDHExchangeState)state;

		if (!bobState.isPhase1Processed() && !bobState.isPhase3Processed() && !bobState.isPhase5Processed())
		{
			return runPhase1(bobState);
		} else if (bobState.isPhase1Processed() && !bobState.isPhase3Processed() && !bobState.isPhase5Processed())
		{
			return runPhase3(bobState, incomingMessage);
		}
		else if (bobState.isPhase1Processed() && bobState.isPhase3Processed() && !bobState.isPhase5Processed())
		{
			return runPhase5(bobState, incomingMessage);
		}
		else
		{
			throw new IllegalStateException("Unknown state");
		}
	}

	public class Phase1
	{
		protected BigInteger generatePrivateExponent()
		{
			// Read as an unsigned magnitude, so the private exponent is never negative.
			return new BigInteger(1, randomSecret320.next());
		}

		/**
		 * The nonce R is the AES key here; phase 3 later writes R's bytes at the front of its
		 * reply.
		 */
		protected byte[] encryptPublicValue(BigInteger publicValue, BigInteger key)
			throws IOException
		{
			ByteArrayInputStream bais = new ByteArrayInputStream(NumberUtils.bigintToBytes(publicValue));
			ByteArrayOutputStream baos = new ByteArrayOutputStream();

			try
			{
				aesProvider.encryptData(bais, baos, NumberUtils.bigintToBytes(key), null);

				return baos.toByteArray();
			}
			finally
			{
				bais.close();
				baos.close();
			}
		}

		protected BigInteger generateNonce()
		{
			// its top bit set, so it is 16 bytes long: the AES key here and the 16 bytes the other side reads
			return new BigInteger(1, randomSeed128.next()).setBit(127);
		}

		/**
		 * The nonce and x are stored first, then the prime, and gPowX is computed from x and p.
		 * All four stay in the state for phase 3.
		 */
		public byte[] build(BobDHExchangeState state)
			throws IOException
		{
			ByteArrayOutputStream baos = new ByteArrayOutputStream();

			try
			{
				state.setR(generateNonce());
				state.setX(generatePrivateExponent());

				state.setP(generatePrime());
				// g = 2 raised to x modulo p gives Bob's public value.
				state.setgPowX(new BigInteger(DH_GENERATOR_S).modPow(state.getX(), state.getP()));

				byte[] pBytes = NumberUtils.bigintToBytes(state.getP());

				// Left-pad the prime to 192 bytes
				for (int i = 0; i < 192 - pBytes.length; i++)
				{
					baos.write(0);
				}

				// 1536 bits is 192 bytes, so a shorter prime encoding is zero-filled at the front
				// and the generator byte lands at offset 192. For example, a 191-byte encoding
				// gets one leading zero.
				baos.write(NumberUtils.bigintToBytes(state.getP()));
				baos.write(DH_GENERATOR);
				baos.write(hash(NumberUtils.bigintToBytes(state.getgPowX())));
				baos.write(encryptPublicValue(state.getgPowX(), state.getR()));

				return baos.toByteArray();
			}
			finally
			{
				baos.close();
			}
		}

		/**
		 * Shawe-Taylor prime generation driven by Keccak-256 and a fresh 256-bit seed, so each
		 * call yields a new 1536-bit modulus.
		 */
		protected BigInteger generatePrime()
		{
			return Primes.generateSTRandomPrime(hashProvider256, DH_PRIME_LENGTH_BITS, randomSeed256.next()).getPrime();
		}

		/**
		 * Random chunks with the real generator byte placed among them, so this output holds no
		 * prime, hash or encrypted value from the state.
		 */
		public byte[] fallback()
			throws IOException
		{
			ByteArrayOutputStream baos = new ByteArrayOutputStream();

			try
			{
				baos.write(randomSecret320.next());
				baos.write(randomSecret320.next());
				baos.write(randomSecret320.next());
				baos.write(randomSecret320.next());
				baos.write(randomSeed256.next());
				baos.write(DH_GENERATOR);
				baos.write(randomSeed256.next());
				baos.write(randomSecret320.next());
				baos.write(randomSecret320.next());
				baos.write(randomSecret320.next());
				baos.write(randomSecret320.next());
				baos.write(randomSecret320.next());
				baos.write(randomSeed256.next());

				return baos.toByteArray();
			}
			finally
			{
				baos.close();
			}
		}
	}

	public class Phase3
	{
		/**
		 * Limits the peer's public value to 2 to 192 bytes, 192 being the width of the 1536-bit
		 * prime, before it is parsed.
		 */
		protected void validateSize(byte[] data)
		{
			if (data.length > 192 || data.length < 2)
			{
				throw new IllegalArgumentException("Wrong data size provided");
			}
		}

		/**
		 * Random bytes only, with no fixed byte as in phase 1's fallback. The final chunk is cut
		 * to the first 14 bytes of a 128-bit draw.
		 */
		public byte[] fallback()
			throws IOException
		{
			ByteArrayOutputStream baos = new ByteArrayOutputStream();

			try
			{
				baos.write(randomSeed128.next());
				baos.write(randomSeed256.next());

				baos.write(randomSecret320.next());
				baos.write(randomSecret320.next());
				baos.write(randomSecret320.next());
				baos.write(randomSecret320.next());
				baos.write(randomSecret320.next());
				baos.write(randomSecret320.next());
				baos.write(randomSecret320.next());
				baos.write(randomSecret320.next());
				baos.write(Arrays.copyOfRange(randomSeed128.next(), 0 , 14));

				return baos.toByteArray();
			}
			finally
			{
				baos.close();
			}
		}

		/**
		 * The peer's value must lie in 2..p-2: checkPublicValue rejects anything up to 1, and the
		 * test below rejects p-1 and above.
		 */
		public byte[] process(BobDHExchangeState state, byte[] data)
			throws IOException, NoSuchAlgorithmException, InvalidKeyException, SignatureException,
					KeyStoreException, CertificateEncodingException, KeyMissingException
		{
			validateSize(data);

			state.setgPowY(new BigInteger(1, data));
			checkPublicValue(state.getgPowY());

			if (state.getgPowY().compareTo(state.getP().subtract(BigInteger.ONE)) >= 0)
			{
				throw new IllegalArgumentException("Public value out of range");
			}

			// deriveKeys fills six 16-byte keys. macE_, macM1_ and macM2_ are used only here,
			// while C_, M1_ and M2_ stay in the state for phase 5's decryption, identity MAC and
			// message MAC.
			byte[] macE_ = new byte[16];
			state.setC_(new byte[16]);

			byte[] macM1_ = new byte[16];
			state.setM1_(new byte[16]);

			byte[] macM2_ = new byte[16];
			state.setM2_(new byte[16]);

			deriveKeys(state, state.getgPowY(), state.getX(), state.getP(), macE_, state.getC_(),
					macM1_, state.getM1_(), macM2_, state.getM2_());

			// Bob's own certificate must exist. If it is missing, KeyMissingException is raised
			// with true, unlike the false used for a missing peer certificate in phase 5.
			String myKeyId = keyProvider.getMyKeyIdentifier();
			byte[] keyIdBytes = KeyProviderImpl.mapKeyId(myKeyId);

			Certificate cert = keyProvider.getUserCertificate(myKeyId);

			if (cert == null)
			{
				throw new KeyMissingException(myKeyId, "RSA", true);
			}

			byte[] pubPemBytes = encodePublicKeyPem(cert);

			// The identity MAC binds g^x, g^y, Bob's PEM key and key id under macM1_, and this MAC
			// is what gets signed.
			byte[] myMalpha_ = computeMac(macM1_,
					concatenate(NumberUtils.bigintToBytes(state.getgPowX()),
							NumberUtils.bigintToBytes(state.getgPowY()), pubPemBytes, keyIdBytes));

			// Three fields, each preceded by a 2-byte length: PEM key, key id, signature. Phase 5
			// parses the peer's reply in the same layout.
			ByteArrayOutputStream signData = new ByteArrayOutputStream();

			signData.write(NumberUtils.intTo2Bytes(pubPemBytes.length));
			signData.write(pubPemBytes);
			signData.write(NumberUtils.intTo2Bytes(keyIdBytes.length));
			signData.write(keyIdBytes);

			byte[] sAlpha = sign(myMalpha_, keyProvider.getMyPrivateKey());
			signData.write(NumberUtils.intTo2Bytes(sAlpha.length));
			signData.write(sAlpha);

			byte[] signDataBytes = signData.toByteArray();
			signData.close();

			ByteArrayOutputStream lMessage = new ByteArrayOutputStream();

			// Reply layout: nonce R, then the MAC under macM2_ of the ciphertext, then signData
			// encrypted under macE_.
			lMessage.write(NumberUtils.bigintToBytes(state.getR()));

			ByteArrayInputStream dataInputStream = new ByteArrayInputStream(signDataBytes);
			ByteArrayOutputStream cryptedSignData = new ByteArrayOutputStream();

			aesProvider.encryptData(dataInputStream, cryptedSignData, macE_, null);

			byte[] signDataArray = cryptedSignData.toByteArray();

			dataInputStream.close();
			cryptedSignData.close();

			lMessage.write(computeMac(macM2_, signDataArray));
			lMessage.write(signDataArray);

			return lMessage.toByteArray();
		}
	}

	public class Phase5
	{
		protected void checkInput(byte[] input)
		{

		}

		/**
		 * Expects a 32-byte MAC followed by ciphertext. The MAC is checked with M2_ before
		 * anything is decrypted with C_.
		 */
		public void process(BobDHExchangeState state, byte[] inputMessage)
			throws IOException, SignatureException, InvalidKeyException, NoSuchAlgorithmException, KeyStoreException, KeyMissingException
		{
			checkInput(inputMessage);

			byte[] macAESc_XA = new byte[32];

			// Input shorter than 32 bytes gives a negative length here, and runPhase5 turns the
			// resulting exception into a phase failure.
			byte[] AESc_XA = new byte[inputMessage.length - 32];

			ByteArrayInputStream bais = new ByteArrayInputStream(inputMessage);

			try
			{
				bais.read(macAESc_XA);
				bais.read(AESc_XA);
			}
			finally
			{
				bais.close();
			}

			verifyMac(state.getM2_(), macAESc_XA, AESc_XA);

			ByteArrayInputStream decryptionIS = new ByteArrayInputStream(AESc_XA);
			ByteArrayOutputStream decryptedOS = new ByteArrayOutputStream();

			aesProvider.decryptData(decryptionIS, decryptedOS, state.getC_());

			byte[] XA = decryptedOS.toByteArray();

			decryptionIS.close();
			decryptedOS.close();

			ByteArrayInputStream data = new ByteArrayInputStream(XA);

			// Same layout Bob sends in phase 3: key id, PEM key and signature fields, each after a
			// 2-byte length.
			long pubPemBytesLen = NumberUtils.readInt(data, 2);
			byte[] pubPemBytesRaw = new byte[(int) pubPemBytesLen];

			data.read(pubPemBytesRaw);

			long keyIdBytesLen = NumberUtils.readInt(data, 2);
			byte[] keyIdBytesRaw = new byte[(int) keyIdBytesLen];

			data.read(keyIdBytesRaw);
			long sAlphaLen = NumberUtils.readInt(data, 2);
			byte[] sAlpha = new byte[(int) sAlphaLen];

			data.read(sAlpha);

			// Uses the same g^x-then-g^y order as Bob's own MAC, but under M1_ and over the peer's
			// PEM key and key id.
			byte[] myMalpha = computeMac(state.m1_, concatenate(
					NumberUtils.bigintToBytes(state.gPowX), NumberUtils.bigintToBytes(state.gPowY),
					pubPemBytesRaw, keyIdBytesRaw));

			// The peer's certificate is looked up by the key id it sent, and a missing one raises
			// KeyMissingException with false.
			if (keyProvider.getUserCertificate(KeyProviderImpl.mapKeyId(keyIdBytesRaw)) == null)
			{
				throw new KeyMissingException(KeyProviderImpl.mapKeyId(keyIdBytesRaw), "RSA", false);
			}

			if ( !verifySignature(myMalpha, sAlpha,
					keyProvider.getUserCertificate(KeyProviderImpl.mapKeyId(keyIdBytesRaw))))
			{
				throw new SignatureException("Signature is not correct.");
			}
		}
	}
}
