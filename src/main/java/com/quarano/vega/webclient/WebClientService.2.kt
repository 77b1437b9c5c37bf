package com.quarano.vega.webclient

import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.ServiceConnection
import android.os.AsyncTask
import android.os.IBinder
import android.preference.PreferenceManager
import android.support.v4.content.LocalBroadcastManager
import android.util.Base64
import com.quarano.vega.BuildConfig
import com.quarano.vega.VegaService
import com.quarano.vega.calls.CallStateEnum
import com.quarano.vega.calls.CallTypeEnum
import com.quarano.vega.db.model.CallHistoryEntry
import com.quarano.vega.service.PresenceCapturingUI
import com.quarano.vega.utils.json.JsonUtils
import com.quarano.vega.utils.logging.Log
import com.quarano.vega.webclient.rpc.WebAPIMediaChannel
import com.quarano.vega.webclient.rpc.WebAPIPacket
import com.quarano.vega.webclient.rpc.WebAPIPacketsChannel
import com.quarano.vega.webclient.transport.ConnectionStateEnum
import com.quarano.vega.webclient.transport.SessionHolder
import com.quarano.vega.webclient.transport.model.IceCandidatePayload
import com.quarano.vega.webclient.transport.model.QRScannedPayload
import com.quarano.vega.webclient.transport.model.SDPPayload
import com.quarano.vega.webclient.transport.model.WebClientQRPayload
import com.quarano.vega.webclient.transport.stanzas.WebClientStanza
import com.google.gson.JsonNull
import com.google.gson.JsonPrimitive
import java.nio.charset.Charset
import java.util.Timer
import java.util.concurrent.locks.ReentrantLock
import org.jivesoftware.smack.iqrequest.AbstractIqRequestHandler
import org.jivesoftware.smack.iqrequest.IQRequestHandler
import org.jivesoftware.smack.packet.IQ
import org.webrtc.IceCandidate
import org.webrtc.PeerConnection
import rx.Subscription
import rx.subjects.PublishSubject

/**
 * Bound service that links a web session from a scanned QR code, carries its signalling over the
 * authenticated XMPP connection and forwards incoming call events to the web client as RPC
 * packets.
 */
class WebClientService : Service(), PresenceCapturingUI, PeerConnection.Observer {
    internal var vegaService: VegaService? = null
    private var sessionHolder: SessionHolder? = null
    var mediaChannel = WebAPIMediaChannel()
    var packetChannel: WebAPIPacketsChannel? = null
    var packetSendLock = ReentrantLock()
    val charset: Charset = Charset.forName("UTF-8")
    private var connectionTimer: Timer? = null
    internal var subscriptions = ArrayList<Subscription>()
    internal var mConnection: ServiceConnection? = null
    private var listenersInitialized = false
    private var iqRegistration: IQRequestHandler? = null
    private var foreground = false


    private val FOREGROUND_NOTIFICATION_ID = 5000
    private val WEB_API_NOTIFICATION_CHANNEL_ID = "web_api_channel"
    private var state = ConnectionStateEnum.NONE
    private val connectionStateSubscription = PublishSubject.create<ConnectionStateEnum>()
    private val mBinder = Binder()




    inner class Binder : android.os.Binder() {
        fun getService(): WebClientService {
            return this@WebClientService
        }
    }

