// Stand-in for Google WebRTC's org.webrtc.RendererCommon (the native library cannot load on a JVM).
package org.webrtc;

public class RendererCommon {

    public enum ScalingType { SCALE_ASPECT_FIT }

    /** Told about rendered frames; the blank tracks of the stand-in engine render none. */
    public interface RendererEvents {
        void onFirstFrameRendered();
    }
}
