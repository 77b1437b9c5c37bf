package com.quarano.vega.webclient.transport.model;

import java.io.Serializable;

/**
 * Content of the QR code the web client shows: its session id and the AES key and Base64 salt
 * that encrypt the signalling payloads between the two sides.
 */
public class WebClientQRPayload implements Serializable {
    private String aliceSessionId;
    private String key;
    private String salt;

    public String getAliceSessionId() {
        return aliceSessionId;
    }

    public String getKey() {
        return key;
    }

    public String getSalt() {
        return salt;
    }
}
