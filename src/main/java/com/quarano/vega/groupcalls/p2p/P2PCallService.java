/*
 * Runs a group call in which this device holds one WebRTC peer connection for each other
 * participant and coordinates them over XMPP. Intents to onStartCommand start an outgoing call,
 * deliver an incoming push or offer request, or hang up. Most work that needs the connection goes
 * through executeOnVegaService, which binds VegaService on first use and runs the action on a
 * background AsyncTask. Incoming jingle IQs reach iqRequestHandler, which dispatches them by
 * action. The handlers update the static GroupCallStateModel and the sessions map of per-peer
 * connections. startLocalMedia creates the local tracks once per call and shares them with every
 * connection, and disconnect tears down the sessions, the media and the call lock together.
 */
package com.quarano.vega.groupcalls.p2p;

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
import android.os.IBinder;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.telephony.TelephonyManager;
import android.util.Base64;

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
import com.quarano.vega.groupcalls.janus.VideoRoomActivity;
import com.quarano.vega.push.PushProcessService;
import com.quarano.vega.utils.WebrtcUtils;
import com.quarano.vega.utils.json.JsonUtils;
import com.quarano.vega.utils.logging.Log;
import com.quarano.vega.utils.rx.Supplier;
import com.quarano.vega.videoroom.videoroom.ErrorCallbacks;
import com.quarano.vega.xmpp.calls.VegaCallIq;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.java.dalvinix.communicator.impl.protocol.jabber.extensions.jingle.IceCandidateDetailsExtension;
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

import org.jivesoftware.smack.iqrequest.AbstractIqRequestHandler;
import org.jivesoftware.smack.iqrequest.IQRequestHandler;
import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.packet.IQ;
import org.jxmpp.jid.EntityBareJid;
import org.jxmpp.jid.EntityFullJid;
import org.jxmpp.jid.EntityJid;
import org.jxmpp.jid.impl.JidCreate;
import org.webrtc.AudioSource;
import org.webrtc.AudioTrack;
import org.webrtc.Camera1Enumerator;
import org.webrtc.Camera2Enumerator;
import org.webrtc.CameraVideoCapturer;
import org.webrtc.DataChannel;
import org.webrtc.DefaultVideoDecoderFactory;
import org.webrtc.DefaultVideoEncoderFactory;
import org.webrtc.EglBase;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;
import org.webrtc.SurfaceTextureHelper;
import org.webrtc.VideoCapturer;
import org.webrtc.VideoSource;
import org.webrtc.VideoTrack;

import rx.Observer;
import rx.Subscription;
import rx.functions.Action0;

/**
 * Group call as a mesh of direct WebRTC connections, one per other participant, each kept in a
 * P2PCallSessionState. Signalling uses jingle IQs in the p2p_group namespace:
 * <ul>
 *     <li>The caller sends a call push to every participant. A participant that gets it rings and
 *     sends session-info ringing to the caller, who answers with the participant list
 *     (content-add).</li>
 *     <li>Answering sends session-info active to every participant whose full jid is known. The
 *     inviter of the new participant passes it on to the others as content-add.</li>
 *     <li>Of two participants in the call, the one with the smaller full jid sends the offer
 *     (session-initiate, answered by session-accept). The other one asks for it with a jingle
 *     invite (urn:xmpp:jingle:invite:0), which ConnectionFactoryImpl turns into an
 *     "incomingStanzaCall" start of this service.</li>
 * </ul>
 * Offers, answers and candidates are encrypted for the peer, as in direct calls.
 */
public class P2PCallService extends Service implements GroupCallService {

    public static final String TAG = "P2PCallService";

    /**
     * The id of the foreground notification's channel. On Android O and later, startForeground
     * creates the channel the first time it is missing.
     */
    public static final String P2P_CALL_SERVICE_CHANNEL = "p2pCallChannel";

    /**
     * The namespace of the signalling IQs. iqRequestHandler only receives set IQs in this
     * namespace, and createJingle and sendSessionTerminate put it on outgoing ones.
     */
    public static final String JINGLE_NAMESPACE = "urn:xmpp:jingle:p2p_group:0";
    /**
     * Only connectTo sends this namespace. Because it differs from JINGLE_NAMESPACE,
     * iqRequestHandler never sees these stanzas.
     */
    public static final String INVITE_NAMESPACE = "urn:xmpp:jingle:invite:0";

    /**
     * These are values of the intent's "type" extra that onStartCommand dispatches on. An incoming
     * push arrives with PushProcessService.TYPE_VEGA_CALL.
     */
    public static final String PARAM_START_CALL = "startCall";
    public static final String PARAM_INCOMING_STANZA_CALL = "incomingStanzaCall";
    public static final String PARAM_HANGUP = "hangup";
    public static final String PARAM_NOTIFICATION_HANGUP_TYPE = "HANGUP_NOTIFICATION";

    /**
     * The model is static, so it outlives any single service instance, and getGroupCallStateModel
     * hands out this same object. onIncomingCall and the start-call branch reset it at the
     * beginning of a call, and disconnect destroys it at the end.
     */
    private static GroupCallStateModel groupCallStateModel = new GroupCallStateModel();

    static {
        // Reset once when the class loads, so the model is in its initial state before the first
        // call.
        groupCallStateModel.reset();
    }

    // BINDERS -------------------------------------------------------------------------------------

    private final IBinder mBinder = new Binder();

    /**
     * Bound clients get a Binder whose getService returns this instance, so they call answerCall,
     * toggleAudio and the other public methods directly.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    public class Binder extends android.os.Binder {

        public P2PCallService getService() {
            return P2PCallService.this;
        }
    }

    // CALL STATE ----------------------------------------------------------------------------------

    private VegaService vegaService;
    /**
     * Set only while a bind to VegaService is pending or active. onDestroy unbinds only when it is
     * non-null, and onServiceDisconnected clears it so the next action binds again.
     */
    private ServiceConnection vegaServiceConnection;
    /**
     * Prevents registering iqRequestHandler twice on the same connection. unregisterIqListener
     * clears it.
     */
    private boolean userConnectionRequestRegistered;
    /**
     * Fires on every new authentication, so the handler is registered again on each new
     * connection.
     */
    private Subscription authenticationSubscription;

    /**
     * The application-wide lock shared by all call types. It decides whether a session may be
     * restored, ring or change state, and whether another call is busy.
     */
    private CallStateLock callStateLock;
    /**
     * The jingle sid of the current call. Incoming stanzas with another sid are ignored, and
     * createJingle stamps this sid on outgoing ones. It stays null until a call starts or rings.
     */
    private String lockSessionId;
    // When the session was started, sent with pushes and invites so late ones can be dropped
    private long sessionTimestamp;
    /**
     * onRoomLeft saves this entry when the call ends. getOrCreateParticipantHolder adds each newly
     * seen participant to it.
     */
    private CallHistoryEntry callHistoryEntry;
    // Set when the first peer connects, 0 before
    private long callStartTimestamp;

    /**
     * The user's bare jid as a string, taken from VegaService when binding. getMyJid falls back to
     * it before authentication.
     */
    private String myJID;
    /**
     * The user's own full jid, known only after authentication. connectTo compares it with the
     * peer's jid and does nothing while it is null.
     */
    private EntityFullJid myEntityFullJid;

    // True once the call was started or answered: only then are peer connections made
    private boolean inCall;
    /**
     * Decides in startLocalMedia whether a camera is opened, and in toggleMuteVideo whether video
     * can be toggled at all.
     */
    private boolean roomVideo;

    // Keyed by the peer's bare jid
    private final Map<EntityBareJid, P2PCallSessionState> sessions = Collections.synchronizedMap(new HashMap<EntityBareJid, P2PCallSessionState>());

    /**
     * Set by the bound UI through setErrorCallbacks. While it is null, send and encryption errors
     * are only logged.
     */
    private ErrorCallbacks errorCallbacks;
    private SharedPreferences sharedPreferences;

    // MEDIA ---------------------------------------------------------------------------------------

    private EglBase eglBase;
    /**
     * Created once in startLocalMedia and disposed only in onDestroy, so it is reused by later
     * calls of the same service instance. The per-call tracks, by contrast, are dropped in
     * stopLocalMedia.
     */
    private PeerConnectionFactory peerConnectionFactory;
    private MediaConstraints mediaConstraints;
    private AudioSource audioSource;
    private AudioTrack localAudioTrack;
    private VideoSource videoSource;
    private VideoTrack localVideoTrack;
    private VideoCapturer videoCapturer;
    private SurfaceTextureHelper surfaceTextureHelper;
    private WebrtcUtils webrtcUtils = new WebrtcUtils();

    private AudioManager audioManager_;
    /**
     * Requests audio focus for the voice-call stream when media start and when the first peer
     * connects, and abandons it in disconnect.
     */
    private CallAudioFocusHelper callAudioFocusHelper;
    private BroadcastReceiver phoneStateReceiver;
    /**
     * playRingtone sets it and stopRingtone clears it, so a second ringing request does not
     * restart the sound, and onDestroy and disconnect stop only a ring that is playing.
     */
    private boolean ringtonePlaying;
    private Ringtone ringtone;
    private Vibrator vibrator;

