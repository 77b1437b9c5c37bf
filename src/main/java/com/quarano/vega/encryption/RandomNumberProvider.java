package com.quarano.vega.encryption;

/**
 * Interface to generate cryptographically secure random numbers.
 */
public interface RandomNumberProvider {
    byte[] next();
    byte[] next(byte[] salt);
}
