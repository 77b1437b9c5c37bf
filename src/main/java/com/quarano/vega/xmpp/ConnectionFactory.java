/*
 * Declares how the app obtains and watches its XMPP connections: a login with user, password, host
 * and Android context, an anonymous connection, a registration login, and access to the
 * authenticated connection with its user JID. Callers can also register Smack connection and
 * reconnection listeners. They can subscribe to reconnect and authentication notifications as
 * RxJava Observables.
 */
package com.quarano.vega.xmpp;

import android.content.Context;

import java.io.IOException;

import org.jivesoftware.smack.AbstractXMPPConnection;
import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.ReconnectionListener;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jxmpp.jid.EntityBareJid;

import rx.Observable;

public interface ConnectionFactory {

    /**
     * Returns the connection produced by logging in. Failures surface as the declared Smack, XMPP,
     * IO or interrupt exceptions rather than a null result.
     */
    XMPPConnection login(String user, String password, String host, Context context)
            throws XMPPException, IOException, SmackException, InterruptedException;

    XMPPConnection getAnonymousConnection() throws IOException, XMPPException, SmackException, InterruptedException;

    AbstractXMPPConnection registrationLogin(String user, String password, String host, Context context) throws XMPPException, IOException, SmackException, InterruptedException;

    AbstractXMPPConnection getAuthenticatedConnection();

    /**
     * Unlike getAuthenticatedConnection, this variant may open a connection and so declares the
     * same exceptions as login.
     */
    AbstractXMPPConnection getOrOpenAuthenticatedConnection() throws IOException, XMPPException, SmackException, InterruptedException;

    String getUserJid();

    EntityBareJid getUserBareJid();

    boolean isAuthenticatedConnectionOpen();

    void addConnectionListener(ConnectionListener listener);

    void removeConnectionListener(ConnectionListener listener);

    void addReconnectionListener(ReconnectionListener listener);

    void removeReconnectionListener(ReconnectionListener listener);

    Observable<Boolean> reconnectSubscription();

    /**
     * Declared as a raw Observable; AuthenticationEvent is the payload type that carries the
     * offline-connection flag.
     */
    Observable authenticationSubscription();
}
