package com.quarano.vega.webclient

import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Build
import android.os.IBinder
import android.support.v4.app.NotificationCompat
import android.util.Base64
import com.quarano.vega.R
import com.quarano.vega.VegaService
import com.quarano.vega.calls.CallServiceImpl
import com.quarano.vega.encryption.AES256Provider
import com.quarano.vega.service.PresenceCapturingUI
import com.quarano.vega.utils.NotificationUtils
import com.quarano.vega.utils.json.JsonUtils
import com.quarano.vega.utils.logging.Log
import com.quarano.vega.webclient.rpc.WebAPIMediaChannel
import com.quarano.vega.webclient.rpc.WebAPIPacket
import com.quarano.vega.webclient.rpc.WebAPIPacketsChannel
import com.quarano.vega.webclient.transport.ConnectionStateEnum
import com.quarano.vega.webclient.transport.SessionHolder
import com.quarano.vega.webclient.transport.model.IceCandidatePayload
import com.quarano.vega.webclient.transport.model.SDPPayload
import com.quarano.vega.webclient.transport.stanzas.WebClientStanza
import com.quarano.vega.webclient.ui.WebClientActivity
import java.io.Serializable
import java.nio.charset.Charset
import java.util.Timer
import java.util.TimerTask
import org.jivesoftware.smack.packet.IQ
import org.webrtc.DataChannel
import org.webrtc.IceCandidate
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription

private const val TAG = "WebClientService"

/**
 * Foreground persistent service that manages direct WebRTC communication
 * between different clients.
 */
class WebClientService : Service(), PresenceCapturingUI, PeerConnection.Observer {

    private val FOREGROUND_NOTIFICATION_ID: Int
    private val WEB_API_NOTIFICATION_CHANNEL_ID: String

    private val charset = Charset.forName("UTF-8")

    private var state: ConnectionStateEnum? = null
    private var foreground = false


    private var sessionHolder: SessionHolder? = null
    private var packetChannel: WebAPIPacketsChannel? = null

    private var mediaChannel = WebAPIMediaChannel()


    /**
     * Reverses encodeSDP: Base64 without line breaks, then AES-256 with the session key and salt,
     * then UTF-8 text. Both sides must use the same key and salt.
     */
    private fun decryptSDP(sdp: String): String
    {
        val encrypted = Base64.decode(sdp, Base64.NO_WRAP)
        return String(AES256Provider.decode(sessionHolder?.key, sessionHolder?.salt, encrypted), charset)
    }


    /**
     * The local description is set before the answer is sent. The answer is encrypted and
     * addressed to the remote session. If there is no peer connection, the !! throws.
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
     * Serializes the payload to JSON, encrypts its UTF-8 bytes with the session key and salt, and
     * Base64-encodes the result without line breaks so it fits in one stanza field.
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
     * Without a session key nothing can be encrypted, so the offer is never requested. The timeout
     * is armed first, so a request that gets no reply is dropped after 30 s.
     */
    fun onConnectionOpened()
    {
        if (sessionHolder?.key == null)
            return

        startConnectionTimeout()

        updateState(ConnectionStateEnum.WAITING_OFFER)

        requestSessionOffer()
    }


    override fun onIceCandidate(iceCandidate: IceCandidate?)
    {
        Log.w(TAG, "onIceCandidate")

        sessionHolder?.peerConnection?.signalingState()

        val webClient = WebClientStanza()
        webClient.topic = "ice-candidate"
        webClient.destinationSessionId = sessionHolder?.aliceSessionId
        webClient.type = IQ.Type.set


        val payload = IceCandidatePayload()
        // The !! throws when WebRTC passes a null candidate.
        payload.sdp = iceCandidate?.sdp!!
        payload.sdpMLineIndex = iceCandidate?.sdpMLineIndex
        payload.sdpMid = iceCandidate?.sdpMid

        // Each local candidate is sent to the remote session, encrypted like the SDP and tagged
        // with the current session id.
        payload.action = "add"
        payload.sessionId = sessionHolder?.sessionId

        webClient.payload = encodeSDP(payload)
        sendMessage(webClient)

    }


    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int
    {
        // A wake-up push reconnects the web socket unless there is no session or it is already connected
        if (intent != null && intent.getBooleanExtra("wakeupPush", false)
            && state != ConnectionStateEnum.NONE && state != ConnectionStateEnum.CONNECTED)
        {
            startForeground()
            connectWebSocket(null)
        }
        return super.onStartCommand(intent, flags, startId)
    }


