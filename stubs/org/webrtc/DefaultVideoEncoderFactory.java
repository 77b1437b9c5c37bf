// Stand-in for Google WebRTC's org.webrtc.DefaultVideoEncoderFactory (the native library cannot load on a JVM).
package org.webrtc;

public class DefaultVideoEncoderFactory {

    public DefaultVideoEncoderFactory(EglBase.Context eglContext, boolean enableIntelVp8Encoder,
                                      boolean enableH264HighProfile) {
    }
}
