// Stand-in for the Janus Android client API (computician.janusclientapi), which is not served.
package computician.janusclientapi;

import org.json.JSONObject;

/**
 * A message for a plugin and its outcome: a synchronous response, or an acknowledgement with the
 * response following as an event.
 */
public abstract class AbstractPluginHandleSendMessageCallbacks {

    private final JSONObject message;

    public AbstractPluginHandleSendMessageCallbacks(JSONObject message) {
        this.message = message;
    }

    JSONObject getMessage() {
        return message;
    }

    public abstract void onSuccessSynchronous(JSONObject response);

    public abstract void onSuccesAsynchronous();

    public abstract void onCallbackError(Exception error);

    public abstract void onCallbackError(JSONObject error);
}
