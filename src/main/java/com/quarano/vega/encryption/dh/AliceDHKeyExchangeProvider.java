/*
 * Runs phases 2 and 4 of an authenticated Diffie-Hellman exchange, with processPhase choosing the
 * phase from the flags in an AliceDHExchangeState. Phase 2 parses the peer's group prime,
 * generator, a hash commitment and an encrypted value, checks the prime, and answers with 2^y mod
 * p. Phase 4 opens the commitment, derives session keys through the inherited deriveKeys, checks
 * the peer's MAC and certificate-based signature, and returns its own signed, encrypted and MACed
 * reply. All intermediate values live in the state object between the two calls. On any failure
 * other than a missing key, a phase throws DHPhaseFailedException carrying random bytes from
 * fallback and leaves its flag unset.
 */
package com.quarano.vega.encryption.dh;

import com.quarano.vega.encryption.KeyProviderImpl;
import com.quarano.vega.exceptions.KeyMissingException;
import com.quarano.vega.utils.NumberUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SignatureException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.util.Arrays;

public class AliceDHKeyExchangeProvider extends DHKeyExchangeProvider {

    //region Phase implementations
    /**  Phase 2 */
    public class Phase2 implements Serializable {
        /**
         * Parse the input.
         *
         * @param state
         * @param in raw phase data.
         * @throws java.io.IOException
         */
        public void read(AliceDHExchangeState state, byte[] in) throws IOException {
            // Only an upper bound of 457 bytes is enforced before parsing.
            checkDataSize(in);
            ByteArrayInputStream array = new ByteArrayInputStream(in);
            try {
                byte[] primeBytes = new byte[192];
                array.read(primeBytes);
                // Signum 1 reads the 192 bytes as unsigned, so a leading byte of 0x80 or more does
                // not make the prime negative.
                state.prime = new BigInteger(1, primeBytes);
                // Requires exactly 192 * 8 = 1536 bits, so the top bit must be set, and a
                // probable-prime test at certainty 64, meaning a composite passes with probability
                // at most 2^-64.
                checkPrime(state.prime, primeBytes.length * 8);
                // The generator is the single next byte, a value from 0 to 255.
                state.generator = new BigInteger(Integer.toString(array.read()));
                // Kept for phase 4, which compares it against hash() of the decrypted committed
                // value.
                state.gPowXHash = new byte[32];
                array.read(state.gPowXHash);
                // Whatever follows the first 192 + 1 + 32 = 225 bytes becomes AESr_GX; under the
                // 457-byte limit that is at most 232 bytes.
                state.AESr_GX = new byte[array.available()];
                array.read(state.AESr_GX);
            } finally {
                array.close();
            }
        }

        protected void checkDataSize(byte[] in) {
            if (in.length > 457) {
                throw new IllegalArgumentException("Wrong data size provided");
            }
        }

        private void checkPrime(BigInteger prime, int expectedBits) {
            if (prime.bitLength() != expectedBits || !prime.isProbablePrime(64)) {
                throw new IllegalArgumentException("Invalid group prime provided");
            }
        }

        /**
         * Generate the exponent y and return 2^y mod p.
         * @param state
         */
        public byte[] build(AliceDHExchangeState state) {
            state.y = generateExponent();
            state.gPowY = new BigInteger("2").modPow(state.y, state.prime);

            return NumberUtils.bigintToBytes(state.gPowY);
        }

        /**
         * Build the fallback message
         */
        public byte[] fallback() throws IOException {

            ByteArrayOutputStream array = new ByteArrayOutputStream();
            try {
                // Four randomSecret320 values and one randomSeed256 value, concatenated;
                // DHPhaseFailedException carries these random bytes when phase 2 fails.
                array.write(randomSecret320.next());
                array.write(randomSecret320.next());
                array.write(randomSecret320.next());
                array.write(randomSecret320.next());
                array.write(randomSeed256.next());
                return array.toByteArray();
            } finally {
                array.close();
            }
        }

        protected BigInteger generateExponent() {
            // Signum 1 keeps the exponent non-negative whatever the top bit of the random bytes.
            return new BigInteger(1, randomSecret320.next());
        }

    }

    /**
     * Phase 4
     */
    public class Phase4 implements Serializable{


        /**
         * Prepare the fallback message
         */
        public byte[] fallback() throws IOException {
            ByteArrayOutputStream array = new ByteArrayOutputStream();
            try {
                // One randomSeed256 value, eight randomSecret320 values, then 14 bytes of
                // randomSeed128, all concatenated; DHPhaseFailedException carries them when phase
                // 4 fails.
                array.write(randomSeed256.next());
                array.write(randomSecret320.next());
                array.write(randomSecret320.next());
                array.write(randomSecret320.next());
                array.write(randomSecret320.next());
                array.write(randomSecret320.next());
                array.write(randomSecret320.next());
                array.write(randomSecret320.next());
                array.write(randomSecret320.next());
                //14-byte truncated random number
                array.write(Arrays.copyOfRange(randomSeed128.next(), 0, 14));

                return array.toByteArray();
            } finally {
                array.close();
            }
        }

