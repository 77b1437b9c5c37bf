package com.quarano.vega.preferences.lock;

/**
 * Result of a fingerprint scan started through LockController.authenticateWithFingerprint.
 */
public interface FingerprintAuthenticationCallback {
    void onSuccess();

    /**
     * The finger was read but not recognised.
     */
    void onError();

    /**
     * The scan failed with a message from the system, such as a lockout after too many tries.
     */
    void onError(String msg);
}
