package com.quarano.vega.xmpp;

/**
 * Authentication subscription notifies when user is authenticated.
 */
public class AuthenticationEvent {
    /**
     * No-arg form leaves isOfflineConnection false, the Java default.
     */
    public AuthenticationEvent() {
    }

    public AuthenticationEvent(boolean isOfflineConnection) {
        this.isOfflineConnection = isOfflineConnection;
    }

    /**
     * Is current user connection an offline connection
     */
    public boolean isOfflineConnection;
}
