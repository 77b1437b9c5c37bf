/*
 * Runs group audio and video calls as an Android service that joins XMPP Jingle signalling to a
 * Janus videoroom server. An outgoing call creates a private room with a random pin and admin
 * secret, joins it as publisher and pushes encrypted call notices to the invitees. An invitee
 * replies with a ringing stanza; an owner then sends it an encrypted session-initiate with the
 * room details, which the invitee decrypts to join. Each remote publisher feed gets its own
 * listener plugin, whose stream is put on a participant holder in a static state model that the UI
 * reads. Call state is mirrored into an application-wide lock keyed by a session id. Teardown
 * normally runs through leaveRoom and ends in onRoomLeft and disconnect, either on a Janus
 * response or after a five-second fallback timer.
 */
package com.quarano.vega.groupcalls.janus;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.util.Log;

import com.quarano.vega.BuildConfig;
import com.quarano.vega.R;
import com.quarano.vega.VegaApplication;
import com.quarano.vega.VegaService;
import com.quarano.vega.calls.CallServiceImpl;
import com.quarano.vega.calls.CallStateEnum;
import com.quarano.vega.calls.CallStateLock;
import com.quarano.vega.calls.CallTypeEnum;
import com.quarano.vega.calls.HangupParameters;
import com.quarano.vega.calls.controls.AudioFocusHelperCallback;
import com.quarano.vega.calls.controls.CallAudioFocusHelper;
import com.quarano.vega.db.model.CallHistoryEntry;
import com.quarano.vega.exceptions.KeyMissingException;
import com.quarano.vega.groupcalls.CallPushPayload;
import com.quarano.vega.groupcalls.GroupCallService;
import com.quarano.vega.groupcalls.GroupCallStateModel;
import com.quarano.vega.groupcalls.VideoRoomParticipantHolder;
import com.quarano.vega.utils.json.JsonUtils;
import com.quarano.vega.utils.rx.Supplier;
import com.quarano.vega.videoroom.videoroom.ErrorCallbacks;
import com.quarano.vega.xmpp.calls.VegaCallIq;

import computician.janusclientapi.AbstractPluginHandleSendMessageCallbacks;
import computician.janusclientapi.DummyPluginHandleSendMessageCallbacks;
import computician.janusclientapi.IJanusGatewayCallbacks;
import computician.janusclientapi.IJanusPluginCallbacks;
import computician.janusclientapi.IPluginHandleWebRTCCallbacks;
import computician.janusclientapi.JanusMediaConstraints;
import computician.janusclientapi.JanusPluginHandle;
import computician.janusclientapi.JanusServer;
import computician.janusclientapi.JanusSupportedPluginPackages;
import computician.janusclientapi.PluginHandleWebRTCCallbacks;
import computician.janusclientapi.webrtc.IceConnectionChangeListener;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import net.java.dalvinix.communicator.impl.protocol.jabber.extensions.jingle.JingleAction;
import net.java.dalvinix.communicator.impl.protocol.jabber.extensions.jingle.JingleIQ;
import net.java.dalvinix.communicator.impl.protocol.jabber.extensions.jingle.ParticipantExtension;
import net.java.dalvinix.communicator.impl.protocol.jabber.extensions.jingle.RawSessionDetailsExtension;
import net.java.dalvinix.communicator.impl.protocol.jabber.extensions.jingle.Reason;
import net.java.dalvinix.communicator.impl.protocol.jabber.extensions.jingle.ReasonPacketExtension;
import net.java.dalvinix.communicator.impl.protocol.jabber.extensions.jingle.SessionContentInfoType;
import net.java.dalvinix.communicator.impl.protocol.jabber.extensions.jingle.SessionInfoPacketExtension;
import net.java.dalvinix.communicator.impl.protocol.jabber.extensions.jingle.SessionInfoType;
import net.java.dalvinix.communicator.impl.protocol.jabber.extensions.jingle.VegaSessionInfoPacketExtension;

import org.jivesoftware.smack.AbstractXMPPConnection;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.iqrequest.AbstractIqRequestHandler;
import org.jivesoftware.smack.iqrequest.IQRequestHandler;
import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.packet.IQ;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jxmpp.jid.EntityBareJid;
import org.jxmpp.jid.EntityFullJid;
import org.jxmpp.jid.EntityJid;
import org.jxmpp.jid.impl.JidCreate;
import org.jxmpp.stringprep.XmppStringprepException;
import org.webrtc.EglBase;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;

import rx.Observer;
import rx.Subscription;
import rx.functions.Action0;

/**
 * Bound clients reach this instance through Binder.getService and call its public methods. Started
 * intents drive incoming call notices, external hangups, notification hangups and outgoing call
 * setup in onStartCommand.
 */
public class VideoRoomService extends Service implements GroupCallService {

    // STATIC VARIABLES --------------------------------------------------------------------------------------------------------------------------------------------

    public static final String TAG = "VideoRoomService";

    /**
     * Id of the notification channel that startForeground creates on first use on Android O and
     * later. Before O it is only passed to the builder.
     */
    public static final String VIDEO_ROOM_SERVICE_CHANNEL = "videoRoomChannel";

    /**
     * Delay in milliseconds before the destroy timer forces onRoomLeft. 5000 gives five seconds,
     * which is what the start log prints as CALL_TIMEOUT / 1000.
     */
    public static final int CALL_TIMEOUT = 5000;

    /**
     * Value of the "type" extra that makes onStartCommand create a new room from the
     * "participants" string list and the "video" flag of the intent.
     */
    public static final String PARAM_START_CALL_TYPE = "startCallType";

    /**
     * "type" value for a hangup delivered from outside. It expires the named session and leaves
     * the room without sending Jingle hangup stanzas or a missed-call message.
     */
    public static final String PARAM_HANGUP = "hangup";
    /**
     * "type" value carried by the hang-up action of the ongoing notification. Unlike PARAM_HANGUP
     * it sends hangup stanzas to the other participants.
     */
    public static final String PARAM_NOTIFICATION_HANGUP_TYPE = "HANGUP_NOTIFICATION";

    /**
     * Static, so it outlives any single service instance and is shared with every reader of
     * getGroupCallStateModel. It is reset when a call starts and destroyed in disconnect, so its
     * content always belongs to the current or last call.
     */
    private static GroupCallStateModel groupCallStateModel = new GroupCallStateModel();

    /**
     * Namespace of every Jingle IQ built here and of the participant extensions read from incoming
     * ones. The IQ handler below only receives set IQs with element "jingle" in this namespace.
     */
    public static final String JINGLE_NAMESPACE = "urn:xmpp:jingle:group:0";

    /**
     * Key of the videoroom plugin's event name in Janus messages, read by both the publisher and
     * the listener callbacks to pick a branch.
     */
    public static final String VIDEO_ROOM = "videoroom";
    /**
     * Key of the array of remote publishers in joined and event messages. Each entry's "id"
     * becomes a feed that gets its own listener plugin.
     */
    public static final String PUBLISHERS = "publishers";
    // BINDERS -----------------------------------------------------------------------------------------------------------------------------------------------------

    private final IBinder mBinder = new Binder();

    @Override
    public IBinder onBind(Intent intent) {
        // The same binder is returned to every client; it only exposes this instance.
        return mBinder;
    }

    public class Binder extends android.os.Binder {

        public VideoRoomService getService() {
            return VideoRoomService.this;
        }
    }

    static {
        // Runs once when the class loads, so the shared model starts clean before any instance
        // exists.
        groupCallStateModel.reset();
    }

    // COMMON VARIABLES --------------------------------------------------------------------------------------------------------------------------------------------

    // The Janus WebRTC gateway server.
    private JanusServer janusServer;

    // Plugin handle for the publisher.
    private JanusPluginHandle janusPluginHandle = null;

    // Hash table retrieving the feeds already under listening.
    private HashMap<BigInteger, ListenerAttachCallbacks> remoteListeners = new HashMap<>();

    // If true new room needs to be created, otherwise an exisiting one needs to be joined.
    private boolean shouldCreateNewRoom = false;

    // Video room publisher plugin callbacks.
    private JanusPublisherPluginCallbacks publisherCallbacks;

    // Id of the assigned room. Null if not in a room.
    private Long roomid;

    // Private room pin set on creation.
    private String roomPin = null;

    // Admin secret of the room.
    private String roomAdminSecret = null;
    /**
     * Decrypted room details from the first accepted session-initiate. Non-null marks that such a
     * stanza was already handled, so later ones are ignored, and answerCall refuses to run while
     * it is null. Cleared in disconnect.
     */
    private VideoRoomSessionDetailsPayload videoRoomSessionDetailsPayload;

    // Name of the room
    private String roomName;

    // If true room is used for video calls.
    private boolean roomVideo = false;

    // ID of the current user
    private String myJID;

    // Full JID of the current user
    private EntityFullJid myEntityFullJid;

    // Handler running the destroy timeout.
    private Handler timerTaskHandler;

    // Bound Vega service
    private VegaService vegaService;

    //Vega service connection
    private ServiceConnection vegaServiceConnection;

    // Start time of the call
    private long callStartTimestamp;

    // Call state lock
    private CallStateLock callStateLock;

    /**
     * Jingle session id shared by all stanzas and call pushes of the current call, and the key
     * under which the call state lock tracks it. Taken from the intent for received calls and
     * created lazily by updateCallState for outgoing ones; several handlers ignore stanzas with a
     * different SID.
     */
    private String lockSessionId;

    /**
     * Guards against registering the IQ handler twice on the authenticated connection. Both
     * registerIqListener and the authentication observer set it before registering.
     */
    private boolean userConnectionRequestRegistered;

    // Subscription to the authentication events of the connection factory
    private Subscription authSubscription;

    /**
     * Call log record saved by onRoomLeft. A new one is made per call by onStartCommand,
     * createNewRoom or onSessionInitStanza, and getOrCreateParticipantHolder adds each newly seen
     * participant to it.
     */
    private CallHistoryEntry callHistoryEntry = null;

    //    Callback to get errors on GUI
    private ErrorCallbacks errorCallbacks;

    //preferences
    private SharedPreferences sharedPreferences;

    // MEDIA PROCESSING ---------------------------------------------------------------------------------------------------------------------------------------------
    private AudioManager audioManager_;
    /**
     * Reacts to PHONE_STATE broadcasts by holding and resuming this call around a cellular call.
     * Registered in onCreate and unregistered in onDestroy.
     */
    private BroadcastReceiver phoneStateReceiver;
    /**
     * True between playRingtone and stopRingtone. It keeps playRingtone from starting twice and
     * lets the join and disconnect paths stop ringing only when it is on.
     */
    private boolean ringtonePlaying;
    private Ringtone ringtone;
    /**
     * Only set when the vibrate preference is on, so every vibration call first checks it for
     * null.
     */
    private Vibrator vibrator;
    /**
     * Requests audio focus for the voice call stream once the room is joined and abandons it in
     * disconnect. Its callback reports playing while the lock says a call is active.
     */
    private CallAudioFocusHelper callAudioFocusHelper;

    /**
     * Fallback for leaveRoom: if no Janus response has ended the call within CALL_TIMEOUT, this
     * runs on the timer thread and leaves with default hangup parameters. The null check skips the
     * run when stopDestroyTimerTask has already cleared the handler.
     */
    private Runnable timerTaskRunnable = new Runnable() {
        @Override
        public void run() {
            if (timerTaskHandler == null) {
                return;
            }
            Log.w(TAG, "Destroy attempt timed out. Stopping the service and killing the connection.");
            onRoomLeft(new HangupParameters());
        }
    };

