/*
 * Serializable bundle of options for ending a call, built by chaining setters that each return the
 * same instance. Both flags and the delay default to false, and the state and reason stay null
 * until set, so an untouched instance asks for no stanza, no missed-call message and no delayed
 * shutdown.
 */
package com.quarano.vega.calls;

import java.io.Serializable;

import net.java.dalvinix.communicator.impl.protocol.jabber.extensions.jingle.Reason;

public class HangupParameters implements Serializable
{
    private boolean delayedShutdown = false;
    /**
     * Null unless set with setTransitionState.
     */
    private CallStateEnum transitionState;

    private boolean sendHangupStanza = false;
    private boolean sendMissedCallMessage = false;
    /**
     * Jingle reason carried with the hangup; null until set.
     */
    private Reason hangupReason;

    public boolean isDelayedShutdown() {
        return delayedShutdown;
    }

    public HangupParameters setDelayedShutdown(boolean delayedShutdown) {
        this.delayedShutdown = delayedShutdown;
        return this;
    }

    public CallStateEnum getTransitionState() {
        return transitionState;
    }

    public HangupParameters setTransitionState(CallStateEnum transitionState) {
        this.transitionState = transitionState;
        return this;
    }

    public boolean isSendHangupStanza() {
        return sendHangupStanza;
    }

    public HangupParameters setSendHangupStanza(boolean sendHangupStanza) {
        this.sendHangupStanza = sendHangupStanza;
        return this;
    }

    public Reason getHangupReason() {
        return hangupReason;
    }

    public HangupParameters setHangupReason(Reason hangupReason) {
        this.hangupReason = hangupReason;
        return this;
    }

    public boolean isSendMissedCallMessage() {
        return sendMissedCallMessage;
    }

    public HangupParameters setSendMissedCallMessage(boolean sendMissedCallMessage) {
        this.sendMissedCallMessage = sendMissedCallMessage;
        return this;
    }

    /**
     * Lists every field for logging; the state and reason print as null when unset.
     */
    @Override
    public String toString() {
        return "HangupParameters{" +
                "delayedShutdown=" + delayedShutdown +
                ", transitionState=" + transitionState +
                ", sendHangupStanza=" + sendHangupStanza +
                ", sendMissedCallMessage=" + sendMissedCallMessage +
                ", hangupReason=" + hangupReason +
                '}';
    }
}
