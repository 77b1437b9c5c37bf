package com.quarano.vega.webclient

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import com.quarano.vega.VegaService
import com.quarano.vega.db.HistoryDirectionEnum
import com.quarano.vega.db.model.ChatEntry
import com.quarano.vega.db.model.MessageDeliveryStatusEnum
import com.quarano.vega.db.model.MessageEntry
import com.quarano.vega.service.PresenceCapturingUI
import com.quarano.vega.utils.MessagingUtils
import com.quarano.vega.utils.json.JsonUtils
import com.quarano.vega.utils.logging.Log
import com.quarano.vega.webclient.rpc.RPCUtils
import com.quarano.vega.webclient.rpc.WebAPIPacket
import com.quarano.vega.webclient.rpc.WebAPIPacketsChannel
import com.quarano.vega.webclient.rpc.threads.PacketListener
import com.quarano.vega.webclient.rpc.threads.filters.PacketGroupFilter
import com.google.firebase.FirebaseApp
import com.google.firebase.FirebaseOptions
import com.google.firebase.auth.FirebaseAuth
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonPrimitive
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.jxmpp.jid.FullJid
import org.jxmpp.jid.impl.JidCreate
import org.webrtc.IceCandidate
import org.webrtc.PeerConnection
import org.webrtc.SessionDescription
import rx.Subscriber
import rx.Subscription

class WebClientService : Service(), PresenceCapturingUI, PeerConnection.Observer {

    companion object {
        private val TAG = "WebClientService"
    }

    internal var vegaService: VegaService? = null

    private var connector: FirebaseWebAPIConnector? = null

    private var packetChannel: WebAPIPacketsChannel? = null

    private lateinit var subscriptions: ArrayList<Subscription>

