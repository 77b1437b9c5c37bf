package com.quarano.vega.webclient

import android.app.Service
import android.content.SharedPreferences
import android.net.Uri
import android.preference.PreferenceManager
import com.quarano.vega.VegaService
import com.quarano.vega.service.PresenceCapturingUI
import com.quarano.vega.utils.logging.Log
import com.quarano.vega.webclient.rpc.WebAPIPacket
import com.quarano.vega.webclient.rpc.WebAPIPacketsChannel
import com.quarano.vega.webclient.rpc.threads.PacketListener
import com.quarano.vega.webclient.rpc.threads.filters.PacketGroupFilter
import java.io.File
import org.webrtc.PeerConnection

class WebClientService : Service(), PresenceCapturingUI, PeerConnection.Observer {

    private var packetChannel: WebAPIPacketsChannel? = null

    var vegaService: VegaService? = null

    companion object {
        private const val TAG: String = "WebClientService"
    }

    /*
     * Registers the listeners that handle the user's profile requests: reading and
     * updating the profile, its status and its avatar.
     */
    private fun initProfileListeners() {
        // Each listener is registered only if the channel exists, so with no channel none of these
        // requests is ever answered.
        if (packetChannel != null) packetChannel!!.addSyncPacketListener(object : PacketListener {
            override fun consume(packet: WebAPIPacket?) {
                try {
                    val preferences =
                        PreferenceManager.getDefaultSharedPreferences(applicationContext)
                    respondWithUserProfile(packet, preferences)
                } catch (e: Exception) {
                    // Any failure is logged and answered with an error packet built from the
                    // request, so the client gets a reply rather than silence.
                    Log.e(TAG, e.message, e)
                    sendRPCStanza(packet?.errorPacket(e)!!)
                }
            }
        }, PacketGroupFilter("get", "vega:rpc:profile:my"))

        if (packetChannel != null) packetChannel!!.addSyncPacketListener(object : PacketListener {
            override fun consume(packet: WebAPIPacket?) {
                try {
                    // If vegaService is unset this throws and the request is answered as an error.
                    // A missing "value" passes a null status.
                    vegaService!!.connectionFactory
                        .setStatus(applicationContext, packet!!.values["value"]?.asString)
                    val preferences =
                        PreferenceManager.getDefaultSharedPreferences(applicationContext)
                    respondWithUserProfile(packet, preferences)
                } catch (e: Exception) {
                    Log.e(TAG, e.message, e)
                    sendRPCStanza(packet?.errorPacket(e)!!)
                }
            }
        }, PacketGroupFilter("set", "vega:rpc:profile:status"))

        if (packetChannel != null) packetChannel!!.addSyncPacketListener(object : PacketListener {
            override fun consume(packet: WebAPIPacket?) {
                try {
                    var firstName: String? = null
                    var lastName: String? = null
                    var industry: String? = null
                    val preferences: SharedPreferences =
                        PreferenceManager.getDefaultSharedPreferences(applicationContext)
                    // A field absent from the request keeps its stored value (empty string if
                    // never stored), so a partial update leaves the other fields unchanged.
                    if (packet?.values?.containsKey("firstName") == true) {
                        firstName = packet.values.get("firstName")?.getAsJsonPrimitive()?.getAsString()
                    } else {
                        firstName = preferences.getString("myFirstName", "")
                    }

                    if (packet?.values?.containsKey("lastName") == true) {
                        lastName = packet.values.get("lastName")?.getAsJsonPrimitive()?.getAsString()
                    } else {
                        lastName = preferences.getString("myLastName", "")
                    }

                    if (packet?.values?.containsKey("industry") == true) {
                        industry = packet.values.get("industry")?.getAsJsonPrimitive()?.getAsString()
                    } else {
                        industry = preferences.getString("myIndustry", "")
                    }

                    // Without a roster repository the update is skipped, but the client still gets
                    // a normal profile reply built from the current preferences.
                    if (vegaService != null && vegaService!!.rosterRepository != null) {
                        vegaService!!.rosterRepository!!.updateMyProfile(
                            preferences,
                            firstName,
                            lastName,
                            industry
                        )
                    }
                    respondWithUserProfile(packet, preferences)
                } catch (e: Exception) {
                    Log.e(TAG, e.message, e)
                    sendRPCStanza(packet?.errorPacket(e)!!)
                }
            }
        }, PacketGroupFilter("set", "vega:rpc:profile:my"))

        if (packetChannel != null) packetChannel!!.addSyncPacketListener(object : PacketListener {
            override fun consume(packet: WebAPIPacket?) {
                try {
                    // "file_id" is required, and the media channel must resolve it to a path. A
                    // missing id or an unknown file throws and is answered as an error.
                    val fileId = packet!!.values["file_id"]!!.asString
                    val filePath = getMediaChannel().getFile(fileId)

                    val file = File(filePath!!)
                    // As with the profile fields, no repository means the avatar is not changed,
                    // yet a normal profile reply is still sent.
                    if (vegaService != null && vegaService!!.rosterRepository != null) {
                        vegaService!!.rosterRepository!!.updateMyAvatar(
                            applicationContext, Uri.fromFile(
                                file
                            )
                        )
                    }
                    val preferences: SharedPreferences =
                        PreferenceManager.getDefaultSharedPreferences(applicationContext)
                    respondWithUserProfile(packet, preferences)
                } catch (e: Exception) {
                    Log.e(TAG, e.message, e)
                    sendRPCStanza(packet?.errorPacket(e)!!)
                }
            }
        }, PacketGroupFilter("set", "vega:rpc:profile:avatar"))
    }

}
