// Stand-in for Google WebRTC's org.webrtc.MediaStreamTrack (the native library cannot load on a JVM).
package org.webrtc;

/**
 * A track of the stand-in engine: it has an id and an enabled flag and carries no media.
 */
public abstract class MediaStreamTrack {

    private final String id;
    private volatile boolean enabled = true;

    MediaStreamTrack(String id) {
        this.id = id;
    }

    public String id() {
        return id;
    }

    public boolean enabled() {
        return enabled;
    }

    public boolean setEnabled(boolean enable) {
        enabled = enable;
        return true;
    }
}
