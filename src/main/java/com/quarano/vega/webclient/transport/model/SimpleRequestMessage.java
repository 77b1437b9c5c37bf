/*
 * Serializable message holding only a destination session id, for requests that carry no other
 * data.
 */
package com.quarano.vega.webclient.transport.model;

import java.io.Serializable;

public class SimpleRequestMessage implements Serializable {
    private String destinationSessionId;

    /**
     * Leaves the id null until setDestinationSessionId is called.
     */
    public SimpleRequestMessage() {
    }

    public SimpleRequestMessage(String destinationSessionId) {
        this.destinationSessionId = destinationSessionId;
    }

    public String getDestinationSessionId() {
        return destinationSessionId;
    }

    public void setDestinationSessionId(String destinationSessionId) {
        this.destinationSessionId = destinationSessionId;
    }
}
