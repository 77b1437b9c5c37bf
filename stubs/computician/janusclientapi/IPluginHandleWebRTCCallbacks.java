// Stand-in for the Janus Android client API (computician.janusclientapi), which is not served.
package computician.janusclientapi;

import org.json.JSONObject;

/**
 * Input and outcome of creating an offer or answer, or of applying a remote JSEP.
 */
public interface IPluginHandleWebRTCCallbacks {
    void onSuccess(JSONObject jsep);

    JSONObject getJsep();

    JanusMediaConstraints getMedia();

    Boolean getTrickle();

    void onCallbackError(Exception error);

    void onCallbackError(JSONObject error);
}
