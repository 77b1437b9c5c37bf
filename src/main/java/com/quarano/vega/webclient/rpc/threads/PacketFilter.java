/*
 * Single-method predicate deciding whether a given packet is accepted.
 */
package com.quarano.vega.webclient.rpc.threads;

import com.quarano.vega.webclient.rpc.WebAPIPacket;

public interface PacketFilter {

    boolean test(WebAPIPacket packet);
}