    private fun initMessageListeners() {
        val channel = packetChannel

        channel?.addSyncPacketListener(
                MessageSetListener(this),
                PacketGroupFilter("set", "vega:rpc:message"))

        // Looks a message up by "id", or by "stanzaId" if "id" is absent. When neither key is
        // present the lookup is null, the !! below throws, and the caller gets an error packet.
        channel?.addSyncPacketListener(object : PacketListener {
            override fun consume(packet: WebAPIPacket?) {
                try {
                    val stanza = if (packet?.values?.containsKey("id") == true) {
                        val id = packet.values?.get("id")?.asLong
                        vegaService?.messengerService?.getMessageById(id!!)
                    } else if (packet?.values?.containsKey("stanzaId") == true) {
                        val stanzaId = packet.values?.get("stanzaId")?.asString
                        vegaService?.messengerService?.getMessageByStanzaId(stanzaId!!)
                    } else {
                        null
                    }

                    val chat = vegaService?.messengerService?.getChat(stanza!!.chatId)

                    val responseStanza = RPCUtils.mapMessageToPacket(stanza!!, chat!!)
                    responseStanza.setId(packet!!.id)
                    responseStanza.setNamespace(packet.namespace)
                    responseStanza.setType("result")
                    sendRPCStanza(responseStanza)
                } catch (e: Exception) {
                    Log.e(TAG, e.message, e)
                    sendRPCStanza(packet?.errorPacket(e)!!)
                }
            }
        }, PacketGroupFilter("get", "vega:rpc:message"))

        // Same lookup rule as the plain message query. The reply adds the delivery and read
        // counts, dates and per-recipient maps from the message status.
        channel?.addSyncPacketListener(object : PacketListener {
            override fun consume(packet: WebAPIPacket?) {
                try {
                    val stanza = if (packet?.values?.containsKey("id") == true) {
                        val id = packet.values?.get("id")?.asLong
                        vegaService?.messengerService?.getMessageById(id!!)
                    } else if (packet?.values?.containsKey("stanzaId") == true) {
                        val stanzaId = packet.values?.get("stanzaId")?.asString
                        vegaService?.messengerService?.getMessageByStanzaId(stanzaId!!)
                    } else {
                        null
                    }

                    val stanzaStatus = vegaService?.messengerService?.getMessageStatus(stanza?.id!!)
                    val chat = vegaService?.messengerService?.getChat(stanza!!.chatId)

                    val responseStanza = RPCUtils.mapMessageToPacket(stanza!!, chat!!)
                    responseStanza.values?.put("deliveredOn", RPCUtils.dateToJson(stanzaStatus?.deliveredOn))
                    responseStanza.values?.put("readOn", RPCUtils.dateToJson(stanzaStatus?.readOn))
                    responseStanza.values?.put("totalJids", JsonPrimitive(stanzaStatus?.totalJids))
                    responseStanza.values?.put("deliveredToCount", JsonPrimitive(stanzaStatus?.deliveredToCount))
                    responseStanza.values?.put("readByCount", JsonPrimitive(stanzaStatus?.readByCount))

                    val entries = HashMap<String, JsonElement>()
                    // A missing status throws here, so the caller gets an error packet instead of
                    // a partial reply.
                    for ((key, value) in stanzaStatus?.detailedDeliveries!!) {
                        entries[key] = JsonPrimitive(value)
                    }
                    responseStanza.values?.put("detailedDeliveries", JsonUtils.gson.toJsonTree(entries))

                    val entries2 = HashMap<String, JsonElement>()
                    for ((key, value) in stanzaStatus?.detailedDeliveries!!) {
                        entries2[key] = JsonPrimitive(value)
                    }
                    responseStanza.values?.put("detailedReads", JsonUtils.gson.toJsonTree(entries2))

                    responseStanza.setId(packet!!.id)
                    responseStanza.setNamespace(packet.namespace)
                    responseStanza.setType("result")
                    sendRPCStanza(responseStanza)
                } catch (e: Exception) {
                    Log.e(TAG, e.message, e)
                    sendRPCStanza(packet?.errorPacket(e)!!)
                }
            }
        }, PacketGroupFilter("get", "vega:rpc:message:status"))

        // "to" picks or starts the target chat and "id" names the message to forward.
        channel?.addSyncPacketListener(object : PacketListener {
            override fun consume(packet: WebAPIPacket?) {
                try {
                    val toJid = vegaService?.messengerService?.getChatOrStartDirect(packet?.to)
                    val messageId = packet?.values?.get("id")?.asLong
                    val message = vegaService?.messengerService?.getMessageById(messageId!!)

                    val forwardedMessage = MessagingUtils.forwardMessage(message!!)
                    vegaService?.messengerService?.sendMessage(
                            applicationContext,
                            toJid,
                            forwardedMessage.first,
                            forwardedMessage.second
                    )?.subscribe()
                    // The result is sent once the send has been subscribed, without waiting for
                    // the message to go out.
                    sendRPCStanza(packet?.resultPacket()!!)
                } catch (e: Exception) {
                    Log.e(TAG, e.message, e)
                    sendRPCStanza(packet?.errorPacket(e)!!)
                }
            }
        }, PacketGroupFilter("set", "vega:rpc:message:forward"))

        // Accepts a single "id" or an array "ids". If neither key is present, nothing is marked
        // read and a result is still sent.
        channel?.addSyncPacketListener(object : PacketListener {
            override fun consume(packet: WebAPIPacket?) {
                try {
                    if (packet?.values?.containsKey("id") == true) {
                        val messageId = packet.values?.get("id")?.asLong
                        val stanza = vegaService!!.messengerService?.getMessageById(messageId!!)
                        val chat = vegaService!!.messengerService.getChat(stanza?.chatId!!)
                        vegaService!!.messengerService?.readMessage(chat, stanza?.id!!)
                    } else if (packet?.values?.containsKey("ids") == true) {
                        val ids = packet.values?.get("ids")?.asJsonArray
                        var tmpId: Long
                        var tmpMessage: MessageEntry? = null
                        var chat: ChatEntry? = null

                        // The chat is taken from the first message and reused for every id after
                        // it. An empty array marks nothing and still returns a result. If one id
                        // fails, the ids before it stay read and the caller gets an error packet.
                        for (i in 1..ids!!.size()) {
                            tmpId = ids[i-1].asLong
                            tmpMessage = vegaService!!.messengerService?.getMessageById(tmpId)
                            if (chat == null) {
                                chat = vegaService!!.messengerService.getChat(tmpMessage?.chatId!!)
                            }
                            vegaService!!.messengerService?.readMessage(chat, tmpMessage?.id!!)
                        }
                    }

                    sendRPCStanza(packet?.resultPacket()!!)
                } catch (e: Exception) {
                    Log.e(TAG, e.message, e)
                    sendRPCStanza(packet?.errorPacket(e)!!)
                }
            }
        }, PacketGroupFilter("set", "vega:rpc:message:read"))

        channel?.addSyncPacketListener(object : PacketListener {
            override fun consume(packet: WebAPIPacket?) {
                try {
                    val messageId = packet?.values?.get("id")?.asLong
                    val message = vegaService!!.messengerService?.getMessageById(messageId!!)
                    vegaService!!.messengerService?.removeMessage(message)
                    sendRPCStanza(packet?.resultPacket()!!)
                } catch (e: Exception) {
                    Log.e(TAG, e.message, e)
                    sendRPCStanza(packet?.errorPacket(e)!!)
                }
            }
        }, PacketGroupFilter("set", "vega:rpc:message:delete"))

        channel?.addSyncPacketListener(object : PacketListener {
            override fun consume(packet: WebAPIPacket?) {
                try {
                    val messageId = packet?.values?.get("id")?.asLong
                    val message = vegaService!!.messengerService?.getMessageById(messageId!!)
                    vegaService!!.messengerService?.deleteBothMessage(message)
                    sendRPCStanza(packet?.resultPacket()!!)
                } catch (e: Exception) {
                    Log.e(TAG, e.message, e)
                    sendRPCStanza(packet?.errorPacket(e)!!)
                }
            }
        }, PacketGroupFilter("set", "vega:rpc:message:delete_both"))

        channel?.addSyncPacketListener(object : PacketListener {
            override fun consume(packet: WebAPIPacket?) {
                try {
                    val messageId = packet?.values?.get("id")?.asLong
                    vegaService!!.messengerService?.revealImageLevel(JidCreate.entityBareFrom(packet?.values?.get("chatJid")?.asString), messageId!!)
                    sendRPCStanza(packet?.resultPacket()!!)
                } catch (e: Exception) {
                    Log.e(TAG, e.message, e)
                    sendRPCStanza(packet?.errorPacket(e)!!)
                }
            }
        }, PacketGroupFilter("set", "vega:rpc:message:reveal_pixelated"))

        channel?.addSyncPacketListener(object : PacketListener {
            override fun consume(packet: WebAPIPacket?) {
                try {
                    val messageId = packet?.values?.get("id")?.asLong
                    val pin = packet?.values?.get("pin")?.asString
                    // A wrong pin returns an error packet with no exception. On success the
                    // message is loaded again, so the reply shows it as it is after the unlock.
                    if (vegaService!!.messengerService?.decryptPinProtectedMessage(messageId!!, pin) == true) {
                        val message = vegaService?.messengerService?.getMessageById(messageId)
                        val chat = vegaService?.messengerService?.getChat(message?.chatId!!)
                        val responseStanza = RPCUtils.mapMessageToPacket(message, chat)
                        responseStanza.setId(packet!!.id)
                        responseStanza.setNamespace(packet.namespace)
                        responseStanza.setType("result")
                        sendRPCStanza(responseStanza)
                    } else {
                        sendRPCStanza(packet?.errorPacket(null)!!)
                    }
                } catch (e: Exception) {
                    Log.e(TAG, e.message, e)
                    sendRPCStanza(packet?.errorPacket(e)!!)
                }
            }
        }, PacketGroupFilter("set", "vega:rpc:message:unlock:pin"))

        // "chatId" and "direction" are required. "direction" must exactly match a
        // HistoryDirectionEnum constant name, or valueOf throws and an error packet is returned.
        channel?.addSyncPacketListener(object : PacketListener {
            override fun consume(packet: WebAPIPacket?) {
                try {
                    val messages = vegaService!!.messengerService?.loadHistory(
                            packet?.values?.get("chatId")?.asLong!!,
                            RPCUtils.jsonToDate(packet?.values?.get("anchor")),
                            HistoryDirectionEnum.valueOf(packet?.values?.get("direction")?.asString!!)
                    )
                    val chat = vegaService?.messengerService?.getChat(packet?.values?.get("chatId")?.asLong!!)
                    val stanza = packet?.resultPacket()
                    val jsonMessages = JsonArray()
                    messages?.forEach {
                        jsonMessages.add(RPCUtils.mapMessage(it, chat))
                    }
                    stanza?.values?.put("list", jsonMessages)
                    sendRPCStanza(stanza!!)
                } catch (e: Exception) {
                    Log.e(TAG, e.message, e)
                    sendRPCStanza(packet?.errorPacket(e)!!)
                }
            }
        }, PacketGroupFilter("get", "vega:rpc:message:history"))

        // The !! throws if the messenger service or its stream is null. That aborts this method
        // after the RPC listeners above are already registered.
        subscriptions.add(
                vegaService?.messengerService?.messagesChangesSubscription?.subscribe(
                        object : Subscriber<MessageEntry>() {
                            override fun onError(e: Throwable?) {
                                Log.e(TAG, e?.message, e)
                            }

                            override fun onNext(item: MessageEntry?) {
                                // Messages whose delivery status does not allow parsing the
                                // payload are not pushed to the web client.
                                if (!MessageDeliveryStatusEnum.canParsePayload(item?.deliveryStatus)) return
                                val chat = vegaService!!.messengerService?.getChat(item!!.chatId)
                                val stanza = RPCUtils.mapMessageToPacket(item, chat)
                                        .setType("set")
                                        .setNamespace("vega:events:message")
                                sendRPCStanza(stanza)
                            }

                            override fun onCompleted() {
                            }
                        }
                )!!
        )
    }

