// Stand-in for the Janus Android client API (computician.janusclientapi), which is not served. It connects
// to no Janus gateway: every attempt reports through the callbacks that the server can't be reached.
package computician.janusclientapi;

import android.content.Context;

import java.io.IOException;

public class JanusServer {

    private final IJanusGatewayCallbacks gatewayCallbacks;

    public JanusServer(IJanusGatewayCallbacks gatewayCallbacks) {
        this.gatewayCallbacks = gatewayCallbacks;
    }

    public boolean isConnected() {
        return false;
    }

    public void initializeMediaContext(Context context) {
    }

    /** Reports on its own thread that the gateway can't be reached. */
    public void connect() {
        new Thread(() -> gatewayCallbacks.onCallbackError(unreachable()), "JanusServer").start();
    }

    public void Attach(IJanusPluginCallbacks callbacks) {
        callbacks.onCallbackError(unreachable());
    }

    public void destroy() {
        gatewayCallbacks.onDestroy();
    }

    private IOException unreachable() {
        return new IOException("The Janus server " + gatewayCallbacks.getServerUri() + " can't be reached.");
    }
}