        public byte[] process(AliceDHExchangeState state, byte[] in) throws IOException, SignatureException, InvalidKeyException, NoSuchAlgorithmException, KeyStoreException, CertificateEncodingException, KeyMissingException {
            byte[] cryptoDataIV = new byte[16];
            byte[] verifyMessageMac = new byte[32];
            // The input is laid out as a 16-byte IV, a 32-byte MAC and then the ciphertext. An
            // input shorter than 48 bytes gives a negative array size, and runPhase4 turns that
            // exception into the fallback path.
            byte[] encryptedData = new byte[in.length - cryptoDataIV.length - verifyMessageMac.length];
            ByteArrayInputStream bais = new ByteArrayInputStream(in);
            try {
                bais.read(cryptoDataIV);
                bais.read(verifyMessageMac);
                bais.read(encryptedData);
            } finally {
                bais.close();
            }

            // Opens the value committed to in phase 2, decrypting the stored AESr_GX with
            // cryptoDataIV from this message. MessageDigest.isEqual then compares the hashes
            // without stopping at the first differing byte.
            bais = new ByteArrayInputStream(state.AESr_GX);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            aesProvider.decryptData(bais, baos, cryptoDataIV);
            byte [] decrypted = baos.toByteArray();
            bais.close();
            baos.close();
            if (!MessageDigest.isEqual(hash(decrypted), state.gPowXHash)) {
                throw new IllegalArgumentException("Public value does not match commitment");
            }

            BigInteger GSecret = new BigInteger(1, decrypted);
            checkPublicValue(GSecret);
            // On top of checkPublicValue, the peer's value must be below p - 1; for example, with
            // p = 23 any value of 22 or more is rejected.
            if (GSecret.compareTo(state.prime.subtract(BigInteger.ONE)) >= 0) {
                throw new IllegalArgumentException("Public value out of range");
            }
            // Buffers handed to deriveKeys. AESrS and MACrS are used for the incoming message,
            // AESrF and MACrF for the outgoing one, and AESrrKF keys the MAC that gets signed.
            byte[] AESrS = new byte[16];
            byte[] AESrF = new byte[16];
            byte[] AESrrKS = new byte[16];
            byte[] AESrrKF = new byte[16];
            byte[] MACrS = new byte[16];
            byte[] MACrF = new byte[16];

            deriveKeys(state, GSecret, state.y, state.prime, AESrS, AESrF, AESrrKS, AESrrKF, MACrS, MACrF);

            // The ciphertext's MAC is checked with MACrS before anything is decrypted with AESrS,
            // so a tampered message fails here.
            verifyMac(MACrS, verifyMessageMac, encryptedData);

            //DECRYPT MESSAGE
            bais = new ByteArrayInputStream(encryptedData);
            baos = new ByteArrayOutputStream();
            aesProvider.decryptData(bais, baos, AESrS);
            decrypted = baos.toByteArray();
            baos.close();
            bais.close();

            //VERIFY
            ByteArrayInputStream data = new ByteArrayInputStream(decrypted);

            // The plaintext holds three fields, each preceded by a 2-byte length: the peer's
            // certificate, its key id and its signature.
            int cert1Length = (int) NumberUtils.readInt(data, 2);
            byte[] cert1 = new byte[cert1Length];
            data.read(cert1);

            int uid2Length = (int)NumberUtils.readInt(data, 2);
            byte[] uid2 = new byte[uid2Length];
            data.read(uid2);

            int signLength = (int)NumberUtils.readInt(data, 2);
            byte[] signature = new byte[signLength];
            data.read(signature);

            // The key id from the message picks the stored certificate that verifies the
            // signature; cert1 only enters the signed bytes.
            Certificate cert = keyProvider.getUserCertificate(KeyProviderImpl.mapKeyId(uid2));


            if (null != cert) {
                // The signed bytes are the peer's public value, gPowY, the certificate bytes and
                // the key id, in that order; the reply below keeps this order with this side's
                // certificate and id.
                byte[] signedData = concatenate(NumberUtils.bigintToBytes(GSecret), NumberUtils.bigintToBytes(state.gPowY), cert1, uid2);
                verifySignature(signedData, signature, cert);
            } else {
                // KeyMissingException passes through runPhase4 unwrapped, so no fallback is built
                // and phase 4 stays pending.
                throw new KeyMissingException(KeyProviderImpl.mapKeyId(uid2), "RSA", false);
            }

            //ENCRYPT
            String myKeyID = keyProvider.getMyKeyIdentifier();
            byte[] signerID = KeyProviderImpl.mapKeyId(myKeyID);
            Certificate certificate = keyProvider.getUserCertificate(myKeyID);
            if (certificate != null) {
                byte[] cert2 = encodePublicKeyPem(certificate);
                // This side signs a MAC keyed with AESrrKF over the four-part data, not the raw
                // concatenation.
                byte[] signedData = computeMac(AESrrKF, concatenate(NumberUtils.bigintToBytes(GSecret), NumberUtils.bigintToBytes(state.gPowY), cert2, signerID));
                signature = sign(signedData, keyProvider.getMyPrivateKey());

                ByteArrayOutputStream baos3 = new ByteArrayOutputStream();
                // The reply plaintext mirrors the incoming one: length-prefixed certificate, then
                // key id, then signature.
                baos3.write(NumberUtils.intTo2Bytes(cert2.length));
                baos3.write(cert2);
                baos3.write(NumberUtils.intTo2Bytes(signerID.length));
                baos3.write(signerID);
                baos3.write(NumberUtils.intTo2Bytes(signature.length));
                baos3.write(signature);
                byte[] outmessage = baos3.toByteArray();
                baos3.close();
                baos3 = new ByteArrayOutputStream();
                try {
                    bais = new ByteArrayInputStream(outmessage);
                    ByteArrayOutputStream baos4 = new ByteArrayOutputStream();
                    aesProvider.encryptData(bais, baos4, AESrF, null);//TODO IV here is null
                    byte[] encryptedMessage = baos4.toByteArray();
                    bais.close();
                    baos4.close();
                    // The output is the MACrF MAC over the ciphertext, followed by the ciphertext
                    // itself.
                    verifyMessageMac = computeMac(MACrF, encryptedMessage);
                    baos3.write(verifyMessageMac);
                    baos3.write(encryptedMessage);
                    return baos3.toByteArray(); // output

                } finally {
                    baos3.close();
                }
            } else {
                throw new KeyMissingException(myKeyID, "RSA", true);
            }
        }
    }

