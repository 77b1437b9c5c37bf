package com.quarano.vega.webclient

import android.app.Service
import com.quarano.vega.VegaService
import com.quarano.vega.service.PresenceCapturingUI
import com.quarano.vega.utils.logging.Log
import com.quarano.vega.webclient.rpc.WebAPIMediaChannel
import com.quarano.vega.webclient.rpc.WebAPIPacket
import com.quarano.vega.webclient.rpc.WebAPIPacketsChannel
import com.quarano.vega.webclient.rpc.threads.PacketListener
import com.quarano.vega.webclient.rpc.threads.filters.PacketGroupFilter
import org.webrtc.PeerConnection

class WebClientService : Service(), PresenceCapturingUI, PeerConnection.Observer {
    companion object {
        private const val TAG = "WebClientService"
    }

    var vegaService: VegaService? = null
    private var packetChannel: WebAPIPacketsChannel? = null

    private var mediaChannel: WebAPIMediaChannel = WebAPIMediaChannel()

    /**
     * Registers three sync listeners, routed by type and namespace: "get" on vega:media enqueues a
     * file, "set" on vega:media goes to processMediaRpc, and "set" on vega:media:cancel cancels.
     * Nothing is registered while packetChannel is null.
     */
    private fun initMediaListeners() {
        packetChannel?.addSyncPacketListener(
                object : PacketListener {
                    override fun consume(packet: WebAPIPacket?) {
                        try {
                            // file_id has the form "<messageId>_<type>"
                            val parcel = packet?.values?.get("file_id")?.asString
                            // For "42_thumb" this gives messageId 42 and type "thumb"; only the
                            // first two parts are read. A missing file_id, no "_" or a non-numeric
                            // id throws and gets an error reply.
                            val tmp = parcel!!.split("_")
                            val messageId = java.lang.Long.parseLong(tmp[0])
                            val type = tmp[1]
                            val msg = vegaService!!.messengerService.getMessageById(messageId)
                            getMediaChannel().enqueue(msg, packet?.id, parcel, type)
                        } catch (e: Exception) {
                            // Failures are logged and answered with an error packet, not
                            // propagated.
                            Log.e(TAG, e.message, e)
                            sendRPCStanza(packet?.errorPacket(e)!!)
                        }

                    }
                },
                PacketGroupFilter("get", "vega:media")
        )

        packetChannel?.addSyncPacketListener(
                object : PacketListener {
                    override fun consume(packet: WebAPIPacket?) {
                        try {
                            getMediaChannel().processMediaRpc(packet)
                        } catch (e: Exception) {
                            Log.e(TAG, e.message, e)
                            sendRPCStanza(packet?.errorPacket(e)!!)
                        }

                    }
                },
                PacketGroupFilter("set", "vega:media")
        )

        packetChannel?.addSyncPacketListener(
                object : PacketListener {
                    override fun consume(packet: WebAPIPacket?) {
                        try {
                            val parcel = packet?.values?.get("file_id")?.asString
                            // file_id is passed on unparsed, unlike in the "get" handler.
                            getMediaChannel().cancel(parcel)
                        } catch (e: Exception) {
                            Log.e(TAG, e.message, e)
                            sendRPCStanza(packet?.errorPacket(e)!!)
                        }

                    }
                },
                PacketGroupFilter("set", "vega:media:cancel")
        )
    }

}