    private fun initChatListeners() {
        val channel = packetChannel
        channel?.addInputPacketFilter({ v: WebAPIPacket? ->  false },
                { v: WebAPIPacket? -> (v?.namespace?.matches("vega:rpc.*".toRegex()) != true) })

        // A destination shorter than 14 characters is taken as relative and gets
        // Settings.RPC_BASE_URI prefixed. For a 10-character "to", the sent value is the base URI
        // followed by those 10 characters.
        channel?.addOutputPacketFilter({ v: WebAPIPacket? -> v?.to!!.length < 14},
                { v: WebAPIPacket? -> v!!.to = Settings.RPC_BASE_URI + v!!.to; v})

        // Echoes the request's chat fields back in the result and stores nothing. There is no try
        // here, so any exception reaches the channel instead of producing an error packet.
        channel?.addSyncPacketListener(object : PacketListener {
            override fun consume(packet: WebAPIPacket?) {
                val stanza = packet?.resultPacket()!!

                stanza.values?.put("chatId", JsonPrimitive(packet!!.values?.get("chatId")?.asLong))
                stanza.values?.put("safetyPinBarDismissed", JsonPrimitive(packet!!.values?.get("safetyPinBarDismissed")?.asBoolean))
                stanza.values?.put("muted", JsonPrimitive(packet!!.values?.get("muted")?.asBoolean))
                stanza.values?.put("markAsReadOnFocus", JsonPrimitive(packet!!.values?.get("markAsReadOnFocus")?.asBoolean))
                stanza.values?.put("deleteOnBlur", JsonPrimitive(packet!!.values?.get("deleteOnBlur")?.asBoolean))
                stanza.values?.put("chatJid", JsonPrimitive(packet!!.values?.get("chatJid")?.asString))

                sendRPCStanza(stanza)
            }
        }, PacketGroupFilter("set", "vega:rpc:chat:update"))

        channel?.addSyncPacketListener(object : PacketListener {
            override fun consume(packet: WebAPIPacket?) {
                val stanza = packet?.resultPacket()!!

                // Reports the typing timeout from Settings.TYPING_TIMEOUT_MS.
                stanza.values?.put("typingTimeout", JsonUtils.gson.toJsonTree(Settings.TYPING_TIMEOUT_MS))

                sendRPCStanza(stanza)
            }
        }, PacketGroupFilter("get", "vega:rpc:settings"))

        channel?.addSyncPacketListener(object : PacketListener {
            override fun consume(packet: WebAPIPacket?) {
                // Parsing "from" and "to" happens outside the try, so a malformed JID is thrown to
                // the channel instead of producing an error packet.
                val chatJid = JidCreate.entityBareFrom(packet?.values?.get("from")?.asString)
                val to = JidCreate.fullFrom(packet?.values?.get("to")?.asString)
                var connection: WebRTCConnection? = null
                try {
                    // The reply is deferred: a result is sent when the connection reports
                    // connected and an error packet when it closes. Any failure while building it
                    // closes the partial connection and sends an error packet at once.
                    connection = WebRTCConnection(
                            await(vegaService?.messengerService?.getXmppTcpConnection(chatJid)),
                            chatJid,
                            to as FullJid,
                            object : OnConnectionStateChangeListener {
                                override fun onConnected(connection: WebRTCConnection?) {
                                    sendRPCStanza(packet?.resultPacket()!!)
                                }

                                override fun onClosed(connection: WebRTCConnection?) {
                                    sendRPCStanza(packet?.errorPacket()!!)
                                }
                            })
                    connection?.initialize(applicationContext)
                    connection?.createPeerConnection(application.applicationContext, connection?.signalingParameters)
                } catch (e: Throwable) {
                    connection?.close()
                    Log.e(TAG, e.message, e)
                    sendRPCStanza(packet?.errorPacket(e)!!)
                }
            }
        }, PacketGroupFilter("set", types = arrayOf("vega:rpc:webrtc")))

        channel?.addSyncPacketListener(object : PacketListener {
            override fun consume(packet: WebAPIPacket?) {
                try {
                    val action = packet?.values?.get("action")?.asString
                    // The "delete_unrevealed_messages" action works on "chatJid". Any other
                    // request updates the chat named by "chatId".
                    if (action != null && !action.isNullOrEmpty() && action == "delete_unrevealed_messages") {
                        vegaService?.messengerService?.deleteUnrevealedMessages(packet?.values?.get("chatJid")?.asString)
                    } else {
                        vegaService?.messengerService?.updateChat(await(vegaService?.messengerService?.getChat(packet?.values?.get("chatId")?.asLong!!)
                                .apply {
                                    if (packet?.values?.containsKey("muted") == true) {
                                        isMuted = packet?.values?.get("muted")?.asBoolean!!
                                    }

                                    if (packet?.values?.containsKey("safetyPinBarDismissed") == true) {
                                        isSafetyPinBarDismissed = packet?.values?.get("safetyPinBarDismissed")?.asBoolean!!
                                    }

                                    if (packet?.values?.containsKey("markAsReadOnFocus") == true) {
                                        isMarkAsReadOnFocus = packet?.values?.get("markAsReadOnFocus")?.asBoolean!!
                                    }

                                    if (packet?.values?.containsKey("deleteOnBlur") == true) {
                                        isDeleteOnBlur = packet?.values?.get("deleteOnBlur")?.asBoolean!!
                                    }
                                }))
                    }
                    sendRPCStanza(packet?.resultPacket()!!)
                } catch (e: Exception) {
                    Log.e(TAG, e.message, e)
                    sendRPCStanza(packet?.errorPacket(e)!!)
                }
            }
        }, PacketGroupFilter("set", types = arrayOf("vega:rpc:chat")))

        // Acknowledges "enable" requests with a plain result and changes no state.
        channel?.addSyncPacketListener(object : PacketListener {
            override fun consume(packet: WebAPIPacket?) {
                try {
                    sendRPCStanza(packet?.resultPacket()!!)
                } catch (e: Exception) {
                    Log.e(TAG, e.message, e)
                    sendRPCStanza(packet?.errorPacket(e)!!)
                }
            }
        }, PacketGroupFilter("enable", types = arrayOf("vega:rpc*")))

        subscriptions.add(
                vegaService?.messengerService?.chatChangesSubscription?.subscribe(
                        object : Subscriber<AbstractEntity>() {
                            override fun onError(e: Throwable?) {
                                Log.e(TAG, e?.message, e)
                            }

                            override fun onNext(item: AbstractEntity?) {
                                // Only ChatEntry items are expected on this stream; any other
                                // entity type throws at this cast.
                                val chat = item as ChatEntry
                                val stanza = RPCUtils.mapChatToPacket(chat)
                                        .setType("set")
                                        .setNamespace("vega:events:chats")
                                sendRPCStanza(stanza)
                            }

                            override fun onCompleted() {
                            }
                        }
                )!!
        )

        subscriptions.add(
                vegaService?.messengerService?.notifyTypingEvent?.subscribe(
                        object : Subscriber<MessageDeliveryStatusEntry>() {
                            override fun onError(e: Throwable?) {
                                Log.e(TAG, e?.message, e)
                            }

                            override fun onNext(item: MessageDeliveryStatusEntry?) {
                                val stanza = MessageDeliveryStatusMapper.toPacket(item)
                                        .setType("set")
                                        .setNamespace("vega:events:message:delivery:status")
                                sendRPCStanza(stanza)
                            }

                            override fun onCompleted() {
                            }
                        }
                )!!
        )

        subscriptions.add(
                vegaService?.messengerService?.notifyChatStatusEvent?.subscribe(
                        object : Subscriber<ChatStatusEntry>() {
                            override fun onError(e: Throwable?) {
                                Log.e(TAG, e?.message, e)
                            }

                            override fun onNext(item: ChatStatusEntry?) {
                                val packet = ChatStatusMapper.toPacket(item)
                                        .setType("set")
                                        .setNamespace("vega:events:chat:status")
                                sendRPCStanza(packet)
                            }

                            override fun onCompleted() {
                            }
                        }
                )!!
        )
    }

