package com.quarano.vega.encryption;

import com.quarano.vega.exceptions.KeyMissingException;

/**
 * Supplies the shared secret for a pair of key identifiers.
 */
public interface SharedSecretProvider {
    public byte[] getSharedSecret(String from, String to) throws KeyMissingException;

}
