/*
 * Runs one direct audio/video call at a time, using XMPP Jingle stanzas for signalling and a
 * WebRTC peer connection for media, and handles ringing, notifications, audio focus, call history
 * and analytics around it. Incoming Jingle set IQs enter through iqRequestHandler and are passed
 * to the session-init, accept, transport, terminate and session-info handlers. WebRTC events
 * arrive through the PeerConnection.Observer callbacks. All per-call data lives in one CallState
 * that reset() replaces, and every state change goes through the application-wide CallStateLock,
 * which may refuse it. init() must run before any call method, and hangupCall() is the single
 * teardown path.
 */
package com.quarano.vega.calls;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.SystemClock;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.view.ContextThemeWrapper;
import android.view.WindowManager;

import com.quarano.vega.BuildConfig;
import com.quarano.vega.R;
import com.quarano.vega.VegaApplication;
import com.quarano.vega.VegaService;
import com.quarano.vega.calls.controls.AudioFocusHelperCallback;
import com.quarano.vega.calls.controls.CallAudioFocusHelper;
import com.quarano.vega.db.model.CallHistoryEntry;
import com.quarano.vega.db.model.ChatEntry;
import com.quarano.vega.db.model.MessageDeliveryStatusEnum;
import com.quarano.vega.db.model.MessageEntry;
import com.quarano.vega.db.model.RosterAvatarEntry;
import com.quarano.vega.exceptions.KeyMissingException;
import com.quarano.vega.messenger.payloads.CallPayload;
import com.quarano.vega.messenger.payloads.MissedCallPayload;
import com.quarano.vega.push.PushProcessService;
import com.quarano.vega.roster.RosterRepositoryImpl;
import com.quarano.vega.utils.ImageUtils;
import com.quarano.vega.utils.NotificationUtils;
import com.quarano.vega.utils.WebrtcUtils;
import com.quarano.vega.utils.logging.Log;
import com.quarano.vega.xmpp.calls.VegaCallIq;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.security.auth.login.LoginException;

import net.java.dalvinix.communicator.impl.protocol.jabber.extensions.jingle.IceCandidateDetailsExtension;
import net.java.dalvinix.communicator.impl.protocol.jabber.extensions.jingle.JingleAction;
import net.java.dalvinix.communicator.impl.protocol.jabber.extensions.jingle.JingleIQ;
import net.java.dalvinix.communicator.impl.protocol.jabber.extensions.jingle.RawSessionDetailsExtension;
import net.java.dalvinix.communicator.impl.protocol.jabber.extensions.jingle.Reason;
import net.java.dalvinix.communicator.impl.protocol.jabber.extensions.jingle.ReasonPacketExtension;
import net.java.dalvinix.communicator.impl.protocol.jabber.extensions.jingle.SessionContentInfoType;
import net.java.dalvinix.communicator.impl.protocol.jabber.extensions.jingle.SessionInfoPacketExtension;
import net.java.dalvinix.communicator.impl.protocol.jabber.extensions.jingle.SessionInfoType;
import net.java.dalvinix.communicator.impl.protocol.jabber.extensions.jingle.VegaSessionInfoPacketExtension;

import org.jivesoftware.smack.AbstractXMPPConnection;
import org.jivesoftware.smack.ExceptionCallback;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.StanzaListener;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.StanzaIdFilter;
import org.jivesoftware.smack.iqrequest.AbstractIqRequestHandler;
import org.jivesoftware.smack.iqrequest.IQRequestHandler;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smack.roster.Roster;
import org.jivesoftware.smack.util.StringUtils;
import org.jxmpp.jid.BareJid;
import org.jxmpp.jid.Jid;
import org.jxmpp.jid.impl.JidCreate;
import org.webrtc.AudioSource;
import org.webrtc.AudioTrack;
import org.webrtc.Camera1Enumerator;
import org.webrtc.Camera2Enumerator;
import org.webrtc.CameraEnumerator;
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
import org.webrtc.RtpReceiver;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;
import org.webrtc.SurfaceTextureHelper;
import org.webrtc.SurfaceViewRenderer;
import org.webrtc.VideoCapturer;
import org.webrtc.VideoSource;
import org.webrtc.VideoTrack;

import rx.Observer;
import rx.Subscriber;
import rx.Subscription;
import rx.functions.Action1;
import rx.subjects.PublishSubject;
import rx.subjects.ReplaySubject;

import static com.quarano.vega.utils.MathUtil.diff;
import static com.quarano.vega.utils.MathUtil.min;

/**
 * Passes itself as the observer of every peer connection it creates, so the WebRTC callbacks
 * further down always act on whichever CallState is current at the time they fire.
 */
public class CallServiceImpl implements CallService, PeerConnection.Observer {
    public static final String TAG = "CallService";
    public static final String BROADCAST_NAME = "CALL_STATUS_BROADCAST";

    public static final String CALL_QUALITY_HIGH = "high";
    public static final String CALL_QUALITY_LOW = "low";
    public static final String CALL_QUALITY_NORMAL = "normal";

    /**
     * Milliseconds: 120 * 1000 = 120000, so an unanswered outgoing ring is ended as NO_ANSWER by
     * timerTaskRunnable two minutes after startTimerTask.
     */
    public static final int CALL_TIMEOUT = 120*1000;
    public static final int DEFAULT_VIDEO_QUALITY = 128;
    public static final int DEFAULT_AUIDO_BAND = 16;
    /**
     * Set by init and cleared by destroy; most methods use it without a null check, so they may
     * only run between those two calls.
     */
    private Context context;

    /**
     * Holds everything that belongs to a single call: signalling ids, WebRTC objects, UI surfaces,
     * subscriptions and analytics. reset() discards the old instance and creates a new one, so
     * anything that must outlive a call has to live on the outer class instead.
     */
    public class CallState {
        /**
         * Set once a new-call or missed-call push IQ has been sent for this call;
         * errorSendingJingleOffer checks it so the push fallback is not repeated.
         */
        private boolean vegaNewCallStanzaSent = false;
        /**
         * True for outgoing calls (startCall, startWaitingForCall) and false for incoming ones. It
         * decides whether missed-call messages are posted and whether a DECLINE shutdown is
         * delayed.
         */
        private boolean caller = false;
        /**
         * The local flags are what buildVegaSessionInfo announces to the peer. Audio starts on and
         * video off until a video call or a toggle changes them.
         */
        private boolean isLocalVideoCall = false;
        private boolean isLocalAudioCall = true;
        /**
         * The peer's announced media state, refreshed by updateRemoteDetails from its vega session
         * info. It defaults to video off and audio on until the first announcement arrives.
         */
        private SessionContentInfoType remoteVideo = SessionContentInfoType.off;
        private SessionContentInfoType remoteAudio = SessionContentInfoType.ok;
        /**
         * A random id created with each CallState that identifies this call's claim on
         * CallStateLock. It is separate from sessionId, the Jingle SID shared with the peer, and
         * isInCall() compares the lock's holder against it.
         */
        private String callLockSessionId = UUID.randomUUID().toString();
        /**
         * An elapsedRealtime stamp, -1 until acceptAnswer or ICE CONNECTED sets it. hangupCall
         * subtracts it from the current clock to get the duration of an answered call.
         */
        private long startCallTime = -1;

        private PeerConnectionFactory peerConnectionFactory;
        private PeerConnection peerConnection;
        private VideoSource videoSource;

        private VideoTrack localVideoTrack;
        private VideoTrack remoteVideoTrack;

        private MediaStream videoMediaStream;

        private AudioSource audioSource;
        private AudioTrack localAudioTrack;

        private MediaStream audioMediaStream;

        /**
         * The Jingle SID. It is null until startCall generates one or an incoming session-init or
         * push supplies it, and isSameSession treats null as matching no incoming stanza.
         */
        private String sessionId;

        private ChatEntry chat;

        /**
         * Public per-call subscription slot; the code shown here never assigns it.
         */
        public Subscription callAckSubscription;

        private VideoCapturer videoCapturer;

        private Jid callerFullJid;
        public MediaStream remoteVideoStream;
        public AudioTrack remoteAudioTrack;
        public MediaStream remoteAudioStream;
        public EglBase eglBase;
        public SurfaceTextureHelper surfaceTextureHelper;

        /**
         * The peer's SESSION_INITIATE, kept until the user accepts; its encrypted SDP becomes the
         * remote offer in acceptIncomingCall. It stays null while a push-started call is still
         * waiting for the real stanza.
         */
        public JingleIQ incomingSessionInitJingle;

        /**
         * The parameters of the last hangup, kept for the UI to read after teardown and cleared
         * through clearLatestHangup.
         */
        private HangupParameters latestHangupForUI;

        /**
         * TRANSPORT_INFO IQs are pushed here as soon as they arrive. A ReplaySubject replays
         * buffered items to a later subscriber, so candidates that arrive before the remote
         * description is set are still applied once processIncomingIceCandidates subscribes.
         */
        public ReplaySubject<JingleIQ> iceCandidateSubject = ReplaySubject.create(100);
        /**
         * Drained by sendIceCandidates, which sends each JingleIQ, including any queued before
         * subscription, over the authenticated connection.
         */
        public ReplaySubject<JingleIQ> outgoingIceCandidateSubject = ReplaySubject.create(100);
        public String callerName;

        private CallHistoryEntry callHistoryEntry = null;

        public SurfaceViewRenderer localVideoSurface;
        public boolean localVideoSurfaceInitialized = false;
        public SurfaceViewRenderer remoteVideoSurface;
        public boolean remoteVideoSurfaceInitialized = false;

        /**
         * Set when the user accepts before the SESSION_INITIATE has arrived, as happens on the
         * push path. onIncomingSessionInit then accepts at once instead of ringing.
         */
        public boolean callToBeAccepted = false;
        /**
         * isOnHold and the two before-call flags are managed only by the phone state receiver.
         * Hold saves the local audio/video flags so that the end of a GSM call can restore them.
         */
        public boolean isOnHold = false;
        public boolean audioStateBeforeCall = false;
        public boolean videoStateBeforeCall = false;
        /**
         * Set from the peer's hold / unhold / active session info in iqRequestHandler, and
         * announced to the UI through callStateChangesSubscription.
         */
        public boolean isRemoteOnHold = false;
        public Subscription rosterLoadSubscription;
        public Subscription presenceSubscription;
        public CallActivity callActivity;

        public CustomEvent customEvent;
        /**
         * Records the first wall-clock time each state was reached; later entries into the same
         * state keep the original stamp. hangupCall derives the analytics durations from this map.
         */
        public Map<CallStateEnum, Long> callStateTimes = new HashMap<>();
        /**
         * Created by reconnect() together with reconnectingStart. The ICE CONNECTED branch logs it
         * as a success, and hangupCall logs it as a failure if it is still pending.
         */
        public CustomEvent reconnectingEvent ;
        public Long reconnectingStart;

        public PeerConnection getPeerConnection() {
            return peerConnection;
        }

        public VideoSource getVideoSource() {
            return videoSource;
        }

        public VideoTrack getLocalVideoTrack() {
            return localVideoTrack;
        }

        public VideoTrack getRemoteVideoTrack() {
            return remoteVideoTrack;
        }

        public MediaStream getVideoMediaStream() {
            return videoMediaStream;
        }

        public AudioSource getAudioSource() {
            return audioSource;
        }

        public AudioTrack getLocalAudioTrack() {
            return localAudioTrack;
        }

        public MediaStream getAudioMediaStream() {
            return audioMediaStream;
        }

        public boolean isCaller() {
            return caller;
        }

        public boolean isLocalVideoCall() {
            return isLocalVideoCall;
        }

        public boolean isLocalAudioCall() {
            return isLocalAudioCall;
        }

        @Deprecated
        public ChatEntry getChat() {
            return chat;
        }

        public String getSessionId() {
            return sessionId;
        }

        public SessionContentInfoType getRemoteVideo() {
            return remoteVideo;
        }

        public SessionContentInfoType getRemoteAudio() {
            return remoteAudio;
        }

        public Jid getCallerFullJid() { return callerFullJid;
        }

        public HangupParameters getLatestHangupForUI() {
            return latestHangupForUI;
        }

        /**
         * Picks the best available display name: the chat's name first, then the name supplied by
         * a push, then a name rendered from the caller's bare JID, and finally a fixed placeholder
         * when nothing is known.
         */
        public String getRenderName() {
            if (chat != null) {
                return chat.getRenderName(context);
            } else if (callerName != null) {
                return callerName;
            } else if (callerFullJid != null) {
                return RosterRepositoryImpl.renderJidName(callerFullJid.asEntityBareJidIfPossible().toString(), context);
            } else {
                return "___";
            }
        }

        @Deprecated
        public CallStateEnum getCallState() {
            return callStateLock.getCallState();
        }

        /**
         * Prefers the JID learned from signalling over the chat's JID. It returns null when
         * neither is known, and several callers call toString on the result directly, so a caller
         * must be known before they run.
         */
        public BareJid getCallerBareJid() {
            if (callerFullJid != null) {
                return callerFullJid.asBareJid();
            } else if (chat != null) {
                return chat.getBareJid();
            } else {
                return null;
            }
        }

        public long getStartCallTime() {
            return startCallTime;
        }

        /**
         * The UI calls this after consuming latestHangupForUI so an old hangup is not shown again.
         */
        public void clearLatestHangup() {
            this.latestHangupForUI = null;
        }
    }

    private SharedPreferences sharedPreferences;
    /**
     * Resolved once in init from the ringtone preference; playRingtone and stopRingtone reuse the
     * same instance for every call.
     */
    private Ringtone ringtone;
    /**
     * Guards playRingtone against restarting while it is already ringing; stopRingtone clears it.
     */
    private boolean ringtonePlaying;
    /**
     * Stays null when the vibrate preference is off, which is why every vibrate call site checks
     * it for null.
     */
    private Vibrator vibrator;

    private VegaService vegaService;
    /**
     * Bound to the main looper; used to post the loading of notification large icons.
     */
    private Handler handler;
    private CallSounds callSounds;

    /**
     * Emits the parameters of each hangupCall that runs to the end, after teardown. An early
     * return for an already hung-up call emits nothing.
     */
    private PublishSubject<HangupParameters> hangupSubscription;

    /**
     * Exists only between initPeerConnection and hangupCall or destroy, both of which unregister
     * it and set it to null.
     */
    private BroadcastReceiver phoneStateReceiver;

    private boolean userConnectionRequestRegistered = true;

    /**
     * Volatile because timerTaskRunnable reads it on the timer thread, while it is written only
     * inside the synchronized startTimerTask and stopTimerTask.
     */
    private volatile Handler timerTaskHandler;
    /**
     * Replaced wholesale by reset(); callbacks read it at the moment they fire, so late callbacks
     * from a previous call act on the new state.
     */
    private CallState callState;
    private Subscription loginStartCallSubscription;
    private Subscription reconnectStartCallSubscription;
    /**
     * Shared through the application object, so other call types see the same lock. destroy sets
     * it to null.
     */
    private CallStateLock callStateLock;
    private MediaConstraints audioConstraints;
    private AudioManager audioManager;

    private WebrtcUtils webrtcUtils = new WebrtcUtils();
    /**
     * Read from the relay-only preference in init (default true). It selects RELAY-only ICE
     * transport and filters candidates in both directions by whether their text contains "relay".
     */
    private boolean useOnlyRelayCandidates = true;

    private CallAudioFocusHelper callAudioFocusHelper;
    /**
     * callStateChangesSubscription carries the whole CallState whenever hold or remote media flags
     * change. callStateSubscription carries each accepted state transition, and
     * startCallSubscription fires once ICE connects.
     */
    private PublishSubject<CallState> callStateChangesSubscription;
    private PublishSubject<CallStateEnum> callStateSubscription;
    private PublishSubject<Void> startCallSubscription;

    /**
     * A random token made once per instance and attached to both notification action intents;
     * incomingCallReceiver ignores any broadcast that does not carry it.
     */
    private final String callNotificationActionToken = UUID.randomUUID().toString();

