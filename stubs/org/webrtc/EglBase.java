// Stand-in for Google WebRTC's org.webrtc.EglBase (the native library cannot load on a JVM): no GL context is made.
package org.webrtc;

public class EglBase {

    /** The shared rendering context handed to renderers and codec factories. */
    public interface Context {
    }

    private final Context eglBaseContext = new Context() {
    };

    public static EglBase create() {
        return new EglBase();
    }

    public Context getEglBaseContext() {
        return eglBaseContext;
    }

    public void release() {
    }
}
