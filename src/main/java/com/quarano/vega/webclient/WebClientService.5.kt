package com.quarano.vega.webclient

import android.app.Service
import android.content.SharedPreferences
import android.net.Uri
import com.quarano.vega.VegaService
import com.quarano.vega.db.model.ChatEntry
import com.quarano.vega.service.PresenceCapturingUI
import com.quarano.vega.utils.logging.Log
import com.quarano.vega.webclient.rpc.RPCUtils
import com.quarano.vega.webclient.rpc.WebAPIPacket
import com.quarano.vega.webclient.rpc.WebAPIPacketsChannel
import com.quarano.vega.webclient.rpc.threads.PacketListener
import com.quarano.vega.webclient.rpc.threads.filters.PacketGroupFilter
import com.google.gson.JsonArray
import com.google.gson.JsonPrimitive
import java.io.File
import java.util.ArrayList
import org.jivesoftware.smackx.muclight.MUCLightAffiliation
import org.jxmpp.jid.Jid
import org.jxmpp.jid.impl.JidCreate
import org.webrtc.PeerConnection

class WebClientService : Service(), PresenceCapturingUI, PeerConnection.Observer {
    companion object {
        private const val TAG = "WebClientService"
    }

    private var packetChannel: WebAPIPacketsChannel? = null
    internal var vegaService: VegaService? = null

    /**
     * Registers one synchronous listener per RPC action, keyed by packet type and namespace. If
     * packetChannel is null, no listener is registered. In each handler, any failure (missing
     * field, unknown chat, rejected call) is logged and answered with an error reply built from
     * the same packet.
     */
    private fun initMUCListeners() {
        packetChannel?.addSyncPacketListener(
            object : PacketListener {
                override fun consume(packet: WebAPIPacket?) {
                    try {
                        val members = ArrayList<Jid>()
                        // The current user is added first so the creator is always a member.
                        // Duplicate JIDs from the request, including the user's own, are dropped
                        // by the contains check.
                        members.add(JidCreate.entityBareFrom(vegaService!!.currentUserJid))
                        for (member in packet!!.values["members"]!!.asJsonArray) {
                            val jid = JidCreate.entityBareFrom(member.asString)
                            if (!members.contains(jid)) {
                                members.add(jid)
                            }
                        }
                        val entry = vegaService!!.getMessengerService().createGroup(
                            packet.values["name"]!!.asString, "", members
                        )
                        responseMucChat(packet, entry)
                    } catch (e: Exception) {
                        Log.e(TAG, e.message, e)
                        sendRPCStanza(packet?.errorPacket(e)!!)
                    }
                }
            }, PacketGroupFilter("set", "vega:rpc:muc:create")
        )
        packetChannel?.addSyncPacketListener(
            object : PacketListener {
                override fun consume(packet: WebAPIPacket?) {
                    try {
                        val chatEntry = vegaService!!.getMessengerService()
                            .getChatByJid(packet!!.values["chatJid"]!!.asString)
                        // An unknown JID gives a null chatEntry, which also fails this check. So
                        // "not found" and "not a group" produce the same error reply.
                        if (chatEntry?.type != ChatEntry.ChatTypeEnum.MUC) {
                            throw IllegalArgumentException("Unknown chat type of the provided jid")
                        }
                        vegaService!!.getMessengerService().leaveGroup(chatEntry)
                        sendRPCStanza(packet.resultPacket())
                    } catch (e: Exception) {
                        Log.e(TAG, e.message, e)
                        sendRPCStanza(packet?.errorPacket(e)!!)
                    }
                }
            }, PacketGroupFilter("set", "vega:rpc:muc:leave")
        )
        packetChannel?.addSyncPacketListener(
            object : PacketListener {
                override fun consume(packet: WebAPIPacket?) {
                    try {
                        val chatEntry = vegaService!!.getMessengerService()
                            .getChatByJid(packet!!.values["chatJid"]!!.asString)
                        if (chatEntry?.type != ChatEntry.ChatTypeEnum.MUC) {
                            throw IllegalArgumentException("Unknown chat type of the provided jid")
                        }
                        vegaService!!.getMessengerService().deleteGroup(chatEntry)
                        sendRPCStanza(packet.resultPacket())
                    } catch (e: Exception) {
                        Log.e(TAG, e.message, e)
                        sendRPCStanza(packet?.errorPacket(e)!!)
                    }
                }
            }, PacketGroupFilter("set", "vega:rpc:muc:delete")
        )
        // A "set" on the bare namespace renames the group. The ":leave", ":delete", ":member" and
        // other suffixes are separate actions with their own filters.
        packetChannel?.addSyncPacketListener(
            object : PacketListener {
                override fun consume(packet: WebAPIPacket?) {
                    try {
                        val chatEntry = vegaService!!.getMessengerService()
                            .getChatByJid(packet!!.values["chatJid"]!!.asString)
                        // The name is read before the type check. A request with no "name"
                        // therefore fails on the missing field, even when the JID is not a group.
                        val name = packet.values["name"]!!.asString
                        if (chatEntry?.type != ChatEntry.ChatTypeEnum.MUC) {
                            throw IllegalArgumentException("Unknown chat type of the provided jid")
                        }
                        vegaService!!.getMessengerService().updateMUCName(chatEntry, name)
                        responseMucChat(packet, chatEntry)
                    } catch (e: Exception) {
                        Log.e(TAG, e.message, e)
                        sendRPCStanza(packet?.errorPacket(e)!!)
                    }
                }
            }, PacketGroupFilter("set", "vega:rpc:muc")
        )
        packetChannel?.addSyncPacketListener(
            object : PacketListener {
                override fun consume(packet: WebAPIPacket?) {
                    try {
                        val chatEntry = vegaService!!.getMessengerService()
                            .getChatByJid(packet!!.values["chatJid"]!!.asString)
                        if (chatEntry?.type != ChatEntry.ChatTypeEnum.MUC) {
                            throw IllegalArgumentException("Unknown chat type of the provided jid")
                        }
                        responseMucChat(packet, chatEntry)
                    } catch (e: Exception) {
                        Log.e(TAG, e.message, e)
                        sendRPCStanza(packet?.errorPacket(e)!!)
                    }
                }
            }, PacketGroupFilter("get", "vega:rpc:muc")
        )
        packetChannel?.addSyncPacketListener(
            object : PacketListener {
                override fun consume(packet: WebAPIPacket?) {
                    try {
                        val chatEntry = vegaService!!.getMessengerService()
                            .getChatByJid(packet!!.values["chatJid"]!!.asString)
                        // memberJid is read before the type check, so a missing member field is
                        // reported first.
                        val memberJid = packet.values["memberJid"]!!.asString
                        if (chatEntry?.type != ChatEntry.ChatTypeEnum.MUC) {
                            throw IllegalArgumentException("Unknown chat type of the provided jid")
                        }
                        vegaService!!.getMessengerService().removeMUCParticipant(
                            chatEntry, JidCreate.entityBareFrom(memberJid)
                        )
                        responseMucChat(packet, chatEntry)
                    } catch (e: Exception) {
                        Log.e(TAG, e.message, e)
                        sendRPCStanza(packet?.errorPacket(e)!!)
                    }
                }
            }, PacketGroupFilter("set", "vega:rpc:muc:member:remove")
        )
        packetChannel?.addSyncPacketListener(
            object : PacketListener {
                override fun consume(packet: WebAPIPacket?) {
                    try {
                        val chatEntry = vegaService!!.getMessengerService()
                            .getChatByJid(packet!!.values["chatJid"]!!.asString)
                        val memberJid = packet.values["memberJid"]!!.asString
                        // valueOf needs the exact enum constant name. Any other string throws
                        // IllegalArgumentException, which becomes an error reply before the type
                        // check runs.
                        val affiliationStr = packet.values["affiliation"]!!.asString
                        val affiliation = MUCLightAffiliation.valueOf(affiliationStr)
                        if (chatEntry?.type != ChatEntry.ChatTypeEnum.MUC) {
                            throw IllegalArgumentException("Unknown chat type of the provided jid")
                        }
                        vegaService!!.getMessengerService().updateMUCParticipant(
                            chatEntry, JidCreate.entityBareFrom(memberJid), affiliation
                        )
                        responseMucChat(packet, chatEntry)
                    } catch (e: Exception) {
                        Log.e(TAG, e.message, e)
                        sendRPCStanza(packet?.errorPacket(e)!!)
                    }
                }
            }, PacketGroupFilter("set", "vega:rpc:muc:member")
        )
        packetChannel?.addSyncPacketListener(
            object : PacketListener {
                override fun consume(packet: WebAPIPacket?) {
                    try {
                        val fileId = packet!!.values["file_id"]!!.asString
                        // A file_id with no stored file makes getFile return null. The !! turns
                        // that into an error reply instead of passing a null path on.
                        val filePath: String = mediaChannel.getFile(fileId)!!
                        val avatarFile = File(filePath)
                        val chatEntry = vegaService!!.getMessengerService()
                            .getChatByJid(packet.values["chatJid"]!!.asString)
                        if (chatEntry?.type != ChatEntry.ChatTypeEnum.MUC) {
                            throw IllegalArgumentException("Unknown chat type of the provided jid")
                        }
                        vegaService!!.getMessengerService().updateMUCAvatar(
                            chatEntry, Uri.fromFile(avatarFile), applicationContext
                        )
                        responseMucChat(packet, chatEntry)
                    } catch (e: Exception) {
                        Log.e(TAG, e.message, e)
                        sendRPCStanza(packet?.errorPacket(e)!!)
                    }
                }
            }, PacketGroupFilter("set", "vega:rpc:muc:avatar")
        )
    }

