// Stand-in for the Janus Android client API (computician.janusclientapi), which is not served. A handle
// exists only for a plugin attached on a connected gateway, which the stand-in JanusServer never has,
// so every request reports that the server can't be reached.
package computician.janusclientapi;

import android.content.Context;

import computician.janusclientapi.webrtc.IceConnectionChangeListener;

import java.io.IOException;

import org.webrtc.EglBase;

public class JanusPluginHandle {

    private final EglBase eglBase = EglBase.create();

    private JanusPluginHandle() {
    }

    public EglBase getEglBase() {
        return eglBase;
    }

    /** No ICE connection is ever made, so the listener is never called. */
    public void setIceConnectionChangeListener(IceConnectionChangeListener listener) {
    }

    public void sendMessage(AbstractPluginHandleSendMessageCallbacks callbacks) {
        callbacks.onCallbackError(unreachable());
    }

    public void createOffer(IPluginHandleWebRTCCallbacks callbacks, Context context) {
        callbacks.onCallbackError(unreachable());
    }

    public void createAnswer(IPluginHandleWebRTCCallbacks callbacks, Context context) {
        callbacks.onCallbackError(unreachable());
    }

    public void handleRemoteJsep(IPluginHandleWebRTCCallbacks callbacks) {
        callbacks.onCallbackError(unreachable());
    }

    /** Nothing is captured without a connection. */
    public boolean isCaptureInProgress() {
        return false;
    }

    public void toogleMuteVideo() {
    }

    public void switchCamera() {
    }

    public void hangUp() {
    }

    private static IOException unreachable() {
        return new IOException("The Janus server can't be reached.");
    }
}