    //    Packet handler for incoming IQ packets
    protected AbstractIqRequestHandler iqRequestHandler = new AbstractIqRequestHandler("jingle", JINGLE_NAMESPACE, IQ.Type.set, IQRequestHandler.Mode.async) {
        // Dispatches incoming Jingle set IQs by action and always answers. A result IQ echoing
        // action and SID is returned when handling finishes; an error IQ when anything throws,
        // including the cast when the stanza is not a JingleIQ. Smack runs it in async mode, so it
        // is off the main thread.
        @Override
        public IQ handleIQRequest(IQ iqRequest) {
            try {
                JingleIQ jiq = (JingleIQ) iqRequest;

                // Session-initiate, content-remove and content-add are passed on without a SID
                // check here; the content handlers check the SID themselves, while
                // session-initiate is judged by the call state lock.
                if (jiq.getAction() == JingleAction.SESSION_INITIATE) {
                    onSessionInitStanza(jiq);
                } else if (jiq.getAction() == JingleAction.CONTENT_REMOVE) {
                    onContentRemoveReceived(jiq);
                } else if (jiq.getAction() == JingleAction.CONTENT_ADD) {
                    onContentAddReceived(jiq);
                } else if (jiq.getAction() == JingleAction.SESSION_TERMINATE) {
                    // A terminate for another session is only logged. For the current one the room
                    // is left silently: no hangup stanza, no missed-call message and no reason are
                    // sent back.
                    if (!jiq.getSID().equals(lockSessionId)) {
                        Log.w(TAG, "Session terminate for the wrong session received. Ignoring the item. Current session: " + lockSessionId);
                    } else {
                        leaveRoom(new HangupParameters()
                                .setSendHangupStanza(false)
                                .setSendMissedCallMessage(false)
                                .setHangupReason(null));
                    }
                } else if (jiq.getAction() == JingleAction.SESSION_INFO || jiq.getAction() == null) {
                    // A session-info IQ, or one with no action, may carry three independent
                    // things: a ringing ack, the sender's VegaSessionInfo extension with its audio
                    // and video state, and hold or unhold. Each is checked on its own, so one
                    // stanza can trigger several of them.
                    if (!jiq.getSID().equals(lockSessionId)) {
                        Log.w(TAG, "Stanza for the wrong session received. Ignoring the item. Current session: " + lockSessionId);
                    } else {
                        if (jiq.getSessionInfo() != null) {
                            if (jiq.getSessionInfo().getType().equals(SessionInfoType.ringing)) {
                                onRingingCallAckReceived(jiq);
                            }
                        }
                        if (jiq.getVegaSessionInfo() != null) {
                            updateRemoteDetails(jiq);
                        }

                        // A hold marks the sender's holder as on hold and posts it, with a 100 ms
                        // vibration as a cue when vibration is enabled.
                        if (jiq.getSessionInfo() != null && jiq.getSessionInfo().getType() == SessionInfoType.hold) {
                            VideoRoomParticipantHolder holder = getParticipantHolder(jiq.getFrom().asEntityJidIfPossible());
                            if (holder != null) {
                                holder.onHold = true;
                            }
                            groupCallStateModel.postParticipant(holder);
                            if (vibrator != null) {
                                vibrator.vibrate(100);
                            }
                        }

                        // Unhold and active both clear the hold flag, so an answering participant,
                        // which sends active, also clears any earlier hold shown for it.
                        if (jiq.getSessionInfo() != null && (jiq.getSessionInfo().getType() == SessionInfoType.unhold || jiq.getSessionInfo().getType() == SessionInfoType.active)) {
                            VideoRoomParticipantHolder holder = getParticipantHolder(jiq.getFrom().asEntityJidIfPossible());
                            if (holder != null) {
                                holder.onHold = false;
                            }
                            groupCallStateModel.postParticipant(holder);
                            if (vibrator != null) {
                                vibrator.vibrate(100);
                            }
                        }
                    }
                }
                // The reply is built from the request, swaps from and to, and keeps the stanza id
                // so the sender can match it to its request.
                JingleIQ result = new JingleIQ(iqRequest);
                result.setFrom(iqRequest.getTo());
                result.setType(IQ.Type.result);
                result.setTo(iqRequest.getFrom());
                result.setStanzaId(iqRequest.getStanzaId());
                result.setAction(jiq.getAction());
                result.setSID(jiq.getSID());
                com.quarano.vega.utils.logging.Log.i(TAG, "handleIQRequest " + iqRequest.toString());
                return result;
            } catch (Exception e) {
                com.quarano.vega.utils.logging.Log.e(TAG, e.getMessage() + " " + iqRequest.toString());
                com.quarano.vega.utils.logging.Log.e(TAG, e.getMessage(), e);
                // Error replies carry neither action nor SID.
                JingleIQ result = new JingleIQ(iqRequest);
                result.setFrom(iqRequest.getTo());
                result.setType(IQ.Type.error);
                result.setTo(iqRequest.getFrom());
                result.setStanzaId(iqRequest.getStanzaId());
                return result;
            }
        }
    };

    // METHODS -----------------------------------------------------------------------------------------------------------------------------------------------------

    @Override
    public void onCreate() {
        super.onCreate();

        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        // The gateway callbacks attach the publisher plugin once the server connects; the
        // connection itself is only opened later by createNewRoom or joinRoom.
        janusServer = new JanusServer(new JanusGlobalCallbacks());

        audioManager_ = (AudioManager) getSystemService(AUDIO_SERVICE);
        // Only the stream type and the playing state matter to the helper here; the play, stop,
        // pause and volume hooks do nothing.
        callAudioFocusHelper = new CallAudioFocusHelper(getApplicationContext(), audioManager_, new AudioFocusHelperCallback() {
            @Override
            public void onPlay() {

            }

            @Override
            public void onStop() {

            }

            @Override
            public void onPause() {

            }

            @Override
            public void setVolume(float i) {

            }

            @Override
            public int getStreamType() {
                return AudioManager.STREAM_VOICE_CALL;
            }

            @Override
            public boolean isPlaying() {
                return callStateLock.isInCall();
            }
        });

        // Lock taken from the application object, so its state is shared with anything else that
        // uses it. updateState returns false when it rejects a change, and the callers here check
        // that before going on.
        callStateLock = ((VegaApplication) getApplication()).getCallStateLock();

        Uri ringtone1;
        try {
            // The preference key doubles as the default value, so an unset preference selects the
            // system default ringtone. Any exception while reading or parsing also falls back to
            // the default.
            String ringtoneString = sharedPreferences.getString("pref_phone_calls_ringtone", "pref_phone_calls_ringtone");
            if ("pref_phone_calls_ringtone".equals(ringtoneString)) {
                ringtone1 = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
            } else {
                ringtone1 = Uri.parse(ringtoneString);
            }
        } catch (Exception e) {
            ringtone1 = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
        }
        // Resolved once per service instance; a changed ringtone preference is picked up only by
        // the next onCreate.
        ringtone = RingtoneManager.getRingtone(getApplicationContext(), ringtone1);

        // Vibration defaults to on; when it is off the vibrator stays null and every vibration is
        // skipped.
        boolean enableVibrate = sharedPreferences.getBoolean("pref_phone_calls_vibrate", true);
        if (enableVibrate) {
            vibrator = (Vibrator) getApplicationContext().getSystemService(Context.VIBRATOR_SERVICE);
        }

        IntentFilter filter = new IntentFilter();
        filter.addAction("android.intent.action.PHONE_STATE");
        // The saved states live on the receiver object, so the IDLE branch can restore exactly
        // what the OFFHOOK branch turned off.
        phoneStateReceiver = new BroadcastReceiver() {
            public Boolean audioStateBeforeCall;
            public Boolean videoStateBeforeCall;

            public void onReceive(Context context, Intent intent) {
                TelephonyManager telMgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                // Reads the current telephony state rather than the intent extras. RINGING is only
                // logged, so the group call keeps running until the phone call is actually taken.
                switch (telMgr.getCallState()) {
                    case TelephonyManager.CALL_STATE_RINGING:
                        com.quarano.vega.utils.logging.Log.d(TAG, "RINGING");
                        break;
                    case TelephonyManager.CALL_STATE_OFFHOOK:
                        try {
                            if (callStateLock.isInCall()) {
                                com.quarano.vega.utils.logging.Log.i(TAG, "Incoming phone call received, pausing the current call.");
                                // Example: with audio on and video off when the phone goes
                                // off-hook, only the microphone is muted, then a hold session-info
                                // goes to every other participant known by full JID.
                                audioStateBeforeCall = groupCallStateModel.getAudioOn().getValue();
                                videoStateBeforeCall = groupCallStateModel.getVideoEnabled().getValue();
                                if (audioStateBeforeCall) {
                                    toggleAudio(false);
                                }
                                if (videoStateBeforeCall) {
                                    toggleVideo(false);
                                }
                                sendSessionInfoJingle(SessionInfoType.hold, null);
                            }
                        } catch (Exception e) {
                            com.quarano.vega.utils.logging.Log.e(TAG, e.getMessage(), e);
                        }
                        break;
                    case TelephonyManager.CALL_STATE_IDLE:
                        try {
                            if (callStateLock.isInCall()) {
                                // Both saved values are applied as they stand. toggleVideo only
                                // flips when the wanted state differs from the capture state, so
                                // video that was off before stays off.
                                toggleAudio(audioStateBeforeCall);
                                toggleVideo(videoStateBeforeCall);
                                sendSessionInfoJingle(SessionInfoType.unhold, null);
                            }
                        } catch (Exception e) {
                            com.quarano.vega.utils.logging.Log.e(TAG, e.getMessage(), e);
                        }
                        break;
                }
            }
        };
        // Delivery of PHONE_STATE broadcasts depends on the app holding the phone-state
        // permission; without it the receiver simply never fires.
        registerReceiver(phoneStateReceiver, filter);

    }

    @Override
    public CallAudioFocusHelper getCallsAudioHelper() {
        return callAudioFocusHelper;
    }

    /**
     * Sends an out-of-band call notice: session id, caller full JID, video flag and call type as
     * JSON, encrypted for the recipient by publicEncryptData, Base64 encoded without line breaks
     * and carried in a push IQ. Any failure is logged and rethrown as RuntimeException, so callers
     * see it.
     */
    public void sendCallPush(final String to) {
        Log.i(TAG, "Sending new call push to " + to);

        VegaCallIq callPush = new VegaCallIq("vega:iq:push");
        callPush.setJid(to);
        callPush.setTypeAttribute("SVEGACall");

        final CallPushPayload payload = new CallPushPayload();
        payload.sessionId = this.lockSessionId;
        // Requires myEntityFullJid, which registerIqListener sets once the authenticated
        // connection is open.
        payload.caller = this.myEntityFullJid.toString();
        payload.video = this.roomVideo;
        payload.type = CallTypeEnum.JANUS_GROUP.getValue();

        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // The supplier builds a fresh stream over the JSON bytes each time it is asked, so the
            // encryptor reads the full plaintext from the start.
            vegaService.getMessengerService().publicEncryptData(to, new Supplier<InputStream>() {
                @Override
                public InputStream get() {
                    return new ByteArrayInputStream(JsonUtils.gson.toJson(payload).getBytes());
                }
            }, out, null);
            callPush.setPayload(Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP));
            callPush.setType(IQ.Type.set);

            vegaService.getConnectionFactory().getOrOpenAuthenticatedConnection().sendStanza(callPush);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Same envelope as sendCallPush, but with the hangup type and only the session id and call
     * type in the payload. Callers here pass the recipient's bare JID.
     */
    public void sendCallHangupPush(String to) {
        Log.i(TAG, "Sending Hangup call push");

        VegaCallIq callPush = new VegaCallIq("vega:iq:push");
        callPush.setJid(to);
        callPush.setTypeAttribute("SVEGAHangupCall");

        final CallPushPayload payload = new CallPushPayload();
        payload.sessionId = this.lockSessionId;
        payload.type = CallTypeEnum.JANUS_GROUP.getValue();

        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            vegaService.getMessengerService().publicEncryptData(to, new Supplier<InputStream>() {
                @Override
                public InputStream get() {
                    return new ByteArrayInputStream(JsonUtils.gson.toJson(payload).getBytes());
                }
            }, out, null);
            callPush.setPayload(Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP));
            callPush.setType(IQ.Type.set);

            vegaService.getConnectionFactory().getOrOpenAuthenticatedConnection().sendStanza(callPush);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Tells the caller that this device is ringing. On the caller's side handleIQRequest routes it
     * to onRingingCallAckReceived, which answers with the encrypted room details when the caller
     * is an owner.
     */
    protected void sendRingingStanza(AbstractXMPPConnection connection, String callFrom) throws SmackException.NotConnectedException, InterruptedException {
        JingleIQ jiq = new JingleIQ("jingle", JINGLE_NAMESPACE);
        jiq.setAction(JingleAction.SESSION_INFO);
        jiq.setSessionInfo(new SessionInfoPacketExtension(SessionInfoType.ringing));
        jiq.setType(IQ.Type.set);
        jiq.setTo(callFrom);
        jiq.setSID(lockSessionId);
        connection.sendStanza(jiq);
    }

    /**
     * Announces this user's departure with one content-remove per other participant known by full
     * JID; bare-JID entries and this user are skipped. Receivers use the reason in
     * onContentRemoveReceived to mark the sender DECLINED or HANGING_UP.
     */
    private void sendLeaveJingle(Reason reason) throws InterruptedException, XMPPException, SmackException, IOException {
        for (VideoRoomParticipantHolder holder : groupCallStateModel.getParticipantsMap().values()) {
            if (holder.jid.asEntityBareJid().toString().equals(myJID) || !holder.jid.isEntityFullJid()) {
                continue;
            }

            JingleIQ jiq = new JingleIQ("jingle", JINGLE_NAMESPACE);
            jiq.setAction(JingleAction.CONTENT_REMOVE);
            jiq.setType(IQ.Type.set);
            jiq.setTo(holder.jid);
            jiq.setSID(lockSessionId);
            jiq.setReason(new ReasonPacketExtension(reason, "", null));


            ParticipantExtension participant = new ParticipantExtension();
            // Receivers look up the departing holder by this JID.
            participant.setJid(myJID);
            jiq.addExtension(participant);

            vegaService.getConnectionFactory().getOrOpenAuthenticatedConnection().sendStanza(jiq);
        }
    }

