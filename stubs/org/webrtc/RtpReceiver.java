// Stand-in for Google WebRTC's org.webrtc.RtpReceiver (the native library cannot load on a JVM).
package org.webrtc;

/**
 * Receives one remote track (which carries no media in the stand-in engine).
 */
public class RtpReceiver {

    private final MediaStreamTrack track;

    RtpReceiver(MediaStreamTrack track) {
        this.track = track;
    }

    public MediaStreamTrack track() {
        return track;
    }

    @Override
    public String toString() {
        return "RtpReceiver[" + track.id() + "]";
    }
}
