// Stand-in for Google WebRTC's org.webrtc.AudioSource (the native library cannot load on a JVM): the silent microphone.
package org.webrtc;

public class AudioSource {

    AudioSource() {
    }

    public void dispose() {
    }
}
