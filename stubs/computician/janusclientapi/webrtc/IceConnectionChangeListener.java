// Stand-in for the Janus Android client API (computician.janusclientapi), which is not served.
package computician.janusclientapi.webrtc;

import org.webrtc.PeerConnection;

public interface IceConnectionChangeListener {
    void onIceConnectionChange(PeerConnection.IceConnectionState newState);
}
