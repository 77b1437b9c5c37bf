/*
 * Runs the full-screen call screen for a one-to-one voice or video call: it either starts an
 * outgoing call or shows a ringing frame for an incoming one, then mirrors the call service's
 * state into buttons, labels, video views and a chronometer. A launch carrying the "callAction"
 * extra records the chat id and requests missing microphone or camera permissions, and once the
 * service is bound needToStartNewCall resolves the direct chat and starts or hands over the call.
 * onVegaServiceBound subscribes to four call-service streams (hangup, state changes, call start,
 * call state) and moves each result onto the UI thread; onStop drops them only when the activity
 * is finishing. Every hangup ends in onHangedUp, which shows the reason and schedules finish after
 * an optional delay. Audio routing between speaker, earpiece and bluetooth is reapplied in
 * onStart, onResume and onStop through the call service's audio focus helper.
 */
package com.quarano.vega.calls;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Chronometer;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.quarano.vega.CallVegaActivity;
import com.quarano.vega.MainActivity;
import com.quarano.vega.R;
import com.quarano.vega.VegaApplication;
import com.quarano.vega.VegaService;
import com.quarano.vega.adapter.AudioOutputAdapter;
import com.quarano.vega.calls.controls.AudioControlsState;
import com.quarano.vega.chat.ChatActivityUtils;
import com.quarano.vega.db.DBHelper;
import com.quarano.vega.db.model.ChatEntry;
import com.quarano.vega.db.model.RosterAvatarEntry;
import com.quarano.vega.ui.AudioOutputChangeButton;
import com.quarano.vega.utils.ImageUtils;
import com.quarano.vega.utils.logging.Log;
import com.quarano.vega.utils.rx.Supplier;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.java.dalvinix.communicator.impl.protocol.jabber.extensions.jingle.Reason;
import net.java.dalvinix.communicator.impl.protocol.jabber.extensions.jingle.SessionContentInfoType;

import org.jxmpp.jid.BareJid;
import org.webrtc.PeerConnection;
import org.webrtc.RendererCommon;
import org.webrtc.SurfaceViewRenderer;

import rx.Observer;
import rx.Subscriber;
import rx.Subscription;
import rx.functions.Action1;

/**
 * Besides its lifecycle callbacks, the activity serves as a click listener; onClick tells the
 * buttons apart by comparing the clicked view against each stored view reference.
 */
public class CallActivity extends CallVegaActivity implements View.OnClickListener {


    /**
     * Milliseconds to wait before finishing after a hangup that asks for delayed shutdown. It is
     * not final because onStart sets it to 10000 when the call debug preference is on.
     */
    private long                 CALL_SHUTDOWN_DELAY         = 1500;

    /**
     * Boolean intent extra; true makes an outgoing call start with video and also makes the camera
     * permission part of the first permission request.
     */
    public static final String   IS_VIDEO                    = "isVideo";
    /**
     * Boolean intent extra read in onNewIntent; true hangs up the current call at once and
     * finishes without the shutdown delay.
     */
    public static final String   IS_HANGUP                   = "isHangup";

    /**
     * SPEAKER, PHONE and BLUETOOTH are list indices. They must match the order of entries built in
     * showAudioOutputMenu and the values returned by getSelectedAudioOutput, because the dialog's
     * click index is switched on directly.
     */
    private final int            SPEAKER                          = 0;
    private final int            PHONE                            = 1;
    private final int            BLUETOOTH                        = 2;
    /**
     * Set only when the user picks the earpiece in the output menu. With bluetooth available but
     * neither bluetooth nor speaker on, the controls observer then selects the phone icon instead
     * of bluetooth. onStop clears it.
     */
    private boolean              isUserSelectEarpeicePhone        = false;

    private ToggleButton         mTurnAudioButton;
    private ToggleButton         mTurnCameraButton;
    private ToggleButton         mSwitchCameraButton;
    private AudioOutputChangeButton mPhoneSpeaker;
    private ImageButton          mHangupButton;
    private ImageButton          mCollapseUI;
    private ImageButton          mAnswerButton;
    private ImageButton          mRejectButton;

    private View                 mButtonsPanel;
    private View                 mCallLabel;
    private ImageView            mCallMuted;

    private SurfaceViewRenderer  fullScreenVideoPreview;
    private SurfaceViewRenderer  pipVideoPreview;

    private TextView             mStatistics;
    private View                 mJitterCallStatus;
    private View                 mRoundTripCallStatus;

    private ViewGroup            mStatisticsContainer;

    /**
     * Created while the activity is constructed, so its callbacks run on the main thread. Each
     * post of a hide or show runnable is preceded by removing the opposite one, so the latest
     * request wins.
     */
    private final Handler        mHideHandler                    = new Handler();
    private View                 mContentView;

    /**
     * True while the controls count as shown. toggleControlButtons reads it to pick a direction,
     * and only hide and show change it.
     */
    private boolean              mVisible;

    /**
     * All four subscriptions are created in onVegaServiceBound and released in onStop, but only
     * when the activity is finishing.
     */
    private Subscription         startCallSubscription;
    private Subscription         hangupSubscription;
    private Subscription         callStateSubscription;
    private Subscription         callStateChangesSubscription;

    private TextView             contactName;
    private TextView             contactNameCall;
    private TextView             callState;
    private RelativeLayout       avatarContainer;
    private ImageView            avatar;
    private RelativeLayout       avatarInContainer;
    private ImageView            avatarIn;

    private RelativeLayout       inCallFrame;
    private RelativeLayout       ringingFrame;
    /**
     * Built from the picture-in-picture renderer and the in-call frame; onDestroy stops it and
     * drops the reference.
     */
    private CallFloatingPreviewController callFloatingPreviewController;
    private PowerManager                  powerManager;
    /**
     * Created in onCreate with wakeLockFlags. It is acquired when the in-call frame is shown and
     * released for the ringing frame, on hangup and in onDestroy. Every acquire and release is
     * guarded by isHeld, so repeated calls do not stack acquisitions.
     */
    private PowerManager.WakeLock         wakeLock;
    /**
     * Created lazily by the first onHangedUp. Because it is then non-null, later hangup events
     * update the labels but never schedule a second finish.
     */
    private Handler                       finishHandler;

