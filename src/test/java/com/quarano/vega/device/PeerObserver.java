/*
 * Gives a scripted phone a PeerConnection.Observer in which each of the ten callbacks it overrides
 * has an empty body, so test code can subclass it and override only the events it needs.
 */
package com.quarano.vega.device;

import org.webrtc.DataChannel;
import org.webrtc.IceCandidate;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;

/** A scripted phone's peer connection observer: it hears nothing unless a method is overridden. */
public class PeerObserver implements PeerConnection.Observer {
    @Override public void onSignalingChange(PeerConnection.SignalingState state) { }
    @Override public void onIceConnectionChange(PeerConnection.IceConnectionState state) { }
    @Override public void onIceConnectionReceivingChange(boolean receiving) { }
    @Override public void onIceGatheringChange(PeerConnection.IceGatheringState state) { }
    /**
     * With this left empty, ICE candidates the local peer gathers go nowhere unless a subclass
     * passes them on.
     */
    @Override public void onIceCandidate(IceCandidate candidate) { }
    @Override public void onIceCandidatesRemoved(IceCandidate[] candidates) { }
    @Override public void onAddStream(MediaStream stream) { }
    @Override public void onRemoveStream(MediaStream stream) { }
    @Override public void onDataChannel(DataChannel channel) { }
    @Override public void onRenegotiationNeeded() { }
}