    // Incoming jingle IQs of the p2p group namespace
    protected AbstractIqRequestHandler iqRequestHandler = new AbstractIqRequestHandler("jingle", JINGLE_NAMESPACE, IQ.Type.set, IQRequestHandler.Mode.async) {
        @Override
        public IQ handleIQRequest(IQ iqRequest) {
            // Any exception in the dispatch below turns into an error reply, so the sender still
            // gets exactly one answer to its IQ.
            try {
                JingleIQ jiq = (JingleIQ) iqRequest;
                // Stanzas of another or an older session are dropped, but they are still
                // acknowledged with a result below, so the sender sees no error.
                if (!jiq.getSID().equals(lockSessionId)) {
                    Log.w(TAG, "Stanza for the wrong session received. Ignoring the item. Current session: " + lockSessionId);
                } else {
                    // The handlers below address their replies to this full jid.
                    EntityFullJid from = jiq.getFrom().asEntityFullJidIfPossible();
                    if (jiq.getAction() == JingleAction.SESSION_INITIATE) {
                        onSessionInitiate(jiq, from);
                    } else if (jiq.getAction() == JingleAction.SESSION_ACCEPT) {
                        onSessionAccept(jiq, from);
                    } else if (jiq.getAction() == JingleAction.TRANSPORT_INFO) {
                        // Candidates are queued in the subject, not applied here, because the
                        // connection may not yet have a remote description.
                        // processIncomingIceCandidates subscribes once it does.
                        getOrCreateSessionState(from).iceCandidateSubject.onNext(jiq);
                    } else if (jiq.getAction() == JingleAction.SESSION_TERMINATE) {
                        onSessionTerminate(jiq, from);
                    } else if (jiq.getAction() == JingleAction.CONTENT_ADD) {
                        onContentAddReceived(jiq);
                    } else if (jiq.getAction() == JingleAction.CONTENT_REMOVE) {
                        onContentRemoveReceived(jiq);
                    } else if (jiq.getAction() == JingleAction.SESSION_INFO || jiq.getAction() == null) {
                        onSessionInfo(jiq, from);
                    }
                }
                // Every accepted stanza, handled or ignored, is answered with a result that echoes
                // its stanza id, action and sid.
                JingleIQ result = new JingleIQ(iqRequest);
                result.setFrom(iqRequest.getTo());
                result.setType(IQ.Type.result);
                result.setTo(iqRequest.getFrom());
                result.setStanzaId(iqRequest.getStanzaId());
                result.setAction(jiq.getAction());
                result.setSID(jiq.getSID());
                return result;
            } catch (Exception e) {
                // Failures such as an unparsable jid or a failed cast are logged with the whole IQ
                // and answered with an error of the same stanza id.
                Log.e(TAG, e.getMessage() + " " + iqRequest.toString(), e);
                JingleIQ result = new JingleIQ(iqRequest);
                result.setFrom(iqRequest.getTo());
                result.setType(IQ.Type.error);
                result.setTo(iqRequest.getFrom());
                result.setStanzaId(iqRequest.getStanzaId());
                return result;
            }
        }
    };

    // SERVICE -------------------------------------------------------------------------------------

    @Override
    public void onCreate() {
        super.onCreate();

        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        callStateLock = ((VegaApplication) getApplication()).getCallStateLock();

        audioManager_ = (AudioManager) getSystemService(AUDIO_SERVICE);
        // The playback callbacks are no-ops. The helper only needs the voice-call stream type and
        // isPlaying, which follows the shared call lock.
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

        Uri ringtoneUri;
        try {
            // The preference's default equals its key, so an unchanged preference selects the
            // system default ringtone and any other value is parsed as a ringtone URI.
            String ringtoneString = sharedPreferences.getString("pref_phone_calls_ringtone", "pref_phone_calls_ringtone");
            if ("pref_phone_calls_ringtone".equals(ringtoneString)) {
                ringtoneUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
            } else {
                ringtoneUri = Uri.parse(ringtoneString);
            }
        } catch (Exception e) {
            // If reading or parsing the stored value fails, the system default ringtone is used.
            ringtoneUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
        }
        ringtone = RingtoneManager.getRingtone(getApplicationContext(), ringtoneUri);

        // With vibration turned off, vibrator stays null, and playRingtone, stopRingtone and
        // onSessionInfo then skip vibrating.
        if (sharedPreferences.getBoolean("pref_phone_calls_vibrate", true)) {
            vibrator = (Vibrator) getApplicationContext().getSystemService(Context.VIBRATOR_SERVICE);
        }

        // A phone call puts the group call on hold: own audio and video off, peers told
        IntentFilter filter = new IntentFilter();
        filter.addAction("android.intent.action.PHONE_STATE");
        phoneStateReceiver = new BroadcastReceiver() {
            // Null until a phone call pauses this call. The idle branch restores only when it is
            // set, so an idle broadcast without an earlier off-hook changes nothing.
            private Boolean audioStateBeforeCall;
            private Boolean videoStateBeforeCall;

            @Override
            public void onReceive(Context context, Intent intent) {
                TelephonyManager telMgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                try {
                    // Phone-state changes are ignored while ringing or before a call, because
                    // there is nothing to pause.
                    if (!inCall) {
                        return;
                    }
                    if (telMgr.getCallState() == TelephonyManager.CALL_STATE_OFFHOOK) {
                        Log.i(TAG, "Incoming phone call received, pausing the current call.");
                        // The state before the phone call is saved, so resuming restores it
                        // exactly. For example, a call that was muted beforehand stays muted
                        // afterwards.
                        audioStateBeforeCall = !audioManager_.isMicrophoneMute();
                        videoStateBeforeCall = isLocalVideoOn();
                        toggleAudio(false);
                        toggleVideo(false);
                        // Peers receive a hold session-info. They mark this user onHold and
                        // vibrate briefly, and unhold reverses it.
                        sendSessionInfoJingle(SessionInfoType.hold, null);
                    } else if (telMgr.getCallState() == TelephonyManager.CALL_STATE_IDLE && audioStateBeforeCall != null) {
                        toggleAudio(audioStateBeforeCall);
                        toggleVideo(videoStateBeforeCall);
                        // Cleared so that a second idle broadcast does not toggle audio and video
                        // again or resend unhold.
                        audioStateBeforeCall = null;
                        sendSessionInfoJingle(SessionInfoType.unhold, null);
                    }
                } catch (Exception e) {
                    Log.e(TAG, e.getMessage(), e);
                }
            }
        };
        registerReceiver(phoneStateReceiver, filter);
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        // A null intent yields a null type, which falls through to the unknown-type log below.
        String type = intent != null ? intent.getStringExtra("type") : null;

        if (PushProcessService.TYPE_VEGA_CALL.equals(type) || PARAM_INCOMING_STANZA_CALL.equals(type)) {
            final String sessionId = intent.getStringExtra("sessionId");
            // A missing timestamp defaults to the current time.
            final long timestamp = intent.getLongExtra("sessionTimestamp", System.currentTimeMillis());
            final String caller = intent.getStringExtra("caller");
            final boolean video = intent.getBooleanExtra("video", false);

            // The session matches both this service and the lock. If this user is already in the
            // call, the start is a peer asking for an offer; otherwise it is a repeated push while
            // still ringing, and it is dropped.
            if (sessionId.equals(lockSessionId) && sessionId.equals(callStateLock.getSessionId())) {
                if (inCall) {
                    // A participant of this call asks for an offer
                    executeOnVegaService(new Action0() {
                        @Override
                        public void call() {
                            onInvite(caller);
                        }
                    });
                } else {
                    Log.i(TAG, "Already ringing for this session");
                }
            } else if (!callStateLock.restoreSession(sessionId, timestamp)) {
                // restoreSession refused the session. The hangup branch below, rejectCall and
                // leaveRoom all expire sessions in the same lock through expireSession.
                Log.w(TAG, "Session has already been expired. Cancelling processing");
            } else if (isInCall() || callStateLock.isInCall()) {
                // Busy if this service or any other call held by the lock is active. The caller
                // gets session-terminate with BUSY under its own sid, not this service's.
                Log.w(TAG, "Already in call. Rejecting the request");
                executeOnVegaService(new Action0() {
                    @Override
                    public void call() {
                        sendSessionTerminate(caller, sessionId, Reason.BUSY);
                    }
                });
            } else {
                // A new session that the lock accepted and no other call in progress: start
                // ringing.
                onIncomingCall(intent, sessionId, timestamp, caller, video);
            }
        } else if (PARAM_HANGUP.equals(type)) {
            String sessionId = intent.getStringExtra("sessionId");
            // The session is expired even when this service does not own it, so a push for the
            // same session that comes later is turned away by restoreSession.
            callStateLock.expireSession(sessionId, intent.getLongExtra("sessionTimestamp", System.currentTimeMillis()));
            // Only a hangup for the current session ends the call. A hangup for another session
            // just expires it.
            if (sessionId != null && sessionId.equals(lockSessionId)) {
                // No session-terminate is sent, since the hangup parameters do not ask for it.
                onRoomLeft(new HangupParameters()
                        .setHangupReason(Reason.SUCCESS)
                        .setTransitionState(CallStateEnum.HANGING_UP));
                stopSelf();
            }
        } else if (PARAM_NOTIFICATION_HANGUP_TYPE.equals(type)) {
            // The hang-up action of the foreground notification. leaveRoom tells the participants
            // before the service stops.
            leaveRoom();
            stopSelf();
        } else if (PARAM_START_CALL.equals(type)) {
            // The call starts from a clean model. Going to the foreground right away keeps the
            // service running while the call is set up on the background task.
            groupCallStateModel.reset();
            startForeground();
            final boolean video = intent.getBooleanExtra("video", true);
            final ArrayList<String> participants = intent.getStringArrayListExtra("participants");
            executeOnVegaService(new Action0() {
                @Override
                public void call() {
                    // The own jid is removed so that no push goes to oneself. If nobody is left,
                    // the call is not started, and no activity opens.
                    participants.remove(vegaService.getCurrentUserJid());
                    if (participants.isEmpty()) {
                        return;
                    }
                    startCall(video, participants);
                    startActivity(new Intent(getApplicationContext(), VideoRoomActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                }
            });
        } else {
            Log.e(TAG, "Unknown Intent type received. " + type);
        }

        return super.onStartCommand(intent, flags, startId);
    }

    private void onIncomingCall(final Intent intent, String sessionId, long timestamp, final String caller, boolean video) {
        // The model starts clean and then tells the UI that an incoming call is pending.
        groupCallStateModel.reset();
        groupCallStateModel.getIncomingCall().postValue(true);

        this.lockSessionId = sessionId;
        this.sessionTimestamp = timestamp;
        this.roomVideo = video;
        this.callStartTimestamp = 0;
        // The history entry starts unanswered with zero duration. answerCall marks it answered,
        // and onRoomLeft sets the duration if a peer ever connected.
        this.callHistoryEntry = new CallHistoryEntry();
        this.callHistoryEntry.setSessionId(sessionId);
        this.callHistoryEntry.setType(CallTypeEnum.P2P_GROUP);
        this.callHistoryEntry.setTimestamp(new Date());
        this.callHistoryEntry.setDuration(0L);
        this.callHistoryEntry.setIncoming(true);
        this.callHistoryEntry.setAnswered(false);
        this.callHistoryEntry.setVideo(video);
        // The lock first records DIALING. RINGING is requested only on the background task below,
        // after the connection and participants are ready.
        this.callStateLock.captureState(getApplicationContext(), CallTypeEnum.P2P_GROUP, sessionId, CallStateEnum.DIALING, this.callHistoryEntry);

        executeOnVegaService(new Action0() {
            @Override
            public void call() {
                try {
                    // Without an authenticated connection, an offline one is opened so that the
                    // ringing stanza can be sent, and the IQ handler is then registered on it.
                    if (!vegaService.getConnectionFactory().isAuthenticatedConnectionOpen()) {
                        vegaService.openOfflineConnection();
                        registerIqListener();
                    }
                    // The own entry shows RINGING, while the caller is listed as IN_CALL because
                    // it already runs the call.
                    VideoRoomParticipantHolder me = getOrCreateParticipantHolder(getMyJid());
                    me.currentUser = true;
                    me.callState = CallStateEnum.RINGING;
                    groupCallStateModel.postParticipant(me);

                    // The caller jid comes from the push and parses as a full jid, so jingle
                    // stanzas can be addressed to it directly.
                    VideoRoomParticipantHolder holder = getOrCreateParticipantHolder(JidCreate.entityFullFrom(caller));
                    holder.callState = CallStateEnum.IN_CALL;
                    groupCallStateModel.postParticipant(holder);

                    // If the lock refuses RINGING, nothing rings, no ringing stanza is sent and no
                    // activity opens.
                    if (callStateLock.updateState(getApplicationContext(), CallTypeEnum.P2P_GROUP, lockSessionId, CallStateEnum.RINGING, callHistoryEntry)) {
                        groupCallStateModel.getCallState().postValue(CallStateEnum.RINGING);
                        // Tells the caller that this device rings. The caller answers with
                        // content-add listing the other participants, as onSessionInfo shows.
                        sendSessionInfoJingle(SessionInfoType.ringing, holder.jid);
                        startForeground();
                        playRingtone();
                        startActivity(new Intent(getApplicationContext(), VideoRoomActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                    }
                } catch (Exception e) {
                    // Any failure here, such as an unparsable caller jid, tears the call down
                    // through disconnect.
                    Log.e(TAG, e.getMessage(), e);
                    disconnect();
                }
            }
        });
    }

    private void executeOnVegaService(final Action0 action) {
        // On first use, VegaService is bound, and the action waits until the connection callback
        // delivers the service.
        if (vegaService == null) {
            vegaServiceConnection = new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
                    vegaService = ((VegaService.Binder) iBinder).getService();
                    // myJID and the IQ handler are set up before the action runs, so the action
                    // can already send and receive stanzas.
                    myJID = vegaService.getCurrentUserJid();
                    registerIqListener();

                    // The action runs on an AsyncTask, off the main thread on which service
                    // callbacks arrive, because it does network and encryption work.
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
                    // When the service goes away unexpectedly, the handler is dropped and the
                    // fields are cleared, so the next action binds again.
                    unregisterIqListener();
                    vegaService = null;
                    vegaServiceConnection = null;
                }
            };
            // BIND_AUTO_CREATE starts VegaService if it is not running yet.
            bindService(new Intent(this, VegaService.class), vegaServiceConnection, Context.BIND_AUTO_CREATE);
        } else {
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... voids) {
                    action.call();
                    return null;
                }
            }.execute();
        }
    }

