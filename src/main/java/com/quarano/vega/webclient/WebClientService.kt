/*
 * Pairs the phone with a browser session and serves that session over WebRTC data channels. A
 * scanned QR code supplies a remote session id, key and salt. These are stored in shared
 * preferences and used to encrypt every signalling payload, which goes out as IQ stanzas over the
 * bound VegaService's XMPP connection. An incoming offer builds a PeerConnection and an encrypted
 * answer. Once "rpc_channel" opens, JSON packets are routed by type and namespace to listeners
 * that call messenger and roster services and reply through sendRPCStanza, while Rx subscriptions
 * push chat, message and presence events. Progress is published as ConnectionStateEnum under a
 * 30-second timeout.
 */
package com.quarano.vega.webclient

import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.ServiceConnection
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.media.ThumbnailUtils
import android.net.Uri
import android.os.AsyncTask
import android.os.Build
import android.os.IBinder
import android.preference.PreferenceManager
import android.provider.MediaStore
import android.support.v4.app.NotificationCompat
import android.support.v4.content.LocalBroadcastManager
import android.util.Base64
import com.quarano.vega.BuildConfig
import com.quarano.vega.R
import com.quarano.vega.VegaService
import com.quarano.vega.calls.CallServiceImpl
import com.quarano.vega.calls.CallStateEnum
import com.quarano.vega.calls.CallTypeEnum
import com.quarano.vega.chat.ChatStateParameters
import com.quarano.vega.chat.ChatTypingController
import com.quarano.vega.db.HistoryDirectionEnum
import com.quarano.vega.db.model.CallHistoryEntry
import com.quarano.vega.db.model.ChatEntry
import com.quarano.vega.db.model.MediaDownloadStatus
import com.quarano.vega.db.model.MessageDeliveryStatusEnum
import com.quarano.vega.db.model.MessageEntry
import com.quarano.vega.encryption.AES256Provider
import com.quarano.vega.messenger.payloads.AudioPayload
import com.quarano.vega.messenger.payloads.FilePayload
import com.quarano.vega.messenger.payloads.ImagePayload
import com.quarano.vega.messenger.payloads.MessagePayload
import com.quarano.vega.messenger.payloads.VideoPayload
import com.quarano.vega.service.PresenceCapturingUI
import com.quarano.vega.utils.IOUtils
import com.quarano.vega.utils.ImageUtils
import com.quarano.vega.utils.MessagingUtils
import com.quarano.vega.utils.NotificationUtils
import com.quarano.vega.utils.json.JsonUtils
import com.quarano.vega.utils.logging.Log
import com.quarano.vega.utils.rx.SchedulerProvider
import com.quarano.vega.webclient.rpc.RPCUtils
import com.quarano.vega.webclient.rpc.WebAPIMediaChannel
import com.quarano.vega.webclient.rpc.WebAPIPacket
import com.quarano.vega.webclient.rpc.WebAPIPacketsChannel
import com.quarano.vega.webclient.rpc.threads.PacketListener
import com.quarano.vega.webclient.rpc.threads.filters.PacketGroupFilter
import com.quarano.vega.webclient.transport.ConnectionStateEnum
import com.quarano.vega.webclient.transport.SessionHolder
import com.quarano.vega.webclient.transport.model.IceCandidatePayload
import com.quarano.vega.webclient.transport.model.QRScannedPayload
import com.quarano.vega.webclient.transport.model.SDPPayload
import com.quarano.vega.webclient.transport.model.WebClientQRPayload
import com.quarano.vega.webclient.transport.stanzas.WebClientStanza
import com.quarano.vega.webclient.ui.ActiveSessionInfo
import com.quarano.vega.webclient.ui.WebClientActivity
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonPrimitive
import java.io.File
import java.io.FileOutputStream
import java.io.Serializable
import java.nio.ByteBuffer
import java.nio.charset.Charset
import java.util.ArrayList
import java.util.Date
import java.util.HashMap
import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.locks.ReentrantLock
import org.jivesoftware.smack.iqrequest.AbstractIqRequestHandler
import org.jivesoftware.smack.iqrequest.IQRequestHandler
import org.jivesoftware.smack.packet.IQ
import org.jivesoftware.smack.packet.Presence
import org.jivesoftware.smackx.iqlast.LastActivityManager
import org.jivesoftware.smackx.muclight.MUCLightAffiliation
import org.jxmpp.jid.Jid
import org.jxmpp.jid.impl.JidCreate
import org.webrtc.DataChannel
import org.webrtc.IceCandidate
import org.webrtc.MediaStream
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory
import org.webrtc.RtpReceiver
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription
import rx.Observable
import rx.Observer
import rx.Subscriber
import rx.Subscription
import rx.subjects.PublishSubject

/**
 * Foreground persistent service that manages direct WebRTC communication
 * between different clients.
 *
 * Bound service that links a web session from a scanned QR code, carries its signalling over the
 * authenticated XMPP connection and forwards incoming call events to the web client as RPC
 * packets.
 *
 * Service that drives the web client's WebRTC session, mapping ICE connection changes onto
 * ConnectionStateEnum and publishing each change to subscribers.
 *
 * Binds to VegaService and, once its connection is authenticated, answers web API packets by
 * sending messages through the messenger service.
 */
class WebClientService : Service(), PresenceCapturingUI, PeerConnection.Observer {
    /**
     * Keys for the default shared preferences that hold the pairing. The same strings also appear
     * as literals in resetSessionHolder and onQRCodeScanned, so a rename must touch both places.
     */
    companion object {
        const val TAG = "WebClientService"
        /**
         * Same string as the extra that onStartCommand reads as a literal, so code building the
         * wake-up intent can use this constant.
         */
        const val WAKE_UP_PUSH_ARGUMENT = "wakeupPush"

        /**
         * Holds an ActiveSessionInfo serialised with Gson. Only onIceConnectionChange writes it,
         * refreshing lastSeen when the session becomes connected, and logout leaves it in place.
         */
        private const val KEY_WEB_SESSION_DETAILS = "web_session_details"
        private const val KEY_ALICE_SESSION_ID = "web_session_alice_id"
        private const val KEY_WEB_SESSION_KEY = "web_session_key"
        private const val KEY_WEB_SESSION_SALT = "web_session_salt"
    }

    /**
     * Set by VegaServiceConnection when the bind completes and cleared when that service
     * disconnects, so it is null right after onCreate. Most packet handlers dereference it with
     * !!, and their catch blocks turn a request that arrives too early into an error packet.
     */
    internal var vegaService: VegaService? = null
    /** Holds the current WebRTC session: peer connection, RPC channel and session ids. */
    var sessionHolder: SessionHolder? = null
        /**
         * Only resetSessionHolder assigns it, always with a new SessionHolder, so after onCreate
         * it is never null. A disconnect swaps in a fresh holder that carries only the stored
         * pairing.
         */
        private set
    /**
     * One media channel object lives for the whole service. Each new "media_channel" data channel
     * is handed to its init, and disconnect does not replace it.
     */
    private var mediaChannel = WebAPIMediaChannel()
    /** Channel of Web API packets. */
    private var packetChannel: WebAPIPacketsChannel? = null
    /** Serialises writes to the RPC data channel. */
    private var packetSendLock = ReentrantLock()
    /**
     * UTF-8 is used to turn outgoing JSON into bytes, to decode incoming text frames and to build
     * strings from decrypted signalling payloads, so both directions agree on the encoding.
     */
    private val charset = Charset.forName(Charsets.UTF_8.name())
    /**
     * Non-null while a connection timeout is pending. startConnectionTimeout uses this to avoid
     * scheduling a second one, and the task checks it to skip running after a cancel.
     */
    private var connectionTimer: Timer? = null
    /**
     * Rx subscriptions opened by the listener setup and by the authentication wait. disconnect
     * unsubscribes and clears them all, so a later session subscribes again.
     */
    internal var subscriptions = ArrayList<Subscription>()
    internal var mConnection: ServiceConnection? = null
    /**
     * Guards the one-time listener setup per packet channel. disconnect clears it together with
     * packetChannel, so the next "rpc_channel" builds a new channel and registers every listener
     * on it.
     */
    private var listenersInitialized = false
    /**
     * Handle of the XMPP IQ handler; a non-null value makes registerListeners return early.
     * disconnect keeps it, so the handler stays registered across sessions until onDestroy removes
     * it.
     */
    private var iqRegistration: IQRequestHandler? = null
    /**
     * Tracks whether startForeground has run. onDataChannel and onIceConnectionChange check it
     * before promoting the service, and the failure paths clear it after stopForeground.
     */
    private var foreground = false


