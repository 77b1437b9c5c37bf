// Stand-in for Google WebRTC's org.webrtc.SdpObserver (the native library cannot load on a JVM).
package org.webrtc;

/**
 * Results of createOffer/createAnswer and setLocalDescription/setRemoteDescription, delivered on
 * the signaling thread.
 */
public interface SdpObserver {
    void onCreateSuccess(SessionDescription sdp);

    void onSetSuccess();

    void onCreateFailure(String error);

    void onSetFailure(String error);
}
