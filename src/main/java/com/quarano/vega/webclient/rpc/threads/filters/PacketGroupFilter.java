/*
 * Accepts packets whose type and namespace equal the configured values; a value left null acts as
 * a wildcard, and with both null every packet passes.
 */
package com.quarano.vega.webclient.rpc.threads.filters;

import com.quarano.vega.webclient.rpc.WebAPIPacket;
import com.quarano.vega.webclient.rpc.threads.PacketFilter;

public class PacketGroupFilter implements PacketFilter {

    private String type;

    private String namespace;

    public PacketGroupFilter() {
    }

    public PacketGroupFilter(String type, String namespace) {
        this.type = type;
        this.namespace = namespace;
    }

    @Override
    public boolean test(WebAPIPacket packet) {
        // Checks run in order and reject on the first mismatch; equals is called on the filter
        // value, so a packet with a null type fails a non-null type. Example: type "a" with
        // namespace null matches any packet of type "a".
        if (type != null && !type.equals(packet.getType())) {
            return false;
        }
        if (namespace != null && !namespace.equals(packet.getNamespace())) {
            return false;
        }
        return true;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getNamespace() {
        return namespace;
    }

    public void setNamespace(String namespace) {
        this.namespace = namespace;
    }
}
