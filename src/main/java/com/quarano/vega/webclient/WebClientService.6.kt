package com.quarano.vega.webclient

import android.app.Service
import com.quarano.vega.VegaService
import com.quarano.vega.chat.ChatStateParameters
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
import java.util.ArrayList
import java.util.Date

import org.jivesoftware.smack.packet.Presence
import org.jivesoftware.smackx.iqlast.LastActivityManager
import org.jxmpp.jid.impl.JidCreate
import org.webrtc.PeerConnection

import rx.Subscriber
import rx.Subscription

class WebClientService : Service(), PresenceCapturingUI, PeerConnection.Observer {
    companion object {
        private const val TAG = "WebClientService"
    }

    private var vegaService: VegaService? = null
    private var connectionHandler: WebClientServiceConnectionHandler? = null

    private var packetChannel: WebAPIPacketsChannel? = null
    /**
     * This holds every Rx subscription made in initRosterListeners.
     */
    private var subscriptions = ArrayList<Subscription>()
    private var webClientSibling: WebClientSibling? = null

    /**
     * Registers one handler per (type, namespace) pair and subscribes to the chat, presence and
     * composing streams. The stream subscriptions need vegaService to be set, and the `!!` calls
     * throw if it is not. If packetChannel is null, only the packet handlers are skipped.
     */
    private fun initRosterListeners() {
        // get chats
        packetChannel?.addSyncPacketListener(object : PacketListener {
            override fun consume(packet: WebAPIPacket?) {
                try {
                    val chats = vegaService!!.messengerService.chats
                    val resultPacket = packet?.resultPacket()!!
                    val chatsArray = JsonArray()
                    chats.forEach { chatsArray.add(RPCUtils.mapChat(it, applicationContext))}
                    resultPacket.values["list"] = chatsArray
                    sendRPCStanza(resultPacket)
                } catch (e: Exception) {
                    Log.e(TAG, e.message, e)
                    sendRPCStanza(packet?.errorPacket(e)!!)
                }
            }
        }, PacketGroupFilter("get", "vega:rpc:chats"))
        packetChannel?.addSyncPacketListener(object : PacketListener {
            override fun consume(packet: WebAPIPacket?) {
                try {
                    val blockList = vegaService!!.rosterRepository.blockLists
                    val resultPacket = packet?.resultPacket()!!
                    val blockedArray = JsonArray()
                    // Blocked entries are sent as plain jid strings, not as mapped chats.
                    blockList.forEach { blockedArray.add(JsonPrimitive(it.jid))}
                    resultPacket.values["list"] = blockedArray
                    sendRPCStanza(resultPacket)
                } catch (e: Exception) {
                    Log.e(TAG, e.message, e)
                    sendRPCStanza(packet?.errorPacket(e)!!)
                }
            }
        }, PacketGroupFilter("get", "vega:rpc:chats:block:list"))

        packetChannel?.addSyncPacketListener(object : PacketListener {
            override fun consume(packet: WebAPIPacket?) {
                try {
                    val chatJid = packet!!.values["chatJid"]!!.asString
                    val iqLast = LastActivityManager
                            .getInstanceFor(vegaService?.connectionFactory?.orOpenAuthenticatedConnection)
                    val lastActivity = iqLast?.getLastActivity(JidCreate.from(chatJid))
                    val date = Date()
                    // idleTime is in seconds, so it is scaled to milliseconds before being
                    // subtracted from now. For example, an idleTime of 90 gives a last-seen time
                    // of now minus 90000 ms. A null lastActivity throws here and is answered with
                    // an error packet.
                    date.time = System.currentTimeMillis() - (lastActivity!!.idleTime * 1000)
                    val resultPacket = packet.resultPacket()!!
                    resultPacket.values["value"] = RPCUtils.dateToJson(date)
                    // chatJid is echoed back so the reply names the chat the time belongs to.
                    resultPacket.values["chatJid"] = RPCUtils.nullablePrimitive(chatJid)
                    sendRPCStanza(resultPacket)
                } catch (e: Exception) {
                    Log.e(TAG, e.message, e)
                    sendRPCStanza(packet?.errorPacket(e)!!)
                }
            }
        }, PacketGroupFilter("get", "vega:rpc:chats:last_seen"))
        // get contacts of the users
        packetChannel?.addSyncPacketListener(object : PacketListener {
            override fun consume(packet: WebAPIPacket?) {
                try {
                    val contacts = vegaService!!.rosterRepository.phoneContactChattables

                    val resultPacket = packet?.resultPacket()!!
                    val contactsArray = JsonArray()
                    // Only phone contacts flagged as vega contacts are sent to the web client.
                    contacts.forEach {
                        if(it.isVegaContact) {
                            contactsArray.add(RPCUtils.mapContact(it, applicationContext)) }
                    }
                    resultPacket.values["list"] = contactsArray
                    sendRPCStanza(resultPacket)
                } catch (e: Exception) {
                    Log.e(TAG, e.message, e)
                    sendRPCStanza(packet?.errorPacket(e)!!)
                }
            }
        }, PacketGroupFilter("get", "vega:rpc:contacts"))

        packetChannel?.addSyncPacketListener(object : PacketListener {
            override fun consume(packet: WebAPIPacket?) {
                try {
                    // Without "chatId" the reply lists every chat under "list". With it, a single
                    // mapped chat goes under "value".
                    val chatId =  packet?.values?.get("chatId")?.asLong

                    if (chatId == null) {
                        val chats = vegaService!!.messengerService.chats

                        val resultPacket = packet?.resultPacket()!!
                        val contactsArray = JsonArray()
                        chats.forEach {
                            contactsArray.add(RPCUtils.mapChat(it, applicationContext)) }
                        resultPacket.values["list"] = contactsArray
                        sendRPCStanza(resultPacket)
                    } else {
                        val chat = vegaService!!.messengerService.getChat(chatId)

                        val resultPacket = packet?.resultPacket()!!
                        resultPacket.values["value"] = RPCUtils.mapChat(chat, applicationContext)
                        sendRPCStanza(resultPacket)
                    }

                } catch (e: Exception) {
                    Log.e(TAG, e.message, e)
                    sendRPCStanza(packet?.errorPacket(e)!!)
                }
            }
        }, PacketGroupFilter("get", "vega:events:chats:state"))
        subscriptions.add(vegaService!!.messengerService.chatComposingSubscription.subscribe(object : Subscriber<ChatStateParameters>() {
            override fun onNext(t: ChatStateParameters?) {
                // No type is set on these composing-state pushes, unlike the chat-change events,
                // which are sent as "set".
                val response = WebAPIPacket()
                response.setNamespace("vega:events:chats:state")
                response.values["chatId"] = JsonPrimitive(t?.chat?.id)
                response.values["chatJid"] = JsonPrimitive(t?.chat?.jid)
                response.values["state"] = JsonPrimitive(t?.chatState?.name)
                sendRPCStanza(response)
            }

            override fun onError(e: Throwable?) {
                Log.e(TAG, e?.message, e)
            }

            override fun onCompleted() {

            }

        }))

        packetChannel?.addSyncPacketListener(object : PacketListener {
            override fun consume(packet: WebAPIPacket?) {
                try {
                    val chatId = packet!!.values["chatId"]!!.asLong
                    // A missing or unparseable "muteUntil" comes back as null, which unmutes the
                    // chat instead of muting it.
                    val muteUntil =  RPCUtils.jsonToDate(packet.values["muteUntil"])

                    if (muteUntil != null) {
                        vegaService!!.messengerService.muteChat(chatId, muteUntil)
                    } else {
                        vegaService!!.messengerService.unmuteChat(chatId)
                    }

                    val resultPacket = packet.resultPacket()

                    sendRPCStanza(resultPacket)
                } catch (e: Exception) {
                    Log.e(TAG, e.message, e)
                    sendRPCStanza(packet?.errorPacket(e)!!)
                }
            }
        }, PacketGroupFilter("set", "vega:rpc:chats:mute"))

        packetChannel?.addSyncPacketListener(object : PacketListener {
            override fun consume(packet: WebAPIPacket?) {
                try {
                    val chatJid = packet!!.values["chatJid"]!!.asString
                    // valueOf throws on an unknown type name, and that becomes an error reply. A
                    // known type other than DIRECT or MUC changes nothing but still gets a success
                    // reply.
                    val chatType = ChatEntry.ChatTypeEnum.valueOf(packet.values["type"]!!.asString)!!

                    if(chatType == ChatEntry.ChatTypeEnum.DIRECT) {
                        vegaService!!.rosterRepository.blockContact(JidCreate.entityBareFrom(chatJid))
                    } else if (chatType == ChatEntry.ChatTypeEnum.MUC) {
                        vegaService!!.rosterRepository.blockMUC(JidCreate.entityBareFrom(chatJid))
                    }

                    val resultPacket = packet.resultPacket()

                    sendRPCStanza(resultPacket)
                } catch (e: Exception) {
                    Log.e(TAG, e.message, e)
                    sendRPCStanza(packet?.errorPacket(e)!!)
                }
            }
        }, PacketGroupFilter("set", "vega:rpc:chats:block"))

        packetChannel?.addSyncPacketListener(object : PacketListener {
            override fun consume(packet: WebAPIPacket?) {
                try {
                    val chatJid = packet!!.values["chatJid"]!!.asString
                    val chat = vegaService?.messengerService?.getChatByJid(chatJid)
                    val value = packet.values["value"]
                    // Only an explicit JSON null unpins the chat. A missing "value", or any
                    // non-null value, pins it.
                    if (value != null && value.isJsonNull) {
                        vegaService!!.messengerService?.unpinChat(chat!!.id)
                    } else {
                        vegaService!!.messengerService?.pinChat(chat!!.id)
                    }

                    val resultPacket = packet.resultPacket()

                    sendRPCStanza(resultPacket)
                } catch (e: Exception) {
                    Log.e(TAG, e.message, e)
                    sendRPCStanza(packet?.errorPacket(e)!!)
                }
            }
        }, PacketGroupFilter("set", "vega:rpc:chats:pin"))

        packetChannel?.addSyncPacketListener(object : PacketListener {
            override fun consume(packet: WebAPIPacket?) {
                try {
                    val chatJid = packet!!.values["chatJid"]!!.asString
                    val chat = vegaService!!.messengerService.getChatByJid(chatJid)
                    // A jid with no matching chat fails on `chat!!`, and the client receives an
                    // error reply.
                    vegaService!!.messengerService.deleteChat(chat!!)

                    val resultPacket = packet.resultPacket()

                    sendRPCStanza(resultPacket)
                } catch (e: Exception) {
                    Log.e(TAG, e.message, e)
                    sendRPCStanza(packet?.errorPacket(e)!!)
                }
            }
        }, PacketGroupFilter("set", "vega:rpc:chats:delete"))

        packetChannel?.addSyncPacketListener(object : PacketListener {
            override fun consume(packet: WebAPIPacket?) {
                try {
                    val chatJid = packet!!.values["chatJid"]!!.asString
                    // This follows the same type rules as the block handler: unknown names become
                    // error replies, and types other than DIRECT or MUC are acknowledged without
                    // any change.
                    val chatType = ChatEntry.ChatTypeEnum.valueOf(packet.values["type"]!!.asString)!!
                    if(chatType == ChatEntry.ChatTypeEnum.DIRECT) {
                        vegaService!!.rosterRepository.unBlockContact(JidCreate.entityBareFrom(chatJid))
                    } else if (chatType == ChatEntry.ChatTypeEnum.MUC) {
                        vegaService!!.rosterRepository.unBlockMUC(JidCreate.entityBareFrom(chatJid))
                    }

                    val resultPacket = packet.resultPacket()

                    sendRPCStanza(resultPacket)
                } catch (e: Exception) {
                    Log.e(TAG, e.message, e)
                    sendRPCStanza(packet?.errorPacket(e)!!)
                }
            }
        }, PacketGroupFilter("set", "vega:rpc:chats:unblock"))

        // get presence of a contact
        packetChannel?.addSyncPacketListener(object : PacketListener {
            override fun consume(packet: WebAPIPacket?) {
                try {
                    val chatJid = packet!!.values["chatJid"]?.asString
                    val resultPacket = packet.resultPacket()
                    // bareFrom drops any resource, so the lookup uses the bare jid.
                    val presence = vegaService!!.rosterRepository.roster.getPresence(JidCreate.bareFrom(chatJid))
                    if (presence?.status != null) {
                        resultPacket.values["status"] = JsonPrimitive(presence?.status)
                    }

                    // An unknown contact, or one with no presence type, is reported as
                    // unavailable, so the reply always carries a "type".
                    if (presence?.type != null) {
                        resultPacket.values["type"] = JsonPrimitive(presence?.type?.name)
                    } else {
                        resultPacket.values["type"] = JsonPrimitive(Presence.Type.unavailable.name)
                    }
                    if (presence?.mode != null) {
                        resultPacket.values["mode"] = JsonPrimitive(presence?.mode?.name)
                    }

                    sendRPCStanza(resultPacket)
                } catch (e: Exception) {
                    Log.e(TAG, e.message, e)
                    sendRPCStanza(packet?.errorPacket(e)!!)
                }
            }
        }, PacketGroupFilter("get", "presence"))

        // This forwards every presence change to the web client under the same "presence"
        // namespace used for the "get" request.
        subscriptions.add(vegaService?.rosterRepository?.presenceObservable()!!.subscribe(object: Subscriber<org.jivesoftware.smack.packet.Presence>() {
            override fun onNext(t: org.jivesoftware.smack.packet.Presence?) {
                val response = WebAPIPacket()
                response.setNamespace("presence")
                // The sender jid is what lets the web client tell whose presence changed.
                response.setFrom(t?.from.toString())
                if (t?.status != null) {
                    response.values["status"] = JsonPrimitive(t?.status)
                }
                response.values["type"] = JsonPrimitive(t?.type?.name)
                response.values["mode"] = JsonPrimitive(t?.mode?.name)
                sendRPCStanza(response)
            }

            override fun onError(e: Throwable?) {
                Log.e(TAG, e?.message, e)
            }

            override fun onCompleted() {

            }

        }))

        // A null chatChangesSubscription makes the trailing `!!` throw, which stops the rest of
        // the setup.
        subscriptions.add(vegaService?.messengerService?.chatChangesSubscription?.subscribe(object: Subscriber<ChatEntry>() {
            override fun onNext(t: ChatEntry?) {
                val response = WebAPIPacket()
                        .setType("set")
                        .setNamespace("vega:events:chats")
                response.values["item"] = RPCUtils.mapChat(t, applicationContext)
                sendRPCStanza(response)
            }

            override fun onError(e: Throwable?) {
                Log.e(TAG, e?.message, e)
            }

            override fun onCompleted() {

            }

        })!!)
    }
}
