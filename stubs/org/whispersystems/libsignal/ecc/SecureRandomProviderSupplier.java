// Stand-in for the forked libsignal API org.whispersystems.libsignal.ecc.SecureRandomProviderSupplier
// (not in signal-protocol-java 2.8.1): hands the curve its source of random bytes.
package org.whispersystems.libsignal.ecc;

import org.whispersystems.curve25519.SecureRandomProvider;

public interface SecureRandomProviderSupplier {

    SecureRandomProvider getRandomProvider();
}