    /**
     * Sends this device's audio and video state to every other full-JID participant, or only to
     * the one given. With a null type the kind follows the shared call state: RINGING gives
     * ringing, anything else active. A plain session-info element is added only for an explicit
     * type, so a mute toggle during IN_CALL sends only the VegaSessionInfo part and receivers just
     * refresh remote details.
     */
    private void sendSessionInfoJingle(SessionInfoType type, EntityJid to) throws InterruptedException, XMPPException, SmackException, IOException {
        SessionInfoType sessionInfoType = type;
        if (sessionInfoType == null) {
            if (groupCallStateModel.getCallState().getValue() == null) {
                sessionInfoType = SessionInfoType.active;
            } else {
                switch (groupCallStateModel.getCallState().getValue()) {
                    case RINGING:
                        sessionInfoType = SessionInfoType.ringing;
                        break;
                    case IN_CALL:
                        sessionInfoType = SessionInfoType.active;
                        break;
                    default:
                        sessionInfoType = SessionInfoType.active;
                }
            }
        }

        for (VideoRoomParticipantHolder holder : groupCallStateModel.getParticipantsMap().values()) {
            // && binds tighter than ||: a holder is skipped when a target was given and its bare
            // JID differs, when it is this user, or when only its bare JID is known.
            if (to != null && !to.asEntityBareJid().equals(holder.jid.asEntityBareJid()) || holder.jid.asEntityBareJid().toString().equals(myJID) || !holder.jid.isEntityFullJid()) {
                continue;
            }

            JingleIQ jiq = new JingleIQ("jingle", JINGLE_NAMESPACE);
            jiq.setAction(JingleAction.SESSION_INFO);
            jiq.setType(IQ.Type.set);


            VegaSessionInfoPacketExtension info;
            if (sessionInfoType != null) {
                info = new VegaSessionInfoPacketExtension(sessionInfoType);
            } else {
                info = new VegaSessionInfoPacketExtension(SessionInfoType.active);
            }

            // Audio is reported off whenever the system microphone is muted, whoever muted it.
            info.setSessionContentInfo("audio", audioManager_.isMicrophoneMute() ? SessionContentInfoType.off : SessionContentInfoType.ok);
            // Video is ok only in a video room whose publisher handle is capturing; audio rooms
            // always report off.
            info.setSessionContentInfo("video", roomVideo && janusPluginHandle != null && janusPluginHandle.isCaptureInProgress() ? SessionContentInfoType.ok : SessionContentInfoType.off);


            jiq.setVegaSessionInfo(info);
            jiq.setTo(holder.jid);
            jiq.setSID(lockSessionId);

            if (type != null) {
                SessionInfoPacketExtension sip = new SessionInfoPacketExtension(type);
                jiq.setSessionInfo(sip);
            }

            vegaService.getConnectionFactory().getOrOpenAuthenticatedConnection().sendStanza(jiq);
        }
    }

    /**
     * Routes started intents by their "type" extra. Every branch, including the early returns,
     * ends with Service's default start mode. A null intent leaves type null and only logs the
     * unknown-type error.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String type = null;
        if (intent != null) {
            type = intent.getStringExtra("type");
        }
        if ("SVEGACall".equals(type)) {
            final String sessionId = intent.getStringExtra("sessionId");
            final long sessionTimestamp = intent.getLongExtra("sessionTimestamp", System.currentTimeMillis());
            // restoreSession rejects notices for a session that already expired, for example after
            // a PARAM_HANGUP for it arrived first. The two in-call checks then refuse a second
            // call, one by the room state here and one by the shared lock.
            if (!callStateLock.restoreSession(sessionId, sessionTimestamp)) {
                Log.w(TAG, "Session has already been expired. Cancelling processing");
                return super.onStartCommand(intent, flags, startId);
            }
            if (isInCall()) {
                Log.w(TAG, "Already in call. Cancelling request");
                return super.onStartCommand(intent, flags, startId);
            }
            if (callStateLock.isInCall()) {
                Log.w(TAG, "Already in call. Cancelling request");
                return super.onStartCommand(intent, flags, startId);
            }
            // The shared model is wiped before the incoming flag is posted, so the UI does not
            // show participants of the previous call.
            groupCallStateModel.reset();

            groupCallStateModel.getIncomingCall().postValue(true);

            this.lockSessionId = sessionId;
            this.callHistoryEntry = new CallHistoryEntry();
            this.callHistoryEntry.setSessionId(sessionId);
            this.callHistoryEntry.setType(CallTypeEnum.JANUS_GROUP);
            this.callHistoryEntry.setTimestamp(new Date());
            this.callHistoryEntry.setDuration(0L);
            this.callHistoryEntry.setIncoming(true);
            this.callHistoryEntry.setAnswered(false);
            this.callHistoryEntry.setVideo(false);
            // The call is captured in DIALING before any network work, so the lock holds this
            // session while the connection is prepared.
            this.callStateLock.captureState(getApplicationContext(), CallTypeEnum.JANUS_GROUP, this.lockSessionId, CallStateEnum.DIALING, this.callHistoryEntry);

            // Runs once bound. When offline, an offline connection is opened and the IQ handler
            // registered before ringing, since the ringing stanza and the following
            // session-initiate need both; any failure there tears the call down through
            // disconnect.
            executeOnVegaService(new Action0() {
                @Override
                public void call() {
                    if (vegaService.getConnectionFactory().isAuthenticatedConnectionOpen()) {
                        try {
                            startRinging(intent);
                        } catch (Exception e) {
                            Log.e(TAG, e.getMessage(), e);
                        }
                    } else {
                        try {
                            vegaService.openOfflineConnection();
                            registerIqListener();
                            startRinging(intent);
                        } catch (Exception e) {
                            Log.e(TAG, e.getMessage(), e);
                            disconnect();
                        }
                    }
                }
            });
        } else if (PARAM_HANGUP.equals(type)) {
            // Expiring first also makes restoreSession refuse a call notice for this session that
            // arrives later.
            final String sessionId = intent.getStringExtra("sessionId");
            final long sessionTimestamp = intent.getLongExtra("sessionTimestamp", System.currentTimeMillis());
            callStateLock.expireSession(sessionId, sessionTimestamp);
            try {
                leaveRoom(new HangupParameters()
                        .setHangupReason(Reason.SUCCESS)
                        .setSendHangupStanza(false)
                        .setSendMissedCallMessage(false)
                        .setTransitionState(CallStateEnum.HANGING_UP));
            } catch (Exception e) {
                Log.e(TAG, e.getMessage(), e);
            }
            // stopSelf only ends the started state; the teardown that leaveRoom began still
            // completes through its Janus callbacks or the destroy timer.
            stopSelf();
        } else if (PARAM_NOTIFICATION_HANGUP_TYPE.equals(type)) {
            try {
                leaveRoom(new HangupParameters()
                        .setHangupReason(Reason.SUCCESS)
                        .setSendHangupStanza(true)
                        .setSendMissedCallMessage(false)
                        .setTransitionState(CallStateEnum.HANGING_UP));
            } catch (Exception e) {
                Log.e(TAG, e.getMessage(), e);
            }
            stopSelf();
        } else if (PARAM_START_CALL_TYPE.equals(type)) {
            // Outgoing call: the model is reset and the service moves to the foreground at once,
            // before binding, so it already runs as a foreground service while the room is
            // prepared.
            groupCallStateModel.reset();
            startForeground();
            final boolean video = intent.getBooleanExtra("video", true);
            final ArrayList<String> participants = intent.getStringArrayListExtra("participants");
            executeOnVegaService(new Action0() {
                @Override
                public void call() {
                    // The caller's own JID is added when missing; a list holding only the caller
                    // leaves nobody to call and the request is dropped. Example: a list with just
                    // the caller stays at size 1 and returns; a list with one other user grows to
                    // two and a room is created.
                    if (!participants.contains(vegaService.getCurrentUserJid())) {
                        participants.add(vegaService.getCurrentUserJid());
                    }
                    if (participants.size() == 1) {
                        return;
                    }
                    createNewRoom("", vegaService.getCurrentUserJid(), video, participants);
                    // The activity opens only after createNewRoom returns, so when it throws, for
                    // example because another conference is in progress, no activity is shown.
                    startActivity(new Intent(getApplicationContext(), VideoRoomActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                }
            });
        } else {
            Log.e(TAG, "Unknown Intent type received. Stopping the service. " + type);
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Moves the lock to RINGING. Only when the lock accepts does it reply ringing to the caller
     * named in the intent, go to the foreground, ring and open the activity; a rejected move
     * leaves the call silent.
     */
    private void startRinging(Intent intent) throws InterruptedException, XMPPException, SmackException, IOException {
        if (callStateLock.updateState(getApplicationContext(), CallTypeEnum.JANUS_GROUP, lockSessionId, CallStateEnum.RINGING, this.callHistoryEntry)) {
            sendRingingStanza(vegaService.getConnectionFactory().getOrOpenAuthenticatedConnection(), intent.getStringExtra("caller"));
            startForeground();
            playRingtone();

            Intent activityIntent = new Intent(getApplicationContext(), VideoRoomActivity.class);
            startActivity(activityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
    }

    /**
     * Runs the action with the messenger service bound. If it is not bound yet, binds, registers
     * the IQ handler, fills myJID, and runs the action on an AsyncTask background thread; if
     * already bound, runs it synchronously on the calling thread. Callers must not rely on either
     * thread.
     */
    private void executeOnVegaService(final Action0 action) {
        if (vegaService == null) {
            // Setup connection to VegaService
            vegaServiceConnection = new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
                    VegaService.Binder binder = (VegaService.Binder) iBinder;
                    vegaService = binder.getService();
                    registerIqListener();

                    if (myJID == null) {
                        myJID = vegaService.getCurrentUserJid();
                    }

                    // Kept off the main thread because the actions open connections and send
                    // stanzas, which Android does not allow there.
                    new AsyncTask<Void, Void, Void>() {
                        @Override
                        protected Void doInBackground(Void... voids) {
                            action.call();
                            return null;
                        }
                    }.execute();
                }

                @Override
                public void onServiceDisconnected(ComponentName componentName) {
                    // Unregisters the IQ handler when it was registered, then drops both
                    // references so the next executeOnVegaService binds again.
                    try {
                        if (userConnectionRequestRegistered) {
                            vegaService.getConnectionFactory().getOrOpenAuthenticatedConnection().unregisterIQRequestHandler(iqRequestHandler);
                        }
                    } catch (Exception e) {
                        Log.w(TAG, e.getMessage(), e);
                    }
                    vegaService = null;
                    vegaServiceConnection = null;
                }
            };

            bindService(new Intent(this, VegaService.class), vegaServiceConnection, Context.BIND_AUTO_CREATE);
        } else {
            action.call();
        }

    }

    /**
     * Registers the IQ handler at once when an authenticated connection is already open, and
     * subscribes to authentication events so it also gets registered after a later login. Each
     * call drops the previous subscription first, so only one observer is active.
     */
    private void registerIqListener() {
        try {
            if (vegaService.getConnectionFactory().isAuthenticatedConnectionOpen() && !userConnectionRequestRegistered) {
                userConnectionRequestRegistered = true;
                vegaService.getConnectionFactory().getOrOpenAuthenticatedConnection().registerIQRequestHandler(iqRequestHandler);
                // Records this device's full JID and moves this user's holder to it; sendCallPush
                // and the self-holder lookups rely on it.
                setMyEntityJid(vegaService.getConnectionFactory().getEntityFullJid());
            }
            if (authSubscription != null) {
                authSubscription.unsubscribe();
            }
            authSubscription = vegaService.getConnectionFactory().authenticationSubscription().subscribe(new Observer() {
                @Override
                public void onCompleted() {
                }

                @Override
                public void onError(Throwable e) {
                    com.quarano.vega.utils.logging.Log.e(TAG, e.getMessage(), e);
                }

                @Override
                public void onNext(Object connection) {
                    try {
                        setMyEntityJid(vegaService.getConnectionFactory().getEntityFullJid());
                        if (!userConnectionRequestRegistered) {
                            userConnectionRequestRegistered = true;
                            vegaService.getConnectionFactory().getOrOpenAuthenticatedConnection().registerIQRequestHandler(iqRequestHandler);
                            Log.wtf(TAG, "IQ request handler for online-login setup");
                        }
                    } catch (Exception e) {
                        com.quarano.vega.utils.logging.Log.e(VegaService.class.getSimpleName(), e.getMessage(), e);
                    }
                }
            });
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }
    }

    /**
     * Only the holder's jid changes; lookups still go by bare JID through getParticipantHolder.
     */
    private void setMyEntityJid(EntityFullJid entityFullJid) {
        this.myEntityFullJid = entityFullJid;
        VideoRoomParticipantHolder holder = getParticipantHolder(entityFullJid);
        if (holder != null) {
            holder.jid = this.myEntityFullJid;
        }
    }

    /**
     * Adds participants during a call. Each gets a holder, DIALING unless already known, and a
     * call push; those with a full JID also get a session-initiate with the room details, and the
     * existing participants learn of them through content-add. The first failure stops the rest
     * and is only logged.
     */
    public void addParticipants(ArrayList<String> jids) {
        try {
            List<VideoRoomParticipantHolder> added = new ArrayList<>();
            for (String item : jids) {
                EntityJid entityJid = JidCreate.from(item).asEntityJidIfPossible();
                VideoRoomParticipantHolder holder = getOrCreateParticipantHolder(entityJid);
                if (holder.callState == null) {
                    holder.callState = CallStateEnum.DIALING;
                }
                added.add(holder);
                groupCallStateModel.postParticipant(holder);
                callHistoryEntry.addParticipant(item);
            }
            for (VideoRoomParticipantHolder item : added) {
                sendCallPush(item.jid.toString());
                if (item.jid.isEntityFullJid()) {
                    sendSessionInit(item.jid.asEntityFullJidIfPossible());
                }
            }
            sendAddParticipantStanza(added);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }
    }

    /**
     * Sends one content-add per existing full-JID participant other than this user, listing all
     * new participants. A holder that is itself one of the new participants gets nothing: the
     * labelled continue moves on to the next holder before sending. Send failures go to the error
     * callbacks and do not stop the loop.
     */
    private void sendAddParticipantStanza(List<VideoRoomParticipantHolder> participants) {
        Log.d(TAG, "Sending content-add stanza to add new participant");
        // Label used by continue holders below, so the inner loop can abandon the current holder
        // without sending its stanza.
        holders:
        for (VideoRoomParticipantHolder holder : groupCallStateModel.getParticipantsMap().values()) {
            if (!holder.currentUser && holder.jid.isEntityFullJid()) {
                JingleIQ jiq = new JingleIQ("jingle", JINGLE_NAMESPACE);
                jiq.setType(IQ.Type.set);
                jiq.setAction(JingleAction.CONTENT_ADD);
                jiq.setTo(holder.jid);
                jiq.setSID(lockSessionId);
                for (VideoRoomParticipantHolder participant : participants) {
                    // New participants themselves get no content-add stanza
                    if (participant.jid.asEntityBareJid().equals(holder.jid.asEntityBareJid())) {
                        continue holders;
                    }
                    ParticipantExtension participantExtension = new ParticipantExtension();
                    participantExtension.setJid(participant.jid.toString());
                    jiq.addExtension(participantExtension);
                }
                try {
                    vegaService.getConnectionFactory().getOrOpenAuthenticatedConnection().sendStanza(jiq);
                } catch (Exception e) {
                    Log.e(TAG, e.getMessage(), e);
                    if (errorCallbacks != null) {
                        errorCallbacks.genericError(e);
                    }
                }
            }
        }
    }

