// Stand-in for the Janus Android client API (computician.janusclientapi), which is not served.
package computician.janusclientapi;

import org.json.JSONObject;
import org.webrtc.PeerConnection;

import java.util.List;

/**
 * Settings of the gateway connection and its outcome.
 */
public interface IJanusGatewayCallbacks {
    void onSuccess();

    void onDestroy();

    String getServerUri();

    List<PeerConnection.IceServer> getIceServers();

    Boolean getIpv6Support();

    Integer getMaxPollEvents();

    void onCallbackError(JSONObject error);

    void onCallbackError(Exception error);
}