    /**
     * Registered only while the incoming call notification is shown, through
     * handleCallNotificationEvents, and unregistered by removeNotificationEventHandler.
     */
    private BroadcastReceiver incomingCallReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent i) {
            // A broadcast without this instance's token returns before anything runs, so it also
            // leaves the notification and the registration untouched.
            if (!callNotificationActionToken.equals(i.getStringExtra("CallServiceImpl_token"))) {
                return;
            }
            if (i.getAction() != null) {
                switch (i.getAction()) {
                    // Accept opens the call screen and promotes the service to foreground. The
                    // actual answering is left to CallActivity, which receives ACTION_ANSWER.
                    case "CallServiceImpl_accept":
                        openCallActivity();
                        startForegroundService();
                        break;
                    // Decline ends the call immediately with a DECLINE reason through declineCall.
                    case "CallServiceImpl_decline":
                        declineCall();
                        break;
                }
            }
            // After either action the notification is cancelled and this receiver unregistered, so
            // a second tap cannot act again.
            removeCallNotification();
        }
    };
    /**
     * Tracks whether incomingCallReceiver is registered, because Context.unregisterReceiver throws
     * IllegalArgumentException for a receiver that is not registered.
     */
    private boolean isHandleNotificationEnabled = false;

    @Override
    public void destroy()
    {
        // phoneStateReceiver is null unless a peer connection was set up and hangupCall has not
        // yet unregistered it, so this check prevents a second unregister.
        if (context != null && phoneStateReceiver != null)
        {
            context.unregisterReceiver(phoneStateReceiver);
            phoneStateReceiver = null;
        }

        if (context != null) {
            // Must run before context is set to null below, since unregistering needs the context.
            removeNotificationEventHandler();
        }

        if(callState != null) {
            callState.callActivity = null;
        }

        if(callAudioFocusHelper != null) {
            callAudioFocusHelper.destroy();
            callAudioFocusHelper = null;
        }

        vegaService = null;
        callStateLock = null;
        context = null;
    }

    /**
     * The subjects and the main-thread handler are created here rather than in init, so UI code
     * can subscribe before the service is initialised.
     */
    public CallServiceImpl() {
        this.handler = new Handler(Looper.getMainLooper());
        this.hangupSubscription = PublishSubject.create();
        this.callStateChangesSubscription = PublishSubject.create();
        this.callStateSubscription = PublishSubject.create();
        this.startCallSubscription = PublishSubject.create();
    }

    /**
     * Asynchronous handler for set IQs whose element is "jingle" in namespace urn:xmpp:jingle:1.
     * It is registered on every authenticated connection in init and on the push-time offline
     * connection in PushCallBindAsyncTask.
     */
    protected AbstractIqRequestHandler iqRequestHandler = new AbstractIqRequestHandler("jingle", "urn:xmpp:jingle:1", IQ.Type.set, IQRequestHandler.Mode.async) {
        @Override
        public IQ handleIQRequest(IQ iq) {

            try {
                // A stanza that is not a JingleIQ fails this cast and is answered with the error
                // IQ built in the catch block.
                JingleIQ jingle = (JingleIQ) iq;

                if (jingle.getAction() == JingleAction.SESSION_INITIATE) {
                    Log.wtf(TAG, "SessionInit:" + jingle);
                    onSessionInitRequest(jingle);

                } else if (jingle.getAction() == JingleAction.SESSION_ACCEPT) {
                    acceptAnswer(jingle);

                } else if (jingle.getAction() == JingleAction.TRANSPORT_INFO) {
                    // No session check here: every candidate is queued on the current CallState's
                    // subject, and receiveIceCandidate drops those whose SID does not match.
                    callState.iceCandidateSubject.onNext((JingleIQ) iq);

                } else if (jingle.getAction() == JingleAction.SESSION_TERMINATE) {
                    onSessionTerminateReceived(jingle);

                } else if ( ( jingle.getAction() == JingleAction.SESSION_INFO
                                || jingle.getAction() == null 
                            ) 
                            && isSameSession(jingle.getSID()) 
                        ) {
                        if (jingle.getVegaSessionInfo() != null) {
                            updateRemoteDetails(jingle);
                        }

                        if (jingle.getSessionInfo() != null && jingle.getSessionInfo().getType().equals(SessionInfoType.ringing)) {
                            // On the caller side a ringing info means the callee has the call;
                            // this may send or resend the offer.
                            onRingingCallAckReceived(jingle);

                        }

                        // The peer put the call on hold, for example because of a GSM call on its
                        // side. The UI is notified and the phone gives a short 100 ms vibration.
                        if (jingle.getSessionInfo() != null && jingle.getSessionInfo().getType() == SessionInfoType.hold) {
                            callState.isRemoteOnHold = true;
                            callStateChangesSubscription.onNext(callState);
                            if(vibrator != null) {
                                vibrator.vibrate(100);
                            }
                        }

                        // Both unhold and active clear the remote hold flag, so either stanza
                        // resumes the call in the UI.
                        if (jingle.getSessionInfo() != null
                                && (jingle.getSessionInfo().getType() == SessionInfoType.unhold
                                    || jingle.getSessionInfo().getType() == SessionInfoType.active)) {
                            callState.isRemoteOnHold = false;
                            callStateChangesSubscription.onNext(callState);
                            if(vibrator != null) {
                                vibrator.vibrate(100);
                            }
                        }
                }

                // Every handled IQ is acknowledged with a result that echoes the stanza id, action
                // and SID, even if its content was ignored. sendOfferJingle treats such a result
                // as proof of delivery and starts ringing.
                JingleIQ resp = new JingleIQ();
                resp.setFrom(iq.getTo());
                resp.setType(IQ.Type.result);

                resp.setTo(iq.getFrom());
                resp.setStanzaId(iq.getStanzaId());
                resp.setAction(jingle.getAction());
                resp.setSID(jingle.getSID());

                Log.i(TAG, "handleIQRequest " + iq.toString());
                return resp;
            } catch (Exception e) {
                Log.e(TAG, e.getMessage() + " " + iq.toString());
                Log.e(TAG, e.getMessage(), e);
                JingleIQ resp = new JingleIQ();
                resp.setFrom(iq.getTo());
                resp.setType(IQ.Type.error);
                resp.setTo(iq.getFrom());
                resp.setStanzaId(iq.getStanzaId());

                return resp;
            }
        }
    };

    /**
     * Handles a remote hangup for the current session only. The peer has already ended the
     * session, so no terminate stanza is sent back.
     */
    private void onSessionTerminateReceived(JingleIQ jingle) {
        if (isSameSession(jingle.getSID())) {
            // Defaults: no outgoing stanza, no missed-call message, transition to HANGING_UP, and
            // a delayed shutdown only if the call had reached IN_CALL.
            HangupParameters hangupParameters = new HangupParameters()
                    .setSendHangupStanza(false)
                    .setSendMissedCallMessage(false)
                    .setTransitionState(CallStateEnum.HANGING_UP)
                    .setDelayedShutdown(callStateLock.getCallState() == CallStateEnum.IN_CALL);

            // The caller side always asks for a missed-call message; hangupCall then posts it only
            // when the call had not been connected.
            if (callState.caller) {
                hangupParameters.setSendMissedCallMessage(true);
            }

            // BUSY, ALTERNATIVE_SESSION and DECLINE end in DECLINED with the reason kept. With
            // DECLINE the delay then depends on the role: a caller gets DECLINED with delayed
            // shutdown true, a callee gets DECLINED with delayed shutdown false.
            if (jingle.getReason() != null) {
                if (jingle.getReason().getReason() == Reason.BUSY
                        || jingle.getReason().getReason() == Reason.ALTERNATIVE_SESSION
                        || jingle.getReason().getReason() == Reason.DECLINE) {
                    hangupParameters.setSendMissedCallMessage(true)
                            .setTransitionState(CallStateEnum.DECLINED)
                            .setHangupReason(jingle.getReason().getReason())
                            .setDelayedShutdown(true);
                }
                if (jingle.getReason().getReason() == Reason.DECLINE) {
                    hangupParameters.setDelayedShutdown(callState.isCaller());
                }
            }
            hangupCall(hangupParameters);
        } else {
            Log.e(TAG, "Session_terminate request for the wrong sessionId received: " + jingle.getSID() + " current sessionId: " + callState.getSessionId());
        }
    }


    /**
     * Answers BUSY when another session holds the call, a phone call is off-hook, or this SID was
     * already expired. Otherwise it clears a finished call and hands the stanza to
     * onIncomingSessionInit.
     */
    private void onSessionInitRequest(JingleIQ jingle) throws XMPPException, IOException, SmackException, InterruptedException {
        // isInCall(sid) is false for the SID already in progress, so a session-init for a
        // push-started call of the same session passes through to be accepted.
        if (isInCall(jingle.getSID())
                || isPhoneCallInProgress(context)
                || checkSessionExpired(jingle.getSID())) {
            Log.i(TAG, "Already in a call. Sending Busy status");
            // The busy reply is a SESSION_TERMINATE with reason BUSY that copies the initiator and
            // responder, so the caller's onSessionTerminateReceived ends in DECLINED.
            JingleIQ response = new JingleIQ();
            response.setReason(new ReasonPacketExtension(Reason.BUSY, "", null));
            response.setSID(jingle.getSID());
            response.setTo(jingle.getFrom());
            response.setAction(JingleAction.SESSION_TERMINATE);
            response.setInitiator(jingle.getInitiator());
            response.setResponder(jingle.getResponder());
            response.setType(IQ.Type.set);
            vegaService.getConnectionFactory().getOrOpenAuthenticatedConnection().sendStanza(response);
        } else {
            // A previous call still sitting in DECLINED or HANGING_UP is cleared first, so the new
            // session starts on a fresh CallState and lock id.
            if (callStateLock.getCallState() == CallStateEnum.DECLINED || callStateLock.getCallState() == CallStateEnum.HANGING_UP) {
                reset();
            }
            onIncomingSessionInit(jingle);
        }
    }

    /**
     * Only CALL_STATE_OFFHOOK (dialing, active or held GSM call) counts as busy; a phone that is
     * only ringing does not block a call here.
     */
    public static boolean isPhoneCallInProgress(Context context) {
        TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        return manager.getCallState() == TelephonyManager.CALL_STATE_OFFHOOK;
    }


    /**
     * Handles the callee's ringing acknowledgement. It starts the no-answer timeout, and only if
     * the lock accepts RINGING does it record the callee's full JID and send the offer. If the
     * offer already exists, sendSessionOffer just resends it.
     */
    private void onRingingCallAckReceived(JingleIQ jingle) {
        Log.i(TAG, "Call target has sent Jingle.Ringing state, starting ringing and sending session offer");

        startTimerTask();
        if (updateCallState(CallStateEnum.RINGING, callState.callHistoryEntry)) {
            callState.callerFullJid = jingle.getFrom();
            sendSessionOffer();
        }
    }

    /**
     * Subscribes to outgoingIceCandidateSubject and sends each queued JingleIQ over the
     * authenticated connection. A failed send is logged and does not end the subscription.
     */
    private void sendIceCandidates() {
        getState().outgoingIceCandidateSubject.subscribe(new Observer<JingleIQ>() {
            @Override
            public void onCompleted() {

            }

            @Override
            public void onError(Throwable e) {
                Log.e(TAG, e.getMessage(), e);
            }

            @Override
            public void onNext(JingleIQ jingleIQ) {
                try {
                    vegaService.getConnectionFactory().getOrOpenAuthenticatedConnection().sendStanza(jingleIQ);
                } catch (Exception e) {
                    Log.e(TAG, e.getMessage(), e);
                }
            }
        });
    }

    /**
     * Must run once before any call method. It wires the context, service and shared lock, loads
     * the ringtone, vibrator and relay preferences, creates the first CallState, and makes sure
     * the Jingle handler is registered on each new authenticated connection.
     */
    public void init(Context context, VegaService vegaService) {
        this.context = context;
        this.vegaService = vegaService;
        this.callStateLock = ((VegaApplication) vegaService.getApplication()).getCallStateLock();


        this.callSounds = new CallSounds(context);
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);

        Uri default_ringtone_uri;

        try
        {
            // The key itself is used as the default value: if nothing is stored, the device's
            // default ringtone is used; otherwise the stored URI is parsed. Any exception also
            // falls back to the default ringtone.
            String tmpUri = sharedPreferences.getString("pref_phone_calls_ringtone",  "pref_phone_calls_ringtone");

            if ("pref_phone_calls_ringtone".equals(tmpUri))
            {
                default_ringtone_uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
            }
            else
            {
                default_ringtone_uri = Uri.parse(tmpUri);
            }
        }
        catch (Exception e)
        {
            default_ringtone_uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
        }


        this.ringtone = RingtoneManager.getRingtone(context, default_ringtone_uri);

        // When vibration is disabled, vibrator stays null and all vibrate calls become no-ops.
        if (sharedPreferences.getBoolean("pref_phone_calls_vibrate",true)) {
            this.vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        }

        // callSounds must already exist because reset() calls stopPlaying. A previous call's lock
        // session, if any, is released here.
        reset();

        // Each successful authentication creates a new connection object, so the IQ handler is
        // registered again each time; a failed registration is only logged.
        vegaService.getConnectionFactory().authenticationSubscription()
                .subscribe(new Observer() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        Log.e(TAG, e.getMessage(), e);
                    }

                    @Override
                    public void onNext(Object o) {
                    try {
                        userConnectionRequestRegistered = true;
                        vegaService.getConnectionFactory().getOrOpenAuthenticatedConnection().registerIQRequestHandler(iqRequestHandler);
                    } catch (Exception e) {
                        Log.e(VegaService.class.getSimpleName(), e.getMessage(), e);
                    }
                    }
                });

        // Read only here, so a changed preference affects later peer connections only after init
        // runs again.
        useOnlyRelayCandidates = sharedPreferences.getBoolean("pref_call_relay_only", true);

        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

        // The helper learns from isPlaying whether this CallState holds the lock. The volume and
        // playback callbacks are empty, so focus changes do not pause or duck anything in this
        // class.
        callAudioFocusHelper = new CallAudioFocusHelper(context, audioManager, new AudioFocusHelperCallback() {
            @Override
            public boolean isPlaying() {
                return isInCall();
            }

            @Override
            public int getStreamType() {
                return 0;
            }

            @Override
            public void setVolume(float volume) {

            }

            @Override
            public void onPlay() {

            }

            @Override
            public void onPause() {
            }

            @Override
            public void onStop() {

            }
        });
    }

    @Override
    public void missedCallPushReceived(String sessionId, String reason) {

        if (!callStateLock.isInCall()) {
            Log.i(TAG, "missedCallPushReceived: not in a call. Dropping the request");
            return;
        }
        if (!isSameSession(sessionId)) {
            Log.i(TAG, "missedCallPushReceived: Dropping the request. Another session is in progress.");
            return;
        }
        Log.i(TAG, "Hanging up the call due to missed call push "+sessionId);
        // Same defaults as a received session-terminate, except that a caller gets no missed-call
        // message unless a qualifying reason is given.
        HangupParameters hangupParameters = new HangupParameters()
                .setSendHangupStanza(false)
                .setSendMissedCallMessage(false)
                .setTransitionState(CallStateEnum.HANGING_UP)
                .setDelayedShutdown(callStateLock.getCallState() == CallStateEnum.IN_CALL);
        try {
            // BUSY, ALTERNATIVE_SESSION and DECLINE are mapped exactly as in
            // onSessionTerminateReceived. A reason string that fails to parse is logged, and the
            // defaults are kept.
            if (reason != null && !StringUtils.isEmpty(reason)) {
                Reason reasonEnum = Reason.parseString(reason);
                if (Reason.BUSY.equals(reasonEnum)
                        || Reason.ALTERNATIVE_SESSION.equals(reasonEnum)
                        || Reason.DECLINE.equals(reasonEnum)) {
                    hangupParameters.setSendMissedCallMessage(true)
                            .setHangupReason(reasonEnum)
                            .setTransitionState(CallStateEnum.DECLINED)
                            .setDelayedShutdown(true);
                }
                if (Reason.DECLINE.equals(reasonEnum)) {
                    hangupParameters.setDelayedShutdown(callState.isCaller());
                }

            }
        } catch (Exception e) {
            Log.i(TAG, e.getMessage(),e);
        }
        hangupCall(hangupParameters);
    }

    @Override
    public void expireSession(String sessionId) {
        callStateLock.expireSession(sessionId, System.currentTimeMillis());
    }

    @Override
    public void bindOfflineConnection(String callerJid, String sessionId, String callerName) throws SmackException, IOException, InterruptedException, XMPPException, LoginException {
        if (checkSessionExpired(sessionId)) {
            Log.i(TAG, "Received a push for an expired session "+sessionId+". Dropping the call.");
            android.util.Log.d(TAG, "DEBAGGING bindOfflineConnection: SessionExpired");
            return;
        }
        // Unlike onSessionInitRequest, the same session is also rejected here, so a duplicate push
        // for a call that is already ringing does not start it twice.
        if (callStateLock.isInCall() || isSameSession(sessionId) || isPhoneCallInProgress(context)) {
            Log.i(TAG,"bindOfflineConnection: Dropping the request. Already in a call.");
            android.util.Log.d(TAG, "DEBAGGING bindOfflineConnection: InCall");
            return;
        }

        reset();

        final CallHistoryEntry callHistoryEntry = new CallHistoryEntry();
        callHistoryEntry.setTimestamp(new Date());
        callHistoryEntry.setIncoming(true);
        callHistoryEntry.setVideo(false);
        callHistoryEntry.setType(CallTypeEnum.DIRECT);
        callHistoryEntry.setAnswered(false);
        callHistoryEntry.setDuration(0L);

        // The lock is moved to RINGING on the fresh CallState before the caller fields are filled;
        // the result of the transition is not checked.
        updateCallState(CallStateEnum.RINGING, callHistoryEntry);

        this.callState.callerFullJid = JidCreate.entityFullFrom(callerJid);
        this.callState.callerName = callerName;
        this.callState.chat = vegaService.getMessengerService().startChat(this.callState.callerFullJid.asEntityBareJidIfPossible(), null);
        this.callState.isLocalAudioCall = true;
        this.callState.isLocalVideoCall = false;
        this.callState.sessionId = sessionId;
        // After reset() the entry is always null, so the history entry created above is the one
        // used.
        if (this.callState.callHistoryEntry == null) {
                this.callState.callHistoryEntry = callHistoryEntry;
        }
        this.callState.callHistoryEntry.setJid(this.callState.callerFullJid.asEntityBareJidIfPossible().toString());
        this.callState.callHistoryEntry.setParticipants(this.callState.callHistoryEntry.getJid());
        this.callState.callHistoryEntry.setSessionId(sessionId);

        // The connection work runs on an AsyncTask background thread, while the ringtone starts
        // immediately on the current thread.
        new PushCallBindAsyncTask(vegaService, this).execute();

        playRingtone();
    }

    /**
     * Looks for a running process with foreground importance whose process name equals the given
     * name. A null process list or any exception counts as not in the foreground.
     */
    private boolean isAppOnForeground(Context context, String appPackageName) {
        try {
            ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
            if (appProcesses == null) {
                return false;
            }
            for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
                if (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND && appProcess.processName.equals(appPackageName)) {
                    return true;
                }
            }
            return false;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Posts the high-priority incoming call notification with Answer and Decline actions, then
     * registers the receiver that handles those actions.
     */
    private void showIncomingCallNotification() {
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(
                        context, "incoming_notif_channel");

        NotificationManager mNotificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // On Android O and later a channel is required; creating one with an existing id again is
        // allowed by the platform.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel =
                    new NotificationChannel(
                            "incoming_notif_channel",
                            "incoming_call_notif_tag",
                            NotificationManager.IMPORTANCE_HIGH);
            mNotificationManager.createNotificationChannel(channel);
        }

        // Both intents are limited to this package and carry the instance token that
        // incomingCallReceiver checks.
        final Intent acceptIntent = new Intent("CallServiceImpl_accept")
                .setPackage(context.getPackageName())
                .putExtra("CallServiceImpl_token", callNotificationActionToken);
        final Intent declineIntent = new Intent("CallServiceImpl_decline")
                .setPackage(context.getPackageName())
                .putExtra("CallServiceImpl_token", callNotificationActionToken);

        // Define the intent to fire when user taps the notification.
        PendingIntent acceptPendingIntent =
                PendingIntent.getBroadcast(
                        context,
                        0,
                        acceptIntent,
                        PendingIntent.FLAG_ONE_SHOT);

        // Different request codes (0 for accept, 1 for decline) keep the two broadcasts as
        // separate PendingIntents. FLAG_ONE_SHOT allows each to fire only once.
        PendingIntent declinePendingIntent =
                PendingIntent.getBroadcast(
                        context,
                        1,
                        declineIntent,
                        PendingIntent.FLAG_ONE_SHOT);

        // Requires a known caller bare JID; on the incoming path it is set before this method
        // runs.
        RosterAvatarEntry rosterAvatarEntry =
                vegaService
                        .getRosterRepository()
                        .getAvatar(getState().getCallerBareJid().toString());

        mBuilder
                .setAutoCancel(true)
                .setOngoing(true)
                .setSmallIcon(R.drawable.notification_icon)
                .setCategory(Notification.CATEGORY_CALL)
                .setVisibility(Notification.VISIBILITY_PUBLIC)
                .setPriority(Notification.PRIORITY_HIGH)
                .setWhen(System.currentTimeMillis())
                .setContentTitle(getState().getRenderName())
                .setContentText(context.getString(R.string.incoming_call))
                .addAction(0, context.getString(R.string.btn_answer), acceptPendingIntent)
                .addAction(0, context.getString(R.string.btn_declined), declinePendingIntent);

        // The tag and id pair posted here is the one removeCallNotification cancels and the one
        // passed to the icon loader below.
        mNotificationManager.notify(
                "incoming_call_notif_tag",
                777,
                mBuilder.build());

        // The contact icon is set on the builder after the first notify, so it only shows if the
        // notification is posted again with the same builder.
        if(rosterAvatarEntry == null) {
            mBuilder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(),
                    R.drawable.contact_list_icon));
        }

        // Posted to the main handler with the same builder, tag and id, so the avatar image from
        // the URL, when one exists, can replace the icon.
        handler.post(() ->
                ImageUtils.setNotificationLargeIcon(
                context,
                mBuilder,
                "incoming_call_notif_tag",
                777,
                rosterAvatarEntry != null ? rosterAvatarEntry.getUrl() : null));

        handleCallNotificationEvents();

    }

    /**
     * Registers incomingCallReceiver for both action strings and sets the flag that
     * removeNotificationEventHandler checks before unregistering.
     */
    private void handleCallNotificationEvents() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("CallServiceImpl_accept");
        filter.addAction("CallServiceImpl_decline");

        context.registerReceiver(incomingCallReceiver, filter);
        isHandleNotificationEnabled = true;
    }

    /**
     * A user decline sends a terminate stanza with reason DECLINE immediately, with no delayed
     * shutdown and no missed-call message.
     */
    private void declineCall() {
        hangupCall(new HangupParameters()
                .setSendHangupStanza(true)
                .setTransitionState(CallStateEnum.DECLINED)
                .setDelayedShutdown(false)
                .setSendMissedCallMessage(false)
                .setHangupReason(Reason.DECLINE));
    }

    /**
     * Cancels the notification by its tag and id. hangupCall calls this on every hangup, which is
     * harmless when no notification is shown.
     */
    private void removeCallNotification() {
        android.app.NotificationManager notificationManager =
                (android.app.NotificationManager)
                        context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(
                "incoming_call_notif_tag",
                777);
        removeNotificationEventHandler();
    }

    private void removeNotificationEventHandler() {
        if(isHandleNotificationEnabled) {
            isHandleNotificationEnabled = false;
            context.unregisterReceiver(incomingCallReceiver);
        }
    }

    /**
     * Starts CallActivity with ACTION_ANSWER from the service context, so NEW_TASK is needed. The
     * local broadcast lets an already open CallActivity react as well.
     */
    private void openCallActivity() {
        Intent dialogIntent =
                new Intent(context, CallActivity.class)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        .setAction(Intent.ACTION_ANSWER);
        context.startActivity(dialogIntent);
        Intent broadcastIntent = new Intent(CallActivity.ACTION_ANSWER);
        LocalBroadcastManager.getInstance(context).sendBroadcast(broadcastIntent);

    }

    /**
     * Turns the service into a foreground service whose ongoing notification shows "outgoing" or
     * "incoming" depending on the role. Tapping it opens CallActivity, and its Hangup action opens
     * CallActivity with the isHangup extra.
     */
    public void startForegroundService() {
        android.util.Log.d(TAG, "DEBAGGING startForegroundService");
        boolean isCaller = getState().isCaller();
        RosterAvatarEntry rosterAvatarEntry = vegaService
                .getRosterRepository()
                .getAvatar(getState().getCallerBareJid().toString());

        Intent notificationIntent = new Intent(context, CallActivity.class);
        // Request codes 0 and 1 keep the content intent and the hangup intent as separate
        // PendingIntents even though both target CallActivity.
        Intent hangupIntent = new Intent(context, CallActivity.class);
        hangupIntent.putExtra("isHangup", true);

        NotificationCompat.Builder builder;
        // On O and later the low-importance channel is created only if it is missing; older
        // versions use high priority on the builder instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager =
                    (NotificationManager)
                            context.getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationChannel notificationChannel =
                    notificationManager.getNotificationChannel(
                            "vega_channel_id");
            if (notificationChannel == null) {
                notificationChannel =
                        NotificationUtils.initChannel(
                                notificationManager,
                                "vega_channel_id",
                                context.getString(R.string.call_join_channel),
                                NotificationManager.IMPORTANCE_LOW,
                                "",
                                false,
                                false,
                                false,
                                new long[] {});
            }
            builder = new NotificationCompat.Builder(context, notificationChannel.getId());
        } else {
            builder = new NotificationCompat.Builder(context, "vega_channel_id");
            builder.setPriority(Notification.PRIORITY_HIGH);
        }

        builder.setAutoCancel(false)
                .setOngoing(true)
                .setSmallIcon(R.drawable.notification_icon)
                .setTicker(context.getString(R.string.app_name))
                .setWhen(System.currentTimeMillis())
                .setContentTitle(getState().getRenderName())
                .setContentText(context.getString(isCaller ? R.string.outgoing_call : R.string.incoming_call))
                .setContentIntent(
                        PendingIntent.getActivity(
                                context,
                                0,
                                notificationIntent,
                                0))
                .addAction(
                        0,
                        context.getString(R.string.hangup),
                        PendingIntent.getActivity(
                                context,
                                1,
                                hangupIntent,
                                PendingIntent.FLAG_UPDATE_CURRENT));

        if(rosterAvatarEntry == null) {
            builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(),
                    R.drawable.contact_list_icon));
        }

        // Notification id 111 stays attached to the foreground service until stopForegroundService
        // removes it.
        vegaService.startForeground(111, builder.build());

        // Here the icon loader gets a null tag with id 111 so it can address the foreground
        // notification.
        handler.post(() ->
                ImageUtils.setNotificationLargeIcon(
                        context,
                        builder,
                        null,
                        111,
                        rosterAvatarEntry != null ? rosterAvatarEntry.getUrl() : null));
    }
    @Override
    public void stopForegroundService() {
        vegaService.stopForeground(true);
    }

    /**
     * Tells the caller that this device is ringing: a SESSION_INFO of type ringing addressed to
     * the caller's full JID for the current SID. On the other side it leads to
     * onRingingCallAckReceived.
     */
    protected void sendRingingStanza(AbstractXMPPConnection connection) throws SmackException.NotConnectedException, InterruptedException {
        JingleIQ ringingIq = new JingleIQ();
        ringingIq.setAction(JingleAction.SESSION_INFO);
        ringingIq.setSessionInfo(new SessionInfoPacketExtension(SessionInfoType.ringing));
        ringingIq.setType(IQ.Type.set);
        ringingIq.setTo(callState.getCallerFullJid());
        ringingIq.setSID(callState.getSessionId());
        connection.sendStanza(ringingIq);
    }

    /**
     * Delegates to the shared lock, which keeps the SIDs passed to expireSession.
     */
    private boolean checkSessionExpired(String sessionId) {
        return callStateLock.isSessionExpired(sessionId);
    }

    /**
     * Prepares an incoming call from a SESSION_INITIATE: it records the caller, SID, media flags
     * and history entry. Then it either accepts at once, when the user already accepted on the
     * push path, or rings, shows the UI and sends the ringing stanza.
     */
    private void onIncomingSessionInit(JingleIQ jingle) {
        final CallHistoryEntry callHistoryEntry = new CallHistoryEntry();
        callHistoryEntry.setTimestamp(new Date());
        callHistoryEntry.setIncoming(true);
        callHistoryEntry.setVideo(false);
        callHistoryEntry.setType(CallTypeEnum.DIRECT);
        callHistoryEntry.setAnswered(false);
        callHistoryEntry.setDuration(0L);

        // The DIALING transition is attempted before the duplicate check; a repeated init still
        // goes through updateCallState, but the rest is skipped.
        updateCallState(CallStateEnum.DIALING, callHistoryEntry);

        if (callState.incomingSessionInitJingle != null) {
            Log.i(TAG, "Incoming session init has already been received. Aborting request");
            return;
        }
        callState.chat = vegaService.getMessengerService().startChat(jingle.getFrom().asEntityBareJidIfPossible(), null );
        callState.incomingSessionInitJingle = jingle;
        callState.caller = false;
        callState.sessionId = jingle.getSID();
        callState.callerFullJid = jingle.getFrom();

        // The call is treated as a video call only when the peer announces its video content as
        // ok. Audio is always switched on for the callee.
        if (callState.incomingSessionInitJingle.getVegaSessionInfo() != null) {
            callState.isLocalVideoCall = callState.incomingSessionInitJingle.getVegaSessionInfo().getSessionContentInfo("video") == SessionContentInfoType.ok;
            callState.isLocalAudioCall = true;
        } else {
            callState.isLocalVideoCall = false;
            callState.isLocalAudioCall = true;
        }

        if (callState.callHistoryEntry == null) {
            callState.callHistoryEntry = callHistoryEntry;
        }
        callState.callHistoryEntry.setJid(jingle.getFrom().asEntityBareJidIfPossible().toString());
        callState.callHistoryEntry.setParticipants(callState.callHistoryEntry.getJid());
        callState.callHistoryEntry.setSessionId(jingle.getSID());

        // At this point no remote tracks exist, so only the remote audio and video flags are
        // stored.
        updateRemoteDetails(jingle);

        if (callState.callToBeAccepted) {
            android.util.Log.d(TAG, "DEBAGGING onIncomingSessionInit: acceptIncomingCall");
            acceptIncomingCall();
        } else {
            this.playRingtone();
            android.util.Log.d(TAG, "DEBAGGING onIncomingSessionInit: playRingtone");
            android.util.Log.d(TAG, "DEBAGGING onIncomingSessionInit: CallActivity");
            // With the app in the foreground the call screen opens directly; otherwise the user
            // gets the incoming call notification with its actions.
            boolean needStartForeground =
                isAppOnForeground(context, "com.quarano.vega");
            android.util.Log.d(TAG, "DEBAGGING onIncomingSessionInit: need call CallActivity -> " + needStartForeground);
            if(needStartForeground) {
                context.startActivity(
                        new Intent(context, CallActivity.class)
                                .setFlags(
                                        Intent.FLAG_ACTIVITY_NEW_TASK));
            } else
            {
                showIncomingCallNotification();
            }

            // A failed ringing stanza is only logged, so the local ringing goes on even if the
            // caller never moves to RINGING.
            try {
                sendRingingStanza(vegaService.getConnectionFactory().getOrOpenAuthenticatedConnection());
            } catch (Exception e) {
                Log.e(TAG, e.getMessage(), e);
            }
        }
    }

    private void stopRingtone() {
        ringtonePlaying = false;
        if (ringtone != null && ringtone.isPlaying()) {
            ringtone.stop();
        }
        if (vibrator != null) {
            vibrator.cancel();
        }
    }

    private void playRingtone() {
        if (ringtonePlaying) return;
        ringtonePlaying = true;
        if (this.ringtone != null) {
            this.ringtone.play();
        }
        if (vibrator != null) {
            // Vibrator pattern values are a start delay followed by alternating on/off durations
            // in milliseconds. The repeat index 0 loops the whole pattern until stopRingtone
            // cancels it.
            long[] pattern = new long[]{0,200, 200, 500, 200, 200,200,200,1000,0 };
            vibrator.vibrate(pattern, 0);
        }
    }

    /**
     * Applies the peer's announced media flags to the remote tracks. For example, audio off with
     * video ok disables and removes the remote audio track, while the video track is enabled,
     * added back if missing, and its renderer started.
     */
    private void updateRemoteDetails(JingleIQ jingle) {
        if (jingle.getVegaSessionInfo() != null) {
            callState.remoteAudio = jingle.getVegaSessionInfo().getSessionContentInfo("audio");
            if (callState.remoteAudioTrack != null) {
                if (callState.remoteAudio == SessionContentInfoType.ok) {
                    callState.remoteAudioTrack.setEnabled(true);
                    // remoteAudioStream is set together with remoteAudioTrack in onAddStream. The
                    // contains check keeps the track from being added twice when ok is announced
                    // repeatedly.
                    if (!callState.remoteAudioStream.audioTracks.contains(callState.remoteAudioTrack)) {
                        Log.i(TAG, "updateRemoteDetails, Adding remote audio track");
                        callState.remoteAudioStream.addTrack(callState.remoteAudioTrack);
                    }
                } else {
                    callState.remoteAudioTrack.setEnabled(false);
                    callState.remoteAudioStream.removeTrack(callState.remoteAudioTrack);
                    Log.i(TAG, "updateRemoteDetails, Removing remote audio track");
                }
            } else {
                Log.w(TAG , "callState.remoteAudioTrack  is empty ");

            }
            callState.remoteVideo = jingle.getVegaSessionInfo().getSessionContentInfo("video");
            // Emitted after both remote flags are stored, so subscribers see the new audio and
            // video state even when no remote track exists yet.
            callStateChangesSubscription.onNext(callState);
            if (callState.remoteVideoTrack != null) {
                if (callState.remoteVideo == SessionContentInfoType.ok) {
                    callState.remoteVideoTrack.setEnabled(true);
                    if (!callState.remoteVideoStream.videoTracks.contains(callState.remoteVideoTrack)) {
                        callState.remoteVideoStream.addTrack(callState.remoteVideoTrack);
                        Log.d(TAG, "updateRemoteDetails, Adding remote video track");
                    }
                    // The renderer is started here too because video can be switched on after the
                    // call screen has attached its surfaces.
                    startRemoteVideoRenderer();
                } else {
                    callState.remoteVideoTrack.setEnabled(false);
                    callState.remoteVideoStream.removeTrack(callState.remoteVideoTrack);
                    Log.d(TAG, "updateRemoteDetails, Removing remote video track");
                }
            } else {
                Log.e(TAG , "callState.remoteVideoTrack  is empty ", new Exception());
            }
        }
    }

    /**
     * Stops any ringing, timer and sounds, releases the lock held under the old CallState's lock
     * id, and creates a fresh CallState. The new state has a new lock id, empty candidate buffers
     * and a new "call" analytics event.
     */
    private void reset() {
        stopRingtone();
        stopTimerTask();

        callSounds.stopPlaying();

        if (callState != null) {
            Log.i(TAG, "Cleaning call state to " + callState.callerFullJid + " for the session: " + callState.sessionId);
            callState.callActivity = null;
            // Must run while callState still points at the old instance, because it cancels that
            // instance's roster and presence subscriptions.
            unsubscribeRosterListener();
            callStateLock.releaseSession(null, CallTypeEnum.DIRECT, callState.callLockSessionId);
        }
        this.callState = new CallState();
        this.callState.customEvent = new CustomEvent("call");
    }

    /**
     * Applies one TRANSPORT_INFO from the peer to the peer connection, but only for the current
     * SID. Any failure, including a missing peer connection, is logged as a warning.
     */
    private void receiveIceCandidate(JingleIQ jingle)  {
        Log.i(TAG, "receiveIceCandidate " + jingle.toString());
        if (isSameSession(jingle.getSID())) {
            try {
                // The extension is looked up under the encrypted add namespace, then the encrypted
                // removal namespace, then the plain namespace; the first one found is used.
                IceCandidateDetailsExtension iceDetails = (IceCandidateDetailsExtension) jingle.getExtension("urn:xmpp:jingle:apps:vega:ice-candidate:0");

                if (iceDetails == null) {
                    iceDetails = (IceCandidateDetailsExtension) jingle.getExtension("urn:xmpp:jingle:apps:vega:ice-candidate:removed");
                }
                if (iceDetails == null) {
                    iceDetails = (IceCandidateDetailsExtension) jingle.getExtension("urn:xmpp:jingle:apps:vega:ice-candidate");
                }

                if (iceDetails == null) {
                    Log.e(TAG, "No ice candidate detected in the Jingle stanza" + jingle);
                    return;
                }

                String sdp = iceDetails.getSdp();

                // the unversioned namespace carries unencrypted ice candidates
                boolean notEncrypted = iceDetails.getNamespace().equals("urn:xmpp:jingle:apps:vega:ice-candidate");
                // Encrypted candidates are decrypted with the caller's key. On failure
                // decryptCallData returns null and has already started the secure-call failure
                // handling.
                if (!notEncrypted) {
                    sdp = decryptCallData(sdp);
                }

                final IceCandidate iceCandiate = new IceCandidate(iceDetails.getName(), iceDetails.getIndex(), sdp);
                // With relay-only mode, any candidate whose text lacks "relay" (host or
                // server-reflexive) is dropped, matching the RELAY transport set in
                // createRTCConfiguration.
                if (useOnlyRelayCandidates && !iceCandiate.toString().contains("relay")) {
                    Log.i(TAG, "Ice candidate ignored. Using only TURN enabled calls");
                    return;
                }
                // The add and remove flags come from the extension, so one stanza can add or
                // remove the same candidate.
                if (iceDetails.isAdd()) {
                    callState.peerConnection.addIceCandidate(iceCandiate);
                }
                if (iceDetails.isRemove()) {
                    callState.peerConnection.removeIceCandidates(new IceCandidate[]{iceCandiate});
                }
            } catch (Exception e) {
                Log.w(TAG, e.getMessage(), e);
            }
        } else {
            Log.i(TAG, "receiveIceCandidate: Ice candidate doesn't belong to a session. Dropping request");
        }
    }

    @Override
    public boolean isInCall(String sessionId) {
        if(!callStateLock.isInCall()) {
            return false;
        } else {
            return !callState.sessionId.equals(sessionId);
        }
    }

    @Override
    public boolean isInCall() {
        return callStateLock.isInCall() && callState.callLockSessionId.equals(callStateLock.getSessionId());
    }

    /**
     * Builds the WebRTC side of the current call: the EGL context and factory if missing, a peer
     * connection with the ICE servers and relay policy, the local video and audio streams, and the
     * phone state receiver that puts the call on hold during GSM calls.
     */
    private void initPeerConnection() {
        // Created only once per CallState; because reset() creates a new CallState, each call
        // builds its own EGL context and factory.
        if (callState.eglBase == null) {
            callState.eglBase = EglBase.create();
        }
        if (callState.peerConnectionFactory == null) {
            DefaultVideoEncoderFactory encoderFactory = new DefaultVideoEncoderFactory(
                    callState.eglBase.getEglBaseContext(),
                     true,
                    false);

            DefaultVideoDecoderFactory decoderFactory = new DefaultVideoDecoderFactory(
                    callState.eglBase.getEglBaseContext());

            PeerConnectionFactory.Options options = new PeerConnectionFactory.Options();

            options.disableEncryption = false;

            PeerConnectionFactory.InitializationOptions initializationOptions =
                    PeerConnectionFactory.InitializationOptions.builder(context)
                    .createInitializationOptions();
            // PeerConnectionFactory.initialize must run before the builder below can create a
            // factory.
            PeerConnectionFactory.initialize(initializationOptions);

            callState.peerConnectionFactory = PeerConnectionFactory.builder()
                    .setVideoEncoderFactory(encoderFactory)
                    .setVideoDecoderFactory(decoderFactory)
                    .setOptions(options)
                    .createPeerConnectionFactory();

            // The same constraints are used for the peer connection, for createOffer and
            // createAnswer, and for the audio source.
            this.audioConstraints = createMediaConstraints();
        }

        PeerConnection.RTCConfiguration rtcConfig = createRTCConfiguration(
                getIceServersConfig(), useOnlyRelayCandidates);

        callState.peerConnection = callState.peerConnectionFactory.createPeerConnection(
                rtcConfig, audioConstraints, CallServiceImpl.this);

        // The video stream is added to the peer connection, so it must be created after the
        // connection exists.
        initVideoStream();

        callState.audioSource = callState.peerConnectionFactory.createAudioSource(audioConstraints);
        callState.localAudioTrack = callState.peerConnectionFactory.createAudioTrack("audio_track", callState.audioSource);
        callState.audioMediaStream = callState.peerConnectionFactory.createLocalMediaStream("audio_stream");
        callState.audioMediaStream.addTrack(callState.localAudioTrack);
        callState.peerConnection.addStream(callState.audioMediaStream);

        IntentFilter filter = new IntentFilter();
        filter.addAction(TelephonyManager.ACTION_PHONE_STATE_CHANGED);

        // While a call is held, a GSM call going off-hook puts this call on hold, and the phone
        // returning to idle resumes it. Ringing alone only logs.
        phoneStateReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                switch (telephony.getCallState()) {
                    case TelephonyManager.CALL_STATE_RINGING:
                        Log.d(TAG, "RINGING");
                        android.util.Log.d(TAG, "DEBAGGING TelephonyManager.CALL_STATE_RINGING");
                        break;

                    case TelephonyManager.CALL_STATE_OFFHOOK:
                        //A call is dialing, active or on hold
                        try {
                            // The current local flags are saved, each active stream is switched
                            // off without notifying the peer, and a single hold SESSION_INFO tells
                            // the peer instead.
                            if (callStateLock.isInCall()) {
                                android.util.Log.d(TAG, "DEBAGGING TelephonyManager.CALL_STATE_OFFHOOK");
                                Log.i(TAG, "Incoming phone call received, pausing the current call.");
                                callState.isOnHold = true;
                                callState.audioStateBeforeCall = callState.isLocalAudioCall;
                                callState.videoStateBeforeCall = callState.isLocalVideoCall;
                                if (callState.isLocalAudioCall) {
                                    toggleAudioStream(false);
                                }
                                if (callState.isLocalVideoCall) {
                                    toggleVideoStream(false);
                                }
                                sendSessionInfo(false, SessionInfoType.hold);
                                callStateChangesSubscription.onNext(callState);
                            }
                        } catch (Exception e) {
                            Log.e(TAG, e.getMessage(), e);
                        }
                        break;

                    case TelephonyManager.CALL_STATE_IDLE:
                        try {
                            if (callStateLock.isInCall() && callState.isOnHold) {
                                callState.isOnHold = false;
                                // XOR toggles back only the streams that hold switched off.
                                // Example: audio on before hold gives isLocalAudioCall false and
                                // audioStateBeforeCall true, so it is toggled back on. Video that
                                // was already off has both false and stays off.
                                if (callState.isLocalAudioCall ^ callState.audioStateBeforeCall) {
                                    toggleAudioStream(false);
                                }
                                if (callState.isLocalVideoCall ^ callState.videoStateBeforeCall) {
                                    toggleVideoStream(false);
                                }
                                callState.audioStateBeforeCall = callState.isLocalAudioCall;
                                callState.videoStateBeforeCall = callState.isLocalVideoCall;
                                // Unhold is sent with the restored local flags in its vega session
                                // info, so the peer's updateRemoteDetails re-enables the matching
                                // tracks.
                                sendSessionInfo(false, SessionInfoType.unhold);
                                callStateChangesSubscription.onNext(callState);
                            }
                        } catch (Exception e) {
                            Log.e(TAG, e.getMessage(), e);
                        }
                        break;
                }
            }
        };

        context.registerReceiver(phoneStateReceiver, filter);
    }

    /**
     * Builds the peer connection configuration: DTLS-SRTP with ECDSA keys, continual gathering,
     * and ALL transports or RELAY only. For example, useOnlyRelayCandidates true yields
     * IceTransportsType.RELAY, so only TURN candidates are gathered locally.
     */
    public static PeerConnection.RTCConfiguration createRTCConfiguration(
        ArrayList<PeerConnection.IceServer> iceServers, boolean useOnlyRelayCandidates) {
        PeerConnection.RTCConfiguration rtcConfig = new PeerConnection.RTCConfiguration(iceServers);
        // TCP candidates are only useful when connecting to a server that supports
        // ICE-TCP.
        rtcConfig.enableDtlsSrtp = true;
        rtcConfig.enableDscp = true;
        rtcConfig.keyType = PeerConnection.KeyType.ECDSA;
        rtcConfig.tcpCandidatePolicy = PeerConnection.TcpCandidatePolicy.ENABLED;
        rtcConfig.continualGatheringPolicy = PeerConnection.ContinualGatheringPolicy.GATHER_CONTINUALLY;
        rtcConfig.presumeWritableWhenFullyRelayed = true;
        rtcConfig.iceTransportsType = useOnlyRelayCandidates ? PeerConnection.IceTransportsType.RELAY
            : PeerConnection.IceTransportsType.ALL;
        return rtcConfig;
    }

    /**
     * Mandatory constraints used for the peer connection, offer/answer creation and the audio
     * source: ICE restart, DTLS-SRTP key agreement, and echo cancellation, gain control, high-pass
     * filtering and noise suppression for audio.
     */
    public static MediaConstraints createMediaConstraints() {
        MediaConstraints constraints = new MediaConstraints();
        constraints.mandatory.add(new MediaConstraints.KeyValuePair("IceRestart", "true"));
        constraints.mandatory.add(new MediaConstraints.KeyValuePair("DtlsSrtpKeyAgreement", "true"));

        constraints.mandatory.add(new MediaConstraints.KeyValuePair("googEchoCancellation", "true"));
        constraints.mandatory.add(new MediaConstraints.KeyValuePair("googAutoGainControl", "true"));
        constraints.mandatory.add(new MediaConstraints.KeyValuePair("googHighpassFilter", "true"));
        constraints.mandatory.add(new MediaConstraints.KeyValuePair("googNoiseSuppression", "true"));

        return constraints;
    }

    /**
     * When this is set to a non-null list, that list is returned as is in place of the servers
     * built from BuildConfig.
     */
    public static ArrayList<PeerConnection.IceServer> ICE_FIX_CANDIDATES = null;
    public static ArrayList<PeerConnection.IceServer> getIceServersConfig() {

        if(ICE_FIX_CANDIDATES != null) {
            return ICE_FIX_CANDIDATES;
        }

        ArrayList<PeerConnection.IceServer> ICE_SERVERS = new ArrayList<>();

        // Each entry is read as server URL, username and password, in that order, with secure TLS
        // certificate checking. A new list is built on every call.
        for (String [] m : BuildConfig.ICE_SERVERS)
        {
            PeerConnection.IceServer ice_server =
                    PeerConnection
                    .IceServer
                    .builder(m[0])
                    .setUsername(m[1])
                    .setPassword(m[2])
                    .setTlsCertPolicy(PeerConnection.TlsCertPolicy.TLS_CERT_POLICY_SECURE)
                    .createIceServer();

            ICE_SERVERS.add(ice_server);
        }

        return ICE_SERVERS;
    }

    /**
     * Subscribes to iceCandidateSubject, which first replays any buffered candidates. It is called
     * only after a remote description is set (in acceptAnswer and sendAnswerJingle), because
     * addIceCandidate needs one.
     */
    private void processIncomingIceCandidates() {

        callState.iceCandidateSubject.subscribe(new Subscriber<JingleIQ>() {
            @Override
            public void onCompleted() {
            }
            @Override
            public void onError(Throwable e) {
                Log.e(TAG, e.getMessage(), e);
            }
            @Override
            public void onNext(JingleIQ jingleIQ) {
                receiveIceCandidate(jingleIQ);
            }
        });
    }

    /**
     * Prefers the first front-facing camera that yields a capturer, then any other camera. Returns
     * null when no device produces one, for example when there are no cameras.
     */
    public static VideoCapturer createCameraCapturer(CameraEnumerator enumerator) {
        final String[] deviceNames = enumerator.getDeviceNames();
        // First, try to find front facing camera
        Log.d(TAG, "Looking for front facing cameras.");
        for (String deviceName : deviceNames) {
            if (enumerator.isFrontFacing(deviceName)) {
                Log.d(TAG, "Creating front facing camera capturer.");
                VideoCapturer videoCapturer = enumerator.createCapturer(deviceName, null);
                if (videoCapturer != null) {
                    return videoCapturer;
                }
            }
        }
        // Then any other camera
        Log.d(TAG, "Looking for other cameras.");
        for (String deviceName : deviceNames) {
            if (!enumerator.isFrontFacing(deviceName)) {
                Log.d(TAG, "Creating other camera capturer.");
                VideoCapturer videoCapturer = enumerator.createCapturer(deviceName, null);
                if (videoCapturer != null) {
                    return videoCapturer;
                }
            }
        }
        return null;
    }
    /**
     * Creates the local video stream and track even when no camera exists. Capture starts at once
     * at the preferred size, whether or not video is enabled for the call.
     */
    private void initVideoStream() {
        callState.videoMediaStream = callState.peerConnectionFactory.createLocalMediaStream("video_stream");

        // The Camera1 enumerator is tried first, and Camera2 only if Camera1 yields no capturer.
        CameraEnumerator cameraEnumerator = new Camera1Enumerator();
        VideoCapturer videoCapturer = createCameraCapturer(cameraEnumerator);

        if (videoCapturer == null) {
            cameraEnumerator = new Camera2Enumerator(vegaService.getApplicationContext());
            videoCapturer = createCameraCapturer(cameraEnumerator);
        }

        callState.videoCapturer = videoCapturer;

        callState.surfaceTextureHelper = SurfaceTextureHelper.create("CaptureThread", callState.eglBase.getEglBaseContext());
        // The argument false marks the source as camera content rather than a screencast.
        callState.videoSource = callState.peerConnectionFactory.createVideoSource(false);
        if (callState.videoCapturer != null) {
            callState.videoCapturer.initialize(callState.surfaceTextureHelper, context, callState.videoSource.getCapturerObserver());
        }

        callState.localVideoTrack = callState.peerConnectionFactory.createVideoTrack("video_track", callState.videoSource);

        callState.videoMediaStream.addTrack(callState.localVideoTrack);
        callState.peerConnection.addStream(callState.videoMediaStream);


        // The quality preference picks the capture format: low is 640x480 at 18 fps, high is
        // 1024x768 at 20 fps, and any other value is 800x600 at 20 fps.
        if (callState.videoCapturer != null) {
            String frameRateStr = sharedPreferences.getString("pref_video_call_quality_simple", CALL_QUALITY_NORMAL);
            if (frameRateStr.equals(CALL_QUALITY_LOW)) {
                callState.videoCapturer.startCapture(640, 480, 18);
            } else if (frameRateStr.equals(CALL_QUALITY_HIGH)) {
                callState.videoCapturer.startCapture(1024, 768, 20);
                } else {
                            //Normal
                callState.videoCapturer.startCapture(800, 600, 20);
            }
        }
    }

    /**
     * Initialises the local surface and attaches the track on the activity's UI thread. It does
     * nothing until a track, an EGL context and an attached CallActivity all exist.
     */
    private void startLocalVideoRenderer() {
        if (callState.localVideoTrack == null || callState.eglBase == null) return;

        if (!callState.localVideoSurfaceInitialized && callState.callActivity != null) {
            callState.callActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    callState.localVideoSurface.init(callState.eglBase.getEglBaseContext(), null);
                    callState.localVideoTrack.addSink(callState.localVideoSurface);
                }
            });
            // The flag is set right after posting rather than inside run, so a second call before
            // the post executes cannot queue another init of the same surface.
            callState.localVideoSurfaceInitialized = true;
        }
    }


    /**
     * Works the same way as the local renderer, but for the remote track. It is called from
     * onAddStream, updateRemoteDetails and setVideoRenderer, and only the first call with an
     * activity present posts an init.
     */
    private void startRemoteVideoRenderer() {
        if (callState.remoteVideoTrack == null || callState.eglBase == null) return;

        if (!callState.remoteVideoSurfaceInitialized && callState.callActivity != null) {
            callState.callActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    callState.remoteVideoSurface.init(callState.eglBase.getEglBaseContext(), null);
                    callState.remoteVideoTrack.addSink(callState.remoteVideoSurface);
                }
            });
            callState.remoteVideoSurfaceInitialized = true;
        }
    }

    @Override
    public void setVideoRenderer(SurfaceViewRenderer remoteView, SurfaceViewRenderer localView, CallActivity callActivity) {
        callState.callActivity = callActivity;

        callState.localVideoSurface = localView;

        if (callState.localVideoTrack != null) {
            callState.localVideoTrack.addSink(localView);
        }

        callState.remoteVideoSurface = remoteView;
        if (callState.remoteVideoTrack != null) {
            callState.remoteVideoTrack.addSink(remoteView);
        }

        if (callState.remoteVideo == SessionContentInfoType.ok && callState.remoteVideoTrack != null) {
            startRemoteVideoRenderer();
        }

        if (callState.isLocalVideoCall) {
            startLocalVideoRenderer();
        }
    }

    /**
     * Starts at most one no-answer timer per call on its own HandlerThread. A second call while
     * one is pending is ignored, so repeated ringing acknowledgements do not extend the timeout.
     */
    private synchronized void startTimerTask() {
        if (timerTaskHandler != null) {
            Log.i(TAG, "startTimerTask, timer already started. Aborting..");
            return;
        }

        Log.i(TAG, "startTimerTask, starting a new timer of "+CALL_TIMEOUT/1000+" seconds");

        HandlerThread timerThread = new HandlerThread("CallTimer");
        timerThread.start();
        timerTaskHandler = new Handler(timerThread.getLooper());
        timerTaskHandler.postDelayed(timerTaskRunnable, CALL_TIMEOUT);
    }

    /**
     * Removes the pending runnable and quits the thread's looper, then sets the handler to null so
     * a new timer can be started.
     */
    private synchronized void stopTimerTask() {
        if (timerTaskHandler != null) {
            timerTaskHandler.removeCallbacks(timerTaskRunnable);
            timerTaskHandler.getLooper().quit();
            timerTaskHandler = null;
        }
    }

    /**
     * Fires CALL_TIMEOUT after startTimerTask and ends the call as NO_ANSWER with reason TIMEOUT.
     * It sends the terminate stanza and missed-call push and asks for a missed-call message.
     */
    private Runnable timerTaskRunnable = new Runnable() {
        @Override
        public void run() {
            if (timerTaskHandler == null) {
                // the timer has been stopped meanwhile
                return;
            }
            hangupCall(new HangupParameters()
                    .setDelayedShutdown(true)
                    .setTransitionState(CallStateEnum.NO_ANSWER)
                    .setHangupReason(Reason.TIMEOUT)
                    .setSendHangupStanza(true)
                    .setSendMissedCallMessage(true));
        }
    };

    /**
     * Sends the offer. If a local description already exists, as when a ringing acknowledgement
     * follows a delivered offer, it is resent unchanged; otherwise a new offer is created and set
     * as local description before sending.
     */
    private void sendSessionOffer() {

        if (callState.peerConnection.getLocalDescription() != null) {
            //Already created the sessionDescription, sending it
            Log.i(TAG, "Session offer is already done, sending it");
            sendOfferJingle();
        } else {
            Log.i(TAG, "Creating a Session offer");
            callState.peerConnection.createOffer(new SdpObserver() {
                @Override
                public void onCreateSuccess(final SessionDescription sessionDescription) {
                    callState.peerConnection.setLocalDescription(this, sessionDescription);
                    sendOfferJingle();
                }

                @Override
                public void onSetSuccess() {

                }

                @Override
                public void onCreateFailure(String error) {
                    Log.e(TAG, "sendSessionOffer.onCreateFailure: " + error);
                }

                @Override
                public void onSetFailure(String error) {
                    Log.e(TAG, "sendSessionOffer.onSetFailure: " + error);
                }
            }, audioConstraints);
        }
    }

    /**
     * Creates the callee's answer after the remote offer is set, stores it as local description,
     * and sends it in sendAnswerJingle. Failures are only logged, which leaves the call in
     * ANSWERING.
     */
    public void createAnswer() {
        Log.i(TAG, "Creating webrtc answer");
        callState.peerConnection.createAnswer(new SdpObserver() {
            @Override
            public void onCreateSuccess(SessionDescription sessionDescription) {
                callState.peerConnection.setLocalDescription(this, sessionDescription);
                sendAnswerJingle();
            }

            @Override
            public void onSetSuccess() {

            }

            @Override
            public void onCreateFailure(String error) {
                Log.e(TAG, "createAnswer.onCreateFailure: " + error);
            }

            @Override
            public void onSetFailure(String error) {
                Log.e(TAG, "createAnswer.onSetFailure: " + error);
            }
        }, audioConstraints);
    }

    /**
     * Caller side: applies the callee's SESSION_ACCEPT. It needs the current SID and a lock that
     * accepts ANSWERING; then it marks the call answered, stops the no-answer timer, applies the
     * remote media flags, and sets the remote answer before starting candidate exchange.
     */
    private void acceptAnswer(JingleIQ jingle) {
        if (!isSameSession(jingle.getSID())) {
            Log.i(TAG, "Will not accept the Answer. Wrong or outdated session Id");
            return;
        }

        if (!updateCallState(CallStateEnum.ANSWERING, callState.callHistoryEntry)) {
            //Not in the right state!
            Log.i(TAG, "Will not accept the Answer. Wrong call state.");
            return;
        }
        callState.startCallTime = SystemClock.elapsedRealtime();
        callState.callHistoryEntry.setAnswered(true);

        stopTimerTask();
        updateRemoteDetails(jingle);

        setRemoteSessionDescription(jingle, SessionDescription.Type.ANSWER,() -> {
                processIncomingIceCandidates();
                sendIceCandidates();
        });
    }

    /**
     * Decrypts the raw-session SDP, sets it as remote description of the given type, and runs
     * finishedRunnable only when that succeeds. A missing extension throws here, and failed
     * setting is only logged.
     */
    private void setRemoteSessionDescription(JingleIQ jingle, SessionDescription.Type type, Runnable finishedRunnable) {
        RawSessionDetailsExtension rawSessionDetailsExtension = jingle.getExtension("raw-session", "urn:xmpp:jingle:apps:vega:raw-session:0");
        String decryptedSessionDetails = decryptCallData(rawSessionDetailsExtension.getSessionDetails());
        decryptedSessionDetails = setupSDPParameters(sharedPreferences, webrtcUtils, decryptedSessionDetails);
        SessionDescription sessionDescription = new SessionDescription(type, decryptedSessionDetails);
        callState.peerConnection.setRemoteDescription(new SdpObserver() {
            @Override
            public void onCreateSuccess(SessionDescription sessionDescription) {
                Log.d(TAG, "onCreateSuccess: ");
            }

            @Override
            public void onSetSuccess() {
                finishedRunnable.run();
            }

            @Override
            public void onCreateFailure(String error) {
                Log.e(TAG, "setRemoteSessionDescription.onCreateFailure: " + error);
            }

            @Override
            public void onSetFailure(String error) {
                Log.e(TAG, "setRemoteSessionDescription.onSetFailure: " + error);
            }
        }, sessionDescription);
    }

    @Override
    public void acceptIncomingCall() {
        stopRingtone();
        // The ANSWERING transition is attempted on both paths, including the early-accept path
        // that returns below.
        updateCallState(CallStateEnum.ANSWERING, callState.callHistoryEntry);

        if (callState.incomingSessionInitJingle == null) {
            callState.callToBeAccepted = true;
            Log.w(TAG, "incomingSessionInitJingle is null, cannot accept the call yet.", new Exception());
            return;
        }

        audioManager.setMicrophoneMute(false);

        callState.sessionId = callState.incomingSessionInitJingle.getSID();

        callAudioFocusHelper.setupDefaultPreferences(callState.isLocalVideoCall);
        callAudioFocusHelper.requestAudioFocus();
        callAudioFocusHelper.adjustStream();

        initPeerConnection();
        startLocalVideoRenderer();

        setRemoteSessionDescription(callState.incomingSessionInitJingle, SessionDescription.Type.OFFER,
                () -> {
                    createAnswer();
                });
    }

    /**
     * Cancels both the login and reconnect waits, so whichever fires first starts the call and the
     * other cannot start it a second time.
     */
    private void releaseConnectionSubscriptions() {
        if (loginStartCallSubscription != null) {
            loginStartCallSubscription.unsubscribe();
            loginStartCallSubscription = null;
        }

        if (reconnectStartCallSubscription != null) {
            reconnectStartCallSubscription.unsubscribe();
            reconnectStartCallSubscription = null;
        }
    }


    @Override
    public void startWaitingForCall(final ChatEntry chat, final boolean isLocalVideoCall , VegaApplication application, CallActivity callActivity) {

        if (callStateLock.isInCall() || isPhoneCallInProgress(context)) {
            return;
        }
        reset();

        Log.d(TAG, "not logged in yet, first wait for login and then - start call.");
        loginStartCallSubscription = vegaService.getConnectionFactory().authenticationSubscription().subscribe(new Action1() {
            @Override
            public void call(Object o) {
                releaseConnectionSubscriptions();
                startCall(chat, isLocalVideoCall);
            }
        });
        reconnectStartCallSubscription = vegaService.getConnectionFactory().reconnectSubscription().subscribe(new Action1<Boolean>() {
            @Override
            public void call(Boolean aBoolean) {
                releaseConnectionSubscriptions();
                startCall(chat, isLocalVideoCall);
            }
        });

        application.loginAsync(vegaService, callActivity);

        callState.chat = chat;
        callState.caller = true;
        callState.isLocalVideoCall = isLocalVideoCall;

        // Set directly on the lock without the lock id; startCall checks for this state to skip
        // its reset, so the chat and caller fields set here are kept.
        callStateLock.setCallState(CallStateEnum.WAITING_CONNECTION);

        if (callState.callHistoryEntry == null) {
            callState.callHistoryEntry = new CallHistoryEntry();

            callState.callHistoryEntry.setTimestamp(new Date());
            callState.callHistoryEntry.setIncoming(false);
            callState.callHistoryEntry.setVideo(isLocalVideoCall);
            callState.callHistoryEntry.setType(CallTypeEnum.DIRECT);
            callState.callHistoryEntry.setAnswered(false);
            callState.callHistoryEntry.setDuration(0L);
        }

        callState.callHistoryEntry.setJid(chat.getJid());
        callState.callHistoryEntry.setParticipants(callState.callHistoryEntry.getJid());

        // preliminary audio setup, adjusted again when the call starts
        callAudioFocusHelper.setupDefaultPreferences(isLocalVideoCall);
        audioManager.setMicrophoneMute(false);

        callAudioFocusHelper.requestAudioFocus();
        callAudioFocusHelper.adjustStream();

        startForegroundService();
   }

    @Override
    public boolean isBluetoothConnected() {
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if(bluetoothAdapter == null) {
            return false;
        }
        try {
            Method method = bluetoothAdapter.getClass().getMethod(
                    "getProfileConnectionState", int.class);
            int state = (Integer) method.invoke(bluetoothAdapter, BluetoothProfile.HEADSET);
            return state != BluetoothProfile.STATE_DISCONNECTED;
        } catch (Exception ignored) {
        }
        return false;
    }

    @Override
    public void startCall(ChatEntry chat, final boolean isLocalVideoCall) {

        Log.i(TAG, "Starting a new call to " + chat.getJid());
        if (callStateLock.isInCall()) {
            Log.e(TAG, "Call is still in progress to: " + callState.callerFullJid + " "+callStateLock.getSessionId() + " "+ callStateLock.getCallState(), new Exception());
            return;
        }
        if (isPhoneCallInProgress(context)) {
            Log.w(TAG, "Phone call is in progress. Cancelling");
            return;
        }

        // A call that started in startWaitingForCall keeps its CallState; any other start clears
        // the previous call first.
        if (CallStateEnum.WAITING_CONNECTION != callStateLock.getCallState()) {
            reset();
        }

        callState.callHistoryEntry = new CallHistoryEntry();
        callState.callHistoryEntry.setTimestamp(new Date());
        callState.callHistoryEntry.setIncoming(false);
        callState.callHistoryEntry.setVideo(isLocalVideoCall);
        callState.callHistoryEntry.setJid(chat.getJid());
        callState.callHistoryEntry.setType(CallTypeEnum.DIRECT);
        callState.callHistoryEntry.setParticipants(chat.getJid());
        callState.callHistoryEntry.setAnswered(false);
        callState.callHistoryEntry.setDuration(0L);
        // The SID is still the old value here; hangupCall writes the final SID into the entry
        // before saving it.
        callState.callHistoryEntry.setSessionId(callState.sessionId);

        updateCallState(CallStateEnum.DIALING, callState.callHistoryEntry);

        callState.chat = chat;
        callState.caller = true;
        callState.isLocalVideoCall = isLocalVideoCall;
        callState.sessionId = JingleIQ.generateSID();

        callAudioFocusHelper.setupDefaultPreferences(isLocalVideoCall);

        audioManager.setMicrophoneMute(false);

        callAudioFocusHelper.requestAudioFocus();
        callAudioFocusHelper.adjustStream();

        initPeerConnection();

        try {
            // Registers the Jingle handler only when an authenticated connection is open and the
            // flag is false.
            if (vegaService.getConnectionFactory().isAuthenticatedConnectionOpen() && !userConnectionRequestRegistered) {
                userConnectionRequestRegistered = true;
                vegaService.getConnectionFactory().getOrOpenAuthenticatedConnection().registerIQRequestHandler(iqRequestHandler);
            }

            Presence presence = null;

            if (vegaService.getRosterRepository().getRoster() != null) {
                presence = vegaService.getRosterRepository().getRoster().getPresence(JidCreate.entityBareFrom(chat.getJid()));
            }

            startForegroundService();

            // An available presence gives the callee's full JID, so the offer can be addressed
            // directly; the push is sent too.
            if (presence != null && presence.getType() == Presence.Type.available) {
                Log.i(TAG, "Target is online, sending offer");
                callState.callerFullJid = presence.getFrom();
                sendSessionOffer();
                sendCallPush();
            } else {
                // Offline or unknown presence: the push is sent and listenToPresence waits for the
                // callee to come online before offering.
                Log.i(TAG, "Target not online, waiting to come online");
                sendCallPush();
                listenToPresence();
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
            sendCallPush();
            listenToPresence();
        }

       // The dialing sound starts last on every path, including the exception fallback.
       callSounds.playDialing();
    }

    /**
     * Sends the missed-call IQ with the callee, SID and optional reason. A send failure is
     * rethrown unchecked, and hangupCall catches it.
     */
    private void sendMissedCallPush(Reason reason) {
        Log.i(TAG, "Sending missed call push");
        VegaCallIq callIq = new VegaCallIq("vega:iq:call:missed");
        callIq.setCallee(callState.getCallerBareJid().toString());
        callIq.setSessionId(callState.sessionId);
        callIq.setType(IQ.Type.set);
        if (reason != null) {
            callIq.setReason(reason.toString());
        }
        try {
            vegaService.getConnectionFactory().getOrOpenAuthenticatedConnection().sendStanza(callIq);
            callState.vegaNewCallStanzaSent = true;
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    @Override
    public void resendCallingPush() {
        CallStateEnum callState = callStateLock.getCallState();
        if (callState == null || callState == CallStateEnum.DIALING || callState == CallStateEnum.RINGING || callState == CallStateEnum.WAITING_CONNECTION) {
            sendCallPush();
        }
    }

    @Override
    public void muteRingtone() {
        stopRingtone();

    }

    /**
     * Sends the new-call IQ for the current callee and SID and records that a push went out. A
     * send failure is rethrown as an unchecked exception to the caller.
     */
    private void sendCallPush() {
        Log.i(TAG, "Sending new call push");
        VegaCallIq callIq = new VegaCallIq("vega:iq:call:new");
        callIq.setCallee(callState.getCallerBareJid().toString());
        callIq.setSessionId(callState.sessionId);
        callIq.setType(IQ.Type.set);
        try {
            vegaService.getConnectionFactory().getOrOpenAuthenticatedConnection().sendStanza(callIq);
            callState.vegaNewCallStanzaSent = true;
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * Waits for the callee to come online from two sources, the roster load and live presence
     * updates. Whichever first reports the callee available starts the timeout, moves to RINGING,
     * sends the offer, and cancels both subscriptions.
     */
    private void listenToPresence() {
        Log.i(TAG, "listenToPresence");
        callState.rosterLoadSubscription = vegaService.getRosterRepository().rosterLoadObservable().subscribe(new Observer<Roster>() {
            @Override
            public void onCompleted() { unsubscribeRosterListener();
            }

            @Override
            public void onError(Throwable e) {
                Log.e(TAG, e.getMessage(), e);
                unsubscribeRosterListener();
            }

            @Override
            public void onNext(Roster roster) {
                Presence presence = roster.getPresence(callState.getCallerBareJid());
                if (presence != null && presence.getType() == Presence.Type.available) {
                    Log.i(TAG, "Target roster is online, sending offer");
                    startTimerTask();
                    // The subscription field is checked after the transition, so a roster emitted
                    // after the listeners were cancelled still updates state but sends no offer.
                    if (updateCallState(CallStateEnum.RINGING, callState.callHistoryEntry) && callState.rosterLoadSubscription != null) {
                        callState.callerFullJid = presence.getFrom();
                        sendSessionOffer();
                    }
                    unsubscribeRosterListener();
                } else {
                    Log.i(TAG, "Target roster is offline. Waiting for presence or ringing.");
                }
            }
        });
        // Presence updates are matched on the sender's bare JID against the callee, so any of the
        // callee's resources coming online triggers the offer to that resource.
        callState.presenceSubscription = vegaService.getRosterRepository().presenceObservable().subscribe(new Observer<Presence>() {
            @Override
            public void onCompleted() {

            }

            @Override
            public void onError(Throwable e) {
                Log.e(TAG, e.getMessage(), e);
                unsubscribeRosterListener();
            }

            @Override
            public void onNext(Presence presence) {
                if (presence.getFrom().asEntityBareJidIfPossible().equals(callState.getCallerBareJid()) && presence.getType() == Presence.Type.available) {
                    Log.i(TAG, "Presence update received. Trying to start ringing");
                    startTimerTask();
                    if (updateCallState(CallStateEnum.RINGING, callState.callHistoryEntry)
                            && callState.presenceSubscription != null) {
                        callState.callerFullJid = presence.getFrom();
                        sendSessionOffer();
                    }
                    unsubscribeRosterListener();
                }
            }
        });
    }

    /**
     * Cancels and clears both presence-related subscriptions of the current CallState; it is safe
     * to call when they are already null.
     */
    private void unsubscribeRosterListener() {
        Log.d(TAG, "unsubscribeRosterListener");
        if (callState.presenceSubscription != null) {
            callState.presenceSubscription.unsubscribe();
            callState.presenceSubscription = null;
        }
        if (callState.rosterLoadSubscription != null) {
            callState.rosterLoadSubscription.unsubscribe();
            callState.rosterLoadSubscription = null;
        }
    }

    /**
     * Waits until the chat's encryption key is ensured, then sends SESSION_ACCEPT with the
     * encrypted local answer, the audio quality value and the local media flags. After that it
     * starts applying queued remote candidates and sending local ones. A key error ends the call
     * through onSecureCallFailed.
     */
    private void sendAnswerJingle() {
        vegaService.getKeyManager().ensureEncryptionKey(callState.chat).subscribe(new Observer<String>() {
            @Override
            public void onCompleted() {

            }

            @Override
            public void onError(Throwable e) {
                Log.e(TAG, e.getMessage(), e);
                onSecureCallFailed((Exception) e);
            }

            @Override
            public void onNext(String key) {
                try {
                    JingleIQ jingle = new JingleIQ();
                    jingle.setType(IQ.Type.set);
                    jingle.setAction(JingleAction.SESSION_ACCEPT);
                    jingle.setSID(callState.sessionId);
                    jingle.setInitiator(vegaService.getCurrentUserJid());
                    jingle.setResponder(callState.chat.getJid());

                    String sessionDescription = callState.peerConnection.getLocalDescription().description;
                    sessionDescription = setupSDPParameters(sharedPreferences, webrtcUtils, sessionDescription);

                    RawSessionDetailsExtension rawSessionDetailsExtension = new RawSessionDetailsExtension(encryptCallData(sessionDescription), getCallQuality(sharedPreferences), "urn:xmpp:jingle:apps:vega:raw-session:0");

                    jingle.addExtension(rawSessionDetailsExtension);

                    jingle.setTo(callState.callerFullJid);
                    jingle.setVegaSessionInfo(buildVegaSessionInfo());

                    vegaService.getConnectionFactory().getOrOpenAuthenticatedConnection().sendStanza(jingle);
                    // The remote offer was set before createAnswer, so buffered remote candidates
                    // can now be applied.
                    processIncomingIceCandidates();
                    sendIceCandidates();
                } catch (Exception e) {
                    Log.w(TAG, e.getMessage(), e);
                }
            }
        });
    }

    private static final String CALL_QUALITY_SIMPLE = "pref_audio_call_quality_simple";
    /**
     * Maps the audio quality preference to the value sent with session details: high gives 300,
     * low gives 100, and normal or any unknown value gives 200.
     */
    public static Integer getCallQuality(SharedPreferences sharedPreferences) {
        String callQualityStr = sharedPreferences.getString(CALL_QUALITY_SIMPLE, CALL_QUALITY_NORMAL);

        Integer ret = 200 ;
        if ( CALL_QUALITY_HIGH.equals(callQualityStr) ) ret = 300;
        if ( CALL_QUALITY_LOW.equals(callQualityStr) )  ret = 100;

        return ret;
    }

    /**
     * Caps the video bitrate in an SDP by the video quality preference: low 128, normal 512, high
     * 1500, and any other value 700. The cap is written only when the SDP has no video bitrate
     * (negative) or a higher one. For example, high with 2000 becomes 1500, and 1000 stays 1000.
     */
    public static String[] setVideoLimitation(SharedPreferences sharedPreferences, WebrtcUtils sessionDescriptionManager, String[] message) {
        int newVideoQuality;
        String frameRateStr = sharedPreferences.getString("pref_video_call_quality_simple", CALL_QUALITY_NORMAL);
        if (frameRateStr.equals(CALL_QUALITY_LOW)) {
            newVideoQuality = 128;
        } else if (frameRateStr.equals(CALL_QUALITY_NORMAL)) {
            newVideoQuality = 512;
        } else if (frameRateStr.equals(CALL_QUALITY_HIGH)) {
            newVideoQuality = 1500;
        } else {
            newVideoQuality = 700;
        }
        int videoQuality = sessionDescriptionManager.getSdpBitRate(message, "video");

        if (videoQuality < 0 || videoQuality > newVideoQuality) {
            message = sessionDescriptionManager.setSDPBitrate(message, "video", newVideoQuality);
        }
        return message;
    }

    public static String setupSDPParameters(SharedPreferences sharedPreferences, WebrtcUtils webrtcUtils, String message) {
        return message;
    }


    /**
     * Returns mono Opus parameters with playback and capture rate chosen by quality: 48000 for
     * high, 16000 for normal, 8000 for low. An unknown preference value gives an empty map.
     */
    public static Map<String, String> getOpusParameters(SharedPreferences sharedPreferences) {
        String callQualityStr = sharedPreferences.getString("pref_audio_call_quality_simple", CALL_QUALITY_NORMAL);
        Map<String, String> opusParameters = new HashMap<String, String>();

        if (callQualityStr.equals(CALL_QUALITY_HIGH)) {
            opusParameters.put("stereo", "0");
            opusParameters.put("sprop-stereo", "0");
            opusParameters.put("maxplaybackrate", "48000");
            opusParameters.put("sprop-maxcapturerate", "48000");
        } else if (callQualityStr.equals(CALL_QUALITY_NORMAL)) {
            opusParameters.put("stereo", "0");
            opusParameters.put("sprop-stereo", "0");
            opusParameters.put("maxplaybackrate", "16000");
            opusParameters.put("sprop-maxcapturerate", "16000");
        } else if (callQualityStr.equals(CALL_QUALITY_LOW)) {
            opusParameters.put("stereo", "0");
            opusParameters.put("sprop-stereo", "0");
            opusParameters.put("maxplaybackrate", "8000");
            opusParameters.put("sprop-maxcapturerate", "8000");
        }
        return opusParameters;
    }

    /**
     * Returns iSAC initial and maximum bitrates by quality: high 20000/56000, normal 20000/32000,
     * low 16000/18000. An unknown preference value gives an empty map.
     */
    public static Map<String, String> getIsacParameters(SharedPreferences sharedPreferences) {
        String callQualityStr = sharedPreferences.getString("pref_audio_call_quality_simple", CALL_QUALITY_NORMAL);
        Map<String, String> opusParameters = new HashMap<String, String>();

        if (callQualityStr.equals(CALL_QUALITY_HIGH)) {

            opusParameters.put("ibitrate", "20000");
            opusParameters.put("maxbitrate", "56000");
        } else if (callQualityStr.equals(CALL_QUALITY_NORMAL)) {

            opusParameters.put("ibitrate", "20000");
            opusParameters.put("maxbitrate", "32000");
        } else if (callQualityStr.equals(CALL_QUALITY_LOW)) {

            opusParameters.put("ibitrate", "16000");
            opusParameters.put("maxbitrate", "18000");
        }
        return opusParameters;
    }


    /**
     * Sends the current local media flags to the peer, optionally with a session info type such as
     * hold or unhold and optionally with the encrypted local description. Errors, including a
     * missing local description, are only logged.
     */
    private void sendSessionInfo(boolean includeSessionDetails, SessionInfoType sessionInfoType) {
        try {
            JingleIQ jingle = new JingleIQ();
            jingle.setType(IQ.Type.set);
            jingle.setAction(JingleAction.SESSION_INFO);
            jingle.setSID(callState.sessionId);
            jingle.setInitiator(vegaService.getCurrentUserJid());
            jingle.setResponder(callState.chat.getJid());
            jingle.setTo(callState.callerFullJid);
            jingle.setVegaSessionInfo(buildVegaSessionInfo());
            if (sessionInfoType != null) {
                jingle.setSessionInfo(new SessionInfoPacketExtension(sessionInfoType));
            }
            if (includeSessionDetails) {
                String sessionDescription = callState.peerConnection.getLocalDescription().description;
                RawSessionDetailsExtension rawSessionDetailsExtension = new RawSessionDetailsExtension(encryptCallData(sessionDescription), getCallQuality(sharedPreferences), "urn:xmpp:jingle:apps:vega:raw-session:0");
                jingle.addExtension(rawSessionDetailsExtension);
            }

            vegaService.getConnectionFactory().getOrOpenAuthenticatedConnection().sendStanza(jingle);
        } catch (Exception e) {
            Log.w(TAG, e.getMessage(), e);
        }
    }

    private String decryptCallData(String cipherText) {
        return decryptCallData(cipherText, true);
    }

    /**
     * Decrypts call data with the caller's key. On a missing RSA key it requests the peer's public
     * key once and retries with canRequest false, so a second miss ends the call instead of
     * looping. Every failure path returns null after starting onSecureCallFailed.
     */
    private String decryptCallData(String cipherText, boolean canRequest) {
        try {

            return new String(vegaService.getMessengerService().decryptData(callState.getCallerBareJid().toString(), cipherText));

        } catch (KeyMissingException e) {
            Log.w(TAG, "Failed to decrypt call data ", e);
            if (!canRequest) {
                onSecureCallFailed(e);
            } else {
                if (e.getKeyType() == "RSA") {
                    try {
                        vegaService.getKeyManager().requestPublicRSAKey(callState.getCallerBareJid().toString());
                        return decryptCallData(cipherText, false);
                    } catch (Exception e1) {
                        Log.w(TAG, "Failed to decrypt call data ", e1);
                        onSecureCallFailed(e1);
                    }
                } else {
                    onSecureCallFailed(e);
                }
            }

        } catch (Exception e) {
            Log.w(TAG, "Failed to decrypt call data ", e);
            onSecureCallFailed(e);
        }
        return null;
    }

    /**
     * Encrypts with the caller's key. On failure it returns null after starting
     * onSecureCallFailed, so callers then build stanzas with null content while the call is being
     * torn down.
     */
    private String encryptCallData(String plainText) {
        try {
            return vegaService.getMessengerService().encryptData(callState.getCallerBareJid().toString(), plainText.getBytes());
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
            onSecureCallFailed(e);
        }
        return null;
    }

    /**
     * Shows a "secure call failed" dialog on the main thread and ends the call with
     * CONNECTIVITY_ERROR. It sends the terminate stanza, and a missed-call message is requested
     * only on the caller side.
     */
    private void onSecureCallFailed(Exception e) {
        Log.w(TAG, e.getMessage(), e);

        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                try {
                    AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(context, R.style.DialogFragmentTheme));
                    builder.setTitle(R.string.secure_call_failed);
                    builder.setMessage(R.string.secure_call_failed_message);
                    builder.setCancelable(true);
                    builder.setPositiveButton(android.R.string.ok,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    return;
                                }
                            });
                    final AlertDialog dialog = builder.create();
                    // The window is made non-focusable while it is shown and becomes focusable
                    // again right after show.
                    dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
                    dialog.show();
                    dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
                } catch (Exception ex) {
                    Log.e(TAG, ex.getMessage(), ex);
                }
            }
        });
        hangupCall(new HangupParameters().setHangupReason(Reason.CONNECTIVITY_ERROR).setSendHangupStanza(true).setDelayedShutdown(true).setSendMissedCallMessage(callState.isCaller()).setTransitionState(CallStateEnum.HANGING_UP));
    }

    /**
     * Waits until the chat's encryption key is ensured, then sends SESSION_INITIATE with the
     * encrypted local offer and waits for the IQ response. A result moves the call to RINGING with
     * the ringing sound; an error or exception falls back through errorSendingJingleOffer.
     */
    private void sendOfferJingle() {
        vegaService.getKeyManager().ensureEncryptionKey(callState.chat).subscribe(new Observer<String>() {
            @Override
            public void onCompleted() {

            }

            @Override
            public void onError(Throwable e) {
                Log.e(TAG, e.getMessage(), e);
                onSecureCallFailed((Exception) e);
            }

            @Override
            public void onNext(String key) {
                try {
                    JingleIQ jingle = new JingleIQ();
                    jingle.setType(IQ.Type.set);
                    jingle.setAction(JingleAction.SESSION_INITIATE);
                    jingle.setSID(callState.sessionId);
                    jingle.setInitiator(vegaService.getCurrentUserJid());
                    jingle.setResponder(callState.chat.getJid());

                    String sessionDescription = callState.peerConnection.getLocalDescription().description;
                    sessionDescription = setupSDPParameters(sharedPreferences, webrtcUtils, sessionDescription);

                    RawSessionDetailsExtension rawSessionDetailsExtension = new RawSessionDetailsExtension(encryptCallData(sessionDescription), getCallQuality(sharedPreferences), "urn:xmpp:jingle:apps:vega:raw-session:0");
                    jingle.addExtension(rawSessionDetailsExtension);
                    jingle.setTo(callState.callerFullJid);
                    jingle.setVegaSessionInfo(buildVegaSessionInfo());

                    vegaService.getConnectionFactory().getOrOpenAuthenticatedConnection().sendStanzaWithResponseCallback(
                            jingle,
                            new StanzaIdFilter(jingle),
                            new StanzaListener() {
                                @Override
                                public void processStanza(Stanza packet) throws SmackException.NotConnectedException, InterruptedException {
                                    IQ iq = (IQ) packet;
                                    if (iq.getType().equals(IQ.Type.result)) {
                                        Log.i(TAG, "Call target has received the SESSION_INITIATE, starting ringing.");
                                        // A delivered offer starts the two-minute timeout; if the
                                        // lock accepts RINGING, the local ringback sound plays.
                                        startTimerTask();
                                        if (updateCallState(CallStateEnum.RINGING, callState.callHistoryEntry)) {
                                            callSounds.playRinging();
                                        }
                                    } else if (iq.getType().equals(IQ.Type.error)) {
                                        errorSendingJingleOffer();
                                    }
                                }
                            },
                            new ExceptionCallback() {
                                @Override
                                public void processException(Exception exception) {
                                    errorSendingJingleOffer();
                                }
                            }
                    );
                } catch (Exception e) {
                    Log.w(TAG, e.getMessage(), e);
                }
            }
        });
    }

    /**
     * Stops the timeout and, if no push has gone out for this call yet, sends the new-call push
     * and waits for presence, so the callee can still be reached.
     */
    private void errorSendingJingleOffer() {
        stopTimerTask();
        Log.i(TAG, "Failed to send Jingle Offer, trying other options.");
        if (!callState.vegaNewCallStanzaSent) {
            Log.i(TAG, "Probably, broken stream. Trying to send Call Push");
            sendCallPush();
            listenToPresence();
        }
    }


    /**
     * Announces the local media state as an active session with audio and video each marked ok or
     * off from the local flags; the peer reads it in updateRemoteDetails.
     */
    private VegaSessionInfoPacketExtension buildVegaSessionInfo() {
        VegaSessionInfoPacketExtension vegaSessionInfoPacketExtension = new VegaSessionInfoPacketExtension(SessionInfoType.active);
        vegaSessionInfoPacketExtension.setSessionContentInfo("audio", callState.isLocalAudioCall ? SessionContentInfoType.ok : SessionContentInfoType.off);
        vegaSessionInfoPacketExtension.setSessionContentInfo("video", callState.isLocalVideoCall ? SessionContentInfoType.ok : SessionContentInfoType.off);
        return vegaSessionInfoPacketExtension;
    }

    @Override
    public void toggleAudioStream(boolean notifyPeer) {
        if (callState.isLocalAudioCall) {
            if (callState.localAudioTrack != null) {
                callState.localAudioTrack.setEnabled(false);
            }
            callState.isLocalAudioCall = false;
            if (callState.audioMediaStream != null) {
                callState.audioMediaStream.removeTrack(callState.localAudioTrack);
            }
            Log.d(TAG, "toggleAudioStream, Removing local audio track");
            audioManager.setMicrophoneMute(true);
        } else {
            if(callState.localAudioTrack != null)
            {
                callState.localAudioTrack.setEnabled(true);
            }
            callState.isLocalAudioCall = true;
            if (callState.audioMediaStream != null) {
                callState.audioMediaStream.addTrack(callState.localAudioTrack);
            }
            Log.d(TAG, "toggleAudioStream, Adding local audio track");
            audioManager.setMicrophoneMute(false);
        }
        if (notifyPeer) {
            sendSessionInfo(false, null);
        }
    }

    @Override
    public void toggleVideoStream(boolean notifyPeer) {
        if (callState.isLocalVideoCall) {
            if(callState.localVideoTrack != null) {
                callState.localVideoTrack.setEnabled(false);
                callState.videoMediaStream.removeTrack(callState.localVideoTrack);
            }
            Log.d(TAG, "toggleVideoStream, Removing local video track");
            callState.isLocalVideoCall = false;
        } else {
            if(callState.localVideoTrack != null) {
                callState.localVideoTrack.setEnabled(true);
                callState.videoMediaStream.addTrack(callState.localVideoTrack);
            }
            Log.d(TAG, "toggleVideoStream, Adding local video track");

            startLocalVideoRenderer();
            callState.isLocalVideoCall = true;

        }
        if (notifyPeer) {
            sendSessionInfo(false, null);
        }
    }

    /**
     * Switches to the next available camera.
     */
    @Override
    public void switchCamera() {
        // Capturers from both camera enumerators implement CameraVideoCapturer, so the cast holds
        // whenever a capturer exists. A switch error is only logged.
        if (callState.videoCapturer != null) {
            ((CameraVideoCapturer) callState.videoCapturer).switchCamera(new CameraVideoCapturer.CameraSwitchHandler() {
                @Override
                public void onCameraSwitchDone(boolean b) {
                }
                @Override
                public void onCameraSwitchError(String s) {
                    Log.e(TAG, "onCameraSwitchError: " + s);
                }
            });
        }
    }

    @Override
    public void hangupCall(HangupParameters hangupParameters) {

        Log.i(TAG, "Hanging up the call: " + hangupParameters.toString() + " " + callStateLock.getCallState());

        CallStateEnum pre = callStateLock.getCallState();
        android.util.Log.d(TAG, "hangupCall: ");

        removeCallNotification();

        if (pre == CallStateEnum.HANGING_UP) {
            Log.w(TAG, "Call already hanged up " + hangupParameters.toString());
            return;
        }

        // A refused release is only logged; the teardown below still runs.
        if (!callStateLock.releaseSession(context, CallTypeEnum.DIRECT, callState.callLockSessionId, hangupParameters.getTransitionState())) {
            Log.e(TAG, "Failed to release session: " + callStateLock);
        }

        stopForegroundService();

        callAudioFocusHelper.abandonAudioFocus();

        try {
            stopRingtone();
            callSounds.stopPlaying();
            stopTimerTask();

            if (context != null && phoneStateReceiver != null) {
                context.unregisterReceiver(phoneStateReceiver);
                phoneStateReceiver = null;
            }

            callState.callActivity = null;

            // The final state gets a time stamp only if it was not reached before, so the
            // analytics below see the first arrival.
            if (!callState.callStateTimes.containsKey(hangupParameters.getTransitionState())) {
                 callState.callStateTimes.put(hangupParameters.getTransitionState(), System.currentTimeMillis());
            }

            callStateSubscription.onNext(hangupParameters.getTransitionState());

            callState.latestHangupForUI = hangupParameters;

            // Expiring the SID makes later pushes or session-inits for this call get rejected or
            // answered busy.
            if (callState.sessionId != null)  {
                 callStateLock.expireSession(callState.sessionId, System.currentTimeMillis());
            }
            releaseConnectionSubscriptions();

            // A busy reason plays the busy tone, and every other reason plays the disconnect tone;
            // both give a 100 ms vibration.
            if (Reason.BUSY.equals(hangupParameters.getHangupReason())) {
                callSounds.playBusy();
                if(vibrator != null) {
                    vibrator.vibrate(100);
                }
            } else {
                callSounds.playDisconnect();
                if(vibrator != null) {
                    vibrator.vibrate(100);
                }
            }

            // The duration is only measured for answered calls, from startCallTime to now on the
            // elapsedRealtime clock; otherwise it stays 0.
            if (callState.callHistoryEntry.getAnswered()) {
                callState.callHistoryEntry.setDuration(SystemClock.elapsedRealtime() - callState.startCallTime);
            }
            callState.callHistoryEntry.setSessionId(callState.sessionId);

            // A local call message is stored for answered calls and for every outgoing call, but
            // not for unanswered incoming calls. It is saved as already read by the recipient, and
            // the history entry is saved with it.
            if (callState.callHistoryEntry.getAnswered() || !callState.callHistoryEntry.getIncoming()) {
                // store a local call message in the chat
                UUID randomUUID = UUID.randomUUID();
                String messageId = randomUUID.toString();
                CallPayload payload = new CallPayload();
                payload.setHadVideo(callState.callHistoryEntry.getVideo());
                payload.setIncoming(callState.callHistoryEntry.getIncoming());
                payload.setId(messageId);
                payload.setTime(callState.callHistoryEntry.getDuration());
                try {
                    MessageEntry message = new MessageEntry( callState.chat.getId(), new Date(), payload.toJson(), messageId, callState.chat.getJid(), MessageDeliveryStatusEnum.RECIPIENT_READ_ACKED);
                    message.setMessage(payload.toJson());
                    message.setMessageType(payload.getType());

                    vegaService.getMessengerService().saveOrUpdateMessage(message);
                    vegaService.getMessengerService().messageChanged(message);
                    vegaService.getMessengerService().saveOrUpdateCall(callState.callHistoryEntry);
                } catch (Exception e) {
                    Log.e(TAG, e.getMessage(), e);
                }
            }

            // With sendHangupStanza, a terminate stanza with the optional reason goes to the
            // peer's full JID when it is known. The missed-call push is sent even when that JID is
            // unknown.
            if (hangupParameters.isSendHangupStanza()) {
                if (callState.callerFullJid != null) {
                    JingleIQ jingle = new JingleIQ();
                    jingle.setType(IQ.Type.set);
                    jingle.setAction(JingleAction.SESSION_TERMINATE);
                    jingle.setSID(callState.sessionId);
                    jingle.setInitiator(vegaService.getCurrentUserJid());
                    jingle.setResponder(callState.callerFullJid.asBareJid().toString());
                    jingle.setTo(callState.callerFullJid);
                    if(hangupParameters.getHangupReason() != null) {
                        jingle.setReason(new ReasonPacketExtension(hangupParameters.getHangupReason(), "", null));
                    }
                    try {
                        vegaService.getConnectionFactory().getOrOpenAuthenticatedConnection().sendStanza(jingle);
                    } catch (Exception e) {
                        Log.w(TAG, e.getMessage(), e);
                    }
                }

                try {
                    sendMissedCallPush(hangupParameters.getHangupReason());
                } catch (Exception e) {
                    Log.w(TAG, e.getMessage(), e);
                }
            } else {
                Log.w(TAG, "Not sending Missed call push!");
            }

            // The missed-call message is sent only by the caller and only if the call had not
            // connected, that is, it was in DIALING, CONNECTING, ANSWERING or RINGING before the
            // hangup.
            if (hangupParameters.isSendMissedCallMessage()) {
                if (callState.caller && (
                        (pre == CallStateEnum.DIALING || pre == CallStateEnum.CONNECTING || pre == CallStateEnum.ANSWERING || pre == CallStateEnum.RINGING)
                        )
                ){
                    MissedCallPayload missedCallPayload = new MissedCallPayload();
                    Map<String, String> attachments = new HashMap<String, String>();
                    missedCallPayload.setHadVideo(callState.isLocalVideoCall);
                    vegaService.getMessengerService().sendMessage(context, callState.chat, missedCallPayload, attachments).subscribe();
                }
            }

            // make sure we unsubscribe to avoid leaking any reference to services
            unsubscribeRosterListener();
            try {
                // Stops capture, disposes sources, releases the UI surfaces and closes the peer
                // connection, each only if present. A failure skips the remaining steps of this
                // block.
                if (callState.videoCapturer != null) {
                    callState.videoCapturer.stopCapture();
                }
                if (callState.videoSource != null) {
                    callState.videoSource.dispose();
                }
                if (callState.audioSource != null) {
                    callState.audioSource.dispose();
                }
                //UI attached
                if (callState.localVideoSurface != null) {
                    callState.localVideoSurface.release();
                }
                if (callState.remoteVideoSurface != null) {
                    callState.remoteVideoSurface.release();
                }
                if (callState.peerConnection != null) {
                    callState.peerConnection.close();
                }
            } catch (Exception e) {
                Log.w(TAG, e.getMessage(), e);
            }

            // The call event gets the role, the pre-hangup state and the reason (both only when a
            // reason exists), and whether IN_CALL was ever reached.
            if (callState.customEvent != null )
            {
                callState.customEvent.putCustomAttribute("isCaller", Boolean.toString(callState.isCaller()));

                if (hangupParameters.getHangupReason() != null)
                {
                    callState.customEvent.putCustomAttribute("preHangupCallState", pre.toString());
                }

                if (hangupParameters.getHangupReason() != null)
                {
                    callState.customEvent.putCustomAttribute("hangupReason", hangupParameters.getHangupReason().toString());
                }

                if (callState.callStateTimes.containsKey(CallStateEnum.IN_CALL))
                {
                    callState.customEvent.putCustomAttribute("answered", "true");
                }
                else
                {
                    callState.customEvent.putCustomAttribute("answered", "false");
                }

                // The dialing length is diff applied to the earliest later state time and the
                // DIALING time. Example: DIALING at 1000, RINGING at 3000 and IN_CALL at 9000 give
                // min 3000, so diff gets 3000 and 1000; a null result is left out.
                Long dialingTime = callState.callStateTimes.get(CallStateEnum.DIALING);

                Long dialingLength = diff
                        (
                                min
                                        (
                                                callState.callStateTimes.get(CallStateEnum.ANSWERING),
                                                callState.callStateTimes.get(CallStateEnum.RINGING),
                                                callState.callStateTimes.get(CallStateEnum.CONNECTING),
                                                callState.callStateTimes.get(CallStateEnum.IN_CALL),
                                                callState.callStateTimes.get(CallStateEnum.HANGING_UP),
                                                callState.callStateTimes.get(CallStateEnum.DECLINED),
                                                callState.callStateTimes.get(CallStateEnum.NO_ANSWER)
                                        ),
                                dialingTime
                        );

                if (dialingLength != null)
                {
                    callState.customEvent.putCustomAttribute("dialingLength", dialingLength);
                }

                // Ringing is measured from RINGING to the earliest of the states that can follow
                // it, and is left out when diff yields null.
                Long ringingTime = callState.callStateTimes.get(CallStateEnum.RINGING);

                Long ringingLength = diff(
                        min(    callState.callStateTimes.get(CallStateEnum.ANSWERING),
                                callState.callStateTimes.get(CallStateEnum.CONNECTING),
                                callState.callStateTimes.get(CallStateEnum.IN_CALL),
                                callState.callStateTimes.get(CallStateEnum.HANGING_UP),
                                callState.callStateTimes.get(CallStateEnum.DECLINED),
                                callState.callStateTimes.get(CallStateEnum.NO_ANSWER)
                        ),
                        ringingTime
                );

                if (ringingLength != null)
                {
                        callState.customEvent.putCustomAttribute("ringingLength", ringingLength);
                }

                // Connecting starts at the earlier of ANSWERING and CONNECTING and ends at the
                // earliest final or in-call state.
                Long connectingTime = min(callState.callStateTimes.get(CallStateEnum.ANSWERING), callState.callStateTimes.get(CallStateEnum.CONNECTING));

                Long connectingLength = diff(
                        min(    callState.callStateTimes.get(CallStateEnum.IN_CALL),
                                callState.callStateTimes.get(CallStateEnum.HANGING_UP),
                                callState.callStateTimes.get(CallStateEnum.DECLINED),
                                callState.callStateTimes.get(CallStateEnum.NO_ANSWER)
                        ),
                        connectingTime
                );


                if (connectingLength != null)
                {
                        callState.customEvent.putCustomAttribute("connectingLength", connectingLength);
                }

                // In-call length runs from IN_CALL to the earliest of the hangup states.
                Long inCallTime = callState.callStateTimes.get(CallStateEnum.IN_CALL);

                Long inCallLength = diff(
                        min(    callState.callStateTimes.get(CallStateEnum.HANGING_UP),
                                callState.callStateTimes.get(CallStateEnum.DECLINED),
                                callState.callStateTimes.get(CallStateEnum.NO_ANSWER)
                        ),
                        inCallTime
                );

                if (inCallLength != null)
                {
                        callState.customEvent.putCustomAttribute("inCallLength", inCallLength);
                }

                Answers answers = Answers.getInstance();

                answers.logCustom(callState.customEvent);

                // A reconnect still pending at hangup is logged as a failed reconnect.
                if (callState.reconnectingEvent != null)
                {
                    callState.reconnectingEvent.putCustomAttribute("success", "false");

                    answers.logCustom(callState.reconnectingEvent);
                }
            }

            try {
                // The texture helper is disposed last, after the capturer that uses it has
                // stopped.
                if (callState.surfaceTextureHelper != null) {
                    callState.surfaceTextureHelper.dispose();
                }
            } catch (Exception e) {
                Log.w(TAG, e.getMessage(), e);
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }

        // Emitted outside the try block, so subscribers hear about the hangup even if a teardown
        // step threw.
        hangupSubscription.onNext(hangupParameters);
    }

    @Override
    public CallState getState() {
        return callState;
    }

    @Override
    public void onIceCandidate(IceCandidate iceCandidate) {
        Log.i(TAG, "onIceCandidate: " + iceCandidate);
        if (useOnlyRelayCandidates && !iceCandidate.toString().contains("relay")) {
            Log.i(TAG, "Ice candidate ignored. Using only TURN enabled calls");
            return;
        }
        try {

            JingleIQ jingle = new JingleIQ();
            jingle.setType(IQ.Type.set);
            jingle.setAction(JingleAction.TRANSPORT_INFO);
            jingle.setSID(callState.sessionId);
            jingle.setInitiator(vegaService.getCurrentUserJid());
            jingle.setResponder(callState.callerFullJid.asBareJid().toString());
            IceCandidateDetailsExtension iceCandidateDetailsExtension = new IceCandidateDetailsExtension(encryptCallData(iceCandidate.sdp), iceCandidate.sdpMid, iceCandidate.sdpMLineIndex, "urn:xmpp:jingle:apps:vega:ice-candidate:0");

            jingle.addExtension(iceCandidateDetailsExtension);
            jingle.setTo(callState.callerFullJid);

            vegaService.getConnectionFactory().getOrOpenAuthenticatedConnection().sendStanza(jingle);
        } catch (Exception e) {
            Log.w(TAG, e.getMessage(), e);
        }
    }

    @Override
    public void onIceCandidatesRemoved(final IceCandidate[] iceCandidates) {
        for (IceCandidate iceCandidate : iceCandidates) {
            Log.d(TAG, "onIceCandidatesRemoved: " + iceCandidate.toString());
            try {
                JingleIQ jingle = new JingleIQ();
                jingle.setType(IQ.Type.set);
                jingle.setAction(JingleAction.TRANSPORT_INFO);
                jingle.setSID(callState.sessionId);
                jingle.setInitiator(vegaService.getCurrentUserJid());
                jingle.setResponder(callState.callerFullJid.asBareJid().toString());
                IceCandidateDetailsExtension iceCandidateDetailsExtension = new IceCandidateDetailsExtension(encryptCallData(iceCandidate.sdp), iceCandidate.sdpMid, iceCandidate.sdpMLineIndex, "urn:xmpp:jingle:apps:vega:ice-candidate:removed");

                jingle.addExtension(iceCandidateDetailsExtension);
                jingle.setTo(callState.callerFullJid);

                vegaService.getConnectionFactory().getOrOpenAuthenticatedConnection().sendStanza(jingle);
            } catch (Exception e) {
                Log.w(TAG, e.getMessage(), e);
            }
        }
    }

    @Override
    public void onSignalingChange(PeerConnection.SignalingState signalingState) {
        Log.i(TAG, "onSignalingChange: " + signalingState);
    }

    @Override
    public void onIceConnectionChange(PeerConnection.IceConnectionState iceConnectionState) {
        Log.i(TAG, "onIceConnectionChange: " + iceConnectionState);
        switch (iceConnectionState) {
            case CONNECTED:
                callSounds.stopPlaying();
                if (!updateCallState(CallStateEnum.IN_CALL, callState.callHistoryEntry)) {
                    return;
                }
                if(vibrator != null) {
                    vibrator.vibrate(50);
                }
                // The call start time is reset here, so the saved duration runs from the ICE
                // connection rather than from acceptAnswer.
                callState.startCallTime = SystemClock.elapsedRealtime();
                callState.callHistoryEntry.setAnswered(true);
                startCallSubscription.onNext(null);
                // For an audio-only call, a video track still in the local stream is removed from
                // it once connected.
                if (callState.isLocalVideoCall == false && !callState.videoMediaStream.videoTracks.isEmpty())
                {
                    callState.localVideoTrack.setEnabled(true);
                    callState.videoMediaStream.removeTrack(callState.localVideoTrack);
                }

                // A reconnect that ends in CONNECTED is logged as a success with the time from
                // reconnect() to now, and the pending event is cleared.
                if (callState.reconnectingEvent != null)
                {
                    callState.reconnectingEvent.putCustomAttribute("success", "true");
                    callState.reconnectingEvent.putCustomAttribute("time", diff(callState.reconnectingStart, System.currentTimeMillis()));

                    Answers.getInstance().logCustom(callState.reconnectingEvent);

                    callState.reconnectingEvent = null;
                    callState.reconnectingStart = null;
                }
            break;
            case DISCONNECTED:
                reconnect();

                break;
            case CLOSED:
            case FAILED:
                if (callStateLock.getCallState() != null && callStateLock.getCallState() == CallStateEnum.IN_CALL) {
                    hangupCall(new HangupParameters().setSendHangupStanza(true).setSendMissedCallMessage(false).setTransitionState(CallStateEnum.HANGING_UP).setDelayedShutdown(true));
                } else
                if (callStateLock.getCallState() != null && callStateLock.getCallState() == CallStateEnum.RECONNECTING) {
                    hangupCall(new HangupParameters().setSendHangupStanza(true).setSendMissedCallMessage(false).setTransitionState(CallStateEnum.HANGING_UP).setDelayedShutdown(true));
                }

                break;

        }
    }



    @Override
    public void onIceGatheringChange(PeerConnection.IceGatheringState iceGatheringState) {
        Log.d(TAG, "onIceGatheringChange: " + iceGatheringState);
    }

    @Override
    public void onIceConnectionReceivingChange(boolean b) {
        Log.d(TAG, "onIceConnectionReceivingChange: " + b);
    }

    @Override
    public void onAddStream(MediaStream mediaStream) {
        Log.i(TAG, "onAddStream: " + mediaStream);

        if (mediaStream.audioTracks != null && mediaStream.audioTracks.size() > 0) {
            callState.remoteAudioStream = mediaStream;
            if (callState.remoteAudioTrack == null) {
                callState.remoteAudioTrack = mediaStream.audioTracks.get(0);
            }
        }

        if (mediaStream.videoTracks != null && mediaStream.videoTracks.size() > 0) {
            callState.remoteVideoStream = mediaStream;

            if (!callState.remoteVideoStream.videoTracks.isEmpty()) {
                callState.remoteVideoTrack = callState.remoteVideoStream.videoTracks.get(0);
                startRemoteVideoRenderer();
            }
        }
    }

    /**
     * An empty or null SID never matches, and nothing matches while the current call has no SID
     * yet.
     */
    private boolean isSameSession(String sessionId) {
        if (sessionId == null || "".equals(sessionId)) {
            return false;
        }
        if (callState.sessionId == null) {
            return false;
        }
        return callState.sessionId.equals(sessionId);
    }

    /**
     * Asks the shared lock to move this CallState to the given state. Only if the lock accepts
     * does it record the first arrival time and emit the state; callers use the result to decide
     * whether to go on.
     */
    private boolean updateCallState(CallStateEnum state, CallHistoryEntry callHistoryEntry) {
        if (!callStateLock.updateState(context, CallTypeEnum.DIRECT, callState.callLockSessionId, state, callHistoryEntry)) {
            Log.w(TAG, "Failed to update state", new Exception());
            return false;
        }

        if (!callState.callStateTimes.containsKey(state)) {
            callState.callStateTimes.put(state, System.currentTimeMillis());
        }

        callStateSubscription.onNext(state);

        return true;
    }

    @Override
    public void onRemoveStream(MediaStream mediaStream) {
        Log.d(TAG, "onRemoveStream: " + mediaStream);
        if (mediaStream.equals(callState.remoteVideoStream)) {
            callState.remoteVideoStream = null;
        }
        if (mediaStream.equals(callState.remoteAudioStream)) {
            callState.remoteAudioStream = null;
        }
    }

    @Override
    public void onDataChannel(DataChannel dataChannel) {
        Log.d(TAG, "onDataChannel: " + dataChannel);
    }

    @Override
    public void onRenegotiationNeeded() {
        Log.d(TAG, "onRenegotiationNeeded");

        if (callStateLock.getCallState() == CallStateEnum.IN_CALL) {
            Log.d(TAG, "onRenegotiationNeeded while in call. Need to resend the session information!");

        } else {
            Log.d(TAG, "onRenegotiationNeeded while connecting. Ignoring.");
        }
    }

    @Override
    public void onAddTrack(RtpReceiver rtpReceiver, MediaStream[] mediaStreams) {
        Log.d(TAG, "onAddTrack: "+rtpReceiver +" "+ mediaStreams);
        // no special action needed
    }

    /**
     * Handles an ICE disconnect. It needs a SID and a known call state, moves to RECONNECTING with
     * its sound only while in a call, and always starts a reconnect analytics event. That event is
     * resolved by CONNECTED or by hangupCall.
     */
    private void reconnect() {
        if (callState.sessionId == null) {
            //Reconnects need to be delivered to the same session.
            return;
        }
        if (callStateLock.getCallState() == null) {
            //Call have been closed; no need to reconnect.
            return;
        }
        // play the reconnect sound only while in a call
        if ( callStateLock.isInCall() && updateCallState(CallStateEnum.RECONNECTING, callState.callHistoryEntry) ) {
            callSounds.playReconnecting();
        }

        callState.reconnectingEvent = new CustomEvent("callReconnect");
        callState.reconnectingStart = System.currentTimeMillis();

    }

    @Override
    public PublishSubject<HangupParameters> getHangupSubscription() {
        return hangupSubscription;
    }

    @Override
    public PublishSubject<CallState> getCallStateChangesSubscription() {
        return callStateChangesSubscription;
    }

    @Override
    public PublishSubject<CallStateEnum> getCallStateSubscription() {
        return callStateSubscription;
    }

    @Override
    public String getCallStateForDisplay() {
        return callStateLock.getCallState() == null ? context.getResources().getString(R.string.connecting) : context.getResources().getString(callStateLock.getCallState().getStringId());
    }

    @Override
    public PublishSubject<Void> getStartCallSubscription() {
        return startCallSubscription;
    }

    @Override
    public CallAudioFocusHelper getCallAudioFocusHelper() {
        return callAudioFocusHelper;
    }

    /**
     * Binds a push-started call on a background thread: it opens the offline connection, registers
     * the Jingle handler on it, and sends the ringing stanza. Weak references keep the task from
     * holding the services alive.
     */
    public static class PushCallBindAsyncTask extends AsyncTask<Void, Void, Void> {
        private WeakReference<CallServiceImpl> callServiceWeakReference;
        private WeakReference<VegaService> vegaServiceReference;

        public PushCallBindAsyncTask(VegaService service, CallServiceImpl callService) {
            this.vegaServiceReference = new WeakReference<>(service);
            this.callServiceWeakReference = new WeakReference<>(callService);
        }

        @Override
        protected Void doInBackground(Void... params) {
            VegaService vegaService = vegaServiceReference.get();
            // If the service is already gone the task simply ends, and the call waits for its
            // timeout or signalling.
            if(vegaService == null) return null;
            try {
                AbstractXMPPConnection connection = vegaService.openOfflineConnection();
                callServiceWeakReference.get().userConnectionRequestRegistered = true;
                connection.registerIQRequestHandler(callServiceWeakReference.get().iqRequestHandler);
                callServiceWeakReference.get().sendRingingStanza(connection);

                Answers.getInstance().logCustom(
                        new CustomEvent("PushCall")
                                .putCustomAttribute("success", 1)
                );

            } catch (Exception e) {
                vegaService.getCallService().stopForegroundService();

                Answers.getInstance().logCustom(
                        new CustomEvent("PushCall")
                        .putCustomAttribute("success", 0)
                );

                Log.e(PushProcessService.TAG, e.getMessage(), e);
            }
            return null;
        }
    }
}