    // Replies with the chat item and its current member list.
    private fun responseMucChat(packet: WebAPIPacket, entry: ChatEntry) {
        val response = packet.resultPacket()
        response.values["item"] = RPCUtils.mapChat(entry, applicationContext)
        val members = vegaService!!.getMessengerService().getMucMembers(entry).map {
            RPCUtils.mapMucMember(it)
        }
        val membersArray = JsonArray()
        members.forEach { membersArray.add(it) }
        response.values["members"] = membersArray
        sendRPCStanza(response)
    }

    private fun respondWithUserProfile(packet: WebAPIPacket?, preferences: SharedPreferences) {
        val response = packet?.resultPacket()!!
        // Unset preferences fall back to "", so the four name and profile fields are always
        // present in the reply.
        response.values["firstName"] = JsonPrimitive(preferences.getString("myFirstName", ""))
        response.values["lastName"] = JsonPrimitive(preferences.getString("myLastName", ""))
        response.values["status"] = JsonPrimitive(preferences.getString("myStatus", ""))
        response.values["industry"] = JsonPrimitive(preferences.getString("myIndustry", ""))
        response.values["jid"] = JsonPrimitive(vegaService?.currentUserJid)
        // The "avatar" key is added only when the roster returns a URL. Clients must treat it as
        // optional.
        val avatarUrl = vegaService?.rosterRepository?.getAvatar(vegaService?.currentUserJid)?.url
        if (avatarUrl != null) {
            response.values["avatar"] = JsonPrimitive(avatarUrl)
        }
        sendRPCStanza(response)
    }
}
