// Stand-in for the Janus Android client API (computician.janusclientapi), which is not served.
package computician.janusclientapi;

import org.json.JSONObject;
import org.webrtc.EglBase;
import org.webrtc.MediaStream;

/**
 * Events of one plugin handle.
 */
public interface IJanusPluginCallbacks {
    void success(JanusPluginHandle handle);

    void onMessage(JSONObject msg, JSONObject jsep);

    void onLocalStream(MediaStream stream, EglBase eglBase);

    void onRemoteStream(MediaStream stream, EglBase eglBase);

    void onHangup();

    void onDetached();

    JanusSupportedPluginPackages getPlugin();

    void onCallbackError(Exception error);

    void onCallbackError(JSONObject error);
}
