// Stand-in for the forked libsignal API org.whispersystems.libsignal.ecc.WhisperSystemCurve25519Provider
// (not in signal-protocol-java 2.8.1): Curve25519 from curve25519-java, fed by the supplied random
// provider.
package org.whispersystems.libsignal.ecc;

import org.whispersystems.curve25519.Curve25519;
import org.whispersystems.curve25519.Curve25519KeyPair;

public class WhisperSystemCurve25519Provider implements CurveProvider {

    private final Curve25519 curve;

    public WhisperSystemCurve25519Provider(SecureRandomProviderSupplier randomProviderSupplier) {
        // BEST uses the native code when it loads and the Java implementation otherwise.
        this.curve = Curve25519.getInstance(Curve25519.BEST, randomProviderSupplier.getRandomProvider());
    }

    @Override
    public ECKeyPair generateKeyPair() {
        Curve25519KeyPair keyPair = curve.generateKeyPair();
        return new ECKeyPair(new DjbECPublicKey(keyPair.getPublicKey()),
                new DjbECPrivateKey(keyPair.getPrivateKey()));
    }

    @Override
    public byte[] calculateSignature(ECPrivateKey signingKey, byte[] message) {
        return curve.calculateSignature(((DjbECPrivateKey) signingKey).getPrivateKey(), message);
    }
}
