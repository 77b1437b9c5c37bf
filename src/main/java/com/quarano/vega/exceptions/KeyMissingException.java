/*
 * Signals that a key needed for an operation is absent, carrying its id, its type and whether it
 * is remote. Only the three-argument constructor builds a message from those values. Every other
 * constructor leaves id and type null and remote at its default of true, and the setters can
 * change any of them later.
 */
package com.quarano.vega.exceptions;

public class KeyMissingException extends Exception {
    private String keyType;
    private String keyId;
    private boolean remote = true;

    public KeyMissingException() {
        super();
    }

    public KeyMissingException(String message) {
        super(message);
    }

    public KeyMissingException(String keyId, String keyType, boolean remote) {
        super("Key is missing: keyId " + keyId + ", type: " + keyType + ", isRemote: " + remote);
        this.keyId = keyId;
        this.keyType = keyType;
        this.remote = remote;
    }

    public KeyMissingException(String message, Throwable cause) {
        super(message, cause);
    }

    public KeyMissingException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace) {
        super(message, cause, enableSuppression, writableStackTrace);
    }

    public KeyMissingException(Throwable cause) {
        super(cause);
    }

    public String getKeyId() {
        return keyId;
    }

    public String getKeyType() {
        return keyType;
    }

    public boolean isRemote() {
        return remote;
    }

    public void setKeyId(String keyId) {
        this.keyId = keyId;
    }

    public void setKeyType(String keyType) {
        this.keyType = keyType;
    }

    public void setRemote(boolean remote) {
        this.remote = remote;
    }
}
