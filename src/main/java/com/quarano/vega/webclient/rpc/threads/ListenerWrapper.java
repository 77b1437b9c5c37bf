/*
 * Pairs a packet filter with the listener that should receive packets passing it; both fields are
 * package-visible and can be set later through setters, so a wrapper can start empty.
 */
package com.quarano.vega.webclient.rpc.threads;

import com.quarano.vega.webclient.rpc.WebAPIPacket;

public class ListenerWrapper {
    PacketFilter filter;

    PacketListener consumer;

    public ListenerWrapper() {
    }

    public ListenerWrapper(PacketFilter filter, PacketListener consumer) {
        this.filter = filter;
        this.consumer = consumer;
    }

    public boolean filterMatches(WebAPIPacket packet) {
        // A null filter counts as matching every packet, so a wrapper without a filter passes
        // everything.
        return filter == null || filter.test(packet);
    }

    public PacketFilter getFilter() {
        return filter;
    }

    public void setFilter(PacketFilter filter) {
        this.filter = filter;
    }

    public PacketListener getConsumer() {
        return consumer;
    }

    public void setConsumer(PacketListener consumer) {
        this.consumer = consumer;
    }
}