    // Tells the web client about incoming calls that start ringing or dialing
    private val mCallsReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {

            var status: CallStateEnum? = null
            if (intent.getStringExtra("state") != null) {
                // valueOf throws IllegalArgumentException for a state name that is not a
                // CallStateEnum constant.
                status = CallStateEnum.valueOf(intent.getStringExtra("state"))
            }

            val callDetails = intent.getSerializableExtra("details") as CallHistoryEntry?
            if (status == CallStateEnum.RINGING || status == CallStateEnum.DIALING) {

                // Only incoming calls are reported; a missing details extra sends nothing.
                if (callDetails?.incoming == true) {
                    val packet = WebAPIPacket()
                    packet.type = "set"
                    packet.namespace = "vega:events:call"
                    // A missing call type is still sent as an explicit JSON null rather than
                    // leaving the key out.
                    packet.values["type"] =
                            (intent.getSerializableExtra("type") as CallTypeEnum?)?.let {
                                JsonPrimitive(
                                        it.value
                                )
                            }
                                    ?: JsonNull.INSTANCE
                    sendRPCStanza(packet)
                }

            }
        }
    }

    override fun onBind(intent: Intent): IBinder? {
        return mBinder
    }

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

    private fun resetSessionHolder() {
        sessionHolder = SessionHolder()
        val prefs = PreferenceManager.getDefaultSharedPreferences(this)
        sessionHolder?.aliceSessionId = prefs.getString("web_session_alice_id", null)
        sessionHolder?.key = prefs.getString("web_session_key", null)
        // A stored salt means a session was linked before, so the state starts as OFFLINE; without
        // one it is NONE. The id and key are loaded either way.
        val salt = prefs.getString("web_session_salt", null)
        if (salt != null) {
            sessionHolder?.salt = Base64.decode(salt, Base64.NO_WRAP)
            updateState(ConnectionStateEnum.OFFLINE)
        } else {
            updateState(ConnectionStateEnum.NONE)
        }

    }

    fun disconnect() {
        Log.d(TAG, "disconnect")
        // Everything below assumes a holder exists; after the first resetSessionHolder one always
        // does.
        if (sessionHolder == null) {
            return
        }

        try {
            // Closing may throw; it is caught so the reset and unsubscribes below still run.
            sessionHolder?.peerConnection?.close()
        } catch (e: Exception) {
            Log.w(TAG, e.message, e)
        }


        // The stored preferences are not cleared, so a previously linked session is reloaded and
        // the state returns to OFFLINE.
        resetSessionHolder()
        for (subscription in subscriptions) {
            subscription?.unsubscribe()
        }
        subscriptions.clear()

        foreground = false
        listenersInitialized = false
        packetChannel = null
    }

    override fun onDestroy() {
        super.onDestroy()
        Log.d(TAG, "onDestroy")
        // Unregistering only when a connection is already open keeps
        // getOrOpenAuthenticatedConnection from opening one just to tear down.
        if (iqRegistration != null && vegaService != null && vegaService?.connectionFactory?.isAuthenticatedConnectionOpen == true) {
            vegaService?.connectionFactory?.getOrOpenAuthenticatedConnection()
                    ?.unregisterIQRequestHandler(iqRegistration)
        }
        // Each teardown step is wrapped separately so one failure does not skip the rest.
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


        vegaService?.let { service->
            service.release(this)
        }

        mConnection?.let {
            try {
                unbindService(it)
            } catch (e: Exception) {
                Log.e(TAG, e.message, e)
            }
        }
    }

    fun onQRCodeScanned(qrPayload: WebClientQRPayload) {
        sessionHolder?.aliceSessionId = qrPayload.getAliceSessionId()
        sessionHolder?.key = qrPayload.getKey()
        sessionHolder?.salt = Base64.decode(qrPayload.getSalt(), Base64.NO_WRAP)

        // The salt is stored as the original Base64 string and decoded again when
        // resetSessionHolder loads it.
        PreferenceManager.getDefaultSharedPreferences(this).edit()
                .putString("web_session_alice_id", sessionHolder?.aliceSessionId)
                .putString("web_session_key", sessionHolder?.key)
                .putString("web_session_salt", qrPayload.getSalt()).apply()

        updateState(ConnectionStateEnum.LINKING)
        val configPayload = QRScannedPayload()
        // Each ICE_SERVERS entry must hold at least three elements, or indexing throws.
        configPayload.turnConfigs = BuildConfig.ICE_SERVERS.map { QRScannedPayload.TurnConfig(it[0], it[1], it[2]) }.toTypedArray()

        val stanza = WebClientStanza()
        stanza.type = IQ.Type.set
        stanza.payload = encodeSDP(configPayload)

        stanza.destinationSessionId = sessionHolder?.aliceSessionId

        stanza.topic = "qr-scanned"
        connectWebSocket(stanza)
    }

    /**
     * A null stanza means reconnecting an existing session, which ends in onConnectionOpened
     * instead of sending qr-scanned. The stanza is read from the enclosing parameter, not from
     * params.
     */
    fun connectWebSocket(qrCodeScannedMessage: WebClientStanza?) {
        object : AsyncTask<WebClientStanza, Void, Void?>() {
            override fun doInBackground(vararg params: WebClientStanza?): Void? {
                try
                {
                    // login returning false ends in OFFLINE, while a thrown exception ends in
                    // FAILURE; both disconnect and leave the foreground.
                    if (vegaService?.login() == false) {
                        updateState(ConnectionStateEnum.OFFLINE)
                        disconnect()
                        stopForeground(true)
                        foreground = false
                        return null
                    }
                } catch(ex: Exception) {
                    updateState(ConnectionStateEnum.FAILURE)
                    disconnect()
                    stopForeground(true)
                    foreground = false
                    return null
                }

                Log.d(TAG, "Stomp connection opened")
                // The handler must be in place before qr-scanned is sent, or the offer that
                // answers it could arrive with nothing to handle it.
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


    private fun sendMessage(stanza: WebClientStanza) {
        try {
            // With no connection, the !! throws inside the try, and the message is logged and
            // dropped, not retried.
            vegaService?.connectionFactory?.getOrOpenAuthenticatedConnection()!!.sendStanza(stanza)
        } catch (e: Exception) {
            Log.e(TAG, e.message, e)
        }

    }

    internal fun registerListeners() {
        // Keeps this to at most one IQ handler registration.
        if (iqRegistration != null) {
            return
        }
        val connection = vegaService?.connectionFactory?.getOrOpenAuthenticatedConnection()
        if (connection == null) {
            Log.w(TAG, "Connection is empty. Cannot bind listeners")
            return
        }

        // Only set IQs with a "query" element in the "vega:web:bind" namespace reach this handler.
        iqRegistration = connection.registerIQRequestHandler(object : AbstractIqRequestHandler("query", "vega:web:bind", IQ.Type.set, IQRequestHandler.Mode.sync) {
            override fun handleIQRequest(iqSuper: IQ?): IQ? {
                // Throws ClassCastException if the parsed IQ is not a WebClientStanza.
                val iq = iqSuper as WebClientStanza
                Log.d(TAG, "Message received ${iq.toXML(iq.getChildElementNamespace())}")

                // The reply swaps from and to and keeps the stanza id, so the sender can match it
                // to its request.
                val iqResult = WebClientStanza()
                iqResult.from = iq.to
                iqResult.type = IQ.Type.result
                iqResult.to = iq.from
                iqResult.stanzaId = iq.stanzaId

                if (iq.topic == "offer") {
                    onOfferReceived(JsonUtils.gson.fromJson(decryptSDP((iq.payload)), SDPPayload::class.java))
                } else if(iq.topic == "ice-candidate") {
                    val iceCandidate = JsonUtils.gson.fromJson(decryptSDP((iq.payload)), IceCandidatePayload::class.java)

                    // Candidates are applied only for the current session id; offers are not
                    // checked this way.
                    if (iceCandidate.sessionId.equals(sessionHolder?.sessionId)) {
                        when(iceCandidate.action) {
                            "add"-> {
                                // Ignored when no peer connection exists yet. Unknown actions are
                                // ignored too but still get a result reply.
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
                    // Unknown topics get an error reply carrying the same stanza id.
                    iqResult.type = IQ.Type.error
                }

                // A reply is always returned, even when a candidate was dropped.
                return iqResult
            }
        })
        Log.w(TAG, "Stanza listener registered")
    }



    companion object {
        const val TAG = "WebClientService"
        const val WAKE_UP_PUSH_ARGUMENT = "wakeupPush"
    }

}
