// Stand-in for Google WebRTC's org.webrtc.DefaultVideoDecoderFactory (the native library cannot load on a JVM).
package org.webrtc;

public class DefaultVideoDecoderFactory {

    public DefaultVideoDecoderFactory(EglBase.Context eglContext) {
    }
}