    private fun initPresenceListeners() {
        subscriptions.add(
                vegaService?.presenceService?.presenceSubscription?.subscribe(
                        object : Subscriber<MessengerPresenceEntry?>() {
                            override fun onError(e: Throwable?) {
                                Log.e(TAG, e?.message, e)
                            }

                            override fun onNext(item: MessengerPresenceEntry?) {
                                val stanza = RPCUtils.mapPresenceToPacket(item)
                                        .setType("set")
                                        .setNamespace("vega:events:presence")
                                sendRPCStanza(stanza)
                            }

                            override fun onCompleted() {
                            }
                        }
                )!!
        )

        packetChannel?.addSyncPacketListener(object : PacketListener {
            override fun consume(packet: WebAPIPacket?) {
                try {
                    val userId = packet?.values?.get("userId")?.asString
                    // "userId" is required; without it the !! throws and an error packet is
                    // returned.
                    val presence = vegaService?.presenceService?.getUserPresence(userId!!)
                    sendRPCStanza(RPCUtils.mapPresenceToPacket(presence)
                            .setType("result")
                            .setId(packet?.id!!)
                            .setNamespace(packet?.namespace!!)
                    )
                } catch (e: Exception) {
                    Log.e(TAG, e.message, e)
                    sendRPCStanza(packet?.errorPacket(e)!!)
                }
            }
        }, PacketGroupFilter("get", "vega:rpc:presence"))
    }

