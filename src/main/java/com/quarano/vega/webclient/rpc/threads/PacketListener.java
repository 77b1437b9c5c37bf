/*
 * Single-method callback that receives a packet and returns nothing.
 */
package com.quarano.vega.webclient.rpc.threads;

import com.quarano.vega.webclient.rpc.WebAPIPacket;

public interface PacketListener {

    void consume(WebAPIPacket packet);
}
