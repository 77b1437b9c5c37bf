// Stand-in for org.spongycastle.crypto.digests.CustomKeccakDigest (a custom class, in no
// spongycastle release): Keccak with any output length that is a whole number of bytes, built on
// spongycastle's KeccakDigest. The standard lengths (128, 224, 256, 288, 384, 512 bits) give
// plain Keccak; others use the sponge of the next standard length (512 beyond it) and squeeze as
// many bytes as asked.
package org.spongycastle.crypto.digests;

public class CustomKeccakDigest extends KeccakDigest {

    private static final int[] SPONGE_LENGTHS = {128, 224, 256, 288, 384, 512};

    private final int spongeLength;
    private final int outputLength;

    /**
     * @param bitLength output length in bits, e.g. 256 for 32 bytes
     */
    public CustomKeccakDigest(int bitLength) {
        super(spongeLength(bitLength));
        this.spongeLength = spongeLength(bitLength);
        this.outputLength = bitLength;
        this.fixedOutputLength = bitLength;
    }

    private static int spongeLength(int bitLength) {
        for (int length : SPONGE_LENGTHS) {
            if (bitLength <= length) {
                return length;
            }
        }
        return 512;
    }

    @Override
    public void reset() {
        // KeccakDigest sets its sponge up again from fixedOutputLength.
        fixedOutputLength = spongeLength;
        super.reset();
        fixedOutputLength = outputLength;
    }
}