    private var reconnect: Boolean = false
    private var reconnectTimeout: Int = 0

    override fun attachContext(context: Context?) {
        super.attachBaseContext(context)
        // Must be set before the reconnect loop runs the init*Listeners methods, which add to this
        // lateinit list and would throw if it were unset.
        subscriptions = ArrayList()

        try {
            // A Firebase setup failure is only logged; the service keeps starting, and any error
            // later raised inside the loop's pass is caught and logged there.
            FirebaseApp.initializeApp(applicationContext, FirebaseOptions.fromResource(applicationContext))
        } catch (e: Exception){
            Log.e(TAG, e.message, e)
        }

        try {
            connector = FirebaseWebAPIConnector()
            // If the connector or channel cannot be built, both may stay null. Every later use
            // goes through ?., so the loop then never connects and no listeners are added.
            packetChannel = connector?.initChannel()
        } catch (e: Exception) {
            Log.e(TAG, e.message, e)
        }

        reconnect = true
        reconnectTimeout = 0
        // Runs on the main dispatcher. Only cancellation of this coroutine or shutdown() ends the
        // loop; any other exception is logged and the loop goes on.
        GlobalScope.launch(Dispatchers.Main) {
            // Cleared by shutdown(). The loop only sees this after its current delay ends, so one
            // more pass may run after shutdown starts.
            while (reconnect) {
                try {
                    NetworkStateProvider.waitUntilNetworkAvailable()
                    if (NetworkStateProvider.networkAvailable()) {
                        // Listeners are registered only right after a connect attempt, and only
                        // when a Firebase user is signed in.
                        if (connector?.isConnected == false && FirebaseAuth.getInstance().currentUser != null) {
                            try {
                                connector?.connect()
                                initMessageListeners()
                                initChatListeners()
                                initPresenceListeners()
                            } catch (e: Exception) {
                                // A failure in connect or in any listener registration is only
                                // logged, and the loop tries again on a later pass while the
                                // connector still reports it is not connected. Listeners
                                // registered before the failure stay on the channel.
                                Log.e(TAG, e.message, e)
                            }
                        }
                        // The wait grows by one second on every pass that finds the network up,
                        // whether or not a connect was tried, and is capped at 30 s. From zero it
                        // reaches 5000 ms after five passes and stays at 30000 ms from the
                        // thirtieth, so an already connected service then polls every 30 s.
                        reconnectTimeout = (reconnectTimeout + 1000).coerceAtMost(30*1000)
                    } else {
                        // With no network the wait drops back to zero, so the next pass goes
                        // straight back to waiting for the network.
                        reconnectTimeout = 0
                    }
                    delay(reconnectTimeout.toLong())
                } catch (e: CancellationException) {
                    // We'll shut down ourself
                    break
                } catch (e: Exception) {
                    Log.e(TAG, e.message, e)
                }
            }
        }
    }

