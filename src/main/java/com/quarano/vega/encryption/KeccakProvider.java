/*
 * Wraps CustomKeccakDigest behind the ExtendedDigest interface, passing each call straight
 * through, and adds helpers that reset, feed data and finish in one call. The digest size comes
 * from the bit length given to the constructor.
 */
package com.quarano.vega.encryption;

import org.spongycastle.crypto.ExtendedDigest;
import org.spongycastle.crypto.digests.CustomKeccakDigest;

public class KeccakProvider implements ExtendedDigest {
    protected CustomKeccakDigest keccakDigest;

    public KeccakProvider(int MACLength) {
        keccakDigest = new CustomKeccakDigest(MACLength);
    }

    /**
     * Hashes fileKey, then the nonce when it is not null, then key. This order differs from
     * AESProvider's key-then-nonce seeding, so the two results are not interchangeable.
     */
    public byte[] calculateAuthenticationMAC(byte[] key, byte[] fileKey, byte[] nonce) {
        this.reset();
        this.update(fileKey);
        if (nonce != null)
            this.update(nonce);
        this.update(key);

        //calculate the MAC for the provided data
        return this.doFinal();
    }

    public byte[] digest(byte[] avatarChunkBuffer) {
        keccakDigest.reset();
        this.update(avatarChunkBuffer);
        return this.doFinal();
    }

    @Override
    public int doFinal(byte[] bytes, int i) {
        return keccakDigest.doFinal(bytes, i);
    }

    /**
     * Allocates getDigestSize() bytes, 32 for a 256-bit digest, and fills them from offset 0.
     */
    public byte[] doFinal() {
        byte[] out = new byte[keccakDigest.getDigestSize()];
        keccakDigest.doFinal(out, 0);
        return out;
    }

    @Override
    public String getAlgorithmName() {
        return keccakDigest.getAlgorithmName();
    }

    @Override
    public int getByteLength() {
        return keccakDigest.getByteLength();
    }

    @Override
    public int getDigestSize() {
        return keccakDigest.getDigestSize();
    }

    @Override
    public void reset() {
        keccakDigest.reset();
    }

    @Override
    public void update(byte b) {
        keccakDigest.update(b);
    }

    /**
     * Hashes the whole array; a null array throws NullPointerException on source.length.
     */
    public void update(byte[] source) {
        keccakDigest.update(source, 0, source.length);
    }

    @Override
    public void update(byte[] bytes, int i, int i2) {
        keccakDigest.update(bytes, i, i2);
    }
}
