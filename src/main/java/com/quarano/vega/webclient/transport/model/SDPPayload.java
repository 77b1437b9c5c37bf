package com.quarano.vega.webclient.transport.model;

import java.io.Serializable;

/**
 * A session description (offer or answer) tagged with the WebRTC session it belongs to.
 */
public class SDPPayload implements Serializable {
    private String sdp;
    private String sessionId;

    public SDPPayload(String sdp, String sessionId) {
        this.sdp = sdp;
        this.sessionId = sessionId;
    }

    public String getSdp() {
        return sdp;
    }

    public String getSessionId() {
        return sessionId;
    }
}
