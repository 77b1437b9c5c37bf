// Stand-in for the forked libsignal API org.whispersystems.libsignal.ecc.CurveProvider (not in
// signal-protocol-java 2.8.1): the curve that makes key pairs and signatures.
package org.whispersystems.libsignal.ecc;

import org.whispersystems.libsignal.InvalidKeyException;

public interface CurveProvider {

    ECKeyPair generateKeyPair();

    byte[] calculateSignature(ECPrivateKey signingKey, byte[] message) throws InvalidKeyException;
}
