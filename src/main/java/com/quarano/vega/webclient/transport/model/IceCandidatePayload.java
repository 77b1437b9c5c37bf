/*
 * Serializable holder of one ICE candidate message: the action, the candidate in sdp, its media
 * identification by sdpMid and sdpMLineIndex, and the session id. Every field is a plain getter
 * and setter pair with no checks.
 */
package com.quarano.vega.webclient.transport.model;

import java.io.Serializable;

/**
 * One ICE candidate to add to or remove from ("add" or "remove" in action) the peer connection
 * of the given session.
 */
public class IceCandidatePayload implements Serializable {
    private String action;
    private String sdp;
    private String sdpMid;
    /**
     * A boxed Integer, so a missing index stays null instead of becoming 0.
     */
    private Integer sdpMLineIndex;
    private String sessionId;

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public String getSdp() {
        return sdp;
    }

    public void setSdp(String sdp) {
        this.sdp = sdp;
    }

    public String getSdpMid() {
        return sdpMid;
    }

    public void setSdpMid(String sdpMid) {
        this.sdpMid = sdpMid;
    }

    public Integer getSdpMLineIndex() {
        return sdpMLineIndex;
    }

    public void setSdpMLineIndex(Integer sdpMLineIndex) {
        this.sdpMLineIndex = sdpMLineIndex;
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }
}
