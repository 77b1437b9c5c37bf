/*
 * Key exchange event payload, tagged KEY_EXCHANGE_EVENT, holding a secret_id and a secret_type.
 * Equality uses only the id inherited from MessagePayload. Two exchanges with the same id are
 * therefore equal even if their secret fields differ.
 */
package com.quarano.vega.messenger.payloads;

import com.google.gson.annotations.SerializedName;

/**
 * Holds information about secret exchange between two peers or between peer and group chat.
 *
 */
public class KeyExchangePayload extends MessagePayload {

    /**
     * Public string constants exposed beside the payload fields; nothing in this class reads them.
     */
    public static final String X3DH_KEY = "x3dh";
    public static final String IDENTITY_KEY_CHANGED = "identityChanged";

    @SerializedName("secret_id")
    private String secretId;
    @SerializedName("secret_type")
    private String secretType;

    public KeyExchangePayload() {
        this.setType(MessagePayloadTypeEnum.KEY_EXCHANGE_EVENT);
    }

    /**
     * Compares the inherited id only, with null equal to null; secretId and secretType play no
     * part.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        KeyExchangePayload that = (KeyExchangePayload) o;

        return id != null ? id.equals(that.id) : that.id == null;
    }

    /**
     * Hash comes from the inherited id alone, 0 when it is null.
     */
    @Override
    public int hashCode() {
        return id != null ? id.hashCode() : 0;
    }

    public String getSecretType() {
        return secretType;
    }

    public void setSecretType(String secretType) {
        this.secretType = secretType;
    }

    public String getSecretId() {
        return secretId;
    }

    public void setSecretId(String secretId) {
        this.secretId = secretId;
    }
}
