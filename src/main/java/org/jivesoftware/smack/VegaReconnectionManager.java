package org.jivesoftware.smack;

import com.quarano.vega.utils.logging.Log;

/**
 * Backs off the reconnection delay of the user connections. ConnectionFactoryImpl loads this class
 * by name, so its static initializer hooks every VegaXMPPTCPConnection created afterwards. Smack's
 * ReconnectionManager still does the reconnecting with its fixed delay; after each failed attempt
 * the delay is doubled, up to MAX_DELAY, and it goes back to BASE_DELAY once the connection is
 * authenticated again.
 */
public final class VegaReconnectionManager {

    private static final String TAG = "VegaReconnectionManager";

    /**
     * In seconds. The fixed delay ConnectionFactoryImpl gives the user connection.
     */
    private static final int BASE_DELAY = 6;

    /**
     * In seconds. 6, 12, 24, ... stops growing at 5 minutes.
     */
    private static final int MAX_DELAY = 300;

    static {
        XMPPConnectionRegistry.addConnectionCreationListener(new ConnectionCreationListener() {
            @Override
            public void connectionCreated(XMPPConnection connection) {
                // The anonymous registration connection is a plain XMPPTCPConnection and is left
                // as Smack sets it up.
                if (connection instanceof VegaXMPPTCPConnection) {
                    new VegaReconnectionManager((AbstractXMPPConnection) connection);
                }
            }
        });
    }

    private final ReconnectionManager reconnectionManager;
    private int failedAttempts;

    /**
     * Kept alive by the listeners it registers on the connection and its ReconnectionManager.
     */
    private VegaReconnectionManager(AbstractXMPPConnection connection) {
        reconnectionManager = ReconnectionManager.getInstanceFor(connection);
        reconnectionManager.addReconnectionListener(new ReconnectionListener() {
            @Override
            public void reconnectingIn(int seconds) {
            }

            @Override
            public void reconnectionFailed(Exception e) {
                onReconnectionFailed();
            }
        });
        connection.addConnectionListener(new AbstractConnectionListener() {
            @Override
            public void authenticated(XMPPConnection connection, boolean resumed) {
                onAuthenticated();
            }
        });
    }

    /**
     * Runs on the reconnection thread before it computes the next wait, so the new delay applies to
     * the next attempt.
     */
    private synchronized void onReconnectionFailed() {
        failedAttempts++;
        int delay = Math.min(BASE_DELAY << Math.min(failedAttempts, 6), MAX_DELAY);
        Log.i(TAG, "Reconnection failed " + failedAttempts + " times, next attempt in " + delay + " s");
        reconnectionManager.setFixedDelay(delay);
    }

    private synchronized void onAuthenticated() {
        if (failedAttempts > 0) {
            failedAttempts = 0;
            reconnectionManager.setFixedDelay(BASE_DELAY);
        }
    }
}
