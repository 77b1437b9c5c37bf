/*
 * Chains WebRTC steps: once a local or remote description has been set, the Runnable given at
 * construction runs, and a create or set failure is rethrown as IllegalStateException.
 */
package com.quarano.vega.device;

import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;

/** A scripted phone's SDP observer that runs the next step on success. */
public class Sdp implements SdpObserver {
    private final Runnable next;

    public Sdp(Runnable next) {
        this.next = next;
    }

    @Override public void onCreateSuccess(SessionDescription description) { }
    @Override public void onSetSuccess() {
        // A null next simply ends the chain at this step.
        if (next != null) {
            next.run();
        }
    }
    @Override public void onCreateFailure(String error) {
        throw new IllegalStateException(error);
    }
    @Override public void onSetFailure(String error) {
        throw new IllegalStateException(error);
    }
}
