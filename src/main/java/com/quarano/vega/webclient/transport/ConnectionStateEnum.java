/*
 * Lists the connection states and maps each to the string resource shown for it; several states
 * share one label, and NONE holds -1 instead of a resource id.
 */
package com.quarano.vega.webclient.transport;

import com.quarano.vega.R;

public enum ConnectionStateEnum {
    NONE(-1),
    LINKING(R.string.connecting),
    WAITING_OFFER(R.string.connecting),
    CONNECTING(R.string.connecting),
    CONNECTED(R.string.online),
    RECONNECTING(R.string.reconnecting),
    RESUMING(R.string.reconnecting),
    OFFLINE(R.string.offline),
    FAILURE(R.string.error_unknown);

    private final int resource;

    ConnectionStateEnum(int resource) {
        this.resource = resource;
    }

    public int getResource() {
        return resource;
    }
}
