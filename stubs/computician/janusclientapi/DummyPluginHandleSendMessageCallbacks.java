// Stand-in for the Janus Android client API (computician.janusclientapi), which is not served.
package computician.janusclientapi;

import org.json.JSONObject;

/**
 * A message whose outcome nobody waits for.
 */
public class DummyPluginHandleSendMessageCallbacks extends AbstractPluginHandleSendMessageCallbacks {

    public DummyPluginHandleSendMessageCallbacks(JSONObject message) {
        super(message);
    }

    @Override
    public void onSuccessSynchronous(JSONObject response) {
    }

    @Override
    public void onSuccesAsynchronous() {
    }

    @Override
    public void onCallbackError(Exception error) {
    }

    @Override
    public void onCallbackError(JSONObject error) {
    }
}
