// Stand-in for Google WebRTC's org.webrtc.VideoTrack (the native library cannot load on a JVM): a blank track.
package org.webrtc;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A blank video track: it keeps its sinks but has no frames to hand them.
 */
public class VideoTrack extends MediaStreamTrack {

    private final List<SurfaceViewRenderer> sinks = new CopyOnWriteArrayList<>();

    VideoTrack(String id) {
        super(id);
    }

    public void addSink(SurfaceViewRenderer sink) {
        if (!sinks.contains(sink)) {
            sinks.add(sink);
        }
    }

    public void removeSink(SurfaceViewRenderer sink) {
        sinks.remove(sink);
    }
}
