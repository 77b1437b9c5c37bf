// Stand-in for the Janus Android client API (computician.janusclientapi), which is not served.
package computician.janusclientapi;

import org.json.JSONObject;

/**
 * Fixed input for applying a remote JSEP; errors are dropped.
 */
public class PluginHandleWebRTCCallbacks implements IPluginHandleWebRTCCallbacks {

    private final JanusMediaConstraints constraints;
    private final JSONObject jsep;
    private final boolean trickle;

    public PluginHandleWebRTCCallbacks(JanusMediaConstraints constraints, JSONObject jsep, boolean trickle) {
        this.constraints = constraints;
        this.jsep = jsep;
        this.trickle = trickle;
    }

    @Override
    public void onSuccess(JSONObject jsep) {
    }

    @Override
    public JSONObject getJsep() {
        return jsep;
    }

    @Override
    public JanusMediaConstraints getMedia() {
        return constraints;
    }

    @Override
    public Boolean getTrickle() {
        return trickle;
    }

    @Override
    public void onCallbackError(Exception error) {
    }

    @Override
    public void onCallbackError(JSONObject error) {
    }
}
