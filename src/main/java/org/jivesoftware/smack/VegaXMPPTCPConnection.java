package org.jivesoftware.smack;

import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;

/**
 * The user connection. It sits in Smack's package so that the connection-closed-on-error
 * notification, which Smack keeps internal, can be raised by the app when connect or login fails.
 */
public class VegaXMPPTCPConnection extends XMPPTCPConnection {

    public VegaXMPPTCPConnection(XMPPTCPConnectionConfiguration config) {
        super(config);
    }

    /**
     * Tells every connection listener (the app's ones and the reconnection managers) that the
     * connection failed with the given exception, as Smack does when the stream breaks.
     */
    public void fireConnectionClosedOnError(Exception e) {
        callConnectionClosedOnErrorListener(e);
    }
}
