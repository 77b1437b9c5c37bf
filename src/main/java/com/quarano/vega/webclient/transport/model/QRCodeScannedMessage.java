/*
 * Serializable value object carrying a destination session id, a jid and a payload string.
 */
package com.quarano.vega.webclient.transport.model;

import java.io.Serializable;

public class QRCodeScannedMessage implements Serializable {
    private String destinationSessionId;
    private String jid;
    private String payload;

    /**
     * The no-arg constructor and the setters let the object be filled field by field; each field
     * stays null until set.
     */
    public QRCodeScannedMessage() {
    }

    /**
     * Assigns all three fields in one step, storing them as given without any checks.
     */
    public QRCodeScannedMessage(String destinationSessionId, String jid, String payload) {
        this.destinationSessionId = destinationSessionId;
        this.jid = jid;
        this.payload = payload;
    }

    public String getDestinationSessionId() {
        return destinationSessionId;
    }

    public void setDestinationSessionId(String destinationSessionId) {
        this.destinationSessionId = destinationSessionId;
    }

    public String getJid() {
        return jid;
    }

    public void setJid(String jid) {
        this.jid = jid;
    }

    public String getPayload() {
        return payload;
    }

    public void setPayload(String payload) {
        this.payload = payload;
    }
}
