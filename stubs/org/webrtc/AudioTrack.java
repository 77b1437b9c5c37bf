// Stand-in for Google WebRTC's org.webrtc.AudioTrack (the native library cannot load on a JVM): a silent track.
package org.webrtc;

public class AudioTrack extends MediaStreamTrack {

    AudioTrack(String id) {
        super(id);
    }
}