    private val FOREGROUND_NOTIFICATION_ID = 5000
    /**
     * On Android O and later this id names the notification channel that startForeground looks up
     * or creates. Below O it is passed to the builder, which has no channel to use.
     */
    private val WEB_API_NOTIFICATION_CHANNEL_ID = "web_api_channel"
    /** The current state of the Web Client. */
    private var state: ConnectionStateEnum = ConnectionStateEnum.NONE
    /** Subscription for updates from the connection state. */
    private val connectionStateSubscription = PublishSubject.create<ConnectionStateEnum>()
    private val mBinder = Binder()




    /** Binder giving bound clients access to this service. */
    inner class Binder : android.os.Binder() {
        /** Returns the bound instance of the WebClientService. */
        val service: WebClientService
            get() = this@WebClientService
    }

    // Tells the web client about incoming calls that start ringing or dialing
    private val mCallsReceiver = object : BroadcastReceiver() {
        // The "state" extra is parsed with valueOf, so a name outside CallStateEnum throws here. A
        // missing extra leaves status null, and the broadcast is ignored.
        override fun onReceive(context: Context, intent: Intent) {

            var status: CallStateEnum? = null
            if (intent.getStringExtra("state") != null) {
                status = CallStateEnum.valueOf(intent.getStringExtra("state"))
            }

            // Null when the broadcast has no "details" extra, which the safe call below treats as
            // not incoming.
            val callDetails = intent.getSerializableExtra("details") as CallHistoryEntry?
            if (status == CallStateEnum.RINGING || status == CallStateEnum.DIALING) {

                // Only incoming calls in RINGING or DIALING are reported; outgoing calls and other
                // states send nothing to the web client.
                if (callDetails?.incoming == true) {
                    val packet = WebAPIPacket()
                    packet.type = "set"
                    packet.namespace = "vega:events:call"
                    // The call type becomes its enum value as a JSON primitive, or JSON null when
                    // the "type" extra is missing, so the field is always present in the event.
                    packet.values["type"] =
                            (intent.getSerializableExtra("type") as CallTypeEnum?)?.let {
                                JsonPrimitive(
                                        it.value
                                )
                            }
                                    ?: JsonNull.INSTANCE
                    // If no rpc channel is open yet, sendRPCStanza logs the failure and the event
                    // is lost.
                    sendRPCStanza(packet)
                }

            }
        }
    }

    /**
     * Every client gets the same Binder, whose service property returns this instance.
     */
    override fun onBind(intent: Intent): IBinder? {
        return mBinder
    }

    /**
     * The session holder is restored first, so the stored pairing sets the initial state before
     * any client reads it. Binding VegaService then starts the path that registers the IQ handler,
     * and the receiver listens for local "CALL_STATUS_BROADCAST" intents.
     */
    override fun onCreate() {
        super.onCreate()
        resetSessionHolder()
        bindVegaService()
        LocalBroadcastManager.getInstance(applicationContext).registerReceiver(
            mCallsReceiver, IntentFilter(
                "CALL_STATUS_BROADCAST"
            )
        )
    }

    /**
     * Rebuilds the holder from preferences, and the salt's presence alone picks the state. After a
     * QR scan has stored a salt the service starts OFFLINE, ready to reconnect; after logout has
     * removed it the state is NONE.
     */
    private fun resetSessionHolder() {
        sessionHolder = SessionHolder()
        val prefs = PreferenceManager.getDefaultSharedPreferences(this)
        sessionHolder?.aliceSessionId = prefs.getString("web_session_alice_id", null)
        sessionHolder?.key = prefs.getString("web_session_key", null)
        val salt = prefs.getString("web_session_salt", null)
        if (salt != null) {
            // Decoded with NO_WRAP, the flag every Base64 encode and decode in this class uses.
            // The stored text is the salt string taken directly from the QR payload.
            sessionHolder?.salt = Base64.decode(salt, Base64.NO_WRAP)
            updateState(ConnectionStateEnum.OFFLINE)
        } else {
            updateState(ConnectionStateEnum.NONE)
        }

    }

    /**
     * Tears down the live WebRTC session but keeps the stored pairing, so a later wake-up or offer
     * can rebuild it. Callers set their own state first, and resetSessionHolder then derives
     * OFFLINE or NONE again from the stored salt.
     */
    fun disconnect() {
        Log.d(TAG, "disconnect")
        cancelConnectionTimer()
        if (sessionHolder == null) {
            return
        }

        // Closing can throw on an already disposed connection. The failure is only logged, so the
        // rest of the teardown still runs.
        try {
            sessionHolder?.peerConnection?.close()
        } catch (e: Exception) {
            Log.w(TAG, e.message, e)
        }


        // Replacing the holder drops the closed peer connection, its channels, the session id and
        // the factory with it, keeping only what resetSessionHolder reloads from preferences.
        resetSessionHolder()
        for (subscription in subscriptions) {
            subscription?.unsubscribe()
        }
        subscriptions.clear()

        foreground = false
        listenersInitialized = false
        // Dropping the packet channel discards every listener registered on it. Together with
        // listenersInitialized, this makes onDataChannel register them again.
        packetChannel = null
    }

    /**
     * Teardown order matters. The IQ handler is removed only when an authenticated connection is
     * already open, so no connection is opened just to unregister. Then the session is closed, the
     * call receiver removed, the capture on VegaService released and the bind undone.
     */
    override fun onDestroy() {
        super.onDestroy()
        Log.d(TAG, "onDestroy")
        if (iqRegistration != null && vegaService != null && vegaService?.connectionFactory?.isAuthenticatedConnectionOpen == true) {
            vegaService?.connectionFactory?.getOrOpenAuthenticatedConnection()
                    ?.unregisterIQRequestHandler(iqRegistration)
        }
        try {
            disconnect()
        } catch (e: Exception) {
            Log.e(TAG, e.message, e)
        }
        try {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(mCallsReceiver)
        } catch (e: Exception) {
            Log.e(TAG, e.message, e)
        }

        for (subscription in subscriptions) {
            subscription.unsubscribe()
        }



        vegaService?.let { service->
            service.release(this)
        }

        // unbindService throws IllegalArgumentException when the connection is not bound; here
        // that is caught and logged.
        mConnection?.let {
            try {
                unbindService(it)
            } catch (e: Exception) {
                Log.e(TAG, e.message, e)
            }
        }
    }

    /**
     * The credentials must reach sessionHolder before encodeSDP runs, because encryption reads key
     * and salt from it. They are also persisted so resetSessionHolder can restore them after a
     * restart. The state becomes LINKING until login and signalling progress.
     */
    fun onQRCodeScanned(qrPayload: WebClientQRPayload) {
        sessionHolder?.aliceSessionId = qrPayload.getAliceSessionId()
        sessionHolder?.key = qrPayload.getKey()
        sessionHolder?.salt = Base64.decode(qrPayload.getSalt(), Base64.NO_WRAP)

        PreferenceManager.getDefaultSharedPreferences(this).edit()
                .putString("web_session_alice_id", sessionHolder?.aliceSessionId)
                .putString("web_session_key", sessionHolder?.key)
                .putString("web_session_salt", qrPayload.getSalt()).apply()

        updateState(ConnectionStateEnum.LINKING)
        val configPayload = QRScannedPayload()
        // Each BuildConfig.ICE_SERVERS entry is read by position, at indices 0, 1 and 2, so every
        // entry needs at least three elements or the map throws.
        configPayload.turnConfigs = BuildConfig.ICE_SERVERS.map { QRScannedPayload.TurnConfig(it[0], it[1], it[2]) }.toTypedArray()

        val stanza = WebClientStanza()
        stanza.type = IQ.Type.set
        stanza.payload = encodeSDP(configPayload)

        // Addressed to the remote session from the QR code. The stanza is sent only after login
        // succeeds inside connectWebSocket.
        stanza.destinationSessionId = sessionHolder?.aliceSessionId

        stanza.topic = "qr-scanned"
        connectWebSocket(stanza)
    }