    private void registerIqListener() {
        try {
            // Registers at once only on an already authenticated connection. Otherwise the
            // subscription below registers the handler when authentication happens.
            if (vegaService.getConnectionFactory().isAuthenticatedConnectionOpen() && !userConnectionRequestRegistered) {
                userConnectionRequestRegistered = true;
                vegaService.getConnectionFactory().getOrOpenAuthenticatedConnection().registerIQRequestHandler(iqRequestHandler);
                myEntityFullJid = vegaService.getConnectionFactory().getEntityFullJid();
            }
            // An older subscription is cancelled, so repeated calls, for example after opening the
            // offline connection, leave one listener.
            if (authenticationSubscription != null) {
                authenticationSubscription.unsubscribe();
            }
            authenticationSubscription = vegaService.getConnectionFactory().authenticationSubscription().subscribe(new Observer() {
                @Override
                public void onCompleted() {
                }

                @Override
                public void onError(Throwable e) {
                    Log.e(TAG, e.getMessage(), e);
                }

                @Override
                public void onNext(Object event) {
                    try {
                        // A new connection has no handlers, so it is registered again
                        myEntityFullJid = vegaService.getConnectionFactory().getEntityFullJid();
                        vegaService.getConnectionFactory().getOrOpenAuthenticatedConnection().registerIQRequestHandler(iqRequestHandler);
                        userConnectionRequestRegistered = true;
                    } catch (Exception e) {
                        Log.e(TAG, e.getMessage(), e);
                    }
                }
            });
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }
    }

    private void unregisterIqListener() {
        try {
            // Unregisters only if the handler was registered and a connection still exists. Errors
            // are logged as warnings, so cleanup continues.
            if (userConnectionRequestRegistered && vegaService.getConnectionFactory().getAuthenticatedConnection() != null) {
                vegaService.getConnectionFactory().getAuthenticatedConnection().unregisterIQRequestHandler(iqRequestHandler);
            }
        } catch (Exception e) {
            Log.w(TAG, e.getMessage(), e);
        }
        if (authenticationSubscription != null) {
            authenticationSubscription.unsubscribe();
            authenticationSubscription = null;
        }
        // Reset so that a later bind registers the handler again.
        userConnectionRequestRegistered = false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (ringtonePlaying) {
            stopRingtone();
        }
        // Only a service that bound VegaService unbinds it. An unbind error is logged rather than
        // thrown, so the rest of the cleanup still runs.
        if (vegaServiceConnection != null) {
            unregisterIqListener();
            try {
                unbindService(vegaServiceConnection);
            } catch (Exception e) {
                Log.e(TAG, e.getMessage(), e);
            }
        }
        callAudioFocusHelper.destroy();
        if (phoneStateReceiver != null) {
            unregisterReceiver(phoneStateReceiver);
            phoneStateReceiver = null;
        }
        // The factory and the EGL context live as long as the service and are released only here.
        if (peerConnectionFactory != null) {
            peerConnectionFactory.dispose();
            peerConnectionFactory = null;
        }
        if (eglBase != null) {
            eglBase.release();
            eglBase = null;
        }
    }

    // CALL FLOW -----------------------------------------------------------------------------------