    //endregion

    public AliceDHKeyExchangeProvider() {

    }

    @Override
    public byte[] processPhase(DHExchangeState state, byte[] in) throws DHPhaseFailedException, KeyMissingException {
        // Any other state type is rejected, including a Bob state.
        if (!(state instanceof AliceDHExchangeState)) throw new IllegalStateException("Unknown state: " + state);

        AliceDHExchangeState aState = (AliceDHExchangeState)state;

        // If neither flag is set, phase 2 runs; if only phase 2 is done, phase 4 runs. Any other
        // combination, including a finished exchange, throws IllegalStateException.
        if (!aState.isPhase2Processed() && !aState.isPhase4Processed()) {

            return runPhase2(aState, in);

        } else if (aState.isPhase2Processed() && !aState.isPhase4Processed()) {

            return runPhase4(aState, in);
        }
        else throw new IllegalStateException("Unknown state");

    }

    //region Implementation
    protected byte[] runPhase2(AliceDHExchangeState state, byte[] in) throws DHPhaseFailedException {
        // The flag is set only after read and build both succeed, so after a failure the next call
        // runs phase 2 again on fresh input.
        Phase2 phase2 = new Phase2();
        try {
            phase2.read(state, in);
            byte[] out = phase2.build(state);
            state.setPhase2Processed(true);
            return out;

        } catch (Exception e) {
            try {
                // Any exception, such as IllegalArgumentException from the size or prime checks,
                // becomes DHPhaseFailedException with fallback bytes. An IOException while
                // building those bytes is rethrown unchecked.
                throw new DHPhaseFailedException(e, phase2.fallback());
            } catch (IOException ee1) {
                throw new RuntimeException(ee1);
            }
        }
    }


    protected byte[] runPhase4(AliceDHExchangeState state, byte[] in) throws DHPhaseFailedException, KeyMissingException {
        Phase4 phase4 = new Phase4();
        byte[] out;
        try {
            out = phase4.process(state, in);
            // Set only after process returns, so a thrown exception leaves the state at phase 2
            // done and phase 4 pending.
            state.setPhase4Processed(true);
        }  catch (KeyMissingException e)
        {
            // Rethrown as is, so the caller sees which key is missing instead of a fallback
            // message.
            throw e;
        }catch (Exception e) {
            try {
                throw new DHPhaseFailedException(e, phase4.fallback());
            } catch (IOException ee1) {
                throw new RuntimeException(ee1);
            }
        }
        return out;
    }
    //endregion




}