    // sticky: the system restarts the service after killing it, until stopService is issued
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        Log.d(TAG, "onStartCommand(). Will use START_STICKY mode")
        return START_STICKY
    }

    override fun onTaskRemoved(rootIntent: Intent?) {
        Log.d(TAG, "Task removed event received")
    }

    private fun shutdown() {
        reconnect = false
        // Unsubscribes only when at least one subscription is still live. The lambda always
        // returns true, so all() visits every entry.
        subscriptions.takeIf { s -> !s.isEmpty() && s.filter { v -> !v.isUnsubscribed }.isNotEmpty() }
                ?.all {
                    it.unsubscribe()
                    true
                }
        subscriptions.clear()
        // Disconnect and listener removal run on a background coroutine, so onDestroy returns
        // before they finish.
        GlobalScope.launch {
            connector?.disconnect()
            packetChannel?.clearAllListeners()
        }
    }

    /**
     * Returns null, so the service cannot be bound and only runs as a started service.
     */
    override fun onBind(intent: Intent?): IBinder? {
        return null
    }

    override fun onDestroy() {
        Log.i(TAG, "onDestroy() called")
        shutdown()
    }

    override fun onPresenceEvent(entry: MessengerPresenceEntry) {
        // The chat type is filled in before mapping so that the outgoing presence packet carries
        // it.
        entry.chatType = vegaService?.presenceService?.getUserChatType(entry)
        val packet = PresenceToPacketMapper.map(entry)
                .setType("presence")
                .setFrom(VegaApplication.getInstance().bareJid)
                .setTo(entry.userId)
        sendRPCStanza(packet)
    }

    override fun onSignalingParametersReady(signalingParameters: WebRTCSignalingParameters?) {
        TODO("not implemented")
    }

    override fun onOfferReceived(offer: SessionDescription?) {
        TODO("not implemented")
    }

    override fun onSignalingMessageReceived(message: String?) {
        TODO("not implemented")
    }

    override fun onConnectionFailed(error: String?) {
        TODO("not implemented")
    }

    override fun onConnectionStateChanged(state: PeerConnection.PeerConnectionState?) {
        TODO("not implemented")
    }

    override fun onPeerConnectionError(message: String?) {
        TODO("not implemented")
    }

    override fun onIceCandidate(iceCandidate: IceCandidate?) {
        TODO("not implemented")
    }

    override fun onIceCandidatesRemoved(iceCandidates: Array<out IceCandidate>?) {
        TODO("not implemented")
    }

    override fun onDataChannelBufferedAmount(bufferedAmount: Long) {
        TODO("not implemented")
    }

    override fun onSignalingChange(newState: PeerConnection.SignalingState?) {
        TODO("not implemented")
    }

    override fun onIceConnectionReceivingChange(receiving: Boolean) {
        TODO("not implemented")
    }

    override fun onIceConnectionChange(newState: PeerConnection.IceConnectionState?) {
        TODO("not implemented")
    }

    override fun onIceGatheringChange(newState: PeerConnection.IceGatheringState?) {
        TODO("not implemented")
    }

    override fun onAddStream(p0: org.webrtc.MediaStream?) {
        TODO("not implemented")
    }

    override fun onRemoveStream(p0: org.webrtc.MediaStream?) {
        TODO("not implemented")
    }

    override fun onDataChannel(p0: org.webrtc.DataChannel?) {
        TODO("not implemented")
    }

    override fun onRenegotiationNeeded() {
        TODO("not implemented")
    }
}