    /**
     * Creates a new room with a random pin and admin secret, registers the current user and the
     * given participants and connects to the Janus server. If the server is already connected,
     * the room is created right away.
     *
     * @param name  name of the room
     * @param video true if the video of the user needs to be broadcasted from the start.
     */
    public void createNewRoom(String name, String myJID, boolean video, List<String> participants) {
        // A fresh log entry per room: outgoing, and counted as answered from the start.
        this.callHistoryEntry = new CallHistoryEntry();
        this.callHistoryEntry.setVideo(video);
        this.callHistoryEntry.setAnswered(true);
        this.callHistoryEntry.setIncoming(false);
        this.callHistoryEntry.setTimestamp(new Date());
        this.callHistoryEntry.setParticipants(participants);
        // The caller's call duration in onRoomLeft is measured from here.
        this.callStartTimestamp = System.currentTimeMillis();

        groupCallStateModel.getIncomingCall().postValue(false);
        groupCallStateModel.getAudioOn().postValue(true);
        groupCallStateModel.getVideoEnabled().postValue(video);
        groupCallStateModel.setMyVideoValue(video);
        groupCallStateModel.getInActiveCall().postValue(true);

        this.roomVideo = video;
        this.myJID = myJID;

        // roomid is set only once a room exists or is being joined, and cleared in disconnect, so
        // this refuses a second room while one is active.
        if (this.roomid != null) {
            throw new RuntimeException("Other conference is in progress.");
        }

        // Two independent random UUIDs. The admin secret lets this device destroy the room later;
        // the pin is needed by every join and reaches invitees inside the encrypted session
        // details.
        roomAdminSecret = UUID.randomUUID().toString();
        roomPin = UUID.randomUUID().toString();
        roomName = name;
        shouldCreateNewRoom = true;

        // Also creates the Jingle session id if none exists yet.
        updateCallState(CallStateEnum.DIALING);

        // Register the current user and the invited participants
        try {
            // The holder's jid is this device's full JID when login already provided it, otherwise
            // the bare JID.
            VideoRoomParticipantHolder holder = getOrCreateParticipantHolder(myEntityFullJid != null ? myEntityFullJid : JidCreate.entityBareFrom(myJID));
            holder.currentUser = true;
            holder.callState = CallStateEnum.DIALING;
            groupCallStateModel.postParticipant(holder);
            for (String jid : participants) {
                // Invitees start with bare JIDs; their full JIDs are learned later from their
                // ringing ack or their session info.
                holder = getOrCreateParticipantHolder(JidCreate.entityBareFrom(jid));
                if (holder.callState == null) {
                    holder.callState = CallStateEnum.DIALING;
                }
                groupCallStateModel.postParticipant(holder);
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }

        // Without a connection, room creation continues asynchronously: connect, then
        // JanusGlobalCallbacks.onSuccess attaches the publisher, whose success callback calls
        // createRoom because shouldCreateNewRoom is set.
        if (!janusServer.isConnected()) {
            janusServer.initializeMediaContext(getApplicationContext());
            janusServer.connect();
        } else {
            publisherCallbacks.createRoom();
        }
    }

    /**
     * Pushes a state to the lock and to the UI model. The UI value is posted even when the lock
     * rejects the change, which is only logged with a stack trace.
     */
    private void updateCallState(CallStateEnum cse) {
        if (lockSessionId == null) {
            lockSessionId = UUID.randomUUID().toString();
        }
        if (!callStateLock.updateState(getApplicationContext(), CallTypeEnum.JANUS_GROUP, lockSessionId, cse, this.callHistoryEntry)) {
            Log.w(TAG, "Failed to update call state to " + lockSessionId + cse, new Exception());
        }
        groupCallStateModel.getCallState().postValue(cse);
    }

    /**
     * True from a room join request or room creation until disconnect clears roomid.
     */
    public boolean isInCall() {
        return roomid != null;
    }

    /**
     * Owners are those holding the admin secret: the creator, and also any invitee that answered,
     * because answerCall copies it from the session details.
     */
    public boolean isOwner() {
        return roomAdminSecret != null;
    }

    /**
     * Null until the publisher plugin is attached.
     */
    public EglBase getEglBase() {
        if (janusPluginHandle == null) {
            return null;
        } else {
            return janusPluginHandle.getEglBase();
        }
    }

    public void muteRingtone() {
        stopRingtone();
    }

    /**
     * Declining sends content-remove with reason DECLINE to all full-JID participants, so they
     * mark this user DECLINED.
     */
    public void rejectCall() {
        try {
            leaveRoom(new HangupParameters()
                    .setSendHangupStanza(true)
                    .setHangupReason(Reason.DECLINE));
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }
    }

    /**
     * Answers using the details from the session-initiate and throws NullPointerException when
     * none was received. Stops without joining when the lock refuses ANSWERING. After starting the
     * join it sends active session info to everyone, which also clears any hold shown for this
     * user on their side.
     */
    public void answerCall() {
        if (videoRoomSessionDetailsPayload == null) {
            throw new NullPointerException();
        }
        if (!callStateLock.updateState(getApplicationContext(), CallTypeEnum.JANUS_GROUP, lockSessionId, CallStateEnum.ANSWERING, this.callHistoryEntry)) {
            Log.e(TAG, "Failed to update state");
            return;
        }

        this.callHistoryEntry.setAnswered(true);
        this.callHistoryEntry.setVideo(videoRoomSessionDetailsPayload.video);
        this.callStartTimestamp = System.currentTimeMillis();

        groupCallStateModel.getAudioOn().postValue(true);
        groupCallStateModel.getVideoEnabled().postValue(videoRoomSessionDetailsPayload.video);
        groupCallStateModel.setMyVideoValue(videoRoomSessionDetailsPayload.video);
        groupCallStateModel.getInActiveCall().postValue(true);

        // Taking the admin secret makes this device an owner too, so it sends session-initiate to
        // participants that ring it and can destroy the room.
        roomAdminSecret = videoRoomSessionDetailsPayload.roomAdminSecret;
        // This user's JID becomes the Janus display name; listeners on other devices parse it back
        // into a JID to match streams to participants.
        joinRoom(videoRoomSessionDetailsPayload.roomId, videoRoomSessionDetailsPayload.roomPin, vegaService.getCurrentUserJid(), videoRoomSessionDetailsPayload.video);
        try {
            sendSessionInfoJingle(SessionInfoType.active, null);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }
    }

    /**
     * Joins an existing room with the given pin. Connects to the Janus server first if needed,
     * otherwise sends the join request right away.
     *
     * @param roomid the ID of the other conference
     * @param video  true if the video of the user needs to be broadcasted from the start.
     */
    public void joinRoom(Long roomid, String pin, String name, boolean video) {
        this.roomVideo = video;
        // roomid is set before Janus confirms the join, so isInCall is true from here on.
        this.roomid = roomid;
        this.roomPin = pin;
        this.myJID = name;
        shouldCreateNewRoom = false;

        if (ringtonePlaying) {
            stopRingtone();
        }

        updateCallState(CallStateEnum.ANSWERING);

        // Join the room as a publisher
        if (!janusServer.isConnected()) {
            janusServer.initializeMediaContext(getApplicationContext());
            janusServer.connect();
        } else {
            // Reached only when the server is already connected and the publisher attached;
            // otherwise the publisher's success callback sends the join with myJID once attached.
            publisherCallbacks.joinRoom(name);
        }
    }

    /**
     * For each other participant: a hangup push to the bare JID, plus a session-terminate to those
     * known by full JID. Receivers whose SID matches leave silently.
     */
    private void sendSessionTerminate() {
        for (VideoRoomParticipantHolder holder : groupCallStateModel.getParticipantsMap().values()) {
            if (holder.currentUser) {
                continue;
            }
            sendCallHangupPush(holder.jid.asEntityBareJidString());
            if (!holder.jid.isEntityFullJid()) {
                continue;
            }
            sendSessionTerminate(holder);
        }
    }

    /**
     * The reason is SUCCESS whatever ended the call; a send failure goes to the error callbacks.
     */
    private void sendSessionTerminate(VideoRoomParticipantHolder participant) {
        JingleIQ jiq = new JingleIQ("jingle", JINGLE_NAMESPACE);
        jiq.setType(IQ.Type.set);
        jiq.setAction(JingleAction.SESSION_TERMINATE);
        jiq.setTo(participant.jid);
        jiq.setSID(lockSessionId);
        jiq.setReason(new ReasonPacketExtension(Reason.SUCCESS, "", null));

        try {
            vegaService.getConnectionFactory().getOrOpenAuthenticatedConnection().sendStanza(jiq);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
            if (errorCallbacks != null) {
                errorCallbacks.genericError(e);
            }
        }
    }

    /**
     * Removes one participant: hangup push, session-terminate when its full JID is known, removal
     * from the model and content-remove to the rest. If only this user is left afterwards, the
     * whole room is left.
     */
    public void kickParticipant(VideoRoomParticipantHolder holder, boolean shouldBlock) {
        sendCallHangupPush(holder.jid.asEntityBareJid().toString());
        if (holder.jid.isEntityFullJid()) {
            sendSessionTerminate(holder);
        }
        groupCallStateModel.removeParticipant(holder.jid.asEntityBareJid());
        sendRemoveParticipantStanza(holder);
        // Size 1 means only this user's own holder remains.
        if (groupCallStateModel.getParticipantsMap().size() == 1) {
            leaveRoom(new HangupParameters()
                    .setHangupReason(Reason.SUCCESS)
                    .setSendHangupStanza(true));
        }
    }

    /**
     * Tells every remaining full-JID participant other than this user and the removed one that the
     * given participant left; send failures go to the error callbacks.
     */
    private void sendRemoveParticipantStanza(VideoRoomParticipantHolder holder) {
        Log.d(TAG, "Sending content-add stanza to add new participant");

        for (VideoRoomParticipantHolder h : groupCallStateModel.getParticipantsMap().values()) {
            if (!h.currentUser && h.jid.isEntityFullJid()) {
                JingleIQ jiq = new JingleIQ("jingle", JINGLE_NAMESPACE);
                jiq.setType(IQ.Type.set);
                jiq.setAction(JingleAction.CONTENT_REMOVE);
                jiq.setTo(h.jid);
                jiq.setSID(lockSessionId);
                if (holder.jid.asEntityBareJid().equals(h.jid.asEntityBareJid())) {
                    continue;
                }
                ParticipantExtension extension = new ParticipantExtension();
                extension.setJid(holder.jid.toString());
                jiq.addExtension(extension);
                try {
                    vegaService.getConnectionFactory().getOrOpenAuthenticatedConnection().sendStanza(jiq);
                } catch (Exception e) {
                    Log.e(TAG, e.getMessage(), e);
                    if (errorCallbacks != null) {
                        errorCallbacks.genericError(e);
                    }
                }
            }
        }
    }

    /**
     * Starts the CALL_TIMEOUT fallback on a new thread with its own Looper, which the Handler
     * needs. A second start while a timer exists is ignored.
     */
    private void startDestroyTimerTask() {
        if (timerTaskHandler != null) {
            com.quarano.vega.utils.logging.Log.i(TAG, "startTimerTask, timer already started. Aborting..");
            return;
        }
        com.quarano.vega.utils.logging.Log.i(TAG, "startTimerTask, starting a new timer of " + (CALL_TIMEOUT / 1000) + " seconds");

        new Thread(new Runnable() {
            public void run() {
                Looper.prepare();

                // The handler is assigned on the new thread, so a stopDestroyTimerTask that runs
                // right after the start may still see null.
                timerTaskHandler = new Handler();
                timerTaskHandler.postDelayed(timerTaskRunnable, CALL_TIMEOUT);

                Looper.loop();
            }
        }).start();
    }

    /**
     * Cancels the pending run and quits the timer thread's looper, which ends that thread.
     * onRoomLeft calls this first, so a finished leave is not repeated by the timer.
     */
    private void stopDestroyTimerTask() {
        if (timerTaskHandler != null) {
            timerTaskHandler.removeCallbacks(timerTaskRunnable);
            timerTaskHandler.getLooper().quit();
            timerTaskHandler = null;
        }
    }

    /**
     * Expires the current session and leaves the room, notifying the other participants.
     */
    public void leaveRoom() {
        // Expiring first makes restoreSession refuse late call notices for this session.
        callStateLock.expireSession(lockSessionId, System.currentTimeMillis());
        leaveRoom(new HangupParameters()
                .setHangupReason(Reason.SUCCESS)
                .setSendMissedCallMessage(true)
                .setSendHangupStanza(true));
    }

    /**
     * Leaves in one of two ways. With other participants still IN_CALL and more than two holders
     * (e.g. self plus two others, one in call: size 3, count 1) it sends a Janus leave so the room
     * lives on. Otherwise (e.g. self plus one other: size 2) it sends terminates and hangup pushes
     * if asked and destroys the room. Without a connected server both go straight to onRoomLeft.
     */
    public void leaveRoom(HangupParameters hangupParameters) {
        int connectedUsers = 0;
        for (VideoRoomParticipantHolder holder : groupCallStateModel.getParticipantsMap().values()) {
            if (holder.currentUser) {
                continue;
            }
            // Only IN_CALL counts; ringing or dialing participants do not keep the room alive.
            if (CallStateEnum.IN_CALL.equals(holder.callState)) {
                connectedUsers++;
            }
        }
        if (hangupParameters.isSendHangupStanza()) {
            try {
                // DECLINE is passed on as is; every other reason is sent as CANCEL.
                sendLeaveJingle(hangupParameters.getHangupReason() == Reason.DECLINE ? Reason.DECLINE : Reason.CANCEL);
            } catch (Exception e) {
                Log.e(TAG, e.getMessage(), e);
            }
        }
        // Started before the Janus request, so a missing response still ends the call after five
        // seconds. destroyRoom returns without calling back when this device holds no admin
        // secret, and then this timer finishes the call.
        startDestroyTimerTask();
        if (connectedUsers > 0 && groupCallStateModel.getParticipantsMap().values().size() > 2) {
            if (publisherCallbacks == null || janusServer == null || !janusServer.isConnected()) {
                onRoomLeft(hangupParameters);
            } else {
                publisherCallbacks.leaveRoom();
            }
        } else {
            if (hangupParameters.isSendHangupStanza()) {
                sendSessionTerminate();
            }
            if (publisherCallbacks == null || janusServer == null || !janusServer.isConnected()) {
                onRoomLeft(hangupParameters);
            } else {
                publisherCallbacks.destroyRoom();
            }
        }
    }

    /**
     * Applies a participant's VegaSessionInfo: stores its full JID on the holder, sets RINGING or
     * IN_CALL for ringing or active, keeps the state for other types, and records the audio and
     * video flags for the UI.
     */
    private void updateRemoteDetails(JingleIQ jiq) {
        VegaSessionInfoPacketExtension sessionInfo = jiq.getVegaSessionInfo();

        VideoRoomParticipantHolder holder = getOrCreateParticipantHolder(jiq.getFrom().asEntityBareJidIfPossible());
        holder.jid = jiq.getFrom().asEntityJidIfPossible();

        switch (sessionInfo.getType()) {
            case ringing:
                holder.callState = CallStateEnum.RINGING;
                break;
            case active:
                holder.callState = CallStateEnum.IN_CALL;
                break;
        }

        holder.sessionInfo.put("audio", sessionInfo.getSessionContentInfo("audio"));
        holder.sessionInfo.put("video", sessionInfo.getSessionContentInfo("video"));

        groupCallStateModel.postParticipant(holder);
    }

    /**
     * Handles a departure announcement: for each participant extension, marks the holder DECLINED
     * when the reason is DECLINE and HANGING_UP otherwise, then removes it. A JID with no holder
     * stops processing of any remaining extensions.
     */
    private void onContentRemoveReceived(JingleIQ jiq) {
        if (!jiq.getSID().equals(lockSessionId)) {
            Log.e(TAG, "Outdated session request received");
            return;
        }
        try {
            for (ExtensionElement item : jiq.getExtensions("participant", JINGLE_NAMESPACE)) {
                ParticipantExtension participantExtension = (ParticipantExtension) item;

                VideoRoomParticipantHolder holder = getParticipantHolder((EntityJid) JidCreate.from(participantExtension.getJid()).asEntityJidIfPossible());
                if (holder == null) {
                    Log.e(TAG, "Holder not found");
                    return;
                }
                holder.callState = jiq.getReason() != null && jiq.getReason().getReason() == Reason.DECLINE ? CallStateEnum.DECLINED : CallStateEnum.HANGING_UP;

                groupCallStateModel.removeParticipant(holder);
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
            if (errorCallbacks != null) {
                errorCallbacks.genericError(e);
            }
        }
    }

    /**
     * Adds the holders announced by a content-add, DIALING unless already known; an unparsable JID
     * skips only that entry.
     */
    private void onContentAddReceived(JingleIQ jiq) {
        if (!jiq.getSID().equals(lockSessionId)) {
            Log.e(TAG, "Outdated session request received");
            return;
        }

        for (ExtensionElement item : jiq.getExtensions("participant", JINGLE_NAMESPACE)) {
            ParticipantExtension participantExtension = (ParticipantExtension) item;
            VideoRoomParticipantHolder holder = null;
            try {
                holder = getOrCreateParticipantHolder((EntityJid) JidCreate.from(participantExtension.getJid()).asEntityJidIfPossible());
            } catch (XmppStringprepException e) {
                Log.e(TAG, e.getMessage(), e);
                continue;
            }
            if (holder.callState == null) {
                holder.callState = CallStateEnum.DIALING;
            }
            groupCallStateModel.postParticipant(holder);
        }
    }

    /**
     * Accepts the first session-initiate of a session the lock lets move to RINGING, decrypts its
     * room details and records the listed participants. When the lock refuses, a BUSY
     * content-remove goes to the participants already known here and nothing else happens. A
     * second session-initiate is ignored; decryption or parsing failures end in
     * onSecureCallFailed.
     */
    private void onSessionInitStanza(JingleIQ jiq) {
        CallHistoryEntry newLog = new CallHistoryEntry();
        newLog.setTimestamp(new Date());
        newLog.setDuration(0L);
        newLog.setIncoming(true);
        newLog.setAnswered(false);
        if (!callStateLock.updateState(getApplicationContext(), CallTypeEnum.JANUS_GROUP, jiq.getSID(), CallStateEnum.RINGING, newLog)) {
            Log.w(TAG, "SessionInit stanza for outdated session received.");
            try {
                sendLeaveJingle(Reason.BUSY);
            } catch (Exception e) {
                Log.e(TAG, e.getMessage(), e);
            }
            return;
        }

        Log.i(TAG, "onSessionInitStanza");
        if (videoRoomSessionDetailsPayload != null) {
            Log.i(TAG, "SessionInit stanza has already been received.");
            return;
        }
        // Keeps the log begun by onStartCommand when the call came as a push; newLog is used only
        // when this stanza arrived first.
        if (this.callHistoryEntry == null) {
            this.callHistoryEntry = newLog;
        }
        // Read the encrypted room details and the participant list
        try {
            // The extension is looked up by this exact namespace; decryption picks the key by the
            // sender's bare JID.
            RawSessionDetailsExtension raw = (RawSessionDetailsExtension) jiq.getExtension("urn:xmpp:jingle:apps:vega:raw-session:0");

            String decrypted = decryptCallData(raw.sessionDetails, jiq.getFrom().asEntityBareJidIfPossible());

            videoRoomSessionDetailsPayload = JsonUtils.gson.fromJson(decrypted, VideoRoomSessionDetailsPayload.class);
            roomVideo = videoRoomSessionDetailsPayload.video;
            roomName = videoRoomSessionDetailsPayload.name;

            this.callHistoryEntry.setVideo(roomVideo);

            for (ExtensionElement item : jiq.getExtensions("participant", JINGLE_NAMESPACE)) {
                ParticipantExtension participantExtension = (ParticipantExtension) item;

                EntityJid entityBareJid = (EntityJid) JidCreate.from(participantExtension.getJid());

                VideoRoomParticipantHolder holder = getOrCreateParticipantHolder(entityBareJid.asEntityBareJid());
                // Holders are found by bare JID but store the full JID given in the stanza, so
                // later stanzas reach the right device.
                holder.jid = entityBareJid;
                if (holder.callState == null) {
                    holder.callState = CallStateEnum.DIALING;
                }

                groupCallStateModel.postParticipant(holder);
            }


        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
            onSecureCallFailed(e);
        }
    }

    private String decryptCallData(String sessionDetails, EntityBareJid mentionedJid) {
        return decryptCallData(sessionDetails, mentionedJid, true);
    }

    /**
     * Decrypts with the sender's key. On a missing key whose type passes the "RSA" check, asks the
     * key manager for the sender's public key and retries once with tryToRequestKey false, so a
     * key that is still missing fails for good. Every failure calls onSecureCallFailed and returns
     * null.
     */
    private String decryptCallData(String sessionDetails, EntityBareJid mentionedJid, boolean tryToRequestKey) {
        try {
            return new String(vegaService.getMessengerService().decryptData(mentionedJid.toString(), sessionDetails));
        } catch (KeyMissingException e) {
            com.quarano.vega.utils.logging.Log.w(TAG, "Failed to decrypt call data ", e);
            if (!tryToRequestKey) {
                onSecureCallFailed(e);
                return null;
            }
            if (e.getKeyType() == "RSA") {
                try {
                    vegaService.getKeyManager().requestPublicRSAKey(mentionedJid.toString());
                    return decryptCallData(sessionDetails, mentionedJid, false);
                } catch (Exception e1) {
                    com.quarano.vega.utils.logging.Log.w(TAG, "Failed to decrypt call data ", e1);
                    onSecureCallFailed(e1);
                    return null;
                }
            } else {
                onSecureCallFailed(e);
                return null;
            }
        } catch (Exception e) {
            com.quarano.vega.utils.logging.Log.w(TAG, "Failed to decrypt call data ", e);
            onSecureCallFailed(e);
            return null;
        }
    }

    /**
     * Ends the call locally through disconnect without sending any stanza, then reports to the UI
     * through its dedicated callback.
     */
    private void onSecureCallFailed(Exception e) {
        Log.e(TAG, e.getMessage(), e);
        disconnect();
        if (errorCallbacks != null) {
            errorCallbacks.onSecureCallFailed(e);
        }
    }

    /**
     * Encrypts for the recipient's bare JID; on failure the call is torn down and null is
     * returned.
     */
    private String encryptCallData(String sessionDetails, EntityBareJid mentionedJid) {
        try {
            return vegaService.getMessengerService().encryptData(mentionedJid.toString(), sessionDetails.getBytes());
        } catch (Exception e) {
            com.quarano.vega.utils.logging.Log.e(TAG, e.getMessage(), e);
            onSecureCallFailed(e);
        }
        return null;
    }

    /**
     * A ringing ack from an invitee: stores its full JID and RINGING state and, when this device
     * is an owner, sends it the encrypted room details. It then replies with current session info
     * in every case, so the invitee learns this device's state.
     */
    private void onRingingCallAckReceived(JingleIQ jiq) {
        VideoRoomParticipantHolder holder = getOrCreateParticipantHolder(jiq.getFrom().asEntityJidIfPossible());
        holder.callState = CallStateEnum.RINGING;
        holder.jid = jiq.getFrom().asEntityJidIfPossible();

        groupCallStateModel.postParticipant(holder);

        if (isOwner()) {
            // Devices without the admin secret send no session-initiate here.
            sendSessionInit(jiq.getFrom().asEntityFullJidIfPossible());
        }

        try {
            sendSessionInfoJingle(null, jiq.getFrom().asEntityJidIfPossible());
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }
    }


    /**
     * Sends the room name, id, pin, admin secret and video flag as encrypted JSON, plus one
     * participant extension per holder, this user included, so the invitee can list everyone
     * before joining.
     */
    private void sendSessionInit(EntityFullJid entityFullJid) {
        Log.d(TAG, "Sending session-initiate stanza");
        JingleIQ jiq = new JingleIQ("jingle", JINGLE_NAMESPACE);
        jiq.setType(IQ.Type.set);
        jiq.setAction(JingleAction.SESSION_INITIATE);
        jiq.setTo(entityFullJid);
        jiq.setSID(lockSessionId);
        VideoRoomSessionDetailsPayload sessionDetailsPayload = new VideoRoomSessionDetailsPayload();
        sessionDetailsPayload.name = roomName;
        sessionDetailsPayload.roomId = roomid;
        sessionDetailsPayload.roomPin = roomPin;
        sessionDetailsPayload.roomAdminSecret = roomAdminSecret;
        sessionDetailsPayload.video = roomVideo;

        String encrypted = encryptCallData(JsonUtils.gson.toJson(sessionDetailsPayload), entityFullJid.asEntityBareJid());

        RawSessionDetailsExtension raw = new RawSessionDetailsExtension();
        raw.setSessionDetails(encrypted);

        jiq.addExtension(raw);

        for (VideoRoomParticipantHolder holder : groupCallStateModel.getParticipantsMap().values()) {
            ParticipantExtension participantExtension = new ParticipantExtension();
            participantExtension.setJid(holder.jid.toString());
            jiq.addExtension(participantExtension);
        }

        try {
            vegaService.getConnectionFactory().getOrOpenAuthenticatedConnection().sendStanza(jiq);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
            if (errorCallbacks != null) {
                errorCallbacks.genericError(e);
            }
        }
    }

    /**
     * Lookup only, by bare JID; unknown participants give null.
     */
    private VideoRoomParticipantHolder getParticipantHolder(EntityJid entity) {
        return groupCallStateModel.getParticipantsMap().get(entity.asEntityBareJid());
    }

    /**
     * Returns the known holder for the bare JID, or a new one carrying the given JID; a new holder
     * is not put into the map here, callers post it. Roster data is filled in once the messenger
     * service is bound, with a cached avatar when there is no persisted roster entry. A null JID
     * gives null.
     */
    private VideoRoomParticipantHolder getOrCreateParticipantHolder(EntityJid entity) {
        if (entity == null) {
            return null;
        }
        VideoRoomParticipantHolder holderEntry = groupCallStateModel.getParticipantsMap().get(entity.asEntityBareJid());
        if (holderEntry == null) {
            holderEntry = new VideoRoomParticipantHolder();
            holderEntry.jid = entity;
            if (callHistoryEntry != null) {
                callHistoryEntry.addParticipant(entity.asEntityBareJidString());
            }
        }
        if (holderEntry.rosterEntry == null) {
            if (vegaService != null) {
                holderEntry.rosterEntry = vegaService.getRosterRepository().getPersistedEntryByJid(entity.asEntityBareJidString());
                if (holderEntry.rosterEntry == null) {
                    holderEntry.rosterAvatarEntry = vegaService.getRosterRepository().getAvatarWithCache(entity.asEntityBareJidString());
                }
            }
        }
        return holderEntry;
    }

    /**
     * Last step of each Janus-driven leave: stops the fallback timer, publishes the hangup
     * parameters to the UI, moves to HANGING_UP, stores the call log with its duration and
     * disconnects.
     */
    protected void onRoomLeft(HangupParameters hangupParameters) {
        stopDestroyTimerTask();
        groupCallStateModel.getHangupParameters().postValue(hangupParameters);
        updateCallState(CallStateEnum.HANGING_UP);

        if (callHistoryEntry != null) {
            // callStartTimestamp stays 0 until a call is answered or created here, so an
            // unanswered incoming call keeps the duration 0 set when its log was made.
            if (callStartTimestamp > 0) {
                callHistoryEntry.setDuration(System.currentTimeMillis() - callStartTimestamp);
            }
            // Session id and type are set here because logs created by createNewRoom have neither.
            callHistoryEntry.setSessionId(lockSessionId);
            callHistoryEntry.setType(CallTypeEnum.JANUS_GROUP);
            vegaService.getMessengerService().saveOrUpdateCall(callHistoryEntry);
        }
        disconnect();
    }

    /**
     * Releases what the call holds, in order: audio focus and microphone mute, the lock session,
     * the publisher handle, every listener, the Janus session, ringing and the foreground
     * notification. Then it clears the room fields, which turns isInCall and isOwner false, and
     * destroys the shared model.
     */
    private void disconnect() {
        Log.i(TAG, "Disconnecting");

        callAudioFocusHelper.abandonAudioFocus();
        // Unmuted so a mute from this call does not linger on the system microphone.
        audioManager_.setMicrophoneMute(false);

        if (callStateLock != null) {
            callStateLock.releaseSession(getApplicationContext(), CallTypeEnum.JANUS_GROUP, lockSessionId);
        }
        if (janusPluginHandle != null) {
            janusPluginHandle.hangUp();
        }

        // Unpublish all known feeds
        for (ListenerAttachCallbacks listener : remoteListeners.values()) {
            listener.onUnpublish();
        }
        // Emptied after unpublishing, so newRemoteFeed attaches fresh listeners in the next call.
        remoteListeners.clear();

        if (janusServer != null && janusServer.isConnected()) {
            janusServer.destroy();
        }

        if (ringtonePlaying) {
            stopRingtone();
        }

        stopForeground(true);
        roomid = null;
        roomAdminSecret = null;
        roomPin = null;
        roomName = null;
        groupCallStateModel.destroy();
        videoRoomSessionDetailsPayload = null;
    }

    /**
     * Builds the ongoing call notification with a hang-up action that starts this service with
     * PARAM_NOTIFICATION_HANGUP_TYPE, and a content intent that opens VideoRoomActivity.
     */
    private void startForeground() {
        Intent intent = new Intent(getApplicationContext(), VideoRoomActivity.class);
        NotificationCompat.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) getApplicationContext().getSystemService(NOTIFICATION_SERVICE);

            // The channel is created only once and reused afterwards; Android keeps the settings
            // of an existing channel, so changes to the values below apply only where the channel
            // does not exist yet.
            NotificationChannel notificationChannel = notificationManager.getNotificationChannel(VIDEO_ROOM_SERVICE_CHANNEL);
            if (notificationChannel == null) {
                notificationChannel = new NotificationChannel(VIDEO_ROOM_SERVICE_CHANNEL, "VideoRoom", NotificationManager.IMPORTANCE_MIN);

                notificationChannel.setDescription("VideoRoom");
                notificationChannel.enableLights(true);
                notificationChannel.enableVibration(false);
                notificationChannel.setShowBadge(false);
                notificationChannel.setVibrationPattern(new long[0]);

                notificationManager.createNotificationChannel(notificationChannel);
            }

            builder = new NotificationCompat.Builder(getApplicationContext(), notificationChannel.getId());
        } else {
            //noinspection deprecation
            builder = new NotificationCompat.Builder(getApplicationContext(), VIDEO_ROOM_SERVICE_CHANNEL);

            // Before Android O the priority is set on the notification instead of the channel.
            builder.setPriority(Notification.PRIORITY_MIN);
        }
        Intent notificationIntent = new Intent(getApplicationContext(), VideoRoomService.class);
        notificationIntent.putExtra("type", PARAM_NOTIFICATION_HANGUP_TYPE);

        // A fixed request code with FLAG_UPDATE_CURRENT makes repeated calls update the same
        // pending intent instead of adding new ones.
        PendingIntent pendingIntent = PendingIntent.getService(getApplicationContext(), 98748, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        builder.addAction(R.drawable.ic_call_end_black_24dp, getApplicationContext().getString(R.string.hangup), pendingIntent);

        builder.setAutoCancel(false)
                .setOngoing(true)
                .setSmallIcon(R.drawable.notification_icon)
                .setTicker(getApplicationContext().getString(R.string.app_name))
                .setWhen(System.currentTimeMillis())
                .setContentTitle(getString(R.string.group_call))
                .setContentText(getString(R.string.group_call))
                .setContentIntent(PendingIntent.getActivity(getApplicationContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT));
        Notification notification = builder.build();
        // The same notification id every time, so each call replaces the notification already
        // shown.
        startForeground(98747, notification);
    }

    /**
     * Stops the ringtone and releases the service binding, the audio focus helper, the Janus
     * server and the phone state receiver.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (ringtonePlaying) {
            stopRingtone();
        }
        if (vegaServiceConnection != null) {
            try {
                unbindService(vegaServiceConnection);
            } catch (Exception e) {
                Log.e(TAG, e.getMessage(), e);
            }
        }
        // Unsubscribed so the observer no longer registers the handler on a later login once the
        // service is gone.
        if (authSubscription != null) {
            authSubscription.unsubscribe();
            authSubscription = null;
        }
        // The helper is null afterwards, and disconnect uses it, so disconnect must not run on
        // this instance after this point.
        callAudioFocusHelper.destroy();
        callAudioFocusHelper = null;

        if (janusServer != null) {
            try {
                janusServer.destroy();
            } catch (Exception e) {
                Log.w(TAG, e.getMessage(), e);
            }
        }
        if (phoneStateReceiver != null) {
            unregisterReceiver(phoneStateReceiver);
            phoneStateReceiver = null;
        }
    }

    /**
     * Clears the flag and stops both the ringtone and the looping vibration started by
     * playRingtone.
     */
    private void stopRingtone() {
        ringtonePlaying = false;
        if (ringtone != null && ringtone.isPlaying()) {
            ringtone.stop();
        }
        if (this.vibrator != null) {
            vibrator.cancel();
        }
    }

    private void playRingtone() {
        if (ringtonePlaying) {
            return;
        }
        ringtonePlaying = true;
        if (ringtone != null) {
            ringtone.play();
        }
        if (this.vibrator != null) {
            // A repeat index of 0 restarts the pattern from its first entry, so the vibration
            // loops until stopRingtone cancels it.
            vibrator.vibrate(new long[]{0, 200, 200, 500, 200, 200, 200, 200, 1000, 0}, 0);
        }
    }

    /**
     * Toggle audio off or on
     *
     * @param b true for audio to be on, false for audio to be off
     */
    public void toggleAudio(boolean b) {
        // Posts the mute state the system reports back, so the UI shows the real microphone state.
        // Unlike the no-argument toggle it sends nothing to the other participants.
        audioManager_.setMicrophoneMute(!b);
        groupCallStateModel.getAudioOn().postValue(!audioManager_.isMicrophoneMute());
    }

    /**
     * Toggles the audio off or on depending on its state, uses UI to indicate the state.
     */
    public void toggleAudio() {
        // Flips the system mute, then tells every other full-JID participant through session info
        // derived from the current call state.
        audioManager_.setMicrophoneMute(!audioManager_.isMicrophoneMute());
        groupCallStateModel.getAudioOn().postValue(!audioManager_.isMicrophoneMute());
        try {
            sendSessionInfoJingle(null, null);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }
    }

    /**
     * Toggle video off or on
     *
     * @param b true for video to be on, false for video to be off
     */
    public void toggleVideo(boolean b) {
        // XOR is true only when the wanted state differs from the capture state: b true with
        // capture off turns video on, b true with capture on does nothing. Needs the publisher
        // handle to exist.
        if (b ^ janusPluginHandle.isCaptureInProgress()) {
            toggleMuteVideo();
        }
    }

    /**
     * Toggles the video of the current user.
     */
    public void toggleMuteVideo() {
        // Audio-only rooms ignore the request; the model gets the capture state read back after
        // the toggle.
        if (roomVideo) {
            janusPluginHandle.toogleMuteVideo();
            groupCallStateModel.setMyVideoValue(janusPluginHandle.isCaptureInProgress());
        }
    }

    /**
     * Switches the camera of the current user.
     */
    public void switchCamera() {
        // Check if the room supports video
        if (roomVideo) {
            janusPluginHandle.switchCamera();
        }
    }

    /**
     * Sets callback to get errors from call on screen
     */
    public void setErrorCallbacks(ErrorCallbacks callbacks) {
        this.errorCallbacks = callbacks;
    }

    public boolean isRoomVideo() {
        return roomVideo;
    }

    public GroupCallStateModel getGroupCallStateModel() {
        return groupCallStateModel;
    }

    @Override
    public void reconnect(EntityJid entityJid) {
    }

    // Plugin callback which is used to capture global events
    public class JanusGlobalCallbacks implements IJanusGatewayCallbacks {
        /**
         * Callback fired once the Janus gateway is initialized. This method attaches the
         * publisher callbacks of the videoroom plugin.
         */
        @Override
        public void onSuccess() {
            // Each connect creates a fresh publisher callbacks object, replacing any earlier one,
            // and attaches the videoroom plugin with it.
            publisherCallbacks = new JanusPublisherPluginCallbacks();
            janusServer.Attach(publisherCallbacks);
        }

        /**
         * Method which is overridden by the Janus gateway object. This method retrieves
         * the server uri to which the connection needs to be established.
         * @return Janus server URI.
         */
        @Override
        public String getServerUri() {
            // The server address comes from the build configuration.
            return BuildConfig.GROUP_CALLS_FACTORY.getServer();
        }

        /**
         * Returns the ICE servers used for the peer connections.
         * @return A list of ice servers.
         */
        @Override
        public List<PeerConnection.IceServer> getIceServers() {
            // Reuses the ICE server configuration of CallServiceImpl.
            return CallServiceImpl.getIceServersConfig();
        }

        /**
         * Method which is overridden by the Janus gateway object. This method returns a boolean
         * value indicating the usage of ipv6 addresses.
         * @return Use of ipv6 addresses.
         */
        @Override
        public Boolean getIpv6Support() {
            return false;
        }

        @Override
        public Integer getMaxPollEvents() {
            return 0;
        }

        @Override
        public void onCallbackError(JSONObject errorJSON) {
            Log.e(TAG, errorJSON.toString());
            if (errorCallbacks != null) {
                errorCallbacks.genericError(errorJSON);
            }
            updateCallState(CallStateEnum.ERROR);
        }

        @Override
        public void onCallbackError(Exception errorMessageException) {
            Log.e(TAG, errorMessageException.getMessage(), errorMessageException);
            if (errorCallbacks != null) {
                errorCallbacks.genericError(errorMessageException);
            }
            updateCallState(CallStateEnum.ERROR);
        }

        @Override
        public void onDestroy() {
            // Nothing to do here
        }
    }

    // Plugin callback which is used to capture video room plugin specific event
    public class JanusPublisherPluginCallbacks implements IJanusPluginCallbacks {
        //unique id of the video publisher.
        private BigInteger myId;

        /**
         * Callback fired once the plugin is attached. Stores the plugin handle, watches the ICE
         * connection state and either creates a new room or joins the existing one.
         * @param pluginHandle pluginHandle which is passed by the Callback.
         */
        @Override
        public void success(JanusPluginHandle pluginHandle) {
            janusPluginHandle = pluginHandle;
            // DISCONNECTED only moves the lock to RECONNECTING and keeps the call; FAILED leaves
            // the room with a connectivity error, sending hangup stanzas and moving to ERROR.
            janusPluginHandle.setIceConnectionChangeListener(new IceConnectionChangeListener() {
                @Override
                public void onIceConnectionChange(PeerConnection.IceConnectionState newState) {
                    switch (newState) {
                        case DISCONNECTED:
                            callStateLock.transitionState(getApplicationContext(), CallTypeEnum.JANUS_GROUP, lockSessionId, CallStateEnum.RECONNECTING);
                            break;
                        case FAILED:
                            VideoRoomService.this.leaveRoom(new HangupParameters()
                                    .setSendHangupStanza(true)
                                    .setHangupReason(Reason.CONNECTIVITY_ERROR)
                                    .setTransitionState(CallStateEnum.ERROR));
                            break;
                    }
                }
            });
            // The notification id is fixed, so this replaces the notification shown while ringing
            // or dialing.
            startForeground();
            // Set by createNewRoom or cleared by joinRoom before connecting, this decides the
            // first request sent on the new handle.
            if (shouldCreateNewRoom) {
                createRoom();
            } else {
                joinRoom(myJID);
            }
        }

        /**
         * Handles the messages of the videoroom plugin:
         * <ul>
         *     <li>joined: stores the own feed id, publishes the own feed and attaches to the
         *     feeds of the publishers already in the room.</li>
         *     <li>destroyed: the room has been destroyed and is left.</li>
         *     <li>event: handles the remote JSEP, new publishers, unpublished or leaving feeds
         *     and errors.</li>
         *     <li>created: the room has been created and is joined.</li>
         * </ul>
         * @param msg Janus Message received in JSON.
         * @param jsep WebRTC JSEP message auto passed and can be ignored if not subscribing
         */
        @Override
        public void onMessage(JSONObject msg, JSONObject jsep) {

            try {
                // A message without the videoroom key throws here and is only logged by the catch
                // below.
                String event = msg.getString(VIDEO_ROOM);
                if (event.equals("joined")) {
                    // This user's own feed id, later compared with unpublished or leaving ids to
                    // detect that this user left.
                    myId = new BigInteger(msg.getString("id"));
                    updateCallState(CallStateEnum.CONNECTING);
                    // Publishing comes first, then every publisher already in the room gets a
                    // listener.
                    publishOwnFeed();

                    if (msg.has(PUBLISHERS)) {
                        JSONArray list = msg.getJSONArray(PUBLISHERS);
                        for (int f = 0; f < list.length(); f++) {
                            JSONObject pub = list.getJSONObject(f);
                            BigInteger id = new BigInteger(pub.getString("id"));
                            newRemoteFeed(id);
                        }
                    }
                    // Audio focus is requested only once joined, not while ringing or dialing.
                    callAudioFocusHelper.requestAudioFocus();
                } else if (event.equals("destroyed")) {
                    // A destroyed room ends the call locally with FAILED_TRANSPORT.
                    onRoomLeft(new HangupParameters()
                            .setHangupReason(Reason.FAILED_TRANSPORT));
                } else if (event.equals("event")) {
                    String unpublished = null;
                    if (jsep != null) {
                        // A JSEP in an event, such as the reply to the configure offer from
                        // publishOwnFeed, is applied to the publisher handle.
                        janusPluginHandle.handleRemoteJsep(new PluginHandleWebRTCCallbacks(null, jsep, false));
                    }
                    if (msg.has(PUBLISHERS)) {
                        JSONArray publishers = msg.getJSONArray(PUBLISHERS);
                        for (int f = 0; f < publishers.length(); f++) {
                            JSONObject pub = publishers.getJSONObject(f);
                            BigInteger id = new BigInteger(pub.getString("id"));
                            newRemoteFeed(id);
                        }
                    } else if (msg.has("unpublished") || msg.has("leaving")) {
                        // When both keys are present, leaving wins because it is read last. The
                        // value "ok" is treated as this user's own id. Example: leaving "ok" maps
                        // to myId and ends the call; unpublished holding another feed's id makes
                        // that feed's listener unpublish.
                        if (msg.has("unpublished")) {
                            unpublished = msg.getString("unpublished");
                        }
                        if (msg.has("leaving")) {
                            unpublished = msg.getString("leaving");
                        }
                        if (unpublished.equals("ok")) {
                            unpublished = myId.toString();
                        }
                        final BigInteger unpublishedId;
                        unpublishedId = new BigInteger(unpublished);

                        if (unpublishedId.equals(myId)) {
                            // Own feed unpublished: the room is left
                            onRoomLeft(new HangupParameters()
                                    .setHangupReason(Reason.CONNECTIVITY_ERROR));
                        } else {
                            // Some other feed left
                            ListenerAttachCallbacks listener = remoteListeners.get(unpublishedId);
                            // An unknown feed id is ignored; a known listener stays in
                            // remoteListeners after unpublishing.
                            if (listener != null) {
                                listener.onUnpublish();
                            }
                        }
                    } else if (msg.has("error_code")) {
                        Log.e(TAG, "Error received " + msg);
                        if (msg.getInt("error_code") == 426) { // Not exists
                            disconnect();
                        }
                        if (errorCallbacks != null) {
                            errorCallbacks.genericError(msg);
                        }
                        // Any error code moves the call to ERROR; only the code checked above also
                        // disconnects.
                        updateCallState(CallStateEnum.ERROR);
                    } else if (jsep == null) {
                        // Events that carry a JSEP but none of the keys above are expected and not
                        // logged.
                        Log.e(TAG, "Unhandled message " + msg, new Exception());
                    }
                } else if (event.equals("created")) {
                    // Room creation can also arrive as an event; onRoomCreated handles both this
                    // and the direct response.
                    onRoomCreated(msg);
                } else {
                    Log.e(TAG, "Unhandled message received " + msg, new Exception());
                }
            } catch (Exception e) {
                Log.e(TAG, e.getMessage(), e);
            }
        }

        /**
         * Callback fired once the plugin receives the local stream. Sets the stream on the
         * participant holder of the current user and marks the user as in call.
         * @param stream provides the local stream.
         */
        @Override
        public void onLocalStream(MediaStream stream, EglBase eglBase) {
            try {
                // The local stream marks this user IN_CALL, which is how its own holder leaves
                // DIALING or ANSWERING.
                VideoRoomParticipantHolder holder = getOrCreateParticipantHolder(myEntityFullJid != null ? myEntityFullJid : JidCreate.entityBareFrom(myJID));
                holder.currentUser = true;
                holder.callState = CallStateEnum.IN_CALL;
                holder.mediaStream = stream;
                groupCallStateModel.postParticipant(holder);
            } catch (Exception e) {
                Log.e(TAG, e.getMessage(), e);
            }
        }

        /**
         * Not expected for the publisher; remote streams arrive through the listener callbacks.
         * @param stream The remote stream into the publisherPlugin.
         */
        @Override
        public void onRemoteStream(final MediaStream stream, EglBase eglBase) {
            Log.wtf(TAG, "onRemoteStream empty", new Exception());
        }

        /**
         * Callback fired when the publisher plugin is hung up. Leaves the room.
         */
        @Override
        public void onHangup() {
            onRoomLeft(new HangupParameters()
                    .setHangupReason(Reason.CONNECTIVITY_ERROR));
        }

        /**
         * Method which is overridden by the Janus plugin callback object. This method returns the
         * plugin package.
         */
        @Override
        public JanusSupportedPluginPackages getPlugin() {
            return JanusSupportedPluginPackages.JANUS_VIDEO_ROOM;
        }

        /**
         * Logs the error and passes it to the error callbacks.
         * @param errorMessageException Details about error encountered by transport
         */
        @Override
        public void onCallbackError(Exception errorMessageException) {
            Log.e(TAG, errorMessageException.getMessage(), errorMessageException);
            if (errorCallbacks != null) {
                errorCallbacks.genericError(errorMessageException);
            }
        }

        /**
         * Callback fired when the publisher plugin is detached. Leaves the room.
         */
        @Override
        public void onDetached() {
            onRoomLeft(new HangupParameters()
                    .setHangupReason(Reason.CONNECTIVITY_ERROR));
        }

        /**
         * Logs the error and passes it to the error callbacks.
         * @param connectionFailure Details about error encountered by transport.
         */
        @Override
        public void onCallbackError(JSONObject connectionFailure) {
            Log.e(TAG, connectionFailure.toString());
            if (errorCallbacks != null) {
                errorCallbacks.genericError(connectionFailure);
            }
        }

        public void onData(Object data) {}

        public void onDataOpen(Object data) {}

        /**
         * Creates an offer for the local stream and sends it to the plugin with a configure
         * request. The JSEP answer received in response is not handled here.
         */
        private void publishOwnFeed() {
            if (janusPluginHandle != null) {
                janusPluginHandle.createOffer(new IPluginHandleWebRTCCallbacks() {
                    /**
                     * Callback executed when the JSEP has been created by the plugin and
                     * can be passed to the plugin for processing.
                     *
                     * @param jsep Javascript Session Establishment Protocol object to be passed on
                     */
                    @Override
                    public void onSuccess(JSONObject jsep) {
                        // Create a new JSEP configure message to send to plugin
                        try {
                            JSONObject msgChild = new JSONObject();
                            JSONObject msgParent = new JSONObject();
                            msgChild.put("request", "configure");
                            msgChild.put("audio", true);
                            msgChild.put("video", true);
                            msgParent.put("message", msgChild);
                            msgParent.put("jsep", jsep);

                            // Send the configure message
                            janusPluginHandle.sendMessage(new DummyPluginHandleSendMessageCallbacks(msgParent));
                        } catch (Exception e) {
                            Log.e(TAG, e.getMessage(), e);
                        }
                    }


                    /**
                     * Media constraints of the offer: send only, video only for video rooms.
                     * @return Object with details on what audio/video streams are needed
                     */
                    @Override
                    public JanusMediaConstraints getMedia() {
                        // A send-only offer: remote media comes through listener handles, so
                        // receiving is off, and in audio rooms video is dropped from the offer.
                        JanusMediaConstraints mediaConstraints = new JanusMediaConstraints();
                        mediaConstraints.setRecvAudio(false);
                        mediaConstraints.setRecvVideo(false);
                        mediaConstraints.setSendAudio(true);
                        if (!roomVideo) {
                            mediaConstraints.setVideo(null);
                        }
                        return mediaConstraints;
                    }

                    /**
                     * Method defines the type of ice generation is required to create the SDP offer.
                     *
                     * @return boolean value to generate ice with trickle
                     */
                    @Override
                    public Boolean getTrickle() {
                        return true;
                    }

                    @Override
                    public void onCallbackError(Exception e) {
                        Log.e(TAG, e.getMessage(), e);
                        if (errorCallbacks != null) {
                            errorCallbacks.genericError(e);
                        }
                    }

                    @Override
                    public void onCallbackError(JSONObject jsonObject) {
                        Log.e(TAG, jsonObject.toString());
                        if (errorCallbacks != null) {
                            errorCallbacks.genericError(jsonObject);
                        }
                    }

                    @Override
                    public JSONObject getJsep() {
                        return null;
                    }
                }, VideoRoomService.this.getApplicationContext());
            }
        }

        /**
         * Sends a create request for a private, non-permanent room with the current room name,
         * admin secret and pin. The response is handled by {@link #onRoomCreated}.
         */
        private void createRoom() {
            if (janusPluginHandle != null) {
                JSONObject msgChild = new JSONObject();
                JSONObject msgParent = new JSONObject();
                try {
                    msgChild.put("request", "create");
                    // Make sure the room is not permanent
                    msgChild.put("permanent", false);
                    // Optional description
                    msgChild.put("description", roomName);
                    // Optional room admin secret
                    msgChild.put("secret", roomAdminSecret);
                    // Optional room pin
                    msgChild.put("pin", roomPin);
                    // Private room
                    msgChild.put("is_private", true);
                    // Allow up to 6 publishers
                    msgChild.put("publishers", 6);
                    // Max bitrate of 256kb
                    msgChild.put("bitrate", 256000);
                    // Respond to FIR every 10sec
                    msgChild.put("fir_freq", 10);
                    // Do not record the session
                    msgChild.put("record", false);
                    // Send message
                    msgParent.put("message", msgChild);
                    // The synchronous response carries the new room id, which onRoomCreated reads.
                    janusPluginHandle.sendMessage(new AbstractPluginHandleSendMessageCallbacks(msgParent) {
                        @Override
                        public void onSuccessSynchronous(JSONObject response) {
                            onRoomCreated(response);
                        }

                        @Override
                        public void onCallbackError(Exception errorMessageException) {
                            Log.e(TAG, errorMessageException.getMessage(), errorMessageException);
                            if (errorCallbacks != null) {
                                errorCallbacks.genericError(errorMessageException);
                            }
                        }

                        @Override
                        public void onCallbackError(JSONObject errorJSONObject) {
                            Log.e(TAG, errorJSONObject.toString());
                            if (errorCallbacks != null) {
                                errorCallbacks.genericError(errorJSONObject);
                            }
                        }

                        @Override
                        public void onSuccesAsynchronous() {
                        }
                    });
                } catch (Exception e) {
                    Log.e(TAG, e.getMessage(), e);
                    errorCallbacks.genericError(e);
                }
            }
        }

        /**
         * Needs both an attached handle and the admin secret; without them it only logs and
         * returns, leaving the destroy timer to end the call. Success and both error callbacks end
         * in onRoomLeft.
         */
        private void destroyRoom() {
            if (janusPluginHandle == null) {
                Log.w(TAG, "janusPluginHandle is null, probably not joined to the room.");
                return;
            }
            if (roomAdminSecret == null) {
                Log.w(TAG, "Admin password is null, most likely not an admin of the room.");
                return;
            }
            JSONObject msgChild = new JSONObject();
            JSONObject msgParent = new JSONObject();
            try {
                msgChild.put("request", "destroy");
                msgChild.put("room", roomid);
                msgChild.put("secret", roomAdminSecret);
                msgParent.put("message", msgChild);
            } catch (Exception e) {
                Log.e(TAG, e.getMessage(), e);
            }
            janusPluginHandle.sendMessage(new AbstractPluginHandleSendMessageCallbacks(msgParent) {
                @Override
                public void onSuccessSynchronous(JSONObject response) {
                    onRoomLeft(new HangupParameters());
                }

                @Override
                public void onCallbackError(Exception errorMessageException) {
                    Log.e(TAG, errorMessageException.getMessage(), errorMessageException);
                    if (errorCallbacks != null) {
                        errorCallbacks.genericError(errorMessageException);
                    }
                    onRoomLeft(new HangupParameters());
                }

                @Override
                public void onCallbackError(JSONObject errorJSONObject) {
                    Log.e(TAG, errorJSONObject.toString());
                    if (errorCallbacks != null) {
                        errorCallbacks.genericError(errorJSONObject);
                    }
                    onRoomLeft(new HangupParameters());
                }

                @Override
                public void onSuccesAsynchronous() {
                }
            });
        }

        /**
         * Sends a leave request for the current room; the room is left once the request
         * succeeds or fails.
         */
        public void leaveRoom() {
            JSONObject msgChild = new JSONObject();
            JSONObject msgParent = new JSONObject();
            try {
                msgChild.put("request", "leave");
                msgChild.put("room", roomid);
                msgParent.put("message", msgChild);
            } catch (Exception e) {
                Log.e(TAG, e.getMessage(), e);
            }
            // Relies on the publisher handle; the outer leaveRoom only reaches this when
            // publisherCallbacks exists and the server is connected.
            janusPluginHandle.sendMessage(new AbstractPluginHandleSendMessageCallbacks(msgParent) {
                @Override
                public void onSuccessSynchronous(JSONObject response) {
                    onRoomLeft(new HangupParameters());
                }

                @Override
                public void onCallbackError(Exception errorMessageException) {
                    Log.e(TAG, errorMessageException.getMessage(), errorMessageException);
                    if (errorCallbacks != null) {
                        errorCallbacks.genericError(errorMessageException);
                    }
                    onRoomLeft(new HangupParameters());
                }

                @Override
                public void onCallbackError(JSONObject errorJSONObject) {
                    Log.e(TAG, errorJSONObject.toString());
                    if (errorCallbacks != null) {
                        errorCallbacks.genericError(errorJSONObject);
                    }
                    onRoomLeft(new HangupParameters());
                }

                @Override
                public void onSuccesAsynchronous() {
                }
            });
        }

        /**
         * After the room is created, stores its id, joins it and sends call pushes to the
         * other participants.
         *
         * @param response Videoroom plugin pass this response to use to confirm room created.
         */
        private void onRoomCreated(JSONObject response) {
            // If an error occurred, notify and stop
            try {
                // An error response stops here: no join is sent and no call pushes go out.
                if (response.has("error_code")) {
                    if (errorCallbacks != null) {
                        errorCallbacks.genericError(response);
                    }
                    return;
                }
                // Store the room ID
                roomid = response.getLong("room");
            } catch (JSONException e) {
                Log.e(TAG, e.getMessage(), e);
            }
            // Join the created room
            joinRoom(myJID);
            // Pushes go to every holder except this user; at this point invitees usually hold bare
            // JIDs, since full JIDs are learned only from their replies.
            executeOnVegaService(new Action0() {
                @Override
                public void call() {
                    for (VideoRoomParticipantHolder holder : groupCallStateModel.getParticipantsMap().values()) {
                        if (!holder.currentUser) {
                            sendCallPush(holder.jid.toString());
                        }
                    }
                }
            });
        }

        /**
         * Stops the ringtone and sends a join request to the current room as publisher.
         *
         * @param message display name used in the room
         */
        private void joinRoom(String message) {
            if (ringtonePlaying) {
                stopRingtone();
            }

            if (janusPluginHandle != null) {
                // Create the join room request
                JSONObject msgChild = new JSONObject();
                JSONObject msgParent = new JSONObject();
                try {
                    msgChild.put("request", "join");
                    msgChild.put("room", roomid);
                    // Password is only needed in case the room is secured
                    if (roomPin != null && !roomPin.isEmpty()) {
                        msgChild.put("pin", roomPin);
                    }
                    msgChild.put("ptype", "publisher");
                    // Register with the current display name
                    msgChild.put("display", message);
                    // Send the join room request message
                    msgParent.put("message", msgChild);
                    // The confirmation arrives as a joined event in onMessage; these callbacks
                    // only log.
                    janusPluginHandle.sendMessage(new AbstractPluginHandleSendMessageCallbacks(msgParent) {
                        @Override
                        public void onSuccessSynchronous(JSONObject response) {
                            Log.wtf(TAG, "Join success " + response);
                        }

                        @Override
                        public void onSuccesAsynchronous() {
                            Log.wtf(TAG, "Join success async");
                        }

                        @Override
                        public void onCallbackError(Exception errorMessageException) {
                            Log.e(TAG, errorMessageException.getMessage(), errorMessageException);
                            if (errorCallbacks != null) {
                                errorCallbacks.genericError(errorMessageException);
                            }
                        }

                        @Override
                        public void onCallbackError(JSONObject errorJSONObject) {
                            Log.e(TAG, errorJSONObject.toString());
                            if (errorCallbacks != null) {
                                errorCallbacks.genericError(errorJSONObject);
                            }
                        }
                    });
                } catch (Exception e) {
                    Log.e(TAG, e.getMessage(), e);
                }
            }
        }

        /**
         * Attaches a new listener plugin for the given publisher feed, unless one is already
         * attached.
         */
        private void newRemoteFeed(BigInteger publisherId) {
            Log.d(TAG, "New remote feed: " + publisherId);

            ListenerAttachCallbacks listener = remoteListeners.get(publisherId);
            // Attach only once per feed
            if (listener == null) {
                listener = new ListenerAttachCallbacks(publisherId);
                remoteListeners.put(publisherId, listener);
                janusServer.Attach(listener);
            }
        }
    }

    // Listener video plugin callbacks
    class ListenerAttachCallbacks implements IJanusPluginCallbacks {
        //unique id of the listener.
        private final BigInteger feedid;
        //plugin handlre of the current listener.
        private JanusPluginHandle janusPluginHandle = null;
        /**
         * Display name of the feed's publisher, taken from the attached message. It is parsed as a
         * JID to find the participant holder.
         */
        private String name;
        /**
         * Latest remote stream of this feed; onUnpublish clears it.
         */
        private MediaStream stream;

        /**
         *  Constructor called from newRemoteFeed.
         * @param id feed id of the publisher to listen to
         */
        public ListenerAttachCallbacks(BigInteger id) {
            feedid = id;
        }

        /**
         * Callback fired once the listener plugin is attached. Sends a join request as listener
         * of the selected feed.
         * @param pluginHandle Plugin handle of the newly created plugin.
         */
        @Override
        public void success(JanusPluginHandle pluginHandle) {
            janusPluginHandle = pluginHandle;
            JSONObject messageObject = new JSONObject();
            JSONObject messageBodyObject = new JSONObject();

            try {
                messageObject.put("request", "join");
                // Register as a listener of the selected user
                messageObject.put("ptype", "listener");

                // Password is only needed in case the room is secured
                if (roomPin != null && !roomPin.isEmpty()) {
                    messageObject.put("pin", roomPin);
                }

                // Set id of the room user you are joining
                messageObject.put("room", roomid);
                // id of the selected user to listen
                messageObject.put("feed", feedid);
                messageBodyObject.put("message", messageObject);
                janusPluginHandle.sendMessage(new DummyPluginHandleSendMessageCallbacks(messageBodyObject));
            } catch (Exception e) {
                Log.e(TAG, e.getMessage(), e);
                // A failure to build or send the listener join moves the whole call to ERROR.
                updateCallState(CallStateEnum.ERROR);
                errorCallbacks.genericError(e);
            }
        }

        /**
         * Once a feed is fetched the Janus Message is received and processed by the method.
         * Based on the message received the following actions are performed :-
         * <ul>
         *     <li>attached: stores the display name of the feed and passes the remote JSEP
         *     to onAttached.</li>
         *     <li>event: errors are passed to the error callbacks.</li>
         * </ul>
         * @param msg Janus Message received in JSON.
         * @param jsep WebRTC JSEP message auto passed and can be ignored if not subscribing
         */
        @Override
        public void onMessage(JSONObject msg, JSONObject jsep) {
            try {
                String event = msg.getString(VIDEO_ROOM);
                // An attached message without a JSEP falls to the else branch and is logged as
                // unhandled.
                if (event.equals("attached") && jsep != null) {
                    name = msg.getString("display");
                    onAttached(jsep);
                } else if (event.equals("event")) {
                    if (msg.has("error_code")) {
                        if (errorCallbacks != null) {
                            errorCallbacks.genericError(msg);
                        }
                    }
                } else {
                    Log.e(TAG, "Unhandled message received " + msg, new Exception());
                }
            } catch (Exception e) {
                Log.e(TAG, e.getMessage(), e);
            }
        }

        /**
         * Creates an SDP answer for the remote JSEP of the selected feed and sends it with
         * a start request.
         * @param JsepAnswer remote JSEP received for the feed
         */
        private void onAttached(final JSONObject JsepAnswer) {
            janusPluginHandle.createAnswer(new IPluginHandleWebRTCCallbacks() {

                /**
                 * Method which is overridden by the Janus plugin callback object. This method returns the
                 * remote JSEP received from other publisher.
                 */
                @Override
                public JSONObject getJsep() {
                    return JsepAnswer;
                }

                /**
                 * Method which is overridden by the Janus plugin callback object. This method returns the
                 * constraints for the answer created to be of receivable audio and video media streams.
                 */
                @Override
                public JanusMediaConstraints getMedia() {
                    // Receive-only: audio always, video only in video rooms, and nothing is sent
                    // on a listener handle.
                    JanusMediaConstraints mediaConstraints = new JanusMediaConstraints();
                    mediaConstraints.setRecvAudio(true);
                    if (roomVideo) {
                        mediaConstraints.setRecvVideo(true);
                    }
                    mediaConstraints.setSendAudio(false);
                    mediaConstraints.setVideo(null);
                    return mediaConstraints;
                }

                /**
                 * Method which is overridden by the Janus plugin callback object. This method returns
                 * a boolean value to construct SDP answer with or without trickle ice.
                 */
                @Override
                public Boolean getTrickle() {
                    return true;
                }

                /**
                 * Callback fired once the SDP answer is created. The start message is constructed
                 * and sent via sendMessage.
                 * @param jsep Javascript Session Establishment Protocol object to be passed on
                 */
                @Override
                public void onSuccess(JSONObject jsep) {
                    try {
                        JSONObject messageObject = new JSONObject();
                        JSONObject messageBodyObject = new JSONObject();
                        messageObject.put("request", "start");
                        // The start request carries this device's answer and completes the
                        // subscription to the feed.
                        messageObject.put("room", roomid);
                        messageBodyObject.put("message", messageObject);
                        messageBodyObject.put("jsep", jsep);

                        // Send Start response
                        janusPluginHandle.sendMessage(new DummyPluginHandleSendMessageCallbacks(messageBodyObject));
                    } catch (Exception e) {
                        Log.e(TAG, e.getMessage(), e);
                    }
                }

                @Override
                public void onCallbackError(Exception e) {
                    Log.e(TAG, e.getMessage(), e);
                    if (errorCallbacks != null) {
                        errorCallbacks.genericError(e);
                    }
                }

                @Override
                public void onCallbackError(JSONObject jsonObject) {
                    Log.e(TAG, jsonObject.toString());
                    if (errorCallbacks != null) {
                        errorCallbacks.genericError(jsonObject);
                    }
                }
            }, VideoRoomService.this.getApplicationContext());
        }

        public void onData(Object data) {}

        public void onDataOpen(Object data) {}


        /**
         * Sets the remote media stream and feed id on the participant holder of the feed's
         * display name.
         * @param stream Media stream received on the Janus Client API.
         */
        @Override
        public void onRemoteStream(MediaStream stream, EglBase eglBase) {
            this.stream = stream;
            try {
                // A display name holding a full JID maps to the holder of its bare JID. The feed
                // id is stored with the stream so the UI can tie both to the participant.
                VideoRoomParticipantHolder holder = getOrCreateParticipantHolder(JidCreate.from(name).asEntityBareJidIfPossible());
                holder.streamId = feedid;
                holder.mediaStream = stream;
                groupCallStateModel.postParticipant(holder);
            } catch (Exception e) {
                Log.e(TAG, e.getMessage(), e);
            }
        }

        @Override
        public void onLocalStream(MediaStream stream, EglBase eglBase) {
            Log.wtf(TAG, "onLocalStream empty", new Exception());
        }

        /**
         * Method which is overridden by the Janus plugin callback object. This method returns the
         * plugin package.
         */
        @Override
        public JanusSupportedPluginPackages getPlugin() {
            return JanusSupportedPluginPackages.JANUS_VIDEO_ROOM;
        }

        /**
         * Logs the error and passes it to the error callbacks.
         * @param Message Details about error encountered by transport
         */
        @Override
        public void onCallbackError(Exception Message) {
            Log.e(TAG, Message.getMessage(), Message);
            if (errorCallbacks != null) {
                errorCallbacks.genericError(Message);
            }
        }

        @Override
        public void onCallbackError(JSONObject errorJSONObject) {
            Log.e(TAG, errorJSONObject.toString());
            if (errorCallbacks != null) {
                errorCallbacks.genericError(errorJSONObject);
            }
        }

        @Override
        public void onDetached() {
        }

        /**
         * Hangs up the listener plugin and marks the participant of this feed as hanging up.
         */
        public void onUnpublish() {
            // Hangs up this feed's handle and drops the stream; the participant's holder stays in
            // the model and is shown as HANGING_UP.
            janusPluginHandle.hangUp();
            stream = null;
            try {
                // Lookup only, so a feed whose participant was already removed changes nothing.
                VideoRoomParticipantHolder holder = getParticipantHolder((EntityJid) JidCreate.from(name).asEntityJidIfPossible());
                if (holder != null) {
                    holder.callState = CallStateEnum.HANGING_UP;
                    holder.mediaStream = null;
                    groupCallStateModel.postParticipant(holder);
                }
            } catch (XmppStringprepException e) {
                Log.e(TAG, e.getMessage(), e);
            }
        }

        @Override
        public void onHangup() {
        }
    }
}
