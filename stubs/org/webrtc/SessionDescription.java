// Stand-in for Google WebRTC's org.webrtc.SessionDescription (the native library cannot load on a JVM).
package org.webrtc;

/**
 * An SDP offer or answer as text.
 */
public class SessionDescription {

    public enum Type { OFFER, ANSWER }

    public final Type type;
    public final String description;

    public SessionDescription(Type type, String description) {
        this.type = type;
        this.description = description;
    }
}