    private void startCall(boolean video, List<String> participants) {
        // Each outgoing call gets a fresh sid, and all pushes and stanzas of this call carry it.
        lockSessionId = JingleIQ.generateSID();
        sessionTimestamp = System.currentTimeMillis();
        callStartTimestamp = 0;
        callHistoryEntry = new CallHistoryEntry();
        callHistoryEntry.setVideo(video);
        // An outgoing call counts as answered from the start.
        callHistoryEntry.setAnswered(true);
        callHistoryEntry.setIncoming(false);
        callHistoryEntry.setTimestamp(new Date());
        callHistoryEntry.setParticipants(participants);

        roomVideo = video;
        // inCall is set before the pushes go out, so connectTo and onSessionInitiate accept peers
        // that answer quickly.
        inCall = true;
        groupCallStateModel.getIncomingCall().postValue(false);
        groupCallStateModel.getAudioOn().postValue(true);
        groupCallStateModel.getVideoEnabled().postValue(video);
        groupCallStateModel.getInActiveCall().postValue(true);
        // updateCallState writes DIALING to the lock and posts it to the UI.
        updateCallState(CallStateEnum.DIALING);

        startLocalMedia();

        // Participants are listed under their bare jid until their full jid arrives with a
        // session-info. A jid that fails to parse is rethrown unchecked.
        try {
            for (String jid : participants) {
                VideoRoomParticipantHolder holder = getOrCreateParticipantHolder(JidCreate.entityBareFrom(jid));
                holder.callState = CallStateEnum.DIALING;
                holder.invitedByCurrentUser = true;
                groupCallStateModel.postParticipant(holder);
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        // One push per participant, each encrypted for its receiver in sendPush.
        for (String jid : participants) {
            sendCallPush(jid);
        }
    }

    /**
     * Invites more people into the running call. The participants already in the call are told
     * with content-add, so they list the new ones until these answer.
     */
    public void addParticipants(List<String> jids) {
        try {
            List<VideoRoomParticipantHolder> added = new ArrayList<>();
            for (String item : jids) {
                VideoRoomParticipantHolder holder = getOrCreateParticipantHolder(JidCreate.entityBareFrom(item));
                // A participant who is already known keeps its state; only a new one starts as
                // DIALING.
                if (holder.callState == null) {
                    holder.callState = CallStateEnum.DIALING;
                }
                holder.invitedByCurrentUser = true;
                added.add(holder);
                groupCallStateModel.postParticipant(holder);
                callHistoryEntry.addParticipant(item);
            }
            // The new participants get call pushes, since their full jid is not known yet.
            for (VideoRoomParticipantHolder holder : added) {
                sendCallPush(holder.jid.asEntityBareJidString());
            }
            // The new names go to every participant who can receive jingle, that is, has a full
            // jid, except the newly added ones themselves.
            for (VideoRoomParticipantHolder holder : groupCallStateModel.getParticipantsMap().values()) {
                if (!holder.currentUser && holder.jid.isEntityFullJid() && !added.contains(holder)) {
                    sendContentAdd(holder.jid, added);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }
    }

    public void answerCall() {
        // A second answer, such as a repeated tap, does nothing.
        if (inCall) {
            return;
        }
        stopRingtone();
        // The lock must accept ANSWERING before any other state changes. On refusal, only the
        // ringtone has been stopped.
        if (!callStateLock.updateState(getApplicationContext(), CallTypeEnum.P2P_GROUP, lockSessionId, CallStateEnum.ANSWERING, callHistoryEntry)) {
            Log.e(TAG, "Failed to update state");
            return;
        }
        groupCallStateModel.getCallState().postValue(CallStateEnum.ANSWERING);
        callHistoryEntry.setAnswered(true);

        inCall = true;
        groupCallStateModel.getIncomingCall().postValue(false);
        groupCallStateModel.getAudioOn().postValue(true);
        groupCallStateModel.getVideoEnabled().postValue(roomVideo);
        groupCallStateModel.getInActiveCall().postValue(true);

        // Local media starts on the calling thread. The active session-info, which makes the
        // others connect in onSessionInfo, goes out from the background task.
        startLocalMedia();
        executeOnVegaService(new Action0() {
            @Override
            public void call() {
                // A null receiver sends to each participant with a full jid, which at this point
                // includes the caller from the push.
                sendSessionInfoJingle(SessionInfoType.active, null);
            }
        });
    }

    public void rejectCall() {
        // Expiring first makes later pushes for this session fail in restoreSession. DECLINE lets
        // the others show this user as declined in onSessionTerminate.
        callStateLock.expireSession(lockSessionId, System.currentTimeMillis());
        leaveRoom(new HangupParameters()
                .setSendHangupStanza(true)
                .setHangupReason(Reason.DECLINE));
    }

    /**
     * Expires the current session and leaves the call, notifying the other participants.
     */
    public void leaveRoom() {
        callStateLock.expireSession(lockSessionId, System.currentTimeMillis());
        leaveRoom(new HangupParameters()
                .setHangupReason(Reason.SUCCESS)
                .setSendHangupStanza(true));
    }

    /**
     * Participants with a known full jid get session-terminate. When nobody else is in the call,
     * the call is over, and everybody not in it gets a hangup push to stop ringing.
     */
    private void leaveRoom(HangupParameters hangupParameters) {
        // Without a session id there is nothing to address, and the method goes straight to
        // onRoomLeft.
        if (hangupParameters.isSendHangupStanza() && lockSessionId != null) {
            Reason reason = hangupParameters.getHangupReason() != null ? hangupParameters.getHangupReason() : Reason.SUCCESS;
            boolean othersInCall = false;
            // othersInCall is decided over the whole map first, so the push decision below is the
            // same for each participant.
            for (VideoRoomParticipantHolder holder : groupCallStateModel.getParticipantsMap().values()) {
                othersInCall |= !holder.currentUser && holder.callState == CallStateEnum.IN_CALL;
            }
            // The loop runs over a copy, so changes to the map from the IQ handler thread cannot
            // break it.
            for (VideoRoomParticipantHolder holder : new ArrayList<>(groupCallStateModel.getParticipantsMap().values())) {
                if (holder.currentUser) {
                    continue;
                }
                if (holder.jid.isEntityFullJid()) {
                    sendSessionTerminate(holder.jid.toString(), lockSessionId, reason);
                }
                if (!othersInCall) {
                    // For example, if the caller hangs up while two invitees still ring, nobody is
                    // IN_CALL, so both get a hangup push and stop ringing.
                    sendCallHangupPush(holder.jid.asEntityBareJidString());
                }
            }
        }
        onRoomLeft(hangupParameters);
    }

    public void kickParticipant(VideoRoomParticipantHolder holder, boolean kick) {
        // The removed user gets a hangup push in every case, and session-terminate as well if its
        // full jid is known.
        sendCallHangupPush(holder.jid.asEntityBareJidString());
        if (holder.jid.isEntityFullJid()) {
            sendSessionTerminate(holder.jid.toString(), lockSessionId, Reason.SUCCESS);
        }
        // The connection and the list entry go first, so the loop below no longer sees the removed
        // user.
        closeSession(holder.jid.asEntityBareJid());
        groupCallStateModel.removeParticipant(holder.jid.asEntityBareJid());

        // Each remaining participant with a full jid gets content-remove naming the removed jid. A
        // receiver that finds its own jid there leaves the call in onContentRemoveReceived.
        for (VideoRoomParticipantHolder h : groupCallStateModel.getParticipantsMap().values()) {
            if (!h.currentUser && h.jid.isEntityFullJid()) {
                JingleIQ jiq = createJingle(JingleAction.CONTENT_REMOVE, h.jid);
                ParticipantExtension extension = new ParticipantExtension();
                extension.setJid(holder.jid.toString());
                jiq.addExtension(extension);
                sendStanza(jiq);
            }
        }
        // If the removed user was the last other participant, the call ends.
        leaveIfAlone(Reason.SUCCESS);
    }

    /**
     * Makes a new connection to the participant, e.g. after its connection failed.
     */
    @Override
    public void reconnect(EntityJid entityJid) {
        VideoRoomParticipantHolder holder = getParticipantHolder(entityJid);
        // Does nothing outside a call or when the participant's full jid is unknown, since an
        // offer must be addressed to a full jid.
        if (!inCall || holder == null || !holder.jid.isEntityFullJid()) {
            return;
        }
        // The old connection is closed so that sendOffer builds a new one. Here this side offers
        // whichever jid is smaller.
        closeSession(holder.jid.asEntityBareJid());
        sendOffer(holder.jid.asEntityFullJidIfPossible());
    }

    private void onRoomLeft(HangupParameters hangupParameters) {
        // The UI gets the hangup reason before the state changes to HANGING_UP.
        groupCallStateModel.getHangupParameters().postValue(hangupParameters);
        updateCallState(CallStateEnum.HANGING_UP);

        // The history is saved only while VegaService is bound. The duration stays 0 if no peer
        // ever connected, for example on a declined call.
        if (callHistoryEntry != null && vegaService != null) {
            if (callStartTimestamp > 0) {
                callHistoryEntry.setDuration(System.currentTimeMillis() - callStartTimestamp);
            }
            callHistoryEntry.setSessionId(lockSessionId);
            callHistoryEntry.setType(CallTypeEnum.P2P_GROUP);
            vegaService.getMessengerService().saveOrUpdateCall(callHistoryEntry);
        }
        // disconnect releases the lock and all connections and destroys the model.
        disconnect();
    }

    private void leaveIfAlone(Reason reason) {
        for (VideoRoomParticipantHolder holder : groupCallStateModel.getParticipantsMap().values()) {
            if (!holder.currentUser) {
                return;
            }
        }
        // Reached when the map is empty or holds only the own entry, for example after the last
        // peer sends session-terminate.
        onRoomLeft(new HangupParameters().setHangupReason(reason));
    }

    private void disconnect() {
        Log.i(TAG, "Disconnecting");

        // Audio focus is given back and the microphone unmuted, so a mute set during this call
        // does not last past it.
        callAudioFocusHelper.abandonAudioFocus();
        audioManager_.setMicrophoneMute(false);
        // Releasing the session in the lock lets other calls start.
        if (lockSessionId != null) {
            callStateLock.releaseSession(getApplicationContext(), CallTypeEnum.P2P_GROUP, lockSessionId);
        }
        // The loop runs over a copy of the keys because closeSession removes entries from the map.
        for (EntityBareJid jid : new ArrayList<>(sessions.keySet())) {
            closeSession(jid);
        }
        stopLocalMedia();
        if (ringtonePlaying) {
            stopRingtone();
        }
        stopForeground(true);
        // inCall is cleared only after the sessions and media are gone. From then on, connectTo
        // and incoming offers are refused.
        inCall = false;
        groupCallStateModel.destroy();
    }

    private void updateCallState(CallStateEnum cse) {
        // Without a session id nothing is written or posted. A refused lock update is only logged,
        // and the UI still gets the new state.
        if (lockSessionId == null) {
            return;
        }
        if (!callStateLock.updateState(getApplicationContext(), CallTypeEnum.P2P_GROUP, lockSessionId, cse, callHistoryEntry)) {
            Log.w(TAG, "Failed to update call state to " + cse);
        }
        groupCallStateModel.getCallState().postValue(cse);
    }

    // INCOMING STANZAS ----------------------------------------------------------------------------

    private void onSessionInfo(JingleIQ jiq, EntityFullJid from) {
        VideoRoomParticipantHolder holder = getOrCreateParticipantHolder(from);
        // The state before this stanza, used below to detect the step into IN_CALL and connect
        // only on that step.
        boolean wasInCall = holder.callState == CallStateEnum.IN_CALL;

        // The vega extension carries the peer's audio and video on/off flags. Its type active also
        // means the peer is in the call.
        if (jiq.getVegaSessionInfo() != null) {
            holder.sessionInfo.put("audio", jiq.getVegaSessionInfo().getSessionContentInfo("audio"));
            holder.sessionInfo.put("video", jiq.getVegaSessionInfo().getSessionContentInfo("video"));
            if (jiq.getVegaSessionInfo().getType() == SessionInfoType.active) {
                holder.callState = CallStateEnum.IN_CALL;
            }
        }
        // The plain session-info is checked after the vega type, so ringing here overrides an
        // active there.
        SessionInfoType type = jiq.getSessionInfo() != null ? jiq.getSessionInfo().getType() : null;
        if (type == SessionInfoType.ringing) {
            holder.callState = CallStateEnum.RINGING;
        } else if (type == SessionInfoType.active) {
            holder.callState = CallStateEnum.IN_CALL;
        }
        // hold, unhold and active all set onHold, so active also clears a hold. Only hold and
        // unhold vibrate briefly.
        if (type == SessionInfoType.hold || type == SessionInfoType.unhold || type == SessionInfoType.active) {
            holder.onHold = type == SessionInfoType.hold;
            if (type != SessionInfoType.active && vibrator != null) {
                vibrator.vibrate(100);
            }
        }
        groupCallStateModel.postParticipant(holder);

        if (type == SessionInfoType.ringing) {
            // The ringing participant gets the others and the own audio/video state
            sendContentAdd(from, new ArrayList<>(groupCallStateModel.getParticipantsMap().values()));
            // A null type sends this side's own state, ringing or active depending on the call
            // state, to the ringing jid only, without a plain session-info.
            sendSessionInfoJingle(null, from);
        } else if (!wasInCall && holder.callState == CallStateEnum.IN_CALL) {
            // Only the participant who invited the newcomer forwards it, so the others are told
            // once.
            if (holder.invitedByCurrentUser) {
                List<VideoRoomParticipantHolder> joined = Collections.singletonList(holder);
                for (VideoRoomParticipantHolder h : groupCallStateModel.getParticipantsMap().values()) {
                    if (!h.currentUser && h != holder && h.jid.isEntityFullJid()) {
                        sendContentAdd(h.jid, joined);
                    }
                }
            }
            connectTo(from);
        }
    }

    private void onContentAddReceived(JingleIQ jiq) throws Exception {
        for (ExtensionElement item : jiq.getExtensions(ParticipantExtension.ELEMENT_NAME, ParticipantExtension.NAMESPACE)) {
            EntityJid jid = JidCreate.from(((ParticipantExtension) item).getJid()).asEntityJidIfPossible();
            // The own entry in the list is skipped.
            if (jid.asEntityBareJid().equals(getMyBareJid())) {
                continue;
            }
            VideoRoomParticipantHolder holder = getOrCreateParticipantHolder(jid);
            // New names show as DIALING, while a known participant keeps its state.
            if (holder.callState == null) {
                holder.callState = CallStateEnum.DIALING;
            }
            groupCallStateModel.postParticipant(holder);
            // Only full jids are connected. A participant with a bare jid has not answered yet.
            if (jid.isEntityFullJid()) {
                connectTo(jid.asEntityFullJidIfPossible());
            }
        }
    }

    private void onContentRemoveReceived(JingleIQ jiq) throws Exception {
        for (ExtensionElement item : jiq.getExtensions(ParticipantExtension.ELEMENT_NAME, ParticipantExtension.NAMESPACE)) {
            EntityBareJid jid = JidCreate.from(((ParticipantExtension) item).getJid()).asEntityBareJidIfPossible();
            if (jid.equals(getMyBareJid())) {
                // Removed from the call by another participant
                onRoomLeft(new HangupParameters().setHangupReason(Reason.SUCCESS));
                return;
            }
            // Every other named participant loses its connection and list entry. After the loop,
            // the call ends if nobody else is left.
            closeSession(jid);
            groupCallStateModel.removeParticipant(jid);
        }
        leaveIfAlone(Reason.SUCCESS);
    }

    private void onSessionTerminate(JingleIQ jiq, EntityFullJid from) {
        // A terminate without a reason counts as a normal hangup.
        Reason reason = jiq.getReason() != null ? jiq.getReason().getReason() : Reason.SUCCESS;
        closeSession(from.asEntityBareJid());
        VideoRoomParticipantHolder holder = getParticipantHolder(from);
        if (holder != null) {
            // A DECLINE sent by rejectCall shows as DECLINED; any other reason shows as
            // HANGING_UP.
            holder.callState = reason == Reason.DECLINE ? CallStateEnum.DECLINED : CallStateEnum.HANGING_UP;
            groupCallStateModel.removeParticipant(holder);
        }
        // The reason is passed on. If this was the last peer and it declined, the call ends with
        // DECLINE.
        leaveIfAlone(reason);
    }

    /**
     * Another participant asks for an offer. Ignored while an own offer to it is still open.
     */
    private void onInvite(String caller) {
        try {
            EntityFullJid peer = JidCreate.entityFullFrom(caller);
            VideoRoomParticipantHolder holder = getOrCreateParticipantHolder(peer);
            // Invites come from participants who are running the call, so the sender is marked
            // IN_CALL.
            holder.callState = CallStateEnum.IN_CALL;
            groupCallStateModel.postParticipant(holder);

            P2PCallSessionState state = sessions.get(peer.asEntityBareJid());
            if (state != null && state.peerConnection != null) {
                if (state.peerConnection.signalingState() == PeerConnection.SignalingState.HAVE_LOCAL_OFFER) {
                    return;
                }
                // Any other existing connection, such as a stable or failed one, is closed and
                // replaced by a fresh offer.
                closeSession(peer.asEntityBareJid());
            }
            sendOffer(peer);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }
    }

    private void onSessionInitiate(final JingleIQ jiq, final EntityFullJid from) {
        // Before answerCall there are no local tracks and no decision to join, so an offer is
        // dropped.
        if (!inCall) {
            Log.w(TAG, "Offer received before the call was answered. Ignoring it.");
            return;
        }
        P2PCallSessionState existing = sessions.get(from.asEntityBareJid());
        if (existing != null && existing.peerConnection != null) {
            // A new offer replaces the old connection
            closeSession(from.asEntityBareJid());
        }
        // getOrCreateSessionState also stores the sender's full jid, to which the answer and
        // candidates are sent.
        final P2PCallSessionState state = getOrCreateSessionState(from);
        createPeerConnection(state);
        // The offer carries the sender's vega session info, which marks it IN_CALL. Any connectTo
        // this triggers returns early because the connection already exists.
        onSessionInfo(jiq, from);

        // The answer is created only after the remote offer is set, as WebRTC requires. Candidates
        // are applied after the local answer.
        setRemoteDescription(state, jiq, SessionDescription.Type.OFFER, new Runnable() {
            @Override
            public void run() {
                state.peerConnection.createAnswer(new LoggingSdpObserver("createAnswer") {
                    @Override
                    public void onCreateSuccess(SessionDescription sessionDescription) {
                        state.peerConnection.setLocalDescription(this, sessionDescription);
                        sendSessionDescription(state, JingleAction.SESSION_ACCEPT, sessionDescription);
                        // Candidates buffered in the subject are applied now that both
                        // descriptions are set.
                        processIncomingIceCandidates(state);
                    }
                }, mediaConstraints);
            }
        });
    }

    private void onSessionAccept(JingleIQ jiq, EntityFullJid from) {
        final P2PCallSessionState state = sessions.get(from.asEntityBareJid());
        // An answer is valid only for a connection that this side made with sendOffer.
        if (state == null || state.peerConnection == null) {
            Log.w(TAG, "Answer without an offer received from " + from);
            return;
        }
        // The answer carries the peer's audio/video state and active, which updates its entry.
        onSessionInfo(jiq, from);
        setRemoteDescription(state, jiq, SessionDescription.Type.ANSWER, new Runnable() {
            @Override
            public void run() {
                processIncomingIceCandidates(state);
            }
        });
    }

    // PEER CONNECTIONS ----------------------------------------------------------------------------

    /**
     * Connects to a participant that is in the call: the smaller full jid makes the offer, the
     * other side asks for it with an invite.
     */
    private void connectTo(EntityFullJid peer) {
        // Returns outside a call, before the own full jid is known, and for the own jid.
        if (!inCall || myEntityFullJid == null || peer.asEntityBareJid().equals(getMyBareJid())) {
            return;
        }
        // An existing connection is kept, which stops duplicate offers when several stanzas
        // announce the same peer.
        P2PCallSessionState state = sessions.get(peer.asEntityBareJid());
        if (state != null && state.peerConnection != null) {
            return;
        }
        // For example, with a@x/phone and b@x/tab, a's string is smaller, so a sends the offer and
        // b sends the invite. Both sides compare the same two strings, so they agree on who
        // offers.
        if (myEntityFullJid.toString().compareTo(peer.toString()) < 0) {
            sendOffer(peer);
        } else {
            // The invite carries the sid, the session timestamp and this side's audio/video state.
            JingleIQ invite = new JingleIQ(JingleIQ.ELEMENT_NAME, INVITE_NAMESPACE);
            invite.setType(IQ.Type.set);
            invite.setAction(JingleAction.SESSION_INITIATE);
            invite.setTo(peer);
            invite.setSID(lockSessionId);
            invite.setTimestamp(new Date(sessionTimestamp));
            invite.setVegaSessionInfo(buildVegaSessionInfo(SessionInfoType.active));
            sendStanza(invite);
        }
    }

    private void sendOffer(EntityFullJid peer) {
        // Creates the connection if it is missing, then the offer. The offer goes out as
        // session-initiate after it is set as the local description.
        final P2PCallSessionState state = getOrCreateSessionState(peer);
        createPeerConnection(state);
        state.peerConnection.createOffer(new LoggingSdpObserver("createOffer") {
            @Override
            public void onCreateSuccess(SessionDescription sessionDescription) {
                state.peerConnection.setLocalDescription(this, sessionDescription);
                sendSessionDescription(state, JingleAction.SESSION_INITIATE, sessionDescription);
            }
        }, mediaConstraints);
    }

    private P2PCallSessionState getOrCreateSessionState(EntityFullJid peer) {
        // Locked on the synchronized map, so the get-then-put cannot interleave between the IQ
        // thread and background tasks.
        synchronized (sessions) {
            P2PCallSessionState state = sessions.get(peer.asEntityBareJid());
            if (state == null) {
                state = new P2PCallSessionState(peer, lockSessionId);
                // connectionId names this connection's local media stream.
                state.connectionId = UUID.randomUUID().toString();
                sessions.put(peer.asEntityBareJid(), state);
            }
            // Updated on every call, so a peer that comes back from a new resource is addressed at
            // its newest full jid.
            state.to = peer;
            return state;
        }
    }

    private void createPeerConnection(P2PCallSessionState state) {
        // One peer connection per session state; an existing one is kept.
        if (state.peerConnection != null) {
            return;
        }
        // Makes sure the factory, the constraints and the local tracks exist before they are used.
        startLocalMedia();
        state.observer = new PeerConnectionObserver(state);
        state.peerConnection = peerConnectionFactory.createPeerConnection(
                CallServiceImpl.createRTCConfiguration(CallServiceImpl.getIceServersConfig(), false), mediaConstraints, state.observer);
        // Each connection gets its own stream object around the shared tracks. closeSession takes
        // it out again.
        state.mediaStream = peerConnectionFactory.createLocalMediaStream("p2p_" + state.connectionId);
        state.mediaStream.addTrack(localAudioTrack);
        // Calls without video, or without a camera, have no video track.
        if (localVideoTrack != null) {
            state.mediaStream.addTrack(localVideoTrack);
        }
        state.peerConnection.addStream(state.mediaStream);
    }

    private void closeSession(EntityBareJid jid) {
        // The entry is removed first, so a second close for the same jid returns at once.
        P2PCallSessionState state = sessions.remove(jid);
        if (state == null) {
            return;
        }
        // Completing the subject ends its subscriber, so no more candidates are applied.
        state.iceCandidateSubject.onCompleted();
        if (state.peerConnection != null) {
            try {
                state.peerConnection.close();
                // The local tracks are shared by every connection, so the stream is taken out first
                if (state.mediaStream != null) {
                    state.peerConnection.removeStream(state.mediaStream);
                }
                state.peerConnection.dispose();
            } catch (Exception e) {
                Log.w(TAG, e.getMessage(), e);
            }
        }
        VideoRoomParticipantHolder holder = getParticipantHolder(jid);
        // The participant's stream is cleared only if it came from this connection, not from a
        // newer one.
        if (holder != null && holder.mediaStream != null && holder.mediaStream == state.remoteMediaStream) {
            holder.mediaStream = null;
            groupCallStateModel.postParticipant(holder);
        }
    }

    private void setRemoteDescription(final P2PCallSessionState state, JingleIQ jiq, SessionDescription.Type type, final Runnable finished) {
        RawSessionDetailsExtension raw = jiq.getExtension(RawSessionDetailsExtension.ELEMENT_NAME, RawSessionDetailsExtension.NAMESPACE_ENCRYPTED);
        // Without encrypted details, nothing is set and finished never runs.
        if (raw == null) {
            Log.e(TAG, "No session details in " + jiq);
            return;
        }
        // decryptCallData returns null after closing the session on failure.
        String sdp = decryptCallData(raw.getSessionDetails(), state);
        if (sdp == null) {
            return;
        }
        // Incoming and outgoing descriptions go through the same SDP parameter rewrite.
        sdp = CallServiceImpl.setupSDPParameters(sharedPreferences, webrtcUtils, sdp);
        state.peerConnection.setRemoteDescription(new LoggingSdpObserver("setRemoteDescription") {
            @Override
            public void onSetSuccess() {
                finished.run();
            }
        }, new SessionDescription(type, sdp));
    }

    /**
     * Candidates that came before the remote description are replayed by the subject.
     */
    private void processIncomingIceCandidates(final P2PCallSessionState state) {
        state.iceCandidateSubject.subscribe(new Observer<JingleIQ>() {
            @Override
            public void onCompleted() {
            }

            @Override
            public void onError(Throwable e) {
                Log.e(TAG, e.getMessage(), e);
            }

            @Override
            public void onNext(JingleIQ jiq) {
                receiveIceCandidate(state, jiq);
            }
        });
    }

    private void receiveIceCandidate(P2PCallSessionState state, JingleIQ jiq) {
        try {
            // The namespace tells whether a candidate is added or removed. Candidates gathered
            // locally go out in ENCRYPTED_NAMESPACE, and removed ones in REMOVED_NAMESPACE.
            IceCandidateDetailsExtension iceDetails = (IceCandidateDetailsExtension) jiq.getExtension(IceCandidateDetailsExtension.ENCRYPTED_NAMESPACE);
            if (iceDetails == null) {
                iceDetails = (IceCandidateDetailsExtension) jiq.getExtension(IceCandidateDetailsExtension.REMOVED_NAMESPACE);
            }
            if (iceDetails == null) {
                Log.e(TAG, "No ice candidate in the stanza " + jiq);
                return;
            }
            String sdp = decryptCallData(iceDetails.getSdp(), state);
            // Skipped when decryption failed or the connection is already closed.
            if (sdp == null || state.peerConnection == null) {
                return;
            }
            IceCandidate candidate = new IceCandidate(iceDetails.getName(), iceDetails.getIndex(), sdp);
            if (iceDetails.isAdd()) {
                state.peerConnection.addIceCandidate(candidate);
            } else if (iceDetails.isRemove()) {
                state.peerConnection.removeIceCandidates(new IceCandidate[]{candidate});
            }
        } catch (Exception e) {
            Log.w(TAG, e.getMessage(), e);
        }
    }

    private void onPeerConnected(P2PCallSessionState state) {
        VideoRoomParticipantHolder holder = getOrCreateParticipantHolder(state.to);
        holder.callState = CallStateEnum.IN_CALL;
        groupCallStateModel.postParticipant(holder);
        // The first connected peer starts the call clock, requests audio focus and moves the call
        // to IN_CALL. Later peers only update their own entry.
        if (callStartTimestamp == 0) {
            callStartTimestamp = System.currentTimeMillis();
            groupCallStateModel.setCallStartTimeInMillis(callStartTimestamp);
            callAudioFocusHelper.requestAudioFocus();
            updateCallState(CallStateEnum.IN_CALL);
        }
    }

    /**
     * Logs failures; subclasses handle the steps they wait for.
     */
    private static class LoggingSdpObserver implements SdpObserver {
        private final String operation;

        LoggingSdpObserver(String operation) {
            this.operation = operation;
        }

        @Override
        public void onCreateSuccess(SessionDescription sessionDescription) {
        }

        @Override
        public void onSetSuccess() {
        }

        @Override
        public void onCreateFailure(String error) {
            Log.e(TAG, operation + ".onCreateFailure: " + error);
        }

        @Override
        public void onSetFailure(String error) {
            Log.e(TAG, operation + ".onSetFailure: " + error);
        }
    }

    /**
     * Receives the events of one participant's peer connection.
     */
    public class PeerConnectionObserver implements PeerConnection.Observer {

        private final P2PCallSessionState state;

        public PeerConnectionObserver(P2PCallSessionState state) {
            this.state = state;
        }

        @Override
        public void onSignalingChange(PeerConnection.SignalingState signalingState) {
            Log.d(TAG, "onSignalingChange " + state.to + ": " + signalingState);
        }

        @Override
        public void onIceConnectionChange(PeerConnection.IceConnectionState iceConnectionState) {
            Log.i(TAG, "onIceConnectionChange " + state.to + ": " + iceConnectionState);
            // The holder is looked up, not created, so state changes of a removed participant do
            // not add it back.
            VideoRoomParticipantHolder holder = getParticipantHolder(state.to);
            switch (iceConnectionState) {
                case CONNECTED:
                    onPeerConnected(state);
                    break;
                // The session stays open and the UI shows the participant as reconnecting.
                case DISCONNECTED:
                    if (holder != null) {
                        holder.callState = CallStateEnum.RECONNECTING;
                        groupCallStateModel.postParticipant(holder);
                    }
                    break;
                case FAILED:
                    // The participant stays listed, so it can be reconnected. The connection is
                    // closed outside its own callback.
                    executeOnVegaService(new Action0() {
                        @Override
                        public void call() {
                            // The session is closed only if the map still holds this same state,
                            // so a newer connection made meanwhile stays open.
                            if (sessions.get(state.to.asEntityBareJid()) == state) {
                                closeSession(state.to.asEntityBareJid());
                            }
                        }
                    });
                    if (holder != null) {
                        holder.callState = CallStateEnum.ERROR;
                        groupCallStateModel.postParticipant(holder);
                    }
                    break;
            }
        }

        @Override
        public void onIceConnectionReceivingChange(boolean receiving) {
            Log.d(TAG, "onIceConnectionReceivingChange " + state.to + ": " + receiving);
        }

        @Override
        public void onIceGatheringChange(PeerConnection.IceGatheringState iceGatheringState) {
            Log.d(TAG, "onIceGatheringChange " + state.to + ": " + iceGatheringState);
        }

        @Override
        public void onIceCandidate(IceCandidate iceCandidate) {
            // Each candidate is sent to the peer, encrypted, as transport-info as soon as it is
            // gathered.
            sendIceCandidate(state, iceCandidate, IceCandidateDetailsExtension.ENCRYPTED_NAMESPACE);
        }

        @Override
        public void onIceCandidatesRemoved(IceCandidate[] iceCandidates) {
            for (IceCandidate iceCandidate : iceCandidates) {
                sendIceCandidate(state, iceCandidate, IceCandidateDetailsExtension.REMOVED_NAMESPACE);
            }
        }

        @Override
        public void onAddStream(MediaStream mediaStream) {
            Log.i(TAG, "onAddStream " + state.to + ": " + mediaStream);
            // Remembered so that closeSession and onRemoveStream clear only this stream from the
            // participant.
            state.remoteMediaStream = mediaStream;
            VideoRoomParticipantHolder holder = getOrCreateParticipantHolder(state.to);
            holder.mediaStream = mediaStream;
            groupCallStateModel.postParticipant(holder);
        }

        @Override
        public void onRemoveStream(MediaStream mediaStream) {
            // Ignored unless it is the stream this connection delivered.
            if (mediaStream == state.remoteMediaStream) {
                state.remoteMediaStream = null;
                VideoRoomParticipantHolder holder = getParticipantHolder(state.to);
                if (holder != null) {
                    holder.mediaStream = null;
                    groupCallStateModel.postParticipant(holder);
                }
            }
        }

        @Override
        public void onDataChannel(DataChannel dataChannel) {
        }

        @Override
        public void onRenegotiationNeeded() {
            Log.d(TAG, "onRenegotiationNeeded " + state.to);
        }
    }

    // OUTGOING STANZAS ----------------------------------------------------------------------------

    private JingleIQ createJingle(JingleAction action, EntityJid to) {
        // Set type, this namespace and the current sid, so the receiver's handler accepts the IQ
        // for this session.
        JingleIQ jiq = new JingleIQ(JingleIQ.ELEMENT_NAME, JINGLE_NAMESPACE);
        jiq.setType(IQ.Type.set);
        jiq.setAction(action);
        jiq.setTo(to);
        jiq.setSID(lockSessionId);
        return jiq;
    }

    private void sendStanza(IQ iq) {
        try {
            // Send failures are logged and reported through errorCallbacks. The caller learns
            // nothing, since nothing is thrown.
            vegaService.getConnectionFactory().getOrOpenAuthenticatedConnection().sendStanza(iq);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
            if (errorCallbacks != null) {
                errorCallbacks.genericError(e);
            }
        }
    }

    private void sendSessionDescription(P2PCallSessionState state, JingleAction action, SessionDescription sessionDescription) {
        // Outgoing SDP gets the same parameter rewrite before encryption. If encryption fails, the
        // session is already closed and nothing is sent.
        String sdp = CallServiceImpl.setupSDPParameters(sharedPreferences, webrtcUtils, sessionDescription.description);
        String encrypted = encryptCallData(sdp, state);
        if (encrypted == null) {
            return;
        }
        JingleIQ jiq = createJingle(action, state.to);
        jiq.addExtension(new RawSessionDetailsExtension(encrypted, CallServiceImpl.getCallQuality(sharedPreferences), RawSessionDetailsExtension.NAMESPACE_ENCRYPTED));
        // The description carries this side's audio/video state, so the receiver updates its view
        // in onSessionInfo.
        jiq.setVegaSessionInfo(buildVegaSessionInfo(SessionInfoType.active));
        sendStanza(jiq);
    }

    private void sendIceCandidate(P2PCallSessionState state, IceCandidate iceCandidate, String namespace) {
        String encrypted = encryptCallData(iceCandidate.sdp, state);
        if (encrypted == null) {
            return;
        }
        JingleIQ jiq = createJingle(JingleAction.TRANSPORT_INFO, state.to);
        jiq.addExtension(new IceCandidateDetailsExtension(encrypted, iceCandidate.sdpMid, iceCandidate.sdpMLineIndex, namespace));
        sendStanza(jiq);
    }

    private void sendContentAdd(EntityJid to, List<VideoRoomParticipantHolder> participants) {
        JingleIQ jiq = createJingle(JingleAction.CONTENT_ADD, to);
        for (VideoRoomParticipantHolder participant : participants) {
            // The receiver is left out of its own list.
            if (!participant.jid.asEntityBareJid().equals(to.asEntityBareJid())) {
                ParticipantExtension extension = new ParticipantExtension();
                extension.setJid(participant.jid.toString());
                jiq.addExtension(extension);
            }
        }
        sendStanza(jiq);
    }

    private void sendSessionTerminate(String to, String sessionId, Reason reason) {
        try {
            // Built without createJingle because the sid is a parameter; the BUSY reply answers a
            // session that is not the current one.
            JingleIQ jiq = new JingleIQ(JingleIQ.ELEMENT_NAME, JINGLE_NAMESPACE);
            jiq.setType(IQ.Type.set);
            jiq.setAction(JingleAction.SESSION_TERMINATE);
            jiq.setTo(JidCreate.from(to));
            jiq.setSID(sessionId);
            jiq.setReason(new ReasonPacketExtension(reason, "", null));
            sendStanza(jiq);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }
    }

    /**
     * A null type is taken from the call state; a null receiver means every participant whose
     * full jid is known.
     */
    private void sendSessionInfoJingle(SessionInfoType type, EntityJid to) {
        SessionInfoType infoType = type;
        if (infoType == null) {
            // For example, while ringing a null type sends ringing; at any other state it sends
            // active.
            infoType = groupCallStateModel.getCallState().getValue() == CallStateEnum.RINGING ? SessionInfoType.ringing : SessionInfoType.active;
        }
        for (VideoRoomParticipantHolder holder : groupCallStateModel.getParticipantsMap().values()) {
            // A non-null receiver limits sending to the participant with the same bare jid.
            // Participants without a full jid are always skipped.
            if (holder.currentUser || !holder.jid.isEntityFullJid()
                    || to != null && !to.asEntityBareJid().equals(holder.jid.asEntityBareJid())) {
                continue;
            }
            JingleIQ jiq = createJingle(JingleAction.SESSION_INFO, holder.jid);
            jiq.setVegaSessionInfo(buildVegaSessionInfo(infoType));
            // The plain session-info is added only for an explicit type. Toggles, which pass null,
            // therefore change no ringing or hold state on the other side.
            if (type != null) {
                jiq.setSessionInfo(new SessionInfoPacketExtension(type));
            }
            sendStanza(jiq);
        }
    }

    private VegaSessionInfoPacketExtension buildVegaSessionInfo(SessionInfoType type) {
        VegaSessionInfoPacketExtension info = new VegaSessionInfoPacketExtension(type);
        // Audio is reported from the system microphone mute and video from the local track's
        // enabled flag.
        info.setSessionContentInfo("audio", audioManager_.isMicrophoneMute() ? SessionContentInfoType.off : SessionContentInfoType.ok);
        info.setSessionContentInfo("video", isLocalVideoOn() ? SessionContentInfoType.ok : SessionContentInfoType.off);
        return info;
    }

    private void sendCallPush(String to) {
        // The call push carries the session start time and the caller details; the hangup push
        // carries the current time and no details.
        sendPush(to, PushProcessService.TYPE_VEGA_CALL, sessionTimestamp, true);
    }

    private void sendCallHangupPush(String to) {
        sendPush(to, "SVEGAHangupCall", System.currentTimeMillis(), false);
    }

    /**
     * The payload is encrypted for the receiver and delivered by the server as a push.
     */
    private void sendPush(String to, String pushType, long timestamp, boolean callDetails) {
        Log.i(TAG, "Sending " + pushType + " push to " + to);
        VegaCallIq callPush = new VegaCallIq(VegaCallIq.SECURE_NAMESPACE);
        callPush.setJid(to);
        callPush.setTypeAttribute(pushType);

        final CallPushPayload payload = new CallPushPayload();
        payload.sessionId = lockSessionId;
        payload.type = CallTypeEnum.P2P_GROUP.getValue();
        payload.timestamp = timestamp;
        try {
            if (callDetails) {
                // The own full jid may be unknown before authentication, so the connection is
                // opened to learn it, because receivers answer to the caller's full jid.
                if (myEntityFullJid == null) {
                    vegaService.getConnectionFactory().getOrOpenAuthenticatedConnection();
                    myEntityFullJid = vegaService.getConnectionFactory().getEntityFullJid();
                }
                payload.caller = myEntityFullJid.toString();
                payload.video = roomVideo;
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // The JSON payload is encrypted for the receiver through publicEncryptData and sent as
            // Base64 without line breaks.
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
            if (errorCallbacks != null) {
                errorCallbacks.genericError(e);
            }
        }
    }

    // ENCRYPTION ----------------------------------------------------------------------------------

    private String encryptCallData(String plainText, P2PCallSessionState state) {
        try {
            // Encrypted for the peer's bare jid. Any failure closes that peer's session and yields
            // null.
            return vegaService.getMessengerService().encryptData(state.to.asEntityBareJidString(), plainText.getBytes());
        } catch (Exception e) {
            onSecureCallFailed(state, e);
        }
        return null;
    }

    private String decryptCallData(String cipherText, P2PCallSessionState state) {
        return decryptCallData(cipherText, state, true);
    }

    private String decryptCallData(String cipherText, P2PCallSessionState state, boolean tryToRequestKey) {
        String peer = state.to.asEntityBareJidString();
        try {
            return new String(vegaService.getMessengerService().decryptData(peer, cipherText));
        } catch (KeyMissingException e) {
            Log.w(TAG, "Failed to decrypt call data ", e);
            // A missing RSA key is fetched once, and decryption is retried with tryToRequestKey
            // false, so a second miss fails the session instead of repeating.
            if (tryToRequestKey && "RSA".equals(e.getKeyType())) {
                try {
                    vegaService.getKeyManager().requestPublicRSAKey(peer);
                    return decryptCallData(cipherText, state, false);
                } catch (Exception e1) {
                    onSecureCallFailed(state, e1);
                }
            } else {
                onSecureCallFailed(state, e);
            }
        } catch (Exception e) {
            onSecureCallFailed(state, e);
        }
        return null;
    }

    /**
     * Only the connection to this participant is given up; the rest of the call goes on.
     */
    private void onSecureCallFailed(P2PCallSessionState state, Exception e) {
        Log.e(TAG, e.getMessage(), e);
        closeSession(state.to.asEntityBareJid());
        if (errorCallbacks != null) {
            errorCallbacks.onSecureCallFailed(e);
        }
    }

    // LOCAL MEDIA ---------------------------------------------------------------------------------

    /**
     * Creates the factory and the local tracks once per call; every peer connection shares them.
     */
    private synchronized void startLocalMedia() {
        // A set localAudioTrack means media has started. stopLocalMedia clears it, so the next
        // call starts media again.
        if (localAudioTrack != null) {
            return;
        }
        if (eglBase == null) {
            eglBase = EglBase.create();
        }
        if (peerConnectionFactory == null) {
            // WebRTC is initialized only together with the factory. The factory and the
            // constraints are kept after the call ends.
            PeerConnectionFactory.initialize(PeerConnectionFactory.InitializationOptions.builder(getApplicationContext())
                    .createInitializationOptions());
            PeerConnectionFactory.Options options = new PeerConnectionFactory.Options();
            // WebRTC's own media encryption stays enabled.
            options.disableEncryption = false;
            peerConnectionFactory = PeerConnectionFactory.builder()
                    .setVideoEncoderFactory(new DefaultVideoEncoderFactory(eglBase.getEglBaseContext(), true, false))
                    .setVideoDecoderFactory(new DefaultVideoDecoderFactory(eglBase.getEglBaseContext()))
                    .setOptions(options)
                    .createPeerConnectionFactory();
            mediaConstraints = CallServiceImpl.createMediaConstraints();
        }

        // A new audio source and track are created for each call, on the kept factory.
        audioSource = peerConnectionFactory.createAudioSource(mediaConstraints);
        localAudioTrack = peerConnectionFactory.createAudioTrack("p2p_audio_track", audioSource);

        if (roomVideo) {
            // Camera1 is tried first and Camera2 only if Camera1 yields no capturer. With neither,
            // the call goes on without local video.
            videoCapturer = CallServiceImpl.createCameraCapturer(new Camera1Enumerator());
            if (videoCapturer == null) {
                videoCapturer = CallServiceImpl.createCameraCapturer(new Camera2Enumerator(getApplicationContext()));
            }
            if (videoCapturer != null) {
                surfaceTextureHelper = SurfaceTextureHelper.create("CaptureThread", eglBase.getEglBaseContext());
                videoSource = peerConnectionFactory.createVideoSource(false);
                videoCapturer.initialize(surfaceTextureHelper, getApplicationContext(), videoSource.getCapturerObserver());
                localVideoTrack = peerConnectionFactory.createVideoTrack("p2p_video_track", videoSource);
                // Capture size and frame rate follow the quality preference: low is 640x480 at 18
                // fps, high is 1024x768 at 20, and anything else is 800x600 at 20.
                String quality = sharedPreferences.getString("pref_video_call_quality_simple", CallServiceImpl.CALL_QUALITY_NORMAL);
                if (CallServiceImpl.CALL_QUALITY_LOW.equals(quality)) {
                    videoCapturer.startCapture(640, 480, 18);
                } else if (CallServiceImpl.CALL_QUALITY_HIGH.equals(quality)) {
                    videoCapturer.startCapture(1024, 768, 20);
                } else {
                    videoCapturer.startCapture(800, 600, 20);
                }
            }
        }
        // Tells the model whether this side's video is on, which stays false in audio-only calls.
        groupCallStateModel.setMyVideoValue(isLocalVideoOn());

        callAudioFocusHelper.setupDefaultPreferences(roomVideo);
        callAudioFocusHelper.requestAudioFocus();

        // getMyJid is null before VegaService is bound, and then the own entry is skipped.
        VideoRoomParticipantHolder me = getOrCreateParticipantHolder(getMyJid());
        if (me != null) {
            me.currentUser = true;
            me.callState = CallStateEnum.IN_CALL;
            me.localVideoTrack = localVideoTrack;
            groupCallStateModel.postParticipant(me);
        }
    }

    private synchronized void stopLocalMedia() {
        try {
            // The fields are cleared even if a dispose throws, so startLocalMedia builds fresh
            // sources and tracks next time.
            if (videoCapturer != null) {
                videoCapturer.stopCapture();
            }
            if (videoSource != null) {
                videoSource.dispose();
            }
            if (audioSource != null) {
                audioSource.dispose();
            }
            if (surfaceTextureHelper != null) {
                surfaceTextureHelper.dispose();
            }
        } catch (Exception e) {
            Log.w(TAG, e.getMessage(), e);
        }
        videoCapturer = null;
        videoSource = null;
        audioSource = null;
        surfaceTextureHelper = null;
        localVideoTrack = null;
        localAudioTrack = null;
    }

    private boolean isLocalVideoOn() {
        return localVideoTrack != null && localVideoTrack.enabled();
    }

    // CONTROLS ------------------------------------------------------------------------------------

    public void toggleAudio(boolean on) {
        // Mutes the system microphone, not a WebRTC track, so the change covers all connections at
        // once.
        audioManager_.setMicrophoneMute(!on);
        // The state posted is the one read back from the system.
        groupCallStateModel.getAudioOn().postValue(!audioManager_.isMicrophoneMute());
    }

    /**
     * Toggles the microphone and tells the other participants.
     */
    public void toggleAudio() {
        // Passing the current mute flag flips it: a muted microphone is turned on.
        toggleAudio(audioManager_.isMicrophoneMute());
        // The others get the new state without a plain session-info.
        sendSessionInfoJingle(null, null);
    }

    public void toggleVideo(boolean on) {
        // Toggles only when the wanted state differs. For example, asking for video on while it is
        // already on does nothing.
        if (on ^ isLocalVideoOn()) {
            toggleMuteVideo();
        }
    }

    /**
     * Turns the own video on or off for every participant.
     */
    public void toggleMuteVideo() {
        // Audio-only calls and calls without a camera have no track to toggle.
        if (!roomVideo || localVideoTrack == null) {
            return;
        }
        // Disabling the shared track stops video on every peer connection at once.
        localVideoTrack.setEnabled(!localVideoTrack.enabled());
        groupCallStateModel.setMyVideoValue(localVideoTrack.enabled());
        VideoRoomParticipantHolder me = getOrCreateParticipantHolder(getMyJid());
        if (me != null) {
            groupCallStateModel.postParticipant(me);
        }
        sendSessionInfoJingle(null, null);
    }

    public void switchCamera() {
        // Only camera capturers can switch, and there is none in audio-only calls.
        if (roomVideo && videoCapturer instanceof CameraVideoCapturer) {
            ((CameraVideoCapturer) videoCapturer).switchCamera(new CameraVideoCapturer.CameraSwitchHandler() {
                @Override
                public void onCameraSwitchDone(boolean isFrontCamera) {
                }

                @Override
                public void onCameraSwitchError(String error) {
                    Log.e(TAG, "onCameraSwitchError: " + error);
                }
            });
        }
    }

    public void muteRingtone() {
        // Stops only the sound and vibration. The call state stays RINGING until it is answered or
        // rejected.
        stopRingtone();
    }

    public boolean isInCall() {
        return inCall;
    }

    public boolean isRoomVideo() {
        return roomVideo;
    }

    public EglBase getEglBase() {
        return eglBase;
    }

    /**
     * While no callbacks are set, errors are only logged.
     */
    public void setErrorCallbacks(ErrorCallbacks callbacks) {
        this.errorCallbacks = callbacks;
    }

    public GroupCallStateModel getGroupCallStateModel() {
        return groupCallStateModel;
    }

    @Override
    public CallAudioFocusHelper getCallsAudioHelper() {
        return callAudioFocusHelper;
    }

    // PARTICIPANTS --------------------------------------------------------------------------------

    private EntityBareJid getMyBareJid() {
        return myEntityFullJid != null ? myEntityFullJid.asEntityBareJid() : null;
    }

    /**
     * The full jid once the connection is authenticated, the bare one before.
     */
    private EntityJid getMyJid() {
        if (myEntityFullJid != null) {
            return myEntityFullJid;
        }
        try {
            return myJID != null ? JidCreate.entityBareFrom(myJID) : null;
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
            return null;
        }
    }

    private VideoRoomParticipantHolder getParticipantHolder(EntityJid entity) {
        // Looked up by bare jid, so the full and bare forms of a jid share one entry.
        return groupCallStateModel.getParticipantsMap().get(entity.asEntityBareJid());
    }

    /**
     * A full jid replaces a bare one, since only a full jid can receive jingle stanzas.
     */
    private VideoRoomParticipantHolder getOrCreateParticipantHolder(EntityJid entity) {
        if (entity == null) {
            return null;
        }
        // The participants map is keyed by bare jid.
        VideoRoomParticipantHolder holder = groupCallStateModel.getParticipantsMap().get(entity.asEntityBareJid());
        if (holder == null) {
            holder = new VideoRoomParticipantHolder();
            holder.jid = entity;
            // A newly seen participant is also recorded in the call history.
            if (callHistoryEntry != null) {
                callHistoryEntry.addParticipant(entity.asEntityBareJidString());
            }
        } else if (entity.isEntityFullJid()) {
            // An existing holder keeps its bare jid when it is given one.
            holder.jid = entity;
        }
        // Roster data is loaded once per holder while VegaService is bound. The avatar is fetched
        // on its own only for jids with no roster entry.
        if (holder.rosterEntry == null && vegaService != null) {
            holder.rosterEntry = vegaService.getRosterRepository().getPersistedEntryByJid(entity.asEntityBareJidString());
            if (holder.rosterEntry == null) {
                holder.rosterAvatarEntry = vegaService.getRosterRepository().getAvatarWithCache(entity.asEntityBareJidString());
            }
        }
        return holder;
    }

    // RINGING AND NOTIFICATION --------------------------------------------------------------------

    private void stopRingtone() {
        // The flag is cleared first, and vibration is cancelled even if no ringtone was playing.
        ringtonePlaying = false;
        if (ringtone != null && ringtone.isPlaying()) {
            ringtone.stop();
        }
        if (vibrator != null) {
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
        if (vibrator != null) {
            // Repeat index 0 makes the pattern loop until stopRingtone cancels it.
            vibrator.vibrate(new long[]{0, 200, 200, 500, 200, 200, 200, 200, 1000, 0}, 0);
        }
    }

    private void startForeground() {
        NotificationCompat.Builder builder;
        // On Android O and later the channel is created once, at minimum importance, without
        // vibration or badge.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) getApplicationContext().getSystemService(NOTIFICATION_SERVICE);
            NotificationChannel notificationChannel = notificationManager.getNotificationChannel(P2P_CALL_SERVICE_CHANNEL);
            if (notificationChannel == null) {
                notificationChannel = new NotificationChannel(P2P_CALL_SERVICE_CHANNEL, "GroupCall", NotificationManager.IMPORTANCE_MIN);
                notificationChannel.setDescription("GroupCall");
                notificationChannel.enableVibration(false);
                notificationChannel.setShowBadge(false);
                notificationManager.createNotificationChannel(notificationChannel);
            }
            builder = new NotificationCompat.Builder(getApplicationContext(), notificationChannel.getId());
        } else {
            builder = new NotificationCompat.Builder(getApplicationContext(), P2P_CALL_SERVICE_CHANNEL);
            // Older versions set the minimum priority on the notification itself.
            builder.setPriority(Notification.PRIORITY_MIN);
        }
        Intent hangupIntent = new Intent(getApplicationContext(), P2PCallService.class);
        hangupIntent.putExtra("type", PARAM_NOTIFICATION_HANGUP_TYPE);
        // The hang-up action starts this service with PARAM_NOTIFICATION_HANGUP_TYPE, which
        // onStartCommand handles by leaving the call.
        PendingIntent hangupPendingIntent = PendingIntent.getService(getApplicationContext(), 98758, hangupIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        builder.addAction(R.drawable.ic_call_end_black_24dp, getString(R.string.hangup), hangupPendingIntent);

        Intent activityIntent = new Intent(getApplicationContext(), VideoRoomActivity.class);
        // The notification is ongoing and not auto-cancelled, and tapping it opens
        // VideoRoomActivity.
        builder.setAutoCancel(false)
                .setOngoing(true)
                .setSmallIcon(R.drawable.notification_icon)
                .setTicker(getString(R.string.app_name))
                .setWhen(System.currentTimeMillis())
                .setContentTitle(getString(R.string.group_call))
                .setContentText(getString(R.string.group_call))
                .setContentIntent(PendingIntent.getActivity(getApplicationContext(), 0, activityIntent, PendingIntent.FLAG_UPDATE_CURRENT));
        // A fixed id, so repeated calls replace the same notification.
        startForeground(98757, builder.build());
    }
}
