/*
 * Mutable public holder for one session's WebRTC factory, peer connection, two data channels, two
 * session ids, key and salt; every field starts null.
 */
package com.quarano.vega.webclient.transport;

import org.webrtc.DataChannel;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;

public class SessionHolder {

    public PeerConnectionFactory peerConnectionFactory;

    public PeerConnection peerConnection;

    public DataChannel rpcChannel;

    public DataChannel mediaChannel;

    public String sessionId;

    public String aliceSessionId;

    public String key;

    public byte[] salt;
}