    /**
     * Runs login off the main thread with an AsyncTask. A null stanza means a reconnect with
     * stored credentials, which goes to onConnectionOpened and asks for a fresh offer. A non-null
     * stanza is the QR pairing message, sent after the IQ handler is in place.
     */
    fun connectWebSocket(qrCodeScannedMessage: WebClientStanza?) {
        object : AsyncTask<WebClientStanza, Void, Void?>() {
            override fun doInBackground(vararg params: WebClientStanza?): Void? {
                try
                {
                    // A false login ends as OFFLINE. When vegaService is null the comparison is
                    // also false, so the flow continues as if logged in.
                    if (vegaService?.login() == false) {
                        updateState(ConnectionStateEnum.OFFLINE)
                        disconnect()
                        stopForeground(true)
                        foreground = false
                        return null
                    }
                } catch(ex: Exception) {
                    // An exception during login publishes FAILURE. After that, disconnect's
                    // resetSessionHolder publishes OFFLINE or NONE depending on the stored salt.
                    updateState(ConnectionStateEnum.FAILURE)
                    disconnect()
                    stopForeground(true)
                    foreground = false
                    return null
                }

                Log.d(TAG, "Stomp connection opened")
                // Registered before any signalling goes out, so the "offer" reply to the message
                // below already has a handler.
                registerListeners()
                if (qrCodeScannedMessage != null) {
                    sendMessage(qrCodeScannedMessage)
                } else {
                    onConnectionOpened()
                }

                return null
            }
        }.execute(qrCodeScannedMessage)
    }


    /**
     * Any failure, including a null vegaService or connection, is logged and swallowed. Callers
     * get no result and continue as if the stanza went out.
     */
    private fun sendMessage(stanza: WebClientStanza) {
        try {
            vegaService?.connectionFactory?.getOrOpenAuthenticatedConnection()!!.sendStanza(stanza)
        } catch (e: Exception) {
            Log.e(TAG, e.message, e)
        }

    }

    /**
     * Idempotent: a stored registration makes it return at once. Without an authenticated
     * connection it only logs, and VegaServiceConnection calls it again once authentication is
     * reported.
     */
    internal fun registerListeners() {
        if (iqRegistration != null) {
            return
        }
        val connection = vegaService?.connectionFactory?.getOrOpenAuthenticatedConnection()
        if (connection == null) {
            Log.w(TAG, "Connection is empty. Cannot bind listeners")
            return
        }

        // Handles "query" IQs of type set in the "vega:web:bind" namespace synchronously; the IQ
        // returned from the handler is the reply Smack sends back.
        iqRegistration = connection.registerIQRequestHandler(object : AbstractIqRequestHandler("query", "vega:web:bind", IQ.Type.set, IQRequestHandler.Mode.sync) {
            override fun handleIQRequest(iqSuper: IQ?): IQ? {
                val iq = iqSuper as WebClientStanza
                Log.d(TAG, "Message received ${iq.toXML(iq.getChildElementNamespace())}")

                // The reply swaps from and to and copies the stanza id, so the sender can match it
                // to its request. The type stays result unless the topic is unknown.
                val iqResult = WebClientStanza()
                iqResult.from = iq.to
                iqResult.type = IQ.Type.result
                iqResult.to = iq.from
                iqResult.stanzaId = iq.stanzaId

                // The offer is decrypted with the session key and handled before the reply is
                // returned, so remote description setup starts on the handler thread.
                if (iq.topic == "offer") {
                    onOfferReceived(JsonUtils.gson.fromJson(decryptSDP((iq.payload)), SDPPayload::class.java))
                } else if(iq.topic == "ice-candidate") {
                    val iceCandidate = JsonUtils.gson.fromJson(decryptSDP((iq.payload)), IceCandidatePayload::class.java)

                    // Candidates are applied only when their sessionId matches the current
                    // offer's. Ones for an older or unknown session are dropped with a warning but
                    // still get a result reply.
                    if (iceCandidate.sessionId.equals(sessionHolder?.sessionId)) {
                        when(iceCandidate.action) {
                            "add"-> {
                                sessionHolder?.peerConnection?.addIceCandidate(IceCandidate(iceCandidate.sdpMid, iceCandidate.sdpMLineIndex, iceCandidate.sdp))
                            }
                            "remove"-> {
                                sessionHolder?.peerConnection?.removeIceCandidates(arrayOf(IceCandidate(iceCandidate.sdpMid, iceCandidate.sdpMLineIndex, iceCandidate.sdp)))
                            }
                        }

                    } else {
                        Log.w(TAG, "Ice candidate for the wrong or outdated session received.")
                    }
                } else {
                    // Topics other than "offer" and "ice-candidate" get an error reply.
                    iqResult.type = IQ.Type.error
                }

                return iqResult
            }
        })
        Log.w(TAG, "Stanza listener registered")
    }




    /**
     * Reverse of encodeSDP: Base64 with NO_WRAP, then AES256Provider.decode with the session key
     * and salt, then UTF-8 text. Without key and salt the payload cannot be read.
     */
    private fun decryptSDP(sdp: String): String
    {
        val encrypted = Base64.decode(sdp, Base64.NO_WRAP)
        return String(AES256Provider.decode(sessionHolder?.key, sessionHolder?.salt, encrypted), charset)
    }


    /**
     * Runs only from the remote description's onSetSuccess, so the answer matches the received
     * offer. The same observer is handed to setLocalDescription, so a failed local set reaches
     * onSetFailure, which only logs. A failed answer creation moves the state to FAILURE.
     */
    private fun sendAnswer()
    {
        sessionHolder?.peerConnection!!.createAnswer(object : SdpObserver {
            override fun onCreateSuccess(localDescription: SessionDescription)
            {
                sessionHolder?.peerConnection?.setLocalDescription(this, localDescription)

                updateState(ConnectionStateEnum.CONNECTING)


                val aliceResponse = WebClientStanza()
                aliceResponse.topic = "answer"
                aliceResponse.type = IQ.Type.set
                aliceResponse.destinationSessionId = sessionHolder?.aliceSessionId
                // The answer carries the current sessionId, so the remote side can tell it apart
                // from answers to earlier offers.
                aliceResponse.payload = encodeSDP(SDPPayload(localDescription.description, sessionHolder?.sessionId))

                sendMessage(aliceResponse)
            }

            override fun onCreateFailure(error: String)
            {
                Log.e(TAG, "createAnswer.onCreateFailure: $error")
                updateState(ConnectionStateEnum.FAILURE)

            }

            override fun onSetFailure(error: String)
            {
                Log.e(TAG, "createAnswer.onSetFailure: $error")
            }

            override fun onSetSuccess()
            {
            }

        }, CallServiceImpl.createMediaConstraints())
    }

    /**
     * Serialises any payload with Gson, encrypts the UTF-8 bytes with the session key and salt,
     * and Base64-encodes them without line breaks so the result fits as one text value in a
     * stanza. QR, SDP and ICE candidate payloads all use it.
     */
    private fun encodeSDP(payload: Serializable): String
    {
        val json = JsonUtils.gson.toJson(payload)
        return Base64.encodeToString(
            AES256Provider.encode(
                sessionHolder?.key, sessionHolder?.salt,
                json.toByteArray(charset)
            ), Base64.NO_WRAP
        )
    }


    /**
     * Does nothing without a stored key, that is when no pairing exists. Otherwise the timeout
     * starts before the state becomes WAITING_OFFER, so a remote side that never answers still
     * ends the attempt.
     */
    fun onConnectionOpened()
    {
        if (sessionHolder?.key == null)
            return

        startConnectionTimeout()

        updateState(ConnectionStateEnum.WAITING_OFFER)

        requestSessionOffer()
    }