    /**
     * Handles an SDP offer from the remote client: it replaces any earlier peer connection,
     * applies the offer as the remote description, and answers once that succeeds.
     */
    fun onOfferReceived(offer: SDPPayload)
    {
        // The new Exception is passed only so the log records the calling stack trace.
        Log.d(TAG, "onOfferReceived ", Exception())

        // The timeout is armed before the duplicate check, so a repeated offer still starts a
        // timer if none is running.
        startConnectionTimeout()


        // The WebRTC library is initialized and the factory built once per session holder. Later
        // offers reuse the factory.
        if (sessionHolder?.peerConnectionFactory == null)
        {
            PeerConnectionFactory.initialize(
                PeerConnectionFactory.InitializationOptions.builder(applicationContext).createInitializationOptions()
            )
            sessionHolder!!.peerConnectionFactory = PeerConnectionFactory.builder().createPeerConnectionFactory()
        }

        // A resent offer with the current session id is ignored, so an established connection is
        // not torn down.
        if (offer.sessionId == sessionHolder?.sessionId)
        {
            Log.d(TAG, "Offer has already been processed. Continue normally.")
            return;
        }




        // Only one peer connection exists per session. The fields are cleared in finally, so they
        // are reset even if close() throws.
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


        // The session id is stored before the new connection exists, so a repeat of this offer is
        // dropped by the check above.
        sessionHolder?.sessionId = offer.sessionId

        val config = CallServiceImpl.createRTCConfiguration(CallServiceImpl.getIceServersConfig(), false)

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

            // An answer can only be created after the remote offer is applied, so sendAnswer runs
            // from this callback.
            override fun onSetSuccess()
            {
                sendAnswer()
            }

        }, SessionDescription(SessionDescription.Type.OFFER, offer.sdp))


    }

    /**
     * At most one timer runs: a second call while one is pending does nothing. After 30000 ms (30
     * s) it sets the state to OFFLINE, disconnects and leaves the foreground.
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
                // The task runs on the Timer thread and skips its work if the field was cleared in
                // the meantime.
                if (connectionTimer == null)
                    return

                Log.d(TAG, "Connection timeout has expired, dropping the connection")
                updateState(ConnectionStateEnum.OFFLINE)
                disconnect()
                stopForeground(true)
                // The field is cleared so a later call can start a new timeout.
                connectionTimer = null
            }
        }, 30000)

    }

    private var connectionTimer: Timer? = null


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
        // The field is cleared even if cancel() throws, so startConnectionTimeout can arm a new
        // timer.
        connectionTimer = null
    }

    fun startForeground()
    {

        val intent = Intent(applicationContext, WebClientActivity::class.java)


        val builder: NotificationCompat.Builder

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            val mNotificationManager = applicationContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

            // The channel is created only when missing, at minimum importance and with no sound,
            // lights or vibration.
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
            // Before Android O the channel id is ignored, so visibility is set through the
            // priority instead.
            builder = NotificationCompat.Builder(applicationContext, WEB_API_NOTIFICATION_CHANNEL_ID)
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

        startForeground(FOREGROUND_NOTIFICATION_ID, mNotification)
        // The flag lets onDataChannel call startForeground only once per service.
        foreground = true

    }


    /**
     * Channels are routed by label. Any other label is ignored.
     */
    override fun onDataChannel(dataChannel: DataChannel?)
    {
        if ("rpc_channel" == dataChannel?.label())
        {

            sessionHolder?.rpcChannel = dataChannel

            // The packet channel is created once and kept across peer connections.
            if (packetChannel == null)
                packetChannel = WebAPIPacketsChannel()

            if (!foreground)
            {
                startForeground()
            }

            // Listeners are registered once for the life of the service, even if later connections
            // open new rpc channels.
            if (!listenersInitialized)
            {
                Log.i(TAG, "initializing listeners")

                initRosterListeners()
                initMediaListeners()
                initMessageListeners()
                initProfileListeners()
                initMUCListeners()


                listenersInitialized = true

            }

            sessionHolder?.rpcChannel?.registerObserver(object : DataChannel.Observer
            {
                override fun onMessage(buffer: DataChannel.Buffer?)
                {
                    try
                    {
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
                    // Text frames on the media channel are treated as RPC packets. Binary frames
                    // go to the media handler.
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


    internal lateinit var mConnection: ServiceConnection
    private var listenersInitialized = false


    private fun bindVegaService()
    {
        mConnection = object : ServiceConnection
        {

            override fun onServiceConnected(className: ComponentName, iBinder: IBinder)
            {
                navigatorApi = VegaService.LocalBinder.getInstance(iBinder).getVegaService()

                // On hangup the peer connection is disposed and media is released. Exceptions
                // during this teardown are dropped.
                navigatorApi?.setCallingEventListener(object : VegaNavigatorApi.CallingEventListener
                {
                    override fun onHangup()
                    {
                        Log.d(TAG, "onHangup")
                        try
                        {
                            sessionHolder?.peerConnection?.dispose()
                            mediaChannel.destroy()
                        }
                        catch (e: Exception)
                        {

                        }
                    }

                    override fun onAnswer()
                    {
                        Log.d(TAG, "onAnswer")
                    }

                })
            }


            override fun onServiceDisconnected(arg0: ComponentName)
            {
                Log.d(TAG, "disconnected from vega service")
            }

        }

        // BIND_AUTO_CREATE starts the Vega service if it is not already running.
        bindService(Intent(this, VegaService::class.java), mConnection, Context.BIND_AUTO_CREATE)
    }

}
