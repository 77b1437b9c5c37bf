package com.quarano.vega.webclient

import android.app.Service
import android.preference.PreferenceManager
import com.quarano.vega.service.PresenceCapturingUI
import com.quarano.vega.utils.json.JsonUtils
import com.quarano.vega.utils.logging.Log
import com.quarano.vega.utils.rx.SchedulerProvider
import com.quarano.vega.webclient.rpc.WebAPIPacket
import com.quarano.vega.webclient.rpc.WebAPIPacketsChannel
import com.quarano.vega.webclient.transport.ConnectionStateEnum
import com.quarano.vega.webclient.transport.SessionHolder
import com.quarano.vega.webclient.transport.model.IceCandidatePayload
import com.quarano.vega.webclient.transport.stanzas.WebClientStanza
import com.quarano.vega.webclient.ui.ActiveSessionInfo
import java.nio.ByteBuffer
import java.nio.charset.Charset
import java.util.concurrent.locks.ReentrantLock
import org.jivesoftware.smack.packet.IQ
import org.webrtc.DataChannel
import org.webrtc.IceCandidate
import org.webrtc.MediaStream
import org.webrtc.PeerConnection
import org.webrtc.RtpReceiver
import rx.Observable
import rx.subjects.PublishSubject

/**
 * Service that drives the web client's WebRTC session, mapping ICE connection changes onto
 * ConnectionStateEnum and publishing each change to subscribers.
 */
class WebClientService : Service(), PresenceCapturingUI, PeerConnection.Observer {
    companion object {
        private const val TAG = "WebClientService"

        private const val KEY_WEB_SESSION_DETAILS = "web_session_details"
        private const val KEY_ALICE_SESSION_ID = "web_session_alice_id"
        private const val KEY_WEB_SESSION_KEY = "web_session_key"
        private const val KEY_WEB_SESSION_SALT = "web_session_salt"
    }

    private var foreground: Boolean = false

    /** Channel of Web API packets. */
    private var packetChannel: WebAPIPacketsChannel? = null

    /** Holds the current WebRTC session: peer connection, RPC channel and session ids. */
    var sessionHolder: SessionHolder? = null
        private set

    /** Serialises writes to the RPC data channel. */
    private var packetSendLock = ReentrantLock()

    private val charset = Charset.forName(Charsets.UTF_8.name())

    /** The current state of the Web Client. */
    private var state: ConnectionStateEnum = ConnectionStateEnum.NONE

    /** Subscription for updates from the connection state. */
    private val connectionStateSubscription = PublishSubject.create<ConnectionStateEnum>()

    /** Sends an RPC packet over the session's RPC data channel. */
    fun sendRPCStanza(packet: WebAPIPacket) {
        try {
            // The lock spans serialising and sending, so packets from different threads are never
            // interleaved on the channel. Any exception, including a missing session or RPC
            // channel, is logged and swallowed, and the lock is always released in finally.
            packetSendLock.lock()

            val json = JsonUtils.gson.toJson(packet)
            // binary = false marks the buffer as text, so the peer receives the UTF-8 JSON as a
            // string message.
            val buffer = DataChannel.Buffer(ByteBuffer.wrap(json.toByteArray(charset)), false)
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

        // FAILED leaves foreground and clears the flag, so a later CONNECTED starts foreground
        // again and rewrites lastSeen. DISCONNECTED only changes the state and leaves the
        // connection timer running.
        if (newState == PeerConnection.IceConnectionState.FAILED) {
            updateState(ConnectionStateEnum.OFFLINE)

            stopForeground(true)
            foreground = false

            // Cancel the pending connection timer
            cancelConnectionTimer()

        } else if (newState == PeerConnection.IceConnectionState.DISCONNECTED) {
            updateState(ConnectionStateEnum.RECONNECTING)

        } else if (newState == PeerConnection.IceConnectionState.CONNECTED) {
            updateState(ConnectionStateEnum.CONNECTED)

            // Clear the pending connection timer
            cancelConnectionTimer()

            // lastSeen is written only when the service is not already marked foreground, not on
            // every CONNECTED.
            if (!foreground) {
                startForeground()

                // Record the last-seen time of the active session
                val prefs = PreferenceManager.getDefaultSharedPreferences(this)
                // A missing entry reads as an empty string, which Gson parses to null; the
                // following check then starts a fresh record.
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
        if (candidates == null)
            return

        for (candidate in candidates) {
            sessionHolder?.peerConnection?.signalingState()

            val payload = IceCandidatePayload()
            payload.sdp = candidate?.sdp
            payload.sdpMLineIndex = candidate?.sdpMLineIndex
            payload.sdpMid = candidate?.sdpMid
            // Each removed candidate goes out as its own stanza, and this action tells the peer to
            // drop it rather than add it.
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
        val stanza = WebClientStanza()
        stanza.topic = "offer-fetch"
        stanza.type = IQ.Type.set
        stanza.destinationSessionId = sessionHolder?.aliceSessionId

        sendMessage(stanza)
    }

    fun getPacketsChannel(): WebAPIPacketsChannel? {
        return packetChannel
    }

    /**
     * Ask the remote session to log out and clear the stored session data.
     */
    fun logout() {
        val stanza = WebClientStanza()
        stanza.topic = "logout"
        stanza.type = IQ.Type.set
        stanza.destinationSessionId = sessionHolder?.aliceSessionId

        // The stanza takes its destination from sessionHolder, not from preferences, so clearing
        // the stored ids afterwards does not affect it. The stored session details entry is kept.
        sendMessage(stanza)

        // Clean up anything related to the previous session
        PreferenceManager.getDefaultSharedPreferences(this)
                .edit()
                .remove(KEY_ALICE_SESSION_ID)
                .remove(KEY_WEB_SESSION_KEY)
                .remove(KEY_WEB_SESSION_SALT)
                .apply()

        // The state changes last, so subscribers see NONE only after the stored ids are gone.
        updateState(ConnectionStateEnum.NONE)
    }

    /**
     * Repeated states are suppressed, so subscribers see each transition once.
     */
    fun updateState(newState : ConnectionStateEnum) {
        if (state != newState) {
            state = newState
            connectionStateSubscription.onNext(state)
        }
    }

    fun getConnectionStateSubscription() : Observable<ConnectionStateEnum> {
        // Delivery is on the UI scheduler. A PublishSubject does not replay, so new subscribers
        // get only later changes; read the current value with getConnectionState.
        return connectionStateSubscription.observeOn(SchedulerProvider.getInstance().ui())
    }

    fun getConnectionState(): ConnectionStateEnum {
        return state
    }

    /** Binder giving bound clients access to this service. */
    inner class Binder : android.os.Binder() {
        /** Returns the bound instance of the WebClientService. */
        val service: WebClientService
            get() = this@WebClientService
    }
}