    /**
     * Fallback wake lock level, used when reflection in onCreate cannot read the PowerManager
     * constant.
     */
    private int                           wakeLockFlags = 32;
    private Chronometer                   callChronometer;

    private String                        chatJid;
    /**
     * Guards startCallTimer so the chronometer base is set and started only once. It is reset on
     * start, hangup and answer so that the next call event can start the timer again.
     */
    private boolean                       callChronometerStarted;
    private CallQualityCollector          callQualityCollector;
    /**
     * True when the finish came from a hangup path. onStop reads it so that a finish it did not
     * cause ends any live call, while a finish it caused does not hang up a second time.
     */
    private boolean                       isFinishByUser;
    /**
     * True when the activity was launched to place an outgoing call. onVegaServiceBound then
     * starts a call instead of checking for an existing one, and startNewCall clears it.
     */
    private boolean                       needsCallStart;
    private boolean                       started;
    /**
     * Read from the "pref_call_debug" preference in each onStart. It controls whether the
     * statistics views are shown and whether the longer shutdown delay is used.
     */
    private boolean                       isDeveloperOptions;
    private boolean                       isVideoCallIntent;

    @Override
    @SuppressLint("ShowToast")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The flags are reset here because the same instance can pass through onStart and onStop
        // several times before being destroyed.
        Intent intent = getIntent();
        started                = false;
        callChronometerStarted = false;
        isFinishByUser         = false;
        try {
            // Reading the constant by name through reflection means a missing or inaccessible
            // field throws, the exception is swallowed, and wakeLockFlags keeps its fallback
            // value.
            Field field = PowerManager.class.getField("PROXIMITY_SCREEN_OFF_WAKE_LOCK");
            wakeLockFlags = field != null ? field.getInt(null) : wakeLockFlags;
        } catch (Throwable ignored) {}
        powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        wakeLock = powerManager.newWakeLock(wakeLockFlags,  getLocalClassName());
        Window window = getWindow();
        // Lets the call screen appear over the lock screen and dismiss the keyguard, so an
        // incoming call can be handled without unlocking first.
        window.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD|WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        // Turns the screen on when the window appears and keeps it on while the window is visible.
        window.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON|WindowManager.LayoutParams. FLAG_KEEP_SCREEN_ON);

        setContentView(R.layout.activity_call);
        mVisible                   = true;
        // mContentView and inCallFrame resolve to the same view id, so the tap handler and the
        // frame visibility switches act on one view.
        mContentView               = findViewById(R.id.in_call_frame);
        ringingFrame               = findViewById(R.id.ringing_frame);
        inCallFrame                = findViewById(R.id.in_call_frame);
        mHangupButton              = findViewById(R.id.hangUpCall);
        mSwitchCameraButton        = findViewById(R.id.switch_camera);
        mTurnCameraButton          = findViewById(R.id.videoTurn);
        mTurnAudioButton           = findViewById(R.id.turn_audio);
        mPhoneSpeaker              = findViewById(R.id.phone_speaker);
        mCollapseUI                = findViewById(R.id.collapse_ui);
        mAnswerButton              = findViewById(R.id.answer_call);
        mRejectButton              = findViewById(R.id.reject_call);
        mButtonsPanel              = findViewById(R.id.buttons_panel);
        mCallLabel                 = findViewById(R.id.call_label);
        mCallMuted                 = findViewById(R.id.call_muted_icon);
        contactName                = findViewById(R.id.contact_name);
        contactNameCall            = findViewById(R.id.contact_name_call);
        // Tapping the contact name during a call resends the calling push on a background thread;
        // see the last branch of onClick.
        contactNameCall.setOnClickListener(this);
        callChronometer            = findViewById(R.id.call_chronometer);
        // The format "%s" shows only the elapsed time, without surrounding text.
        callChronometer.setFormat("%s");

        callState                  = findViewById(R.id.call_state);
        avatar                     = findViewById(R.id.avatar);
        avatarContainer            = findViewById(R.id.avatar_container);
        avatarIn                   = findViewById(R.id.avatar_in);
        avatarInContainer          = findViewById(R.id.avatar_in_container);

        // A tap on the in-call frame shows or hides the controls.
        mContentView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleControlButtons();
            }
        });

        fullScreenVideoPreview = findViewById(R.id.fullscreen_video_view);
        // The full-screen renderer also toggles the controls on tap, because it covers the frame
        // and would otherwise take the touch.
        fullScreenVideoPreview.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FIT);
        fullScreenVideoPreview.setClickable(true);
        fullScreenVideoPreview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleControlButtons();
            }
        });
        pipVideoPreview        = findViewById(R.id.pip_video_view);
        // Draws the small renderer's surface above the full-screen one, which is also a
        // SurfaceView; without it the overlay could be hidden underneath.
        pipVideoPreview.setZOrderMediaOverlay(true);
        pipVideoPreview.setClickable(true);
        pipVideoPreview .setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FIT);
        pipVideoPreview.setMirror(false);
        callFloatingPreviewController = new CallFloatingPreviewController(pipVideoPreview, inCallFrame);

        isVideoCallIntent = intent.getBooleanExtra(IS_VIDEO,false);

        mStatistics                = findViewById(R.id.call_statistics);
        mStatisticsContainer       = findViewById(R.id.statistics_container);
        mJitterCallStatus          = findViewById(R.id.jitterCallStatus);
        mRoundTripCallStatus       = findViewById(R.id.roundTripCallStatus);

        // "callAction" marks a launch that should place an outgoing call. The flag is cleared on
        // the activity's own intent, so later reads of this intent no longer see it.
        if (intent.getBooleanExtra( "callAction", false )) {
            chatJid = intent.getStringExtra( "chatJid" );
            intent.putExtra("callAction", false);

            List<String> permissionsList = new ArrayList<>();
            // The camera is requested only for a video call; the microphone is always required.
            if (isVideoCallIntent && (ContextCompat.checkSelfPermission(this, android.Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)) {
                permissionsList.add(android.Manifest.permission.CAMERA);
            }
            if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                permissionsList.add(android.Manifest.permission.RECORD_AUDIO);
            }
            if (!permissionsList.isEmpty()) {
                // Request code 9002 routes the result to the outgoing-call branch of
                // onRequestPermissionsResult, which finishes if the microphone is refused.
                ActivityCompat.requestPermissions(this, permissionsList.toArray(new String[permissionsList.size()]),9002);
                // Both branches set needsCallStart. While the microphone is still missing,
                // needToStartNewCall returns early when the service binds, and the 9002 result
                // starts the call instead. With the permission already granted, the bind starts
                // it.
                needsCallStart = true;
            } else {
                needsCallStart = true;
            }
        } else {
            needsCallStart = false;
        }
    }

    @Override
    protected void onNewIntent( Intent intent )
    {
        super.onNewIntent( intent );
        // Hangs up through hangupAction, which sends the hangup stanza and a missed-call message
        // and then finishes the activity.
        if ( intent.getBooleanExtra( IS_HANGUP, false) ) {
            hangupAction(  new HangupParameters()
                    .setSendHangupStanza(true)
                    .setSendMissedCallMessage(true)
                    .setTransitionState(CallStateEnum.HANGING_UP)
                    .setDelayedShutdown(false));
        }
    }
    @Override
    protected void onStop() {
        // Balances the registration done in onResume.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(answerReceiver);
        // Leaving the screen resets the output choice. With bluetooth connected, routing goes to
        // bluetooth; otherwise it falls back to the earpiece with audio-call defaults.
        isUserSelectEarpeicePhone = false;
        mPhoneSpeaker.setChecked(false);
        if (vegaService.getCallService().isBluetoothConnected()) {
            mPhoneSpeaker.setBlueToothAvailable(true);
            vegaService.getCallService().getCallAudioFocusHelper().preferBluetooth();
            mPhoneSpeaker.selectBluetooth();
        } else {
            vegaService.getCallService().getCallAudioFocusHelper().preferEarpeicePhone();
            vegaService.getCallService().getCallAudioFocusHelper().setupDefaultPreferences(false);
        }
        // Cleanup runs only when the activity is really going away, because a stop from
        // backgrounding, for example after collapsing to the chat, must keep the call and its
        // subscriptions alive.
        if (isFinishing()) {
            // A finish not caused by a hangup path ends any call still in progress with reason
            // SUCCESS, so the call does not outlive its screen.
            if (!isFinishByUser && vegaService.getCallService().isInCall()) {
                vegaService.getCallService().hangupCall( new HangupParameters()
                        .setSendHangupStanza(true)
                        .setSendMissedCallMessage(true)
                        .setTransitionState(
                                CallStateEnum.HANGING_UP).setHangupReason(Reason.SUCCESS)
                        .setDelayedShutdown(false)
                );
            }
            if (hangupSubscription != null) {
                hangupSubscription.unsubscribe();
                hangupSubscription = null;
            }
            if (callStateChangesSubscription != null) {
                callStateChangesSubscription.unsubscribe();
                callStateChangesSubscription = null;
            }
            if (startCallSubscription != null) {
                startCallSubscription.unsubscribe();
                startCallSubscription = null;
            }
            if (callStateSubscription != null) {
                callStateSubscription.unsubscribe();
                callStateSubscription = null;
            }
        }
        // The collector is cancelled on every stop, because onStart creates a new one.
        if (callQualityCollector != null) {
            callQualityCollector.cancel();
        }
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (callFloatingPreviewController != null) {
            callFloatingPreviewController.stop();
            callFloatingPreviewController = null;
        }
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }
    }

    private void toggleControlButtons() {
        if (mVisible) {
            // Controls are hidden only while the remote video state is ok. For an audio-only call
            // the tap does nothing, so the controls stay on screen.
            if ((vegaService.getCallService().getState().getRemoteVideo() == SessionContentInfoType.ok)) {
                mHangupButton.setVisibility(View.GONE);
                contactNameCall.setVisibility(View.GONE);
                callState.setVisibility(View.GONE);
                callChronometer.setVisibility(View.GONE);
                mCollapseUI.setVisibility(View.GONE);
                mButtonsPanel.setVisibility(View.GONE);
                mCallLabel.setVisibility(View.GONE);
                mJitterCallStatus.setVisibility(View.GONE);
                mRoundTripCallStatus.setVisibility(View.GONE);
                mCallMuted.setVisibility(View.GONE);
                hide();
            }
        } else {
            mHangupButton.setVisibility(View.VISIBLE);
            contactNameCall.setVisibility(View.VISIBLE);
            // Showing goes through showCallState and adjustRemoteAudio instead of making those
            // views visible directly. That way only one of the state label or the chronometer
            // appears, and the mute icon appears only when remote audio is not ok.
            showCallState(vegaService.getCallService().getState().getCallState());
            mCollapseUI.setVisibility(View.VISIBLE);
            mButtonsPanel.setVisibility(View.VISIBLE);
            mCallLabel.setVisibility(View.VISIBLE);
            mJitterCallStatus.setVisibility(View.VISIBLE);
            mRoundTripCallStatus.setVisibility(View.VISIBLE);
            adjustRemoteAudio(vegaService.getCallService().getState().getRemoteAudio());
            show();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The service may not be bound yet on the first resume; in that case onStart and
        // onVegaServiceBound apply the routing instead.
        if (vegaService != null) {
            if (vegaService.getCallService().isBluetoothConnected()) {
                mPhoneSpeaker.setChecked(false);
                mPhoneSpeaker.setBlueToothAvailable(true);
                vegaService.getCallService().getCallAudioFocusHelper().preferBluetooth();
                vegaService.getCallService().getCallAudioFocusHelper().setupDefaultPreferences(false);
                mPhoneSpeaker.selectBluetooth();
                mPhoneSpeaker.refreshDrawableState();

            } else {
                mPhoneSpeaker.setChecked(false);
                vegaService.getCallService().getCallAudioFocusHelper().preferEarpeicePhone();
                vegaService.getCallService().getCallAudioFocusHelper().setupDefaultPreferences(false);
            }
        }
        IntentFilter intentFilter = new IntentFilter();
        // A local ACTION_ANSWER broadcast answers the call through the same click path as the
        // on-screen button, while the activity is resumed.
        intentFilter.addAction(ACTION_ANSWER);
        LocalBroadcastManager.getInstance(this).registerReceiver(answerReceiver,intentFilter);
    }

    /**
     * Second stage of hide, posted 300 ms later. It hides the navigation bar in sticky immersive
     * mode while keeping a stable layout.
     */
    private final Runnable     mHidePart2Runnable              = new Runnable() {
        @SuppressLint("InlinedApi")
        @Override
        public void run() {
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                            | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            );
        }
    };

    /**
     * Second stage of show, posted 300 ms later; it brings back the action bar if there is one.
     */
    private final Runnable     mShowPart2Runnable              = new Runnable() {
        @Override
        public void run() {
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.show();
            }
        }
    };
    private final Runnable     mHideRunnable                   = new Runnable() {
        @Override
        public void run() {
            hide();
        }
    };

    /**
     * Hides only the action bar and system bars and marks the controls hidden; the control views
     * keep their current visibility.
     */
    private void hide() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }
        getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        mVisible = false;
        // Cancels a pending show stage, so a hide that quickly follows a show does not bring the
        // action bar back.
        mHideHandler.removeCallbacks(mShowPart2Runnable);
        mHideHandler.postDelayed(mHidePart2Runnable, 300);
    }

    @SuppressLint("InlinedApi")
    private void show() {
        mContentView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
        getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        mVisible = true;
        // Cancels a pending hide stage, so a show that quickly follows a hide keeps the navigation
        // bar visible.
        mHideHandler.removeCallbacks(mHidePart2Runnable);
        mHideHandler.postDelayed(mShowPart2Runnable, 300);
    }

    /**
     * Replaces any pending hide, so only the last requested delay applies.
     */
    private void delayedHide(int delayMillis) {
        mHideHandler.removeCallbacks(mHideRunnable);
        mHideHandler.postDelayed(mHideRunnable, delayMillis);
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        // Hides the system UI right after every resume. Because this sets mVisible to false while
        // the buttons stay visible, the first tap afterwards takes the show branch of
        // toggleControlButtons.
        delayedHide(0);
    }

    @Override
    protected void onStart() {
        super.onStart();
        started                = true;
        callChronometerStarted = false;
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        isDeveloperOptions = sharedPreferences.getBoolean( "pref_call_debug", false );
        // A new collector is made on every start. The supplier reads the peer connection on each
        // request, so the collector follows whatever connection the call service currently holds.
        callQualityCollector = new CallQualityCollector( this, mRoundTripCallStatus, mJitterCallStatus );
        callQualityCollector.start( new Supplier<PeerConnection>() {
            @Override
            public PeerConnection get() {
                return vegaService.getCallService().getState().getPeerConnection();
            }
        } );
        if (isDeveloperOptions) {
            // Debug mode keeps the hangup label on screen for 10 seconds and shows the statistics
            // panel.
            CALL_SHUTDOWN_DELAY = 10000;
            mStatistics.setText( "" );
            mStatistics.setVisibility( View.VISIBLE );
            mStatisticsContainer.setVisibility(View.VISIBLE);
        } else {
            mStatistics.setText("");
            mStatistics.setVisibility( View.GONE );
            mStatisticsContainer.setVisibility(View.GONE);
        }
        // On a restart the service is usually still bound, so the UI is rebuilt here. On the first
        // start, onVegaServiceBound does the same work.
        if (vegaService != null) {
            initCall();
            bootstrapUI();

            if (vegaService.getCallService().isBluetoothConnected()) {

                mPhoneSpeaker.setChecked(false);
                mPhoneSpeaker.setBlueToothAvailable(true);
                vegaService.getCallService().getCallAudioFocusHelper().preferBluetooth();
                vegaService.getCallService().getCallAudioFocusHelper().setupDefaultPreferences(false);
                mPhoneSpeaker.selectBluetooth();
                mPhoneSpeaker.refreshDrawableState();

            } else {
                mPhoneSpeaker.setChecked(false);
                vegaService.getCallService().getCallAudioFocusHelper().preferEarpeicePhone();
                vegaService.getCallService().getCallAudioFocusHelper().setupDefaultPreferences(false);
            }
        }
    }

    /**
     * Returns true only when the microphone and, for a local video call, the camera are granted.
     * Otherwise it requests the missing permissions with code 9000, whose result answers the call
     * once the microphone is granted. It returns false while the service is unbound.
     */
    private boolean checkPermissions() {
        if (vegaService == null) {
            return false;
        }
        List<String> permissionsList = new ArrayList<>();
        if (vegaService.getCallService().getState().isLocalVideoCall() &&
                (ContextCompat.checkSelfPermission(this, android.Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)) {
            permissionsList.add(android.Manifest.permission.CAMERA);
        }
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            permissionsList.add(android.Manifest.permission.RECORD_AUDIO);
        }
        if (!permissionsList.isEmpty()) {
            ActivityCompat.requestPermissions(this, permissionsList.toArray(new String[permissionsList.size()]),9000);
            return false;
        } else {
            return true;
        }
    }

    @Override
    protected void onVegaServiceBound( VegaService service ) {
        super.onVegaServiceBound( service );
        // An outgoing launch skips the active-call check below, because the call may not exist
        // yet.
        if (needsCallStart) {
            needToStartNewCall();
        } else {
            // For an incoming or resumed screen with no live call, a hangup recorded while nobody
            // was subscribed is replayed through onHangedUp. Without one, the app returns to the
            // main screen.
            if (!service.getCallService().isInCall()) {
                Log.d( "CallActivity", "There's no active call anymore. Hanging up" );
                if (service.getCallService().getState().getLatestHangupForUI() != null) {
                    onHangedUp( service.getCallService().getState().getLatestHangupForUI() );
                } else {
                    startActivity( new Intent( this, MainActivity.class ) );
                    finish();
                }
                return;
            }
        }
        // Hangup events arrive on the UI scheduler and drive onHangedUp, which shows the reason
        // and schedules the finish.
        hangupSubscription              = service.getCallService().getHangupSubscription()
                .observeOn( service.getSchedulerProvider().ui() )
                .subscribe(new Subscriber<HangupParameters>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        Log.e( "CallActivity", e.getMessage(), e);
                    }

                    @Override
                    public void onNext(HangupParameters hangupParameters) {
                        onHangedUp( hangupParameters );
                    }
                });
        // Every call state change refreshes the buttons, labels and video visibility through
        // adjustButtonIcons.
        callStateChangesSubscription    = service.getCallService().getCallStateChangesSubscription()
                .observeOn( service.getSchedulerProvider().ui() )
                .subscribe(new Action1<CallServiceImpl.CallState>() {
                    @Override
                    public void call(CallServiceImpl.CallState callState) {
                        adjustButtonIcons();
                    }
                });
        // No observeOn is applied to this stream, so the handler moves to the UI thread itself
        // before touching the chronometer.
        startCallSubscription           = service.getCallService().getStartCallSubscription()
                .subscribe(new Subscriber<Void>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        Log.e( "CallActivity", e.getMessage(), e);
                    }

                    @Override
                    public void onNext(Void aVoid) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                startCallTimer(false);
                            }
                        });
                    }
                });
        // Also unscheduled; runOnUiThread moves each state onto the main thread for showCallState.
        callStateSubscription           = service.getCallService().getCallStateSubscription()
                .subscribe(new Subscriber<CallStateEnum>() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        Log.e( "CallActivity", e.getMessage(), e);
                    }

                    @Override
                    public void onNext(final CallStateEnum s) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                showCallState(s);
                            }
                        });
                    }
                });
        // callState here is the status TextView, which is set in onCreate, so the renderers and
        // labels are initialized on each bind.
        if ( callState != null )
        {
            initCall();
            bootstrapUI();
        }
    }

    private void needToStartNewCall() {
        // Returns silently without the microphone; once that permission is granted, the 9002
        // result calls this method again.
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        // Resolves an existing chat for the stored id or starts a direct one. The screen closes
        // when there is none or when the chat is not a direct one-to-one chat.
        ChatEntry chat = vegaService.getMessengerService().getChatOrStartDirect( chatJid );
        if (chat == null) {
            finish();
            return;
        }
        if (chat.getType() != ChatEntry.ChatTypeEnum.DIRECT) {
            finish();
            return;
        }
        // With an authenticated connection open, the call starts now. Otherwise the chat, the
        // video flag, the application and this activity are handed to startWaitingForCall.
        if (vegaService.getConnectionFactory().isAuthenticatedConnectionOpen()) {
            startNewCall();
        } else {
            vegaService.getCallService().startWaitingForCall(chat, isVideoCallIntent, (VegaApplication) getApplication(), this);
        }
    }

    /**
     * Returns true for ANSWERING, IN_CALL, CONNECTING and RECONNECTING. Any exception while
     * reading the state, such as one caused by an unbound service, yields false.
     */
    public boolean isAnsweredCall() {
        try {
            CallStateEnum callState = vegaService.getCallService().getState().getCallState();
            return callState == CallStateEnum.ANSWERING || callState == CallStateEnum.IN_CALL ||
                    callState == CallStateEnum.CONNECTING || callState == CallStateEnum.RECONNECTING;
        } catch (Exception e) {
            return false;
        }
    }

    private void initCall() {
        // Renderers are handed to the call service on every init, so a recreated activity's views
        // replace the old ones.
        vegaService.getCallService().setVideoRenderer(fullScreenVideoPreview, pipVideoPreview, this );

        // An incoming call that the application-wide call state lock does not yet mark as answered
        // gets the ringing frame, with no wake lock held. Outgoing or answered calls get the
        // in-call frame and hold the wake lock.
        if ( !vegaService.getCallService().getState().isCaller() && !((VegaApplication) getApplication()).getCallStateLock().isAnsweredCall()
                ) {
            if (wakeLock.isHeld()) {
                wakeLock.release();
            }
            inCallFrame.setVisibility(View.GONE);
            ringingFrame.setVisibility(View.VISIBLE);
            // The answer button's artwork follows whether the local side of the call is video.
            if (vegaService.getCallService().getState().isLocalVideoCall()) {
                mAnswerButton.setBackgroundResource( R.drawable.call_video_answer_selector );
            } else {
                mAnswerButton.setBackgroundResource( R.drawable.call_answer_selector );
            }
        } else {
            if (!wakeLock.isHeld()) {
                wakeLock.acquire();
            }
            inCallFrame.setVisibility(View.VISIBLE);
            ringingFrame.setVisibility(View.GONE);
        }
        acceptCallIfNeed();
    }

    private void acceptCallIfNeed() {
        // An ANSWER action answers automatically. The action is cleared first, because initCall
        // runs from onStart, from the bind and from the permission result, and must answer only
        // once.
        if (getIntent().getAction() != null && getIntent().getAction().equals("android.intent.action.ANSWER")) {
            getIntent().setAction(null);
            mAnswerButton.performClick();
        }
    }
    private void bootstrapUI() {
        adjustButtonIcons();
        contactName.setText(vegaService.getCallService().getState().getRenderName());
        contactNameCall.setText(vegaService.getCallService().getState().getRenderName());
        // The status text comes from the call service's display string, not from showCallState.
        callState.setText( vegaService.getCallService().getCallStateForDisplay() );
    }

    private void startNewCall() {
        // Cleared first so that any later bind takes the existing-call path, even if this method
        // returns early.
        needsCallStart = false;
        ChatEntry chat = vegaService.getMessengerService().getChatOrStartDirect( chatJid );
        if ( chat == null ) {
            return;
        }
        if ( chat.getType() != ChatEntry.ChatTypeEnum.DIRECT ) {
            return;
        }

        // An already running call is left untouched; no second call is placed over it.
        if (vegaService.getCallService().isInCall()) {
            Log.d("CallActivity", "Already in another call.");
            // there's already another call running, let's not override this
            return;
        }
        // A chat that is not yet in the database is saved before its encryption key is requested.
        if ( DBHelper.isNew( chat.getId() ) )
            vegaService.getMessengerService().saveChat( chat );

        // The key request is subscribed to with an observer that ignores every callback; startCall
        // is issued right after subscribing.
        vegaService.getKeyManager().ensureEncryptionKey( chat ).subscribe(new Observer<String>() {
            @Override
            public void onCompleted() {

            }

            @Override
            public void onError(Throwable e) {

            }

            @Override
            public void onNext(String s) {

            }
        });

        vegaService.getCallService().startCall( chat, isVideoCallIntent );
    }

    private void showCallState(CallStateEnum cse) {
        // A null state is shown as DIALING. Only RECONNECTING and IN_CALL switch between the label
        // and the chronometer; every other state changes only the text.
        if (cse == null) {
            cse = CallStateEnum.DIALING;
        }
        callState.setText(getString(cse.getStringId()));
        if (cse == CallStateEnum.RECONNECTING) {
            callState.setVisibility(View.VISIBLE);
            callChronometer.setVisibility(View.GONE);
        } else
        if (cse == CallStateEnum.IN_CALL) {
            callState.setVisibility(View.GONE);
            callChronometer.setVisibility(View.VISIBLE);
        }
    }

    private void adjustRemoteAudio(SessionContentInfoType remoteAudio) {
        // The mute icon appears for any remote audio state other than null or ok.
        if (remoteAudio == null || remoteAudio == SessionContentInfoType.ok) {
            mCallMuted.setVisibility(View.GONE);
        } else {
            mCallMuted.setVisibility(View.VISIBLE);
        }
    }

    private void onHangedUp(final HangupParameters hangupParameters) {
        if (wakeLock.isHeld()) {
            wakeLock.release();
        }
        // Resetting the flag lets a later call event restart the chronometer on this instance.
        callChronometerStarted = false;
        mHangupButton.setEnabled(false);
        callChronometer.setVisibility(View.GONE);
        callState.setVisibility(View.VISIBLE);
        // A hangup reason takes priority. Without one, the label shows the string for the
        // transition state, for example HANGING_UP or DECLINED.
        if (hangupParameters.getHangupReason() != null) {
        	callState.setText(reasonToString(hangupParameters.getHangupReason()));
        } else {
        	callState.setText(hangupParameters.getTransitionState().getStringId());
        }

        if (finishHandler == null) {
            finishHandler = new Handler();
            // The delay is CALL_SHUTDOWN_DELAY (1500 ms, or 10000 ms in debug mode) only when
            // delayed shutdown was requested; otherwise the finish is posted with 0 ms delay.
            // Setting isFinishByUser keeps onStop from hanging up again.
            finishHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    isFinishByUser = true;
                    finish();
                }
            }, hangupParameters.isDelayedShutdown() ? CALL_SHUTDOWN_DELAY : 0);
        }
        if (callChronometer != null && vegaService != null) {
            callChronometer.stop();
            callState.setVisibility(View.VISIBLE);
        }
        // Clearing the stored hangup stops a later bind from replaying it through onHangedUp.
        vegaService.getCallService().getState().clearLatestHangup();
    }

    /**
     * Maps BUSY, DECLINE, SUCCESS and TIMEOUT to their strings. Every other reason, including
     * null, falls through to the hanging-up string.
     */
    public static int reasonToString(Reason reason) {
    	if (reason == Reason.BUSY) {
    		return R.string.busy;
    	} else
    	if (reason == Reason.DECLINE) {
    		return R.string.declined;
    	} else
    	if (reason == Reason.SUCCESS) {
    		return R.string.call_finished;
    	} else
    	if (reason == Reason.TIMEOUT) {
    		return R.string.no_answer;
    	} else {
    		return R.string.hanging_up;
    	}
	}

    private void adjustButtonIcons() {
        // Returns early when the views are not inflated yet or the service is unbound, because
        // both are needed below.
        if (mTurnAudioButton == null || vegaService == null) {
            return;
        }
        // A checked audio button means local audio is off, so the value is the inverse of
        // isLocalAudioCall.
        mTurnAudioButton        .setChecked(!vegaService.getCallService().getState().isLocalAudioCall());
        mTurnCameraButton       .setChecked(vegaService.getCallService().getState().isLocalVideoCall());
        // This method runs on every state change, so any earlier observer is removed first to keep
        // a single one. The observer is tied to this activity's lifecycle.
        vegaService.getCallService().getCallAudioFocusHelper().getControlsStateLive().removeObservers(this);
        vegaService.getCallService().getCallAudioFocusHelper().getControlsStateLive().observe(this, new android.arch.lifecycle.Observer<AudioControlsState>() {
            @Override
            public void onChanged(AudioControlsState audioControlsState) {
                mPhoneSpeaker.setBlueToothAvailable(audioControlsState.bluetoothAvailable);
                // With bluetooth available, the icon follows bluetooth on, then speaker on, then
                // the user's earpiece pick, and otherwise defaults to bluetooth. Without
                // bluetooth, the checked state simply reflects the speaker.
                if (audioControlsState.bluetoothAvailable) {
                    if (audioControlsState.bluetoothOn) {
                        mPhoneSpeaker.selectBluetooth();
                    } else if (audioControlsState.speakerOn) {
                        mPhoneSpeaker.selectSpeaker();
                    } else if (isUserSelectEarpeicePhone) {
                        mPhoneSpeaker.selectPhone();
                    } else {
                        mPhoneSpeaker.selectBluetooth();
                    }
                } else {
                    if (audioControlsState.speakerOn) {
                        mPhoneSpeaker.selectSpeaker();
                        mPhoneSpeaker.setChecked(true);
                    } else {
                        mPhoneSpeaker.setChecked(false);
                    }
                }

            }
        });
        // Camera switching is enabled only for a local video call with the camera permission
        // granted.
        if (vegaService.getCallService().getState().isLocalVideoCall() && ContextCompat.checkSelfPermission(this, android.Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            mSwitchCameraButton .setEnabled(true);
        } else {
            mSwitchCameraButton .setEnabled(false);
        }
        // A remote hold overrides the normal state label and hides the chronometer.
        if ( vegaService.getCallService().getState().isRemoteOnHold ) {
            callState           .setVisibility(View.VISIBLE);
            callChronometer     .setVisibility(View.GONE);
            callState           .setText(getString(R.string.onHold));
        } else {
            showCallState(vegaService.getCallService().getState().getCallState());
        }
        adjustRemoteAudio(vegaService.getCallService().getState().getRemoteAudio());
        adjustVideoAndAvatars();
    }

    private void adjustVideoAndAvatars() {
        BareJid remoteJid = vegaService.getCallService().getState().getCallerBareJid();

        // With remote video off and a known remote address, the roster avatar replaces the
        // full-screen video, and the small preview stays only if the local side sends video. In
        // every other case both video views are shown and the avatar is hidden.
        if (vegaService.getCallService().getState().getRemoteVideo() == SessionContentInfoType.off && remoteJid != null) {
            RosterAvatarEntry rosterEntry = vegaService.getRosterRepository().getAvatar( remoteJid.toString() );
            if ( rosterEntry != null && rosterEntry.getUrl() != null) {
                ImageUtils.setImageUrl(rosterEntry.getUrl(), avatar);
                ImageUtils.setImageUrl( rosterEntry.getUrl(), avatarIn );
                avatarContainer.setVisibility(View.VISIBLE);
            } else
            {
                avatarContainer.setVisibility(View.GONE);
                // Resource id 0 clears both avatar images when the roster has no URL.
                avatar.setImageResource(0);
                avatarIn.setImageResource(0);
            }
            fullScreenVideoPreview.setVisibility(View.GONE);
            if (vegaService.getCallService().getState().isLocalVideoCall()) {
                pipVideoPreview.setVisibility(View.VISIBLE);
            } else {
                pipVideoPreview.setVisibility(View.GONE);
            }
        } else {
            avatarContainer.setVisibility(View.GONE);
            fullScreenVideoPreview.setVisibility(View.VISIBLE);
            pipVideoPreview.setVisibility(View.VISIBLE);
        }
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Results are routed by request code: 9000 answers an incoming call, 9002 starts an
        // outgoing one, and 9001 turns the camera on. The microphone is rechecked with
        // checkSelfPermission instead of reading grantResults.
        if (requestCode == 9000) {
            if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(getApplicationContext(), R.string.record_audio_err, Toast.LENGTH_LONG).show();
                return;
            }
            answerCall();
        }
        if (requestCode == 9002) {
            if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(getApplicationContext(), R.string.record_audio_err, Toast.LENGTH_LONG).show();
                // Without the microphone an outgoing call cannot start, so the screen closes. An
                // incoming call only shows the toast and keeps ringing.
                finish();
                return;
            }
            needToStartNewCall();
            // Runs after needToStartNewCall so the frames and labels reflect the newly started
            // call.
            initCall();
            bootstrapUI();
        }
        if (requestCode == 9001) {
            // The camera request came from the video toggle; the video is turned on only if it was
            // granted.
            if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                toggleVideo();
            }
        }
    }

    @Override
    public void onClick( View view ) {
        if ( view == mHangupButton ) {
            // User hangup sends the stanza and a missed-call message with reason SUCCESS, then
            // finishes without delay.
            hangupAction(  new HangupParameters()
                    .setSendHangupStanza(true)
                    .setSendMissedCallMessage(true)
                    .setDelayedShutdown(false)
                    .setTransitionState(CallStateEnum.HANGING_UP)
                    .setHangupReason(Reason.SUCCESS));
        }
        else if (view == mSwitchCameraButton) {
            vegaService.getCallService().switchCamera();
        }
        else if ( view == mTurnCameraButton ) {
            // Without the camera permission the toggle waits for the 9001 result. The icons are
            // refreshed either way, so the button reflects the real video state.
            if (ContextCompat.checkSelfPermission( this, android.Manifest.permission.CAMERA ) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{ android.Manifest.permission.CAMERA }, 9001);
            } else {
                toggleVideo();
            }
            adjustButtonIcons();
        }
        else if (view == mTurnAudioButton) {
            vegaService.getCallService().toggleAudioStream(true);
        }
        else if ( view == mPhoneSpeaker ) {
            // With bluetooth connected, a three-way menu is shown. Otherwise a tap flips between
            // speaker and earpiece based on the helper's current preference.
            if (vegaService.getCallService().isBluetoothConnected()) {
                showAudioOutputMenu();
            } else {
                if (vegaService.getCallService().getCallAudioFocusHelper().getUserPrefersSpeaker()) {
                    vegaService.getCallService().getCallAudioFocusHelper().preferEarpeicePhone();
                } else {
                    vegaService.getCallService().getCallAudioFocusHelper().preferSpeakerPhone();
                }
            }
        }
        else if ( view == mRejectButton ) {
            // Rejection uses the DECLINED transition and reason DECLINE, and sends no missed-call
            // message.
            vegaService.getCallService().hangupCall(new HangupParameters()
                    .setSendHangupStanza(true)
                    .setTransitionState(CallStateEnum.DECLINED)
                    .setDelayedShutdown(false)
                    .setSendMissedCallMessage(false)
                    .setHangupReason(Reason.DECLINE));
        }
        else if ( view == mAnswerButton ) {
            // Answers only when every needed permission is granted. Otherwise the 9000 permission
            // result answers later.
            if (checkPermissions()) {
                answerCall();
            }
        }

        else if ( view == mCollapseUI ) {
            // Collapsing opens the caller's chat, reordered to the front. Any failure, such as a
            // missing caller address, falls back to the main screen.
            try {
                Intent intent = ChatActivityUtils.createChatIntent(
                        getApplicationContext(),
                        vegaService.getCallService().getState().getCallerBareJid().toString());
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                startActivity(intent);
            } catch (Exception e) {
                Log.d("CallActivity", e.getMessage(), e);
                Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                startActivity(intent);
            }
        } else if ( view == this.contactNameCall ) {
            // Resending the push runs off the main thread.
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... voids) {
                    if (vegaService != null) {
                        vegaService.getCallService().resendCallingPush();
                    }
                    return null;
                }
            }.execute();
        }
    }

    private int getSelectedAudioOutput(){
        // Bluetooth takes precedence over phone, and anything else counts as the speaker, matching
        // the menu indices.
        return mPhoneSpeaker.isBluetooth() ? BLUETOOTH : (mPhoneSpeaker.isPhone() ? PHONE : SPEAKER);
    }

    private void showAudioOutputMenu() {
        boolean blueToothConnected = vegaService.getCallService().isBluetoothConnected();
        mPhoneSpeaker.setBlueToothAvailable(blueToothConnected);
        // The entry order here must match SPEAKER, PHONE and BLUETOOTH, since the click index is
        // switched on directly.
        List<String> navigationList = Arrays.asList(getString(R.string.speaker),getString(R.string.earpeace),getString(R.string.bluetooth));
        final AudioOutputAdapter audioadapter = new AudioOutputAdapter(this, navigationList, getSelectedAudioOutput());
        final AlertDialog.Builder builder = new AlertDialog.Builder( this );
        builder.setTitle( R.string.audio_output );
        final CallActivity activity = this;
        builder.setAdapter(audioadapter, (dialogInterface, index) -> {
            switch (index) {
                case (SPEAKER): {
                    activity.vegaService.getCallService().getCallAudioFocusHelper().preferSpeakerPhone();
                    break;
                }
                case (PHONE): {
                    // The earpiece pick is remembered so that the controls observer keeps showing
                    // the phone icon while bluetooth stays available.
                    activity.isUserSelectEarpeicePhone = true;
                    activity.vegaService.getCallService().getCallAudioFocusHelper().preferEarpeicePhone();
                    break;
                }
                case (BLUETOOTH): {
                    activity.vegaService.getCallService().getCallAudioFocusHelper().preferBluetooth();
                    break;
                }
            }
        });
        final AlertDialog dialog = builder.create();
        // Show the dialog without stealing focus so the current system UI visibility can be copied to it
        dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        dialog.show();
        // The dialog copies the activity's immersive flags, so opening the menu does not bring
        // back the system bars.
        dialog.getWindow().getDecorView().setSystemUiVisibility( this.getWindow().getDecorView().getSystemUiVisibility() );
        // Focus is restored only after the flags are copied, so the list can still be tapped.
        dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
    }

    private void toggleVideo() {
        // After toggling the stream, the audio defaults are recomputed for the new local video
        // state and the stream is adjusted to match. The camera switch is enabled because video is
        // now possible.
        vegaService.getCallService().toggleVideoStream(true);
        vegaService.getCallService().getCallAudioFocusHelper().setupDefaultPreferences( vegaService.getCallService().getState().isLocalVideoCall() );
        vegaService.getCallService().getCallAudioFocusHelper().adjustStream();
        mSwitchCameraButton.setEnabled(true);
    }

    private void answerCall() {
        // The button is disabled while the accept runs in the background and re-enabled
        // afterwards, so repeated taps do not send repeated accepts.
        mAnswerButton.setEnabled(false);
        new AsyncTask<Void, Void, Exception>() {
            @Override
            protected Exception doInBackground(Void... voids) {
                try {
                    vegaService.getCallService().acceptIncomingCall();
                    return null;
                } catch (Exception e) {
                    Log.e("CallActivity", e.getMessage(), e );
                    return e;
                }
            }

            @Override
            protected void onPostExecute(Exception e) {
                super.onPostExecute(e);
                try {
                    mAnswerButton.setEnabled(true);
                    // On success the screen switches to the in-call frame, takes the wake lock and
                    // restarts the timer from a cleared flag.
                    if (e == null) {
                        inCallFrame.setVisibility(View.VISIBLE);
                        if (!wakeLock.isHeld()) {
                            wakeLock.acquire();
                        }
                        ringingFrame.setVisibility(View.GONE);

                        callChronometerStarted = false;
                        startCallTimer(true);
                    } else {
                        // On failure a snackbar offers a retry that runs the whole accept again.
                        Snackbar.make(mAnswerButton, R.string.error_unknown,Snackbar.LENGTH_LONG).
                                setAction(R.string.retry, new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        answerCall();
                                    }
                                }).show();
                    }
                } catch (Exception ex) {
                    Log.e( "CallActivity", ex.getMessage(), ex);
                }
            }
        }.execute();
    }

    private void hangupAction(final HangupParameters hangupParameters) {
        // The background hangup logs any error and the activity finishes regardless.
        // isFinishByUser stops onStop from issuing a second hangup.
        callChronometerStarted = false;
        mHangupButton.setEnabled(false);
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                try {
                    vegaService.getCallService().hangupCall(hangupParameters);
                } catch (Exception e) {
                    Log.e( "CallActivity", e.getMessage(), e);
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                try {
                    isFinishByUser = true;
                    finish();
                    mHangupButton.setEnabled(true);
                } catch (Exception e) {
                    Log.e( "CallActivity", e.getMessage(), e);
                }
            }
        }.execute();
    }

    private void startCallTimer(boolean accepted) {
        if (callChronometerStarted) {
            return;
        }
        if (vegaService == null) {
            return;
        }
       // A start time of -1 shows a dash and leaves the flag false, so a later start event can
       // still start the timer.
       if (vegaService.getCallService().getState().getStartCallTime() == -1) {
            callChronometer.setText("-");
            return;
        }
        callChronometerStarted = true;
        callChronometer.setVisibility(View.VISIBLE);
        // Chronometer shows the elapsed real time minus its base. For example, a start time taken
        // 65 seconds ago shows 01:05.
        callChronometer.setBase(vegaService.getCallService().getState().getStartCallTime());
        callChronometer.start();
        callState.setVisibility(View.GONE);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Any volume key silences the ringtone and is then passed on, so the volume still changes.
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_MUTE || keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            vegaService.getCallService().muteRingtone();
        }
        return super.onKeyDown(keyCode, event);
    }

    private BroadcastReceiver answerReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Goes through the answer button's click, so the permission check in onClick still
            // applies.
            mAnswerButton.performClick();
        }
    };

    /**
     * Local broadcast action listened for between onResume and onStop.
     */
    public static   String      ACTION_ANSWER                   = "ACTION_ANSWER";
    /**
     * The empty body makes back do nothing; the screen is left through collapse, hangup or reject.
     */
    @Override
    public void onBackPressed() {

    }

}