    /**
     * WebRTC calls this for each locally gathered candidate. Each one is sent right away as its
     * own encrypted "ice-candidate" stanza with action "add".
     */
    override fun onIceCandidate(iceCandidate: IceCandidate?)
    {
        Log.w(TAG, "onIceCandidate")

        sessionHolder?.peerConnection?.signalingState()

        val webClient = WebClientStanza()
        webClient.topic = "ice-candidate"
        webClient.destinationSessionId = sessionHolder?.aliceSessionId
        webClient.type = IQ.Type.set


        val payload = IceCandidatePayload()
        payload.sdp = iceCandidate?.sdp!!
        payload.sdpMLineIndex = iceCandidate?.sdpMLineIndex
        payload.sdpMid = iceCandidate?.sdpMid

        payload.action = "add"
        // Tagging with sessionId lets the remote side ignore candidates for an offer it no longer
        // uses, mirroring the check in the IQ handler.
        payload.sessionId = sessionHolder?.sessionId

        webClient.payload = encodeSDP(payload)
        sendMessage(webClient)

    }


    // sticky: the system restarts the service after killing it, until stopService is issued
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int
    {
        Log.d(TAG, "onStartCommand(). Will use START_STICKY mode")
        // A wake-up push reconnects the web socket unless there is no session or it is already connected
        if (intent != null && intent.getBooleanExtra("wakeupPush", false)
            && state != ConnectionStateEnum.NONE && state != ConnectionStateEnum.CONNECTED)
        {
            // Promoted to foreground before the asynchronous login starts, so the reconnect runs
            // under the ongoing notification.
            startForeground()
            connectWebSocket(null)
        }
        return START_STICKY
    }


    /**
     * Keeps any running timeout, makes sure a factory exists, ignores repeats of the current
     * session, closes any older peer connection, then creates a new one and applies the offer. The
     * answer is sent only once the remote description is set.
     */
    fun onOfferReceived(offer: SDPPayload)
    {
        // A new Exception is passed only so the log shows the calling stack.
        Log.d(TAG, "onOfferReceived ", Exception())

        startConnectionTimeout()


        // The factory lives on the SessionHolder, so PeerConnectionFactory is initialised and
        // built whenever the current holder has none.
        if (sessionHolder?.peerConnectionFactory == null)
        {
            PeerConnectionFactory.initialize(
                PeerConnectionFactory.InitializationOptions.builder(applicationContext).createInitializationOptions()
            )
            sessionHolder!!.peerConnectionFactory = PeerConnectionFactory.builder().createPeerConnectionFactory()
        }

        // Strings compare by value here, so a repeated offer for the current session returns
        // without touching the live connection.
        if (offer.sessionId == sessionHolder?.sessionId)
        {
            Log.d(TAG, "Offer has already been processed. Continue normally.")
            return;
        }




        // The old connection and both its channels are released before the session switches, so
        // the new session's fields never point at the old connection. The finally clears them even
        // if close throws.
        if (sessionHolder?.peerConnection != null)
        {
            try
            {
                sessionHolder?.peerConnection?.close()
            }
            catch (e: Exception)
            {
                Log.w(TAG, e.message, e)
            }
            finally
            {
                sessionHolder?.peerConnection = null
                sessionHolder?.rpcChannel = null
                sessionHolder?.mediaChannel = null
            }

        }


        // Set before the peer connection exists, so candidates reported by onIceCandidate already
        // carry the new id.
        sessionHolder?.sessionId = offer.sessionId

        val config = CallServiceImpl.createRTCConfiguration(CallServiceImpl.getIceServersConfig(), false)

        // This service is the observer, so its onIceCandidate, onDataChannel and
        // onIceConnectionChange receive the events of the new connection.
        sessionHolder?.peerConnection = sessionHolder?.peerConnectionFactory!!.createPeerConnection(config, CallServiceImpl.createMediaConstraints(), this)



        sessionHolder?.peerConnection?.setRemoteDescription(object : SdpObserver {
            override fun onCreateSuccess(localDescription: SessionDescription)
            {
            }

            override fun onCreateFailure(error: String)
            {
            }

            override fun onSetFailure(error: String)
            {
                Log.e(TAG, "Set remote description failed $error")
                updateState(ConnectionStateEnum.FAILURE)
            }

            override fun onSetSuccess()
            {
                sendAnswer()
            }

        }, SessionDescription(SessionDescription.Type.OFFER, offer.sdp))


    }

    /**
     * Schedules one task to fire after 30000 ms, that is 30 seconds. A pending timeout is kept,
     * not restarted. If onConnectionOpened starts it at 0 s and an offer arrives at 10 s, it still
     * fires at 30 s unless ICE reaches CONNECTED or FAILED, or a disconnect cancels it first.
     */
    private fun startConnectionTimeout()
    {
        if (connectionTimer != null)
            return

        connectionTimer = Timer()
        connectionTimer?.schedule(object : TimerTask()
        {
            override fun run()
            {
                // Skips the drop if the timer was cleared after this task had already been
                // dispatched.
                if (connectionTimer == null)
                    return

                Log.d(TAG, "Connection timeout has expired, dropping the connection")
                updateState(ConnectionStateEnum.OFFLINE)
                // disconnect cancels this same Timer from its own thread, which java.util.Timer
                // allows. The running task finishes, and no later task runs.
                disconnect()
                stopForeground(true)
                connectionTimer = null
            }
        }, 30000)

    }

    /**
     * Cancels the pending task and clears the field so startConnectionTimeout can schedule again.
     * Cancel failures are only logged.
     */
    private fun cancelConnectionTimer()
    {
        connectionTimer?.let {
            try
            {
                it.cancel()
            }
            catch (e: Exception)
            {
                Log.e(TAG, e.message, e)
            }
        }
        connectionTimer = null
    }

    /**
     * Builds the ongoing notification that keeps the service in the foreground and opens
     * WebClientActivity when tapped. On Android O and later the channel is created on first use at
     * minimum importance, with the remaining initChannel arguments passed as given.
     */
    fun startForeground()
    {

        val intent = Intent(applicationContext, WebClientActivity::class.java)


        val builder: NotificationCompat.Builder

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            val mNotificationManager = applicationContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

            var pushChannel = mNotificationManager.getNotificationChannel(WEB_API_NOTIFICATION_CHANNEL_ID)
            if (pushChannel == null)
            {
                pushChannel = NotificationUtils.initChannel(
                    mNotificationManager,
                    WEB_API_NOTIFICATION_CHANNEL_ID,
                    applicationContext.getString(R.string.call_join_channel),
                    NotificationManager.IMPORTANCE_MIN,
                    "",
                    false,
                    false,
                    false,
                    longArrayOf()
                )
            }

            builder = NotificationCompat.Builder(applicationContext, pushChannel!!.id)
        }
        else
        {
            builder = NotificationCompat.Builder(applicationContext, WEB_API_NOTIFICATION_CHANNEL_ID)
            // Below O there are no channels, so the builder's priority sets how visibly the
            // notification is shown.
            builder.setPriority(NotificationCompat.PRIORITY_LOW)
        }


        builder
            .setAutoCancel(false)
            .setOngoing(true)
            .setSmallIcon(R.drawable.ic_laptop_white_24dp)
            .setTicker(applicationContext.getString(R.string.app_name))
            .setWhen(System.currentTimeMillis())
            .setContentTitle(applicationContext.getString(R.string.web_client_running))
            .setContentText(applicationContext.getString(R.string.web_client_running_text))
            .setContentIntent(PendingIntent.getActivity(applicationContext, 0, intent, 0))


        val mNotification = builder.build()

