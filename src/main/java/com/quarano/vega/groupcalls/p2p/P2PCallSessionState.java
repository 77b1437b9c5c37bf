/*
 * Mutable holder for one peer-to-peer call session: local and remote streams, the peer connection
 * and its observer, and a subject for Jingle IQs. The remote JID and session id are set only
 * through the two-argument constructor.
 */
package com.quarano.vega.groupcalls.p2p;

import net.java.dalvinix.communicator.impl.protocol.jabber.extensions.jingle.JingleIQ;

import org.jxmpp.jid.EntityJid;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;

import rx.subjects.ReplaySubject;

public class P2PCallSessionState {

    public MediaStream mediaStream;
    public MediaStream remoteMediaStream;
    PeerConnection peerConnection;
    public P2PCallService.PeerConnectionObserver observer;
    /**
     * RxJava's ReplaySubject.create treats 100 as an initial buffer capacity, not a limit, so
     * every emitted IQ is replayed to each later subscriber.
     */
    public ReplaySubject<JingleIQ> iceCandidateSubject = ReplaySubject.create(100);
    public String connectionId;
    EntityJid to;
    private String sessionId;

    public P2PCallSessionState() {
    }

    public P2PCallSessionState(EntityJid to, String sessionId) {
        this.to = to;
        this.sessionId = sessionId;
    }


    @Override
    public String toString() {
        return "P2PCallSessionState{" +
                "to=" + to +
                ", sessionId='" + sessionId + '\'' +
                ", connectionId='" + connectionId + '\'' +
                '}';
    }

    public String getSessionId() {
        return sessionId;
    }
}
