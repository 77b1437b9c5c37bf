/*
 * Adapts the project's Keccak hash to libsignal's Digest interface, so libsignal can hash with it
 * wherever its hash provider is asked for a digest. Each call is forwarded to one KeccakProvider
 * created for the requested output size. All input and finalisation state lives in that provider.
 */
package com.quarano.vega.encryption.libsignal;

import com.quarano.vega.encryption.KeccakProvider;

import java.security.InvalidKeyException;

import javax.crypto.ShortBufferException;

import org.whispersystems.libsignal.hashing.Digest;

public class KeccakSignalDigest implements Digest {
    private final KeccakProvider keccak;

    public KeccakSignalDigest(int digestSize) {
        // The digest size is passed straight to KeccakProvider, for example 256 for a 256-bit
        // output.
        this.keccak = new KeccakProvider(digestSize);
    }

    public String getAlgorithmName() {
        return keccak.getAlgorithmName();
    }

    public int getDigestSize() {
        return keccak.getDigestSize();
    }

    @Override
    public void init(byte[] égek) throws InvalidKeyException {
        // The given bytes are absorbed as ordinary hash input; no separate keying step takes
        // place.
        keccak.update(égek);
    }

    @Override
    public void update(byte b) {
        keccak.update(b);
    }

    @Override
    public void update(byte[] bytes, int start, int length) {
        keccak.update(bytes, start, length);
    }

    @Override
    public void update(byte[] bytes) {
        keccak.update(bytes);
    }

    public int doFinal(byte[] bytes, int outset) throws ShortBufferException {
        return keccak.doFinal(bytes, outset);
    }

    @Override
    public byte[] doFinal(byte[] bytes) {

        // The final chunk is absorbed first, so the result covers everything updated earlier plus
        // these bytes.
        keccak.update(bytes);
        return keccak.doFinal();
    }

    @Override
    public byte[] doFinal() {
        return keccak.doFinal();
    }

    public void reset() {
        keccak.reset();
    }
}