        // The fixed id means repeated calls replace the same notification instead of adding
        // another.
        startForeground(FOREGROUND_NOTIFICATION_ID, mNotification)
        foreground = true

    }


    /**
     * Dispatches new data channels by label. "rpc_channel" becomes the request and reply channel
     * and triggers listener setup. "media_channel" carries file transfers: its text frames go to
     * the packet channel and its binary frames to mediaChannel. Other labels are ignored.
     */
    override fun onDataChannel(dataChannel: DataChannel?)
    {
        if ("rpc_channel" == dataChannel?.label())
        {

            sessionHolder?.rpcChannel = dataChannel

            // Created before listener setup, because each init function registers through
            // packetChannel and registers nothing while it is null.
            if (packetChannel == null)
                packetChannel = WebAPIPacketsChannel()

            if (!foreground)
            {
                startForeground()
            }

            // Runs once per packet channel. initRosterListeners and initMessageListeners subscribe
            // to VegaService streams, and initRosterListeners dereferences vegaService with !!, so
            // this relies on the VegaService bind having completed.
            if (!listenersInitialized)
            {
                Log.i(TAG, "initializing listeners")

                initRosterListeners()
                initMediaListeners()
                initMessageListeners()
                initProfileListeners()
                initMUCListeners()
                initChatListeners()


                listenersInitialized = true

            }

            sessionHolder?.rpcChannel?.registerObserver(object : DataChannel.Observer
            {
                override fun onMessage(buffer: DataChannel.Buffer?)
                {
                    try
                    {
                        // Each frame must hold one complete UTF-8 JSON WebAPIPacket. A frame that
                        // does not parse is logged and dropped without a reply.
                        val messageText = charset.decode(buffer?.data).toString()
                        Log.d(TAG, "Incoming packet: $messageText")

                        val packet = JsonUtils.gson.fromJson(messageText, WebAPIPacket::class.java)
                        packetChannel?.processIncomingPacket(packet)

                    }
                    catch (e: Exception)
                    {
                        Log.e(TAG, e.message, e)
                    }
                }

                override fun onBufferedAmountChange(p0: Long)
                {
                }

                override fun onStateChange()
                {
                }

            })

        }
        else if ("media_channel" == dataChannel?.label())
        {
            sessionHolder?.mediaChannel = dataChannel

            mediaChannel.init(applicationContext, sessionHolder?.mediaChannel)

            sessionHolder?.mediaChannel?.registerObserver(object : DataChannel.Observer
            {
                override fun onMessage(buffer: DataChannel.Buffer?)
                {
                    // Text frames on the media channel are treated like RPC packets; everything
                    // else, binary data included, goes to mediaChannel.
                    if (buffer != null && !buffer.binary)
                    {
                        try
                        {
                            val messageText = charset.decode(buffer.data).toString()
                            Log.d(TAG, "Incoming media_channel packet: $messageText")

                            val packet = JsonUtils.gson.fromJson(messageText, WebAPIPacket::class.java)
                            packetChannel?.processIncomingPacket(packet)
                        }
                        catch (e: Exception)
                        {
                            Log.e(TAG, e.message, e)
                        }
                    }
                    else
                    {
                        Log.d(TAG, "Incoming media_channel binary packet")
                        mediaChannel?.processIncomingPacket(buffer!!)
                    }

                }

                override fun onBufferedAmountChange(p0: Long)
                {

                }

                override fun onStateChange()
                {

                }
            })


        }
    }



    /**
     * BIND_AUTO_CREATE creates VegaService if needed. The connection object is kept so onDestroy
     * can unbind it.
     */
    private fun bindVegaService()
    {
        mConnection = VegaServiceConnection()

        bindService(Intent(this, VegaService::class.java), mConnection!!, Context.BIND_AUTO_CREATE)
    }

    /*
     * Registers the listeners that handle the user's profile requests: reading and
     * updating the profile, its status and its avatar.
     */
    private fun initProfileListeners() {
        // Read-only: replies with the stored profile fields.
        if (packetChannel != null) packetChannel!!.addSyncPacketListener(object : PacketListener {
            override fun consume(packet: WebAPIPacket?) {
                try {
                    val preferences =
                        PreferenceManager.getDefaultSharedPreferences(applicationContext)
                    respondWithUserProfile(packet, preferences)
                } catch (e: Exception) {
                    Log.e(TAG, e.message, e)
                    sendRPCStanza(packet?.errorPacket(e)!!)
                }
            }
        }, PacketGroupFilter("get", "vega:rpc:profile:my"))

        // The status comes from the "value" string, and the reply then reads the profile back from
        // preferences.
        if (packetChannel != null) packetChannel!!.addSyncPacketListener(object : PacketListener {
            override fun consume(packet: WebAPIPacket?) {
                try {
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

        // Partial update: a field missing from the packet keeps its stored value. For example, a
        // packet with only "firstName" changes the first name and returns the stored last name and
        // industry unchanged. A field whose value is not a JSON primitive makes getAsJsonPrimitive
        // throw, and the caller gets an error packet.
        if (packetChannel != null) packetChannel!!.addSyncPacketListener(object : PacketListener {
            override fun consume(packet: WebAPIPacket?) {
                try {
                    var firstName: String? = null
                    var lastName: String? = null
                    var industry: String? = null
                    val preferences: SharedPreferences =
                        PreferenceManager.getDefaultSharedPreferences(applicationContext)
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

                    // Without a roster repository nothing is saved, yet the stored profile is
                    // still returned as a result.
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
                    // "file_id" names a file the web client uploaded through the media channel. An
                    // unknown id gives a null path, which fails at the !! below and yields an
                    // error packet.
                    val fileId = packet!!.values["file_id"]!!.asString
                    val filePath = getMediaChannel().getFile(fileId)

                    val file = File(filePath!!)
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

    private fun initMUCListeners() {
        packetChannel?.addSyncPacketListener(
            object : PacketListener {
                override fun consume(packet: WebAPIPacket?) {
                    try {
                        // The current user is added first, then each listed member once. For
                        // example, members ["b@x", "b@x"] yield [current user, b@x]. A member
                        // equal to the current user's bare JID is skipped as well.
                        val members = ArrayList<Jid>()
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
                        // A null chatEntry also fails this test. An unknown jid and a non-group
                        // chat therefore both raise the same IllegalArgumentException and produce
                        // an error packet.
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
        packetChannel?.addSyncPacketListener(
            object : PacketListener {
                override fun consume(packet: WebAPIPacket?) {
                    try {
                        val chatEntry = vegaService!!.getMessengerService()
                            .getChatByJid(packet!!.values["chatJid"]!!.asString)
                        // The name is read before the type check, so a missing name fails with a
                        // NullPointerException even for a non-group chat.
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
                        val affiliationStr = packet.values["affiliation"]!!.asString
                        // The affiliation must be the exact enum constant name. Any other string
                        // makes valueOf throw before the chat type is checked.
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
                        // Like the profile avatar, the image must already have been uploaded over
                        // the media channel under this file id.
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
        // Each member is mapped by RPCUtils.mapMucMember and collected into a JsonArray next to
        // the chat item, so every group handler that replies here returns the same shape.
        val members = vegaService!!.getMessengerService().getMucMembers(entry).map {
            RPCUtils.mapMucMember(it)
        }
        val membersArray = JsonArray()
        members.forEach { membersArray.add(it) }
        response.values["members"] = membersArray
        sendRPCStanza(response)
    }

    /**
     * Fields default to an empty string when not stored. "avatar" is added only when the roster
     * repository has a URL for the current user. A null packet throws, which the calling handler
     * turns into an error packet.
     */
    private fun respondWithUserProfile(packet: WebAPIPacket?, preferences: SharedPreferences) {
        val response = packet?.resultPacket()!!
        response.values["firstName"] = JsonPrimitive(preferences.getString("myFirstName", ""))
        response.values["lastName"] = JsonPrimitive(preferences.getString("myLastName", ""))
        response.values["status"] = JsonPrimitive(preferences.getString("myStatus", ""))
        response.values["industry"] = JsonPrimitive(preferences.getString("myIndustry", ""))
        response.values["jid"] = JsonPrimitive(vegaService?.currentUserJid)
        val avatarUrl = vegaService?.rosterRepository?.getAvatar(vegaService?.currentUserJid)?.url
        if (avatarUrl != null) {
            response.values["avatar"] = JsonPrimitive(avatarUrl)
        }
        sendRPCStanza(response)
    }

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
        // Replies with the jid of every blocked entry as a JSON string array.
        packetChannel?.addSyncPacketListener(object : PacketListener {
            override fun consume(packet: WebAPIPacket?) {
                try {
                    val blockList = vegaService!!.rosterRepository.blockLists
                    val resultPacket = packet?.resultPacket()!!
                    val blockedArray = JsonArray()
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
                    // Asks the server for the contact's last activity; getLastActivity waits for
                    // the IQ reply on this thread.
                    val iqLast = LastActivityManager
                            .getInstanceFor(vegaService?.connectionFactory?.orOpenAuthenticatedConnection)
                    val lastActivity = iqLast?.getLastActivity(JidCreate.from(chatJid))
                    val date = Date()
                    // idleTime is in seconds, so it is scaled to milliseconds and subtracted from
                    // now. An idle time of 120 gives a date 120000 ms before the current time.
                    date.time = System.currentTimeMillis() - (lastActivity!!.idleTime * 1000)
                    val resultPacket = packet.resultPacket()!!
                    resultPacket.values["value"] = RPCUtils.dateToJson(date)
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
                    contacts.forEach {
                        // Only contacts whose isVegaContact flag is set are included in the list.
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
                    val chatId =  packet?.values?.get("chatId")?.asLong

                    // Without "chatId" the reply lists all chats under "list"; with one it carries
                    // that single chat under "value". A chatId that is not a number throws and
                    // gives an error packet.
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
        // Each composing change is pushed as an event with the chat's id, jid and state name. The
        // !! assumes VegaService is already bound, and the subscription is tracked so disconnect
        // ends it.
        subscriptions.add(vegaService!!.messengerService.chatComposingSubscription.subscribe(object : Subscriber<ChatStateParameters>() {
            override fun onNext(t: ChatStateParameters?) {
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
                    val muteUntil =  RPCUtils.jsonToDate(packet.values["muteUntil"])

                    // A date mutes the chat until that time; when RPCUtils.jsonToDate yields null,
                    // the chat is unmuted.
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
                    // "type" must name a ChatTypeEnum constant: DIRECT blocks a contact and MUC
                    // blocks a group. Any other constant blocks nothing but still returns a
                    // result.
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
                    // Only a "value" held as JsonNull unpins. A missing "value" or any other value
                    // pins. An unknown chatJid throws at chat!! and returns an error.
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
                    // An unknown chatJid throws here, and the request is answered with an error
                    // packet.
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
                    // Mirrors the block handler: DIRECT unblocks a contact, MUC unblocks a group,
                    // and other types only return a result.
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
                    val presence = vegaService!!.rosterRepository.roster.getPresence(JidCreate.bareFrom(chatJid))
                    if (presence?.status != null) {
                        resultPacket.values["status"] = JsonPrimitive(presence?.status)
                    }

                    // A presence without a type is reported as "unavailable", so "type" is always
                    // in the reply; "status" and "mode" appear only when known.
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

        // Every presence update is forwarded as a "presence" event carrying the sender's address,
        // type and mode, plus status when set.
        subscriptions.add(vegaService?.rosterRepository?.presenceObservable()!!.subscribe(object: Subscriber<org.jivesoftware.smack.packet.Presence>() {
            override fun onNext(t: org.jivesoftware.smack.packet.Presence?) {
                val response = WebAPIPacket()
                response.setNamespace("presence")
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

        // Every changed chat is pushed as a set event in "vega:events:chats", with the mapped chat
        // under "item".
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

    private fun initMediaListeners() {
        packetChannel?.addSyncPacketListener(
                object : PacketListener {
                    override fun consume(packet: WebAPIPacket?) {
                        try {
                            // file_id has the form "<messageId>_<type>"
                            val parcel = packet?.values?.get("file_id")?.asString
                            // For example, "42_image" gives message id 42 and type "image". An id
                            // without "_" has no second part and throws, and a non-numeric first
                            // part fails parseLong; both are answered with an error packet.
                            val tmp = parcel!!.split("_")
                            val messageId = java.lang.Long.parseLong(tmp[0])
                            val type = tmp[1]
                            val msg = vegaService!!.messengerService.getMessageById(messageId)
                            // The request id is passed along to the media channel. This handler
                            // itself sends no reply on success.
                            getMediaChannel().enqueue(msg, packet?.id, parcel, type)
                        } catch (e: Exception) {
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
                            // The whole packet is handed to the media channel; on success this
                            // handler sends nothing itself.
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
                            // On success no reply is sent from here; only a failure produces an
                            // error packet.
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

    private fun initMessageListeners() {
        val channel = packetChannel

        // Sending a message is handled by MessageListener, which prepares media before handing the
        // payload to the messenger service.
        channel?.addSyncPacketListener(
                MessageListener(),
                PacketGroupFilter("set", "vega:rpc:message"))

        channel?.addSyncPacketListener(object : PacketListener {
            override fun consume(packet: WebAPIPacket?) {
                try {
                    // "id" is checked before "stanzaId", so it wins when both are present. With
                    // neither, the lookup yields null and stanza!! fails into an error packet.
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

                    // The mapped packet becomes the reply below, and the web client matches it to
                    // the request by the copied id.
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

                    // The delivery status is fetched by the message's local id, whichever key
                    // located the message.
                    val stanzaStatus = vegaService?.messengerService?.getMessageStatus(stanza?.id!!)
                    val chat = vegaService?.messengerService?.getChat(stanza!!.chatId)

                    val responseStanza = RPCUtils.mapMessageToPacket(stanza!!, chat!!)
                    responseStanza.values?.put("deliveredOn", RPCUtils.dateToJson(stanzaStatus?.deliveredOn))
                    responseStanza.values?.put("readOn", RPCUtils.dateToJson(stanzaStatus?.readOn))
                    responseStanza.values?.put("totalJids", JsonPrimitive(stanzaStatus?.totalJids))
                    responseStanza.values?.put("deliveredToCount", JsonPrimitive(stanzaStatus?.deliveredToCount))
                    responseStanza.values?.put("readByCount", JsonPrimitive(stanzaStatus?.readByCount))

                    val entries = HashMap<String, JsonElement>()
                    // Each per-recipient value is wrapped as a JSON primitive, and the map becomes
                    // a JSON object. A missing map fails at !! and gives an error packet.
                    for ((key, value) in stanzaStatus?.detailedDeliveries!!) {
                        entries[key] = JsonPrimitive(value)
                    }
                    responseStanza.values?.put("detailedDeliveries", JsonUtils.gson.toJsonTree(entries))

                    val entries2 = HashMap<String, JsonElement>()
                    for ((key, value) in stanzaStatus?.detailedReads!!) {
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

        channel?.addSyncPacketListener(object : PacketListener {
            override fun consume(packet: WebAPIPacket?) {
                try {
                    // The target chat comes from the packet's "to" via getChatOrStartDirect.
                    // MessagingUtils.forwardMessage yields the pair passed on as payload and media
                    // map.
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
                    // The result is sent right after subscribing, without waiting for the send
                    // Observable to emit.
                    sendRPCStanza(packet?.resultPacket()!!)
                } catch (e: Exception) {
                    Log.e(TAG, e.message, e)
                    sendRPCStanza(packet?.errorPacket(e)!!)
                }
            }
        }, PacketGroupFilter("set", "vega:rpc:message:forward"))

        channel?.addSyncPacketListener(object : PacketListener {
            override fun consume(packet: WebAPIPacket?) {
                try {
                    // Accepts either one "id" or an "ids" array. With neither, nothing is marked
                    // and a result is still returned.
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

                        // Walks indices 0 to size-1; an empty array gives the empty range 1..0, so
                        // nothing is read. The chat of the first message is reused for every id,
                        // so for ids [5, 6, 7] the chat of message 5 is passed for all three.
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
                    // A wrong pin, meaning a false or null result, is answered with an error
                    // packet built without an exception. A correct pin returns the now readable
                    // message.
                    if (vegaService!!.messengerService?.decryptPinProtectedMessage(messageId!!, pin) == true) {
                        val message = vegaService?.messengerService?.getMessageById(messageId!!)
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

        channel?.addSyncPacketListener(object : PacketListener {
            override fun consume(packet: WebAPIPacket?) {
                try {
                    // "chatId", "anchor" and "direction" select the page. direction must be a
                    // HistoryDirectionEnum name, and the anchor goes through RPCUtils.jsonToDate.
                    // The chat is looked up again only to map each message.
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

        subscriptions.add(
                vegaService?.messengerService?.messagesChangesSubscription?.subscribe(
                        object : Subscriber<MessageEntry>() {
                            override fun onError(e: Throwable?) {
                                Log.e(TAG, e?.message, e)
                            }

                            override fun onNext(item: MessageEntry?) {
                                // Entries whose delivery status does not allow parsing the payload
                                // are not pushed; the rest go out as set events in
                                // "vega:events:message".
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

        // Echoes the requested chat settings back as the result without storing them. This handler
        // and the settings one below have no try/catch, so a failure goes to WebAPIPacketsChannel
        // instead of producing an error packet.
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

                // Reports the typing timeout from ChatTypingController.TYPING_STOP_DELAY.
                stanza.values?.put("typingTimeout", JsonUtils.gson.toJsonTree(ChatTypingController.TYPING_STOP_DELAY))

                sendRPCStanza(stanza)
            }
        }, PacketGroupFilter("get", "vega:rpc:settings"))

        // Packets of type "enable" are registered with a null namespace and simply acknowledged
        // with a result.
        channel?.addSyncPacketListener(object : PacketListener {
            override fun consume(packet: WebAPIPacket?) {
                try {
                    sendRPCStanza(packet?.resultPacket()!!)
                } catch (e: Exception) {
                    Log.e(TAG, e.message, e)
                    sendRPCStanza(packet?.errorPacket(e)!!)
                }
            }
        }, PacketGroupFilter("enable", null))
    }

    /**
     * Only logs; with START_STICKY the service keeps running after its task is removed.
     */
    override fun onTaskRemoved(rootIntent: Intent?) {
        Log.d(TAG, "Task removed event received")
    }

    /** Sends an RPC packet over the session's RPC data channel. */
    fun sendRPCStanza(packet: WebAPIPacket) {
        try {
            // Packets come from WebRTC callbacks, Rx subscribers and request handlers on different
            // threads; the lock keeps their sends from interleaving on the channel.
            packetSendLock.lock()

            val json = JsonUtils.gson.toJson(packet)
            // binary=false sends the JSON as a text frame, the same framing this class reads as
            // JSON when it arrives.
            val buffer = DataChannel.Buffer(ByteBuffer.wrap(json.toByteArray(charset)), false)
            // With no session holder or no open rpc channel this throws. The packet is logged and
            // dropped, and the finally still releases the lock.
            sessionHolder!!.rpcChannel!!.send(buffer)

        } catch (ex : Exception) {
            Log.e(TAG, ex.message, ex)
        } finally {
            packetSendLock.unlock()
        }
    }

    /** Called when the ICE connection receiver status changes. */
    override fun onIceConnectionReceivingChange(receiving: Boolean) {
        Log.w(TAG, "onIceConnectionReceivingChange $receiving")
    }

    /** Called when the ICE connection changes. */
    override fun onIceConnectionChange(newState: PeerConnection.IceConnectionState) {
        Log.w(TAG, "onIceConnectionChange $newState")

        // FAILED ends the attempt: the state becomes OFFLINE, the foreground notification is
        // dropped and the timeout is cancelled. The peer connection and stored pairing stay, so a
        // later offer or wake-up can start again.
        if (newState == PeerConnection.IceConnectionState.FAILED) {
            updateState(ConnectionStateEnum.OFFLINE)

            stopForeground(true)
            foreground = false

            // Cancel the pending connection timer
            cancelConnectionTimer()

        } else if (newState == PeerConnection.IceConnectionState.DISCONNECTED) {
            // DISCONNECTED only publishes RECONNECTING; the timeout and foreground state are left
            // as they are.
            updateState(ConnectionStateEnum.RECONNECTING)

        } else if (newState == PeerConnection.IceConnectionState.CONNECTED) {
            updateState(ConnectionStateEnum.CONNECTED)

            // Clear the pending connection timer
            cancelConnectionTimer()

            // The last-seen time is refreshed only when this connect also promotes the service to
            // foreground. A reconnect while already in the foreground leaves it unchanged.
            if (!foreground) {
                startForeground()

                // Record the last-seen time of the active session
                val prefs = PreferenceManager.getDefaultSharedPreferences(this)
                // With nothing stored the default is an empty string, for which Gson returns null,
                // so a new ActiveSessionInfo is created.
                var activeSession = JsonUtils.gson.fromJson(prefs.getString(KEY_WEB_SESSION_DETAILS, ""),
                        ActiveSessionInfo::class.java)
                if (activeSession == null) {
                    activeSession = ActiveSessionInfo()
                }
                activeSession.lastSeen = System.currentTimeMillis()
                prefs.edit().putString(KEY_WEB_SESSION_DETAILS, JsonUtils.gson.toJson(activeSession)).apply()
            }
        }
    }

    /** Called when the ICE gathering state changes. */
    override fun onIceGatheringChange(newState: PeerConnection.IceGatheringState) {
        Log.w(TAG, "onIceGatheringChange $newState")
    }

    /** Called when the media stream is added / removed to the connection */
    override fun onAddStream(stream: MediaStream?) {
        Log.w(TAG, "onAddStream")
    }

    /** Called when the signalling state has changed */
    override fun onSignalingChange(newState: PeerConnection.SignalingState?) {
        Log.d(TAG, "onSignalingChange")
    }

    /** Called when removing ICE candidates */
    override fun onIceCandidatesRemoved(candidates: Array<out IceCandidate>?) {
        // Each removed local candidate is sent as its own encrypted "ice-candidate" stanza with
        // action "remove", tagged with the current session id.
        if (candidates == null)
            return

        for (candidate in candidates) {
            sessionHolder?.peerConnection?.signalingState()

            val payload = IceCandidatePayload()
            payload.sdp = candidate?.sdp
            payload.sdpMLineIndex = candidate?.sdpMLineIndex
            payload.sdpMid = candidate?.sdpMid
            payload.action = "remove"
            payload.sessionId = sessionHolder?.sessionId

            val stanza = WebClientStanza()
            stanza.topic = "ice-candidate"
            stanza.type = IQ.Type.set
            stanza.destinationSessionId = sessionHolder?.aliceSessionId
            stanza.payload = encodeSDP(payload)

            sendMessage(stanza)
        }
    }

    /** Called when the media stream is added / removed to the connection */
    override fun onRemoveStream(stream: MediaStream?) {
        Log.w(TAG, "onRemoveStream")
    }

    /** Called when a renegotiation of the peer session is required. */
    override fun onRenegotiationNeeded() {
        Log.w(TAG, "onRenegotiationNeeded")
    }

    /** Called when media is received on a new stream from remote peer. */
    override fun onAddTrack(receiver: RtpReceiver?, streams: Array<out MediaStream>?) {
        Log.w(TAG, "onAddTrack")
    }

    /**
     * Fetch a session offer from the remote (alice) session
     */
    fun requestSessionOffer() {
        // Sends no payload. The remote side replies with an "offer" IQ, which the handler from
        // registerListeners passes to onOfferReceived.
        val stanza = WebClientStanza()
        stanza.topic = "offer-fetch"
        stanza.type = IQ.Type.set
        stanza.destinationSessionId = sessionHolder?.aliceSessionId

        sendMessage(stanza)
    }

    /**
     * Null until the first "rpc_channel" opens, and null again after disconnect.
     */
    fun getPacketsChannel(): WebAPIPacketsChannel? {
        return packetChannel
    }

    /**
     * Ask the remote session to log out and clear the stored session data.
     */
    fun logout() {
        // The logout stanza is sent with the in-memory aliceSessionId before the stored keys are
        // removed. The holder in memory keeps its key until resetSessionHolder runs, which then
        // finds no salt and stays NONE.
        val stanza = WebClientStanza()
        stanza.topic = "logout"
        stanza.type = IQ.Type.set
        stanza.destinationSessionId = sessionHolder?.aliceSessionId

        sendMessage(stanza)

        // Clean up anything related to the previous session
        PreferenceManager.getDefaultSharedPreferences(this)
                .edit()
                .remove(KEY_ALICE_SESSION_ID)
                .remove(KEY_WEB_SESSION_KEY)
                .remove(KEY_WEB_SESSION_SALT)
                .apply()

        updateState(ConnectionStateEnum.NONE)
    }

    /**
     * Publishes only real changes, so OFFLINE followed by OFFLINE emits nothing. Callers include
     * the login AsyncTask, the timeout task and WebRTC observer callbacks.
     */
    fun updateState(newState : ConnectionStateEnum) {
        if (state != newState) {
            state = newState
            connectionStateSubscription.onNext(state)
        }
    }

    /**
     * Delivers on SchedulerProvider's ui() scheduler. A PublishSubject replays nothing, so a new
     * subscriber sees only later changes and should read getConnectionState for the current one.
     */
    fun getConnectionStateSubscription() : Observable<ConnectionStateEnum> {
        return connectionStateSubscription.observeOn(SchedulerProvider.getInstance().ui())
    }

    fun getConnectionState(): ConnectionStateEnum {
        return state
    }

    fun getMediaChannel(): WebAPIMediaChannel {
        return mediaChannel
    }

    /**
     * Handles "set vega:rpc:message". It picks the chat from "to" and parses "payload" into a
     * MessagePayload subtype. For media types it resolves the uploaded file from "media_file_id"
     * and fills size, preview and metadata into the payload and mediaDiff. It then sends through
     * the messenger service, and the reply comes from the send Observable.
     */
    private inner class MessageListener : PacketListener {

        override fun consume(packet: WebAPIPacket?) {
            try {
                val chat = vegaService?.messengerService?.getChatOrStartDirect(packet?.to)
                val payload = MessagePayload.fromJson(packet?.values?.get("payload"))
                val mediaDiff = HashMap<String, String>()
                if (payload is ImagePayload) {
                    val mediaFilePath = this@WebClientService.getMediaChannel().getFile(packet?.values?.get("media_file_id")?.asString)
                    mediaDiff.put("mediaFilePath", mediaFilePath)
                    // An embedded preview sent by the web client is kept; only a missing one is
                    // generated from the file.
                    if (payload.previewData == null) {
                        payload.previewData = ImageUtils.scaleImageToEmbeddedPreview(this@WebClientService.getApplicationContext(), mediaFilePath, payload)
                    }
                    payload.setFileSize(File(mediaFilePath).length())
                    val preview = ImageUtils.scaleImageToPreview(this@WebClientService.getApplicationContext(), mediaFilePath, payload)
                    mediaDiff.put("previewFilePath", preview.getAbsolutePath())
                } else if (payload is VideoPayload) {
                    val mediaFilePath = this@WebClientService.getMediaChannel().getFile(packet?.values?.get("media_file_id")?.asString)
                    mediaDiff.put("mediaFilePath", mediaFilePath)
                    payload.setFileSize(File(mediaFilePath).length())
                    val mediaMetadataRetriever = MediaMetadataRetriever()
                    val preview = IOUtils.createPreviewFile(this@WebClientService.getApplicationContext())
                    val fileOutputStream = FileOutputStream(preview)
                    try {
                        // Writes a MINI_KIND thumbnail as JPEG at quality 60 into the new preview
                        // file. createVideoThumbnail returns null when no frame can be read; the
                        // resulting exception deletes the preview and is rethrown to produce an
                        // error packet.
                        val bitmap = ThumbnailUtils.createVideoThumbnail(mediaFilePath, MediaStore.Video.Thumbnails.MINI_KIND)
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 60, fileOutputStream)
                        mediaMetadataRetriever.setDataSource(mediaFilePath)
                        if (payload.previewData == null) {
                            payload.previewData = ImageUtils.scaleImageToEmbeddedPreview(this@WebClientService.getApplicationContext(), preview.getAbsolutePath())
                        }
                        mediaDiff.put("previewFilePath", preview.getAbsolutePath())
                        mediaDiff.put("downloadStatus", MediaDownloadStatus.uploadStartedStatus(100L).toJson())
                        payload.setHeight(mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT))
                        payload.setWidth(mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH))
                        try {
                            val dura = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
                            // METADATA_KEY_DURATION is in milliseconds and integer division
                            // truncates, so "125400" becomes "125" seconds. A missing or
                            // unparsable value only logs and leaves the duration unset.
                            payload.setDuration((Integer.parseInt(dura) / 1000).toString())
                        } catch (e: Exception) {
                            Log.e("WebClientService", e.message, e)
                        }

                    } catch (e: Exception) {
                        IOUtils.deleteFile(preview)
                        throw e
                    } finally {
                        // Runs on success and failure alike, so the stream and the retriever never
                        // outlive this block.
                        IOUtils.closeQuietly(fileOutputStream)
                        mediaMetadataRetriever.release()
                    }
                } else if (payload is FilePayload) {
                    val copied: String?
                    copied = packet?.values?.get("media_file_id")?.asString
                    val file = this@WebClientService.getMediaChannel().getFile(copied)
                    mediaDiff.put("mediaFilePath", file)
                    // The size comes from the file on disk, while mime type and name come from the
                    // details the media channel recorded for the upload.
                    val csize = File(file).length()
                    payload.setSize(csize)
                    val fileDetails = this@WebClientService.getMediaChannel().getFileDetails(copied)
                    payload.setMimeType(fileDetails.values["mime_type"]?.asString)
                    payload.setName(fileDetails.values["file_name"]?.asString)
                } else if (payload is AudioPayload) {
                    val mediaFilePath = this@WebClientService.getMediaChannel().getFile(packet?.values?.get("media_file_id")?.asString)
                    mediaDiff.put("mediaFilePath", mediaFilePath)
                    val mediaMetadataRetriever = MediaMetadataRetriever()
                    try {
                        mediaMetadataRetriever.setDataSource(applicationContext, Uri.fromFile(File(mediaFilePath)))
                        val dura = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
                        // Uses the same millisecond-to-second truncation as for video, so "3999"
                        // gives "3". Any failure stores "0" instead of leaving the duration empty.
                        payload.setDuration((Integer.parseInt(dura) / 1000).toString())
                    } catch (e: Exception) {
                        Log.e("WebClientService", e.message, e)
                        payload.setDuration("0")
                    } finally {
                        mediaMetadataRetriever.release()
                    }

                }

                // Each MessageEntry the send emits is mapped into a result packet made from the
                // request. An Observable error becomes an error packet for the same request.
                vegaService!!.messengerService
                        ?.sendMessage(applicationContext, chat!!, payload!!, mediaDiff)
                        ?.subscribe(object : Subscriber<MessageEntry>() {
                            override fun onCompleted() {}

                            override fun onError(e: Throwable?) {
                                Log.e("WebClientService", e?.message, e)
                                val error = packet?.errorPacket(Exception(e))!!
                                sendRPCStanza(error)
                            }

                            override fun onNext(messageEntry: MessageEntry?) {
                                val response = packet?.resultPacket()
                                RPCUtils.mapMessageToPacket(messageEntry, chat, response)
                                sendRPCStanza(response!!)
                            }
                        })
            } catch (e: Exception) {
                // Failures while preparing media or the payload are answered with an error packet
                // before anything is sent.
                Log.e("WebClientService", e.message, e)
                val error = packet?.errorPacket(e)!!
                sendRPCStanza(error)
            }

        }
    }

    private inner class VegaServiceConnection : ServiceConnection {
        /**
         * Stores the bound VegaService and captures it. With an authenticated connection already
         * open, the IQ handler is registered at once; otherwise every authentication event calls
         * registerListeners, which only registers once.
         */
        override fun onServiceConnected(className: ComponentName, service: IBinder) {
            vegaService = (service as VegaService.Binder).service
            // Paired with release(this) in onDestroy.
            vegaService?.capture(this@WebClientService)
            if (vegaService?.connectionFactory?.isAuthenticatedConnectionOpen == true) {
                registerListeners()
            } else {
                // The subscription goes into subscriptions, so a disconnect before authentication
                // also ends this wait.
                subscriptions.add(vegaService?.connectionFactory?.authenticationSubscription()!!
                        .subscribe(object : Observer<Any> {
                            override fun onCompleted() {}

                            override fun onError(e: Throwable?) {
                                Log.e("WebClientService", e?.message, e)
                            }

                            override fun onNext(any: Any?) {
                                registerListeners()
                            }
                        }))
            }
        }

        override fun onServiceDisconnected(name: ComponentName) {
            Log.d(TAG, "disconnected from vega service")
            // Clearing mConnection means onDestroy skips unbindService for this connection.
            vegaService = null
            mConnection = null
        }
    }
}
