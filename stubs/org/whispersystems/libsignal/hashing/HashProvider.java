// Stand-in for the forked libsignal API org.whispersystems.libsignal.hashing.HashProvider (not in
// signal-protocol-java 2.8.1): makes the MACs and hashes the protocol uses.
package org.whispersystems.libsignal.hashing;

public interface HashProvider {

    /**
     * A fresh 256-bit MAC, keyed through {@link Digest#init(byte[])}.
     */
    Digest getHmac256();

    /**
     * A fresh 512-bit MAC/hash.
     */
    Digest getMac512();
}
