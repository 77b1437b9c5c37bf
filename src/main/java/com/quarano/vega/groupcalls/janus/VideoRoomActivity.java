/*
 * Runs the group call screen: a ringing view with answer and reject buttons, then an in-call view
 * that shows either video tiles or, in audio rooms, a participant list or a one-to-one contact
 * card. In onStart it binds to one of two group call service implementations, picked by the build
 * config, and in onServiceConnected it subscribes to LiveData on the service's
 * GroupCallStateModel, so every later UI change is driven by those observers. Each participant map
 * change goes through initializeParticicpants, which adds, updates or removes tiles or list rows
 * and resizes the tiles when the count changes. The renderers map, currentFullScreen,
 * currentPipScreen, participantsCounter and the timer fields are shared by these paths. onStop
 * releases every tile and unbinds, and the next onStart rebuilds everything from the replayed
 * LiveData.
 */
package com.quarano.vega.groupcalls.janus;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Service;
import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.Observer;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.quarano.vega.BuildConfig;
import com.quarano.vega.CallVegaActivity;
import com.quarano.vega.R;
import com.quarano.vega.adapter.AudioOutputAdapter;
import com.quarano.vega.calls.CallActivity;
import com.quarano.vega.calls.CallActivityUtils;
import com.quarano.vega.calls.CallFloatingPreviewController;
import com.quarano.vega.calls.CallServiceImpl;
import com.quarano.vega.calls.CallStateEnum;
import com.quarano.vega.calls.CallTypeEnum;
import com.quarano.vega.calls.HangupParameters;
import com.quarano.vega.calls.controls.AudioControlsState;
import com.quarano.vega.db.model.ChatEntry;
import com.quarano.vega.db.model.MUCOccupantEntry;
import com.quarano.vega.db.model.RosterAvatarEntry;
import com.quarano.vega.groupcalls.GroupCallListAdapter;
import com.quarano.vega.groupcalls.GroupCallRingingListAdapter;
import com.quarano.vega.groupcalls.GroupCallService;
import com.quarano.vega.groupcalls.GroupCallStateModel;
import com.quarano.vega.groupcalls.VideoRoomParticipantHolder;
import com.quarano.vega.groupcalls.VideoRoomStreamContainer;
import com.quarano.vega.groupcalls.p2p.P2PCallService;
import com.quarano.vega.roster.RosterRepositoryImpl;
import com.quarano.vega.ui.AudioOutputChangeButton;
import com.quarano.vega.utils.ImageUtils;
import com.quarano.vega.videoroom.videoroom.ErrorCallbacks;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import net.java.dalvinix.communicator.impl.protocol.jabber.extensions.jingle.SessionContentInfoType;

import org.jivesoftware.smack.util.StringUtils;
import org.json.JSONObject;
import org.jxmpp.jid.EntityBareJid;
import org.jxmpp.jid.EntityJid;

/**
 * One onClick handles every button by comparing the clicked view with the stored fields; views are
 * looked up in onCreate, but the service, and so most behaviour, only becomes available after the
 * binding started in onStart connects.
 */
public class VideoRoomActivity extends CallVegaActivity implements View.OnClickListener {

    /**
     * Indexes into the output list built in showAudioOutputMenu (speaker, earpiece, bluetooth, in
     * that order), returned by getSelectedAudioOutput. Because they are final with constant
     * initializers they are compile-time constants, which lets the dialog's switch use them as
     * case labels.
     */
    private final int SPEAKER = 0;
    private final int PHONE = 1;
    private final int BLUETOOTH = 2;

    /**
     * Null until onServiceConnected casts the binder, and set back to null in
     * onServiceDisconnected; the click, key and permission handlers call it directly, so they rely
     * on the binding having completed.
     */
    private GroupCallService videoRoomService;

    private ViewGroup mVideoStreamsContainer;

    private static final String TAG = "VideoRoomActivity";

    private View mCollapseUI;

    private ToggleButton mAudioMute;

    private AudioOutputChangeButton mAudioSpeaker;


    private ToggleButton mVideoSwitch;

    private ToggleButton mVideoMute;

    private View mAddMembers;

    private ImageButton mLeave;

    private PowerManager powerManager;

    private PowerManager.WakeLock wakeLock;

    /**
     * One video tile per remote participant, keyed by bare JID; only used in video rooms. Entries
     * are added in addNewRemoteStream, removed in removeParticipant, and all released and cleared
     * in onStop.
     */
    private Map<EntityBareJid, VideoRoomStreamContainer> renderers = new HashMap<>();

    /**
     * Non-null from the bind in onStart until onServiceDisconnected runs, which onStop also calls
     * by hand after unbinding.
     */
    private ServiceConnection mVideoRoomServiceConnection;

    // proximity screen-off wake lock level
    private int wakeLockLevel = 32;

    /**
     * Created around the current picture-in-picture tile in togglePipScreen; it is stopped
     * whenever that tile changes or is removed, so it is non-null exactly while currentPipScreen
     * is set.
     */
    private CallFloatingPreviewController callFloatingPreviewController;

    /**
     * Remembered together with directCallObserver so directAudioCall can detach the previous
     * observer before attaching a new one, keeping at most one card observer alive.
     */
    private LiveData<VideoRoomParticipantHolder> directCallLiveData;

    private Observer<VideoRoomParticipantHolder> directCallObserver;

    /**
     * Given to the service in onServiceConnected and cleared in onStop; each callback posts its UI
     * work through runOnUiThread because it may be invoked off the main thread.
     */
    private ErrorCallbacks errorCallbacks = new ErrorCallbacks() {
        @Override
        public void genericError(final JSONObject error) {
            Log.e(TAG, "genericError " + error);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(getApplicationContext(), error.toString(), Toast.LENGTH_LONG).show();
                }
            });
        }

        @Override
        public void genericError(final Exception error) {
            Log.e(TAG, "genericError " + error.getMessage(), error);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(getApplicationContext(), error.getMessage(), Toast.LENGTH_LONG).show();
                }
            });
        }

        @Override
        public void onSecureCallFailed(final Exception error) {
            Log.e(TAG, "onSecureCallFailed " + error.getMessage(), error);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    // The answer button only serves as the anchor the Snackbar uses to find a
                    // parent layout.
                    Snackbar.make(mAnswerCall, error.getMessage(),
                            Snackbar.LENGTH_LONG).show();

                }
            });
        }
    };

    /**
     * Tile taps do nothing in audio rooms; tapping a small tile promotes it to fullscreen, while
     * tapping the fullscreen tile shows or hides the call controls.
     */
    private View.OnClickListener remoteRenderersCLickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (!videoRoomService.isRoomVideo()) return;

            if (view != currentFullScreen) {
                toggleFullscreen((VideoRoomStreamContainer) view);


            } else {
                toggleControlsVisibility();
            }

        }
    };

    /**
     * Hiding only happens in video rooms, so in audio rooms the controls can be shown but never
     * hidden; showing restores all four views.
     */
    private void toggleControlsVisibility() {

        if (mControlsVisible) {


            if (videoRoomService.isRoomVideo()) {
                mControlsVisible = false;
                mLeave.setVisibility(View.GONE);
                mCollapseUI.setVisibility(View.GONE);
                mButtonsPanel.setVisibility(View.GONE);
                mAddMembers.setVisibility(View.GONE);
            }
        } else {
            mControlsVisible = true;
            mLeave.setVisibility(View.VISIBLE);
            mCollapseUI.setVisibility(View.VISIBLE);
            mButtonsPanel.setVisibility(View.VISIBLE);
            mAddMembers.setVisibility(View.VISIBLE);
        }
    }



    private ViewGroup mInCallFrame;
    private ViewGroup mRingingFrame;

    private RecyclerView mRingingList;
    private RecyclerView mListInCall;

    private ImageButton mAnswerCall;
    private ImageButton mRejectCall;

    private ImageView mCallerAvatar;
    private TextView mContactNameRinging;

    private RelativeLayout mDirectCallContainer;
    private ImageView mDirectCallAvatar;
    private TextView mDirectCallName;
    private TextView mDirectCallState;
    private ImageView mCallMutedIcon;

    /**
     * Built once in onCreate and reused by whichever tile is fullscreen, so it is never attached
     * to two views at once.
     */
    private RelativeLayout.LayoutParams fullscreenParameters;

    /**
     * 100 x 144 dp converted to pixels; the two margins are raw pixel values and place the small
     * tile near the top-left corner of the in-call frame.
     */
    private RelativeLayout.LayoutParams pipScreenParameters;

    private VideoRoomStreamContainer currentFullScreen;

    private VideoRoomStreamContainer currentPipScreen;

    private DisplayMetrics displayMetrics;

    /**
     * Width of a grid tile in pixels; the height below is always width * 5 / 3, so a 1080 px wide
     * screen at 2 participants gives 540 x 900.
     */
    private int remoteVideoWidth;

    private int remoteVideoHeight;

    /**
     * Last participant map size that initializeParticicpants laid out for; the layout pass only
     * runs when the size differs. Starting at 3, a first map of exactly 3 skips the resize, and
     * the videoEnabled observer sets it to 0 to force a new pass.
     */
    private int participantsCounter = 3;

    private GroupCallListAdapter groupCallListAdapter = new GroupCallListAdapter();
    private GroupCallRingingListAdapter groupCallRingingListAdapter = new GroupCallRingingListAdapter();

    private View mButtonsPanel;

    private TextView mCallTimer;


    private Handler mTimerHandler;
    private Runnable mTimerRunnable;

    /**
     * Tracks what toggleControlsVisibility last applied; starts true because the controls are
     * visible in the layout.
     */
    private boolean mControlsVisible = true;

    /**
     * Elapsed call duration shown by the timer; 0 means it has not yet been seeded from the call
     * start time.
     */
    private long mLastCallTimeMillis = 0;


    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // These flags let an incoming ring light up the screen and show above the lock screen, and
        // keep the display on during the call.
        super.onCreate(savedInstanceState);

        Window window = getWindow();

        window.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        window.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);

        // Must come before setContentView, since window features cannot be requested once content
        // has been set.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.activity_group_call);

        mInCallFrame = findViewById(R.id.in_call_frame);
        mRingingFrame = findViewById(R.id.ringing_frame);

        mLeave = findViewById(R.id.hangUpCall);
        mLeave.setOnClickListener(this);

        mCollapseUI = findViewById(R.id.collapse_ui);

        mVideoStreamsContainer = findViewById(R.id.video_streams);

        mAudioMute = findViewById(R.id.turn_audio);
        mAudioMute.setOnClickListener(this);

        mAudioSpeaker = findViewById(R.id.phone_speaker);

        mVideoSwitch = findViewById(R.id.switch_camera);

        mVideoMute = findViewById(R.id.videoTurn);

        mContactNameRinging = findViewById(R.id.contact_name);

        mAnswerCall = findViewById(R.id.answer_call);
        mAnswerCall.setOnClickListener(this);

        mRejectCall = findViewById(R.id.reject_call);
        mRejectCall.setOnClickListener(this);

        mAddMembers = findViewById(R.id.addMembers);


        mButtonsPanel = findViewById(R.id.buttons_panel);

        mListInCall = findViewById(R.id.list_in_call);

        // Kicks from a list row are forwarded to the service, the same way as kicks from a video
        // tile in videoRoomContainerCallback.
        mListInCall.setAdapter(groupCallListAdapter);
        groupCallListAdapter.setActionCallbacks(new GroupCallListAdapter.ActionCallbacks() {
            @Override
            public void onKick(VideoRoomParticipantHolder item) {
                videoRoomService.kickParticipant(item, true);
            }
        });
        // The audio participant grid uses 4 columns in landscape and 2 in portrait; the count is
        // fixed at creation, so a rotation relies on the activity being recreated.
        int spanCount = 4;

        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {

            spanCount = 2;

        }
        GridLayoutManager layoutManager = new GridLayoutManager(getApplicationContext(), spanCount);
        mListInCall.setLayoutManager(layoutManager);


        // Avatars of the people being rung are shown in a single horizontal row.
        mRingingList = findViewById(R.id.list_ringing);
        mRingingList.setLayoutManager(new LinearLayoutManager(getApplicationContext(), LinearLayoutManager.HORIZONTAL, false));
        mRingingList.setAdapter(groupCallRingingListAdapter);

        powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        // Only created here; it is acquired when the state model reports an active call and
        // released in onStop.
        wakeLock = powerManager.newWakeLock(wakeLockLevel, getLocalClassName());
        // Match parent in both directions, anchored to the bottom and laid out below the
        // video_streams grid inside the in-call frame.
        fullscreenParameters = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT
        );
        fullscreenParameters.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        fullscreenParameters.addRule(RelativeLayout.BELOW, R.id.video_streams);

        pipScreenParameters = new RelativeLayout.LayoutParams(
                (int) ImageUtils.convertDpToPixel(100, this),
                (int) ImageUtils.convertDpToPixel(144, this)
        );
        pipScreenParameters.leftMargin = 20;
        pipScreenParameters.topMargin = 74;

        mDirectCallContainer = findViewById(R.id.rl_direct_call_container);

        mDirectCallName = findViewById(R.id.single_contact_name);


        mDirectCallState = findViewById(R.id.call_state);
        mDirectCallAvatar = findViewById(R.id.singleAvatar);

        mCallTimer = findViewById(R.id.tv_call_timer);

        mCallMutedIcon = findViewById(R.id.call_muted_icon);
        mCallerAvatar = findViewById(R.id.caller_avatar);
    }


    @Override
    protected void onStart() {
        super.onStart();

        // Screen metrics are read on every start so the tile width follows the current
        // orientation; for example 720 px gives tiles of 360 x 600.
        displayMetrics = new DisplayMetrics();

        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

        remoteVideoWidth = displayMetrics.widthPixels / 2;

        remoteVideoHeight = remoteVideoWidth * 5 / 3;

        // Binding only happens when no service is held, which after onStop is always the case
        // because the manual onServiceDisconnected call clears the field.
        if (videoRoomService == null) {


            // Defaults to the Janus-based service and switches to the P2P one when the build
            // config asks for P2P; for any other type the bind still happens, but
            // onServiceConnected logs and leaves videoRoomService null.
            Class<? extends GroupCallService> serviceClass = (Class<? extends GroupCallService>) VideoRoomService.class;

            if (CallTypeEnum.P2P_GROUP == BuildConfig.GROUP_CALLS_FACTORY.getGroupCallType()) {
                serviceClass = P2PCallService.class;
            }

            Intent intent = new Intent(this, serviceClass);
            mVideoRoomServiceConnection = new ServiceConnection() {

                @Override
                public void onServiceConnected(ComponentName name, IBinder service) {

                    if (CallTypeEnum.JANUS_GROUP ==  BuildConfig.GROUP_CALLS_FACTORY.getGroupCallType()) {

                        VideoRoomService.Binder binder = (VideoRoomService.Binder) service;
                        videoRoomService = binder.getService();

                    } else if (CallTypeEnum.P2P_GROUP ==  BuildConfig.GROUP_CALLS_FACTORY.getGroupCallType()) {
                        P2PCallService.Binder binder = (P2PCallService.Binder) service;
                        videoRoomService = binder.getService();
                    } else {
                        Log.e(TAG, "Unknown type", new IllegalStateException());
                        return;
                    }


                    // Old observers are removed first because this runs on every reconnection with
                    // the same lifecycle owner, and observe would otherwise stack another observer
                    // each time.
                    videoRoomService.getCallsAudioHelper().getControlsStateLive().removeObservers(VideoRoomActivity.this);
                    // With bluetooth available the button shows bluetooth, then speaker, then
                    // earpiece, in that priority; without it only the checked state changes,
                    // checked meaning speaker on.
                    videoRoomService.getCallsAudioHelper().getControlsStateLive().observe(VideoRoomActivity.this, new Observer<AudioControlsState>() {
                        @Override
                        public void onChanged(@Nullable AudioControlsState audioControlsState) {
                            mAudioSpeaker.setBlueToothAvailable(audioControlsState.bluetoothAvailable);
                            if (audioControlsState.bluetoothAvailable) {
                                if (audioControlsState.bluetoothOn) {
                                    mAudioSpeaker.selectBluetooth();
                                } else  if (audioControlsState.speakerOn){
                                    mAudioSpeaker.selectSpeaker();
                                } else {
                                    mAudioSpeaker.selectPhone();
                                }
                            } else if (audioControlsState.speakerOn) {
                                mAudioSpeaker.selectSpeaker();
                                mAudioSpeaker.setChecked(true);
                            } else {
                                mAudioSpeaker.setChecked(false);
                            }
                        }
                    });

                    // setupState must run after videoRoomService is assigned because every
                    // observer it registers reads from that service's state model.
                    videoRoomService.setErrorCallbacks(errorCallbacks);

                    setupState();

                    // A "muc" extra means this screen was opened to start an outgoing call to a
                    // group chat; without it the screen only shows the call the service already
                    // holds.
                    if (getIntent().getStringExtra("muc") != null) {
                        waitForVegaService();

                        // When another call of any kind is running, the screen closes instead of
                        // starting a second call.
                        if (checkPossibleStartCall()) {
                            boolean withVideo = getIntent().getBooleanExtra("video", false);

                            // Camera is requested only when the "video" extra is set, while
                            // microphone access is always required; request code 9001 routes the
                            // result to the branch of onRequestPermissionsResult that calls
                            // startMucCall.
                            List<String> permissions = new ArrayList<>();
                            if (getIntent().getBooleanExtra("video", false) &&
                                    ContextCompat.checkSelfPermission(VideoRoomActivity.this, Manifest.permission.CAMERA) !=
                                            PackageManager.PERMISSION_GRANTED) {
                                permissions.add(Manifest.permission.CAMERA);
                            }

                            if (ContextCompat.checkSelfPermission(VideoRoomActivity.this, Manifest.permission.RECORD_AUDIO) ==
                                    PackageManager.PERMISSION_GRANTED) {


                            } else {
                                permissions.add(Manifest.permission.RECORD_AUDIO);
                            }

                            if (!permissions.isEmpty()) {

                                ActivityCompat.requestPermissions(VideoRoomActivity.this, permissions.toArray(new String[permissions.size()]), 9001);

                            } else {
                                startMucCall();
                            }


                        } else {
                            finish();
                        }
                    }


                }

                // Also called directly from onStop with a null name. An idle service, not in a
                // call, is stopped so it does not outlive the screen, and clearing both fields
                // makes the next onStart bind again.
                @Override
                public void onServiceDisconnected(ComponentName name) {
                    if (videoRoomService != null) {
                        if (!videoRoomService.isInCall()) {
                            ((Service) videoRoomService).stopSelf();
                        }
                    }
                    videoRoomService = null;
                    mVideoRoomServiceConnection = null;
                }
            };
            bindService(intent, mVideoRoomServiceConnection, Context.BIND_AUTO_CREATE);

        }
    }

    /**
     * Checks in order for a group call held by the bound service, a one-to-one call and a regular
     * phone call, logging and returning false on the first match; result is never changed, so
     * reaching the end always means true.
     */
    private boolean checkPossibleStartCall() {
        boolean result = true;


        if (videoRoomService.isInCall()) {
            Log.w(TAG, "Group call in progress. Not starting a call");
            return false;
        }

        if (vegaService.getCallService().isInCall()) {

            Log.w(TAG, "Call in progress. Not starting a call");
            return false;
        }

        if (CallServiceImpl.isPhoneCallInProgress(this)) {

            Log.w(TAG, "Phone call in progress. Not starting a call");
            return false;
        }

        return result;

    }

    /**
     * Looks up the group chat named by the "muc" extra, collects every member's JID and starts the
     * group call service with the video flag; the frames are switched to in-call at once rather
     * than waiting for the inActiveCall observer.
     */
    private void startMucCall() {
        ChatEntry mucChat = vegaService.getMessengerService().getChatByJid(getIntent().getStringExtra("muc"));
        List<MUCOccupantEntry> members = vegaService.getMessengerService().getMucMembers(mucChat);

        ArrayList<String> jidsStr = new ArrayList<>();
        for (MUCOccupantEntry m: members) {
            jidsStr.add(m.getJid());
        }
        startService(CallActivityUtils.createGroupCallService(
                getApplicationContext(),
                jidsStr,
                getIntent().getBooleanExtra("video", false)));

        mRingingFrame.setVisibility(View.GONE);
        mInCallFrame.setVisibility(View.VISIBLE);
    }


    /**
     * Any volume key silences the ringtone, and the event is still passed on so the system volume
     * change happens too.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {


        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP ||
                keyCode == KeyEvent.KEYCODE_VOLUME_MUTE ||
                keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {

            videoRoomService.muteRingtone();

        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onVegaServiceBound(com.quarano.vega.VegaService vegaService) {
        // The participants are shown again when they came before the VegaService their views read.
        if (videoRoomService != null) {
            initializeParticicpants(videoRoomService.getGroupCallStateModel(), videoRoomService.getGroupCallStateModel().getParticipantsMap());
        }
    }

    /**
     * Called on every service connection, so each of the seven LiveData sources is cleared of this
     * activity's observers before being observed again.
     */
    private void setupState() {


        final GroupCallStateModel stateModel = videoRoomService.getGroupCallStateModel();

        stateModel.getAudioOn().removeObservers(this);
        stateModel.getMyVideoOn().removeObservers(this);
        stateModel.getVideoEnabled().removeObservers(this);
        stateModel.getInActiveCall().removeObservers(this);
        stateModel.getHangupParameters().removeObservers(this);
        stateModel.getParticipantsLive().removeObservers(this);
        stateModel.getCallStartTimeInMillis().removeObservers(this);

        stateModel.getAudioOn().observe(this, new Observer<Boolean>() {
            @Override
            public void onChanged(@Nullable Boolean audioOn) {

                // The mute toggle is checked when audio is off, hence the inversion.
                mAudioMute.setChecked(!audioOn);

            }
        });


        stateModel.getMyVideoOn().observe(this, new Observer<Boolean>() {
            @Override
            public void onChanged(@Nullable Boolean videoOn) {
                if (videoOn) {
                    mVideoMute.setChecked(true);
                } else {
                    mVideoMute.setChecked(false);
                }

            }
        });


        // previousValue lives in this observer instance, so the first emission after each
        // setupState only records the value and never triggers the rebuild below.
        stateModel.getVideoEnabled().observe(this, new Observer<Boolean>() {

            private Boolean previousValue = null;

            @Override
            public void onChanged(@Nullable Boolean videoEnabled) {

                mVideoSwitch.setEnabled(videoEnabled);


                // Video rooms show the tile grid; audio rooms show the list, drop any fullscreen
                // tile from the frame and show the contact card only for fewer than 3
                // participants.
                if (videoEnabled) {
                    mListInCall.setVisibility(View.GONE);
                    mDirectCallContainer.setVisibility(View.GONE);
                    mVideoStreamsContainer.setVisibility(View.VISIBLE);
                } else {
                    mListInCall.setVisibility(View.VISIBLE);
                    mVideoStreamsContainer.setVisibility(View.GONE);
                    if (currentFullScreen != null) {
                        mInCallFrame.removeView(currentFullScreen);
                        currentFullScreen = null;
                    }

                    if (participantsCounter < 3) {
                        directAudioCall(stateModel);

                    } else {
                        mDirectCallContainer.setVisibility(View.GONE);
                    }
                }

                // On a real switch between audio and video the counter is forced to 0, so the
                // following call always differs from the map size and runs the full layout pass;
                // with 4 participants the counter goes 4 to 0 and back to 4.
                if (previousValue != null && previousValue != videoEnabled) {
                    participantsCounter = 0;
                    initializeParticicpants(videoRoomService.getGroupCallStateModel(), videoRoomService.getGroupCallStateModel().getParticipantsMap());
                }
                previousValue = videoEnabled;
            }
        });

        // The isHeld check keeps the reference-counted wake lock from being acquired more than
        // once when the value is emitted again; false returns to the ringing view.
        stateModel.getInActiveCall().observe(this, new Observer<Boolean>() {
            @Override
            public void onChanged(@Nullable Boolean inCall) {
                if (inCall) {
                    mInCallFrame.setVisibility(View.VISIBLE);
                    mRingingFrame.setVisibility(View.GONE);
                    if (!wakeLock.isHeld()) {
                        wakeLock.acquire();
                    }
                } else {
                    mInCallFrame.setVisibility(View.GONE);
                    mRingingFrame.setVisibility(View.VISIBLE);
                }
            }
        });


        // A null value is ignored. With a hangup reason, the reason is shown on the card, leave
        // and add are disabled, and the screen closes after 3000 ms; without a reason it closes at
        // once.
        stateModel.getHangupParameters().observe(this, new Observer<HangupParameters>() {
            @Override
            public void onChanged(@Nullable final HangupParameters hangupParameters) {
                if (hangupParameters != null) {
                    if (hangupParameters.getHangupReason() != null) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {


                                mDirectCallState.setText(CallActivity.reasonToString(hangupParameters.getHangupReason()));

                                mLeave.setEnabled(false);
                                mAddMembers.setEnabled(false);
                                new Timer().schedule(new TimerTask(){
                                    @Override
                                    public void run() {
                                        finish();

                                    }}, 3000);
                            }


                        });
                    } else {
                        finish();
                    }


                }
            }
        });


        // Every participant map emission rebuilds the tiles or list, and the start time emission
        // feeds the call timer; this is the only caller of toggleTimer, and it always passes a
        // null state.
        stateModel.getParticipantsLive().observe(this, (participantsMap) -> initializeParticicpants(stateModel, participantsMap));

        stateModel.getCallStartTimeInMillis().observe(this, (startTime) -> toggleTimer(stateModel, null, startTime));

    }

    /**
     * Rebuilds the UI from one participant map: adds or refreshes each entry, removes what is
     * gone, relays out tiles when the count changed, picks the card or list view for audio rooms
     * and fills the ringing header. Any exception is caught and logged, so a failure leaves the
     * screen partly updated rather than crashing it.
     */
    private void initializeParticicpants(GroupCallStateModel stateModel, Map<EntityJid, VideoRoomParticipantHolder> participantMap) {

        try {

            for (VideoRoomParticipantHolder videoRoomParticipantHolder : participantMap.values()) {

                // A participant still in the map while hanging up is shown as BUSY.
                if (videoRoomParticipantHolder.callState == CallStateEnum.HANGING_UP) {
                    videoRoomParticipantHolder.callState = CallStateEnum.BUSY;
                }
                addNewRemoteStream(videoRoomParticipantHolder);
            }

            // Removals are collected first and applied after the loops, so neither the renderers
            // map nor the adapter's items change while being iterated; membership is tested with
            // contains on the holders.
            List<VideoRoomParticipantHolder> toRemoveParticipants = new ArrayList<>();
            if (videoRoomService.isRoomVideo()) {

                for (VideoRoomStreamContainer change : renderers.values()) {

                    if (!participantMap.values().contains(change.getItem())) {

                        toRemoveParticipants.add(change.getItem());
                    }
                }
            } else {

                // In audio mode, a participant who has left is first shown as BUSY before being
                // removed from the lists.
                for (final VideoRoomParticipantHolder videoRoomParticipantHolder : groupCallListAdapter.getItems()) {
                    if (!participantMap.values().contains(videoRoomParticipantHolder)) {

                        runOnUiThread(() -> groupCallListAdapter.updateState(videoRoomParticipantHolder, CallStateEnum.BUSY));
                        toRemoveParticipants.add(videoRoomParticipantHolder);

                    }
                }
            }


            for (VideoRoomParticipantHolder toRemove: toRemoveParticipants) {
                removeParticipant(toRemove);
            }


            // Tile sizes change only when the count changes. At 2 the first tile that is not
            // fullscreen becomes the floating tile. Otherwise, above 5 four tiles fit per width,
            // from 3 to 5 width / (n - 1), else half: 1080 px and 4 participants give 360 x 600,
            // and 6 give 270 x 450.
            if (participantsCounter != participantMap.size()) {

                participantsCounter = participantMap.size();
                if (participantsCounter == 2) {

                    for (VideoRoomStreamContainer change : renderers.values()) {
                        if (change != currentFullScreen) {

                            togglePipScreen(change);
                            break;
                        }

                    }

                } else {
                    if (participantsCounter > 5) {
                        remoteVideoWidth = displayMetrics.widthPixels / 4;

                    } else if (participantsCounter > 2) {


                        remoteVideoWidth = displayMetrics.widthPixels / (participantsCounter - 1);

                    } else {
                        remoteVideoWidth = displayMetrics.widthPixels / 2;
                    }

                    remoteVideoHeight = remoteVideoWidth * 5 / 3;


                    // Leaving the two-person layout moves the floating tile back into the grid at
                    // the new size; togglePipScreen(null) then stops its controller and clears the
                    // field.
                    if (currentPipScreen != null) {
                        mInCallFrame.removeView(currentPipScreen);
                        currentPipScreen.setLayoutParams(new GridLayoutManager.LayoutParams(remoteVideoWidth, remoteVideoHeight));
                        mVideoStreamsContainer.addView(currentPipScreen);
                        togglePipScreen(null);
                    }
                    // Tiles already in the grid are resized in place through their existing layout
                    // params.
                    for (int i = 0; i < mVideoStreamsContainer.getChildCount(); i++) {
                        View child = mVideoStreamsContainer.getChildAt(i);
                        child.getLayoutParams().width = remoteVideoWidth;
                        child.getLayoutParams().height = remoteVideoHeight;
                        child.invalidate();
                    }
                }
            }


            // Only an explicit false selects an audio view; a null value, before the service has
            // published it, changes nothing.
            if (stateModel.getVideoEnabled().getValue() != null &&
                    !stateModel.getVideoEnabled().getValue()) {


                if (participantsCounter < 3) {
                    directAudioCall(stateModel);

                } else {
                    groupAudioCall();
                }
            }

            // With fewer than 3 participants the header shows one name and avatar, taken from the
            // last remote participant met in map iteration order; otherwise the horizontal avatar
            // list is shown instead.
            if (participantsCounter < 3) {
                mRingingList.setVisibility(View.GONE);
                mContactNameRinging.setVisibility(View.VISIBLE);

                EntityJid jid = null;
                for (VideoRoomParticipantHolder videoRoomParticipantHolder : participantMap.values()) {
                    if (!videoRoomParticipantHolder.currentUser) {
                        jid = videoRoomParticipantHolder.jid;
                    }
                }

                if (jid != null) {


                    String ringingText = RosterRepositoryImpl.renderJidName(jid.asEntityBareJidString());
                    mContactNameRinging.setVisibility(View.VISIBLE);
                    mContactNameRinging.setText(ringingText);
                    // The old avatar is cleared first so a previous caller's picture is not left
                    // visible while the new one loads, or when none exists.
                    mCallerAvatar.setImageDrawable(null);
                    final RosterAvatarEntry avatar = vegaService.getRosterRepository().getAvatar(jid.asEntityBareJidString());
                    if (avatar != null && !StringUtils.isNullOrEmpty(avatar.getUrl())) {


                        // Glide loads the avatar asynchronously and hands the result to this
                        // target on completion.
                        Glide.with(VideoRoomActivity.this)
                                .load(avatar.getUrl())
                                .into(new SimpleTarget<Drawable>() {
                                    @Override
                                    public void onResourceReady(Drawable resource, Transition<? super Drawable> transition) {

                                        if (mRingingFrame != null) {
                                            mCallerAvatar.setImageDrawable(resource);
                                        }

                                    }
                                });
                    }
                } else {
                    mContactNameRinging.setVisibility(View.GONE);
                    mCallerAvatar.setImageDrawable(null);
                }

            } else {
                mRingingList.setVisibility(View.VISIBLE);
                mCallerAvatar.setImageDrawable(null);
                mContactNameRinging.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }
    }

    /**
     * In video rooms the tile is released, taken out of the grid, the map and the fullscreen or
     * floating slot, and the first remaining tile in HashMap order is made fullscreen. In audio
     * rooms the row is removed from both adapters one second later.
     */
    public void removeParticipant(final VideoRoomParticipantHolder videoRoomParticipantHolder) {

        if (videoRoomService.isRoomVideo()) {
            VideoRoomStreamContainer change =
                    renderers.get(videoRoomParticipantHolder.jid.asEntityBareJid());
            if (change != null) {
                change.release(VideoRoomActivity.this);
                mVideoStreamsContainer.removeView(change);
                renderers.remove(videoRoomParticipantHolder.jid.asEntityBareJid());

                if (currentFullScreen == change) {
                    mInCallFrame.removeView(currentFullScreen);
                    currentFullScreen = null;
                }

                // The controller is stopped and cleared together with the tile, keeping the rule
                // that both are set or both null.
                if (currentPipScreen == change) {
                    mInCallFrame.removeView(currentPipScreen);
                    callFloatingPreviewController.stop();

                    currentPipScreen = null;
                    callFloatingPreviewController = null;

                }

                if (renderers.size() > 0) {
                    toggleFullscreen(renderers.values().iterator().next());
                }
            }

        } else {

            // The one-second sleep runs on its own thread so the main thread is not blocked; the
            // finally block makes sure the removal is still posted when the sleep is interrupted.
            Runnable removeRunnable = () -> {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    Log.e(TAG, e.getMessage());
                } finally {


                    runOnUiThread(() -> {

                        // removeItem returns a negative index when the holder is not in that
                        // adapter, and only a found item is announced to the RecyclerView.
                        int eIndex = groupCallListAdapter.removeItem(videoRoomParticipantHolder);
                        if (eIndex >= 0) {
                            groupCallListAdapter.notifyItemRemoved(eIndex);
                        }

                        eIndex = groupCallRingingListAdapter.removeItem(videoRoomParticipantHolder);
                        if (eIndex >= 0) {
                            groupCallRingingListAdapter.notifyItemRemoved(eIndex);


                        }
                    });
                }
            };

            new Thread(removeRunnable).start();

        }

    }


    /**
     * Picks the first participant whose JID differs from the current user and observes it to fill
     * the contact card, then cross-fades from the list to the card.
     */
    private void directAudioCall(GroupCallStateModel stateModel) {
        // Show the direct call info view - we are in a 1 - 1 call

        LiveData<VideoRoomParticipantHolder> participantHolderLiveData = null;
        for (EntityJid jid: stateModel.getParticipantsMap().keySet()) {
            if (!jid.asEntityBareJidString().equals(vegaService.getCurrentUserJid())) {
                participantHolderLiveData = stateModel.getParticipant(jid);
                break;
            }
        }


        if (participantHolderLiveData != null) {

          final  LiveData<VideoRoomParticipantHolder> finalParticipantHolderLiveData = participantHolderLiveData;
          // A previous card observer is detached so updates from an earlier participant cannot
          // overwrite the card.
          if (directCallLiveData != null && directCallObserver != null) {
              directCallLiveData.removeObserver(directCallObserver);
          }
          directCallLiveData = finalParticipantHolderLiveData;
          directCallObserver = holder -> {

                if (holder != null) {
                    // Once the remote side hangs up or fails, all of this activity's observers on
                    // that participant are dropped and the timer is stopped, which also resets the
                    // stored start time to 0.
                    if (holder.callState == CallStateEnum.HANGING_UP || holder.callState == CallStateEnum.ERROR) {
                        finalParticipantHolderLiveData.removeObservers(VideoRoomActivity.this);
                        killTimerRunnable(stateModel);
                    }

                    mDirectCallName.setText(RosterRepositoryImpl.renderJidName(holder.jid.asEntityBareJidString(), this));
                    // On hold wins over the call state; a null or IN_CALL state shows no text, and
                    // any other state shows its own string resource.
                    if (holder.onHold) {
                        mDirectCallState.setText(getString(R.string.onHold));
                    } else {
                        if (holder.callState == null || CallStateEnum.IN_CALL == holder.callState) {
                            mDirectCallState.setText("");
                        } else {
                            mDirectCallState.setText(holder.callState.getStringId());
                        }
                    }
                    final RosterAvatarEntry avatar = vegaService.getRosterRepository().getAvatar(holder.jid.asEntityBareJidString());
                    if (avatar != null && avatar.getUrl() != null) {
                        ImageUtils.setImageUrl(avatar.getUrl(), mDirectCallAvatar);
                    } else {
                        mDirectCallAvatar.setImageBitmap(null);
                    }

                    // The muted icon changes only when the session info has an "audio" entry; an
                    // entry of off shows it, any other value hides it, and a missing entry keeps
                    // the previous state.
                    if (holder.sessionInfo.get("audio") != null) {

                        if (holder.sessionInfo.get("audio") == SessionContentInfoType.off) {
                            mCallMutedIcon.setVisibility(View.VISIBLE);
                        } else {
                            mCallMutedIcon.setVisibility(View.GONE);
                        }
                    }

                }
            };
          finalParticipantHolderLiveData.observe(VideoRoomActivity.this, directCallObserver);
            }

        // Runs even when no remote participant was found, so the card is still faded in with its
        // previous content.
        toggleDirectCallViews(mListInCall, mDirectCallContainer);



    }

    /**
     * The card's fields are cleared before it fades out so stale details are not shown the next
     * time it appears.
     */
    private void groupAudioCall() {

        mDirectCallAvatar.setImageBitmap(null);
        mDirectCallName.setText("");
        mDirectCallState.setText("");

        toggleDirectCallViews(mDirectCallContainer, mListInCall);


    }

    /**
     * Both fades play together over 300 ms with the same easing; the incoming view becomes visible
     * as its fade starts and the outgoing view is set to GONE only once its fade ends, so both are
     * briefly visible while crossing.
     */
    private void toggleDirectCallViews(final View fadeOutTarget, final View fadeInTarget) {

        AnimatorSet set = new AnimatorSet();

        ObjectAnimator fadeOut = ObjectAnimator.ofFloat(fadeOutTarget, View.ALPHA, 1.0f, 0);
        fadeOut.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                fadeOutTarget.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }

        });
        fadeOut.setInterpolator(new AccelerateDecelerateInterpolator());


        ObjectAnimator fadeIn = ObjectAnimator.ofFloat(fadeInTarget, View.ALPHA, 0, 1.0f);
        fadeIn.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                fadeInTarget.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animator animation) {

            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }

        });
        fadeIn.setInterpolator(new AccelerateDecelerateInterpolator());


        set.setDuration(300);
        set.playTogether(fadeOut, fadeIn);

        set.start();

    }

    /**
     * Keeps the ringing header and the tiles or list rows in step with one participant. Remote
     * participants not yet in the ringing list are inserted at its front.
     */
    private void addNewRemoteStream(final VideoRoomParticipantHolder videoRoomParticipantHolder) {

        if (groupCallRingingListAdapter.indexOf(videoRoomParticipantHolder) < 0 &&
                !videoRoomParticipantHolder.currentUser) {
            groupCallRingingListAdapter.addItem(videoRoomParticipantHolder, 0);
            groupCallRingingListAdapter.notifyItemInserted(0);
        }

        if (videoRoomService.isRoomVideo()) {
            VideoRoomStreamContainer change =
                    renderers.get(videoRoomParticipantHolder.jid.asEntityBareJid());

            // A new tile gets the current tile size, the shared tap listener and the tile
            // callbacks, and subscribes to that participant's LiveData; existing tiles are reused,
            // and bind then attaches the latest holder to either one.
            if (change == null) {
                change = new VideoRoomStreamContainer(getApplicationContext());
                change.setActionCallbacks(videoRoomContainerCallback);
                change.setLayoutParams(new LinearLayout.LayoutParams(remoteVideoWidth, remoteVideoHeight));
                mVideoStreamsContainer.addView(change);
                renderers.put(videoRoomParticipantHolder.jid.asEntityBareJid(), change);
                change.setOnClickListener(remoteRenderersCLickListener);

                change.subscribe(VideoRoomActivity.this, videoRoomService, videoRoomService.getGroupCallStateModel().getParticipant(videoRoomParticipantHolder.jid.asEntityBareJid()));

            }
            change.bind(videoRoomParticipantHolder);

            // The first participant with at least one video track becomes fullscreen. When a
            // fullscreen tile already exists, toggleFullscreen on it only moves it back to index 0
            // so it stays below the newly added views.
            if (currentFullScreen == null &&
                    (videoRoomParticipantHolder.mediaStream != null && !videoRoomParticipantHolder.mediaStream.videoTracks.isEmpty())) {
                toggleFullscreen(change);
            } else if (currentFullScreen != null) {
                toggleFullscreen(currentFullScreen);
            }
        } else {

            // In audio rooms a known row is refreshed; a new remote row is inserted at the top and
            // observed, so each later change to that participant refreshes its row.
            int eIndex = groupCallListAdapter.indexOf(videoRoomParticipantHolder);
            if (eIndex >= 0) {
                groupCallListAdapter.notifyItemChanged(eIndex);

            } else if (!videoRoomParticipantHolder.currentUser) {
                groupCallListAdapter.addItem(videoRoomParticipantHolder, 0);
                groupCallListAdapter.notifyItemInserted(0);

                videoRoomService.getGroupCallStateModel().getParticipant(videoRoomParticipantHolder.jid.asEntityBareJid()).observe(VideoRoomActivity.this, new Observer<VideoRoomParticipantHolder>() {
                    @Override
                    public void onChanged(@Nullable VideoRoomParticipantHolder videoRoomParticipantHolder) {
                        if (groupCallListAdapter == null) return;

                        int eIndex = groupCallListAdapter.indexOf(videoRoomParticipantHolder);
                        if (eIndex >= 0) {
                            groupCallListAdapter.notifyItemChanged(eIndex);

                        }
                    }
                });
            }
        }
    }

    /**
     * Re-selecting the fullscreen tile just moves it back to child index 0, under the other views.
     * Otherwise the new tile is taken from whichever parent holds it, since addView needs a
     * parentless view, and made fullscreen. The old fullscreen tile becomes the floating tile when
     * exactly 2 tiles exist, or returns to the grid at tile size.
     */
    private void toggleFullscreen(VideoRoomStreamContainer change) {
        if (currentFullScreen == change) {
            mInCallFrame.removeView(currentFullScreen);
            mInCallFrame.addView(currentFullScreen, 0);
            return;
        }
        mVideoStreamsContainer.removeView(change);
        mInCallFrame.removeView(change);

        VideoRoomStreamContainer toAddToPanel = currentFullScreen;

        currentFullScreen = change;

        // The fullscreen surface is kept out of the media overlay layer so the floating tile's
        // surface can draw above it.
        currentFullScreen.getSurfaceView().setZOrderMediaOverlay(false);

        currentFullScreen.setLayoutParams(fullscreenParameters);
        mInCallFrame.addView(currentFullScreen, 0);
        if (toAddToPanel != null) {
            mInCallFrame.removeView(toAddToPanel);
            if (renderers.size() == 2) {
                togglePipScreen(toAddToPanel);
            } else {
                toAddToPanel.setLayoutParams(new GridLayoutManager.LayoutParams(remoteVideoWidth, remoteVideoHeight));
                mVideoStreamsContainer.addView(toAddToPanel);
            }
        }
    }

    /**
     * Makes the given tile the floating one, or with null only clears the current one. The old
     * tile loses its overlay flag and the old controller is stopped before the field is replaced.
     */
    private void togglePipScreen(VideoRoomStreamContainer change) {


        if (currentPipScreen != null) {
            currentPipScreen.getSurfaceView().setZOrderMediaOverlay(false);
        }

        if (callFloatingPreviewController != null) {
            callFloatingPreviewController.stop();
        }

        currentPipScreen = change;

        if (currentPipScreen == null) {
            return;
        }
        // The tile is detached from both possible parents and inserted at index 1, just above the
        // fullscreen tile at index 0; setting the overlay flag lets its surface draw above the
        // fullscreen video.
        mVideoStreamsContainer.removeView(currentPipScreen);
        mInCallFrame.removeView(currentPipScreen);

        currentPipScreen.setLayoutParams(pipScreenParameters);
        mInCallFrame.addView(currentPipScreen, 1);
        currentPipScreen.getSurfaceView().setZOrderMediaOverlay(true);

        callFloatingPreviewController = new CallFloatingPreviewController(currentPipScreen, mInCallFrame);
    }


    @Override
    public void onClick(View v) {
        if (v == mLeave) {

            // leaveRoom runs on a background thread so the main thread is not blocked while
            // leaving; the screen is closed from there once it returns.
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... voids) {
                    videoRoomService.leaveRoom();
                    finish();


                    return null;
                }
            }.execute();

        } else if (v == mCollapseUI) {
            finish();
        } else if (v == mAudioMute) {
            videoRoomService.toggleAudio();
        } else if (v == mAudioSpeaker) {
            // With a bluetooth device connected a chooser dialog opens; otherwise each tap flips
            // between earpiece and speaker based on the helper's stored preference.
            if (vegaService.getCallService().isBluetoothConnected()) {
                showAudioOutputMenu();
            } else  {
                if (videoRoomService.getCallsAudioHelper().getUserPrefersSpeaker()) {
                    videoRoomService.getCallsAudioHelper().preferEarpeicePhone();

                } else {
                    videoRoomService.getCallsAudioHelper().preferSpeakerPhone();

                }
            }

        } else if (v == mVideoSwitch) {
            videoRoomService.switchCamera();
        } else if (v == mVideoMute) {
            videoRoomService.toggleMuteVideo();
        } else if (v == mAnswerCall) {


            // Same permission rule as outgoing calls, except camera depends on the room being a
            // video room; request code 9000 routes the result to the branch that answers the call.
            List<String> permissions = new ArrayList<>();

            if (videoRoomService.isRoomVideo() &&
                    ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) !=
                            PackageManager.PERMISSION_GRANTED) {
                permissions.add(Manifest.permission.CAMERA);
            }

            if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) ==
                    PackageManager.PERMISSION_GRANTED) {


            } else {
                permissions.add(Manifest.permission.RECORD_AUDIO);
            }

            if (!permissions.isEmpty()) {

                ActivityCompat.requestPermissions(this, permissions.toArray(new String[permissions.size()]), 9000);

            } else {
                videoRoomService.answerCall();
            }

        } else if (v == mRejectCall) {
            // The screen closes right after rejecting, without waiting for a hangup state from the
            // model.
            videoRoomService.rejectCall();

            finish();
        } else if (v == mAddMembers) {

            // The bare JIDs of everyone currently in the state model, the current user included,
            // are passed to the member picker.
            ArrayList<String> jids = new ArrayList<>();

            for (VideoRoomParticipantHolder holder : videoRoomService.getGroupCallStateModel().getParticipantsMap().values()) {
                jids.add(holder.jid.asEntityBareJidString());
            }

            startActivity(CallActivityUtils.createGroupCallAddSelectorActivity(getApplicationContext(), jids));
        }
    }

    /**
     * Both branches re-check the actual permission state instead of reading grantResults. A
     * missing microphone or a missing needed camera shows the record_audio_err message and stops;
     * otherwise 9000 answers the call and 9001 starts the group chat call.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == 9000) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) !=
                    PackageManager.PERMISSION_GRANTED) {

                Toast.makeText(getApplicationContext(), R.string.record_audio_err, Toast.LENGTH_LONG).show();

                return;
            }


            if (videoRoomService.isRoomVideo() &&
                    ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) !=
                            PackageManager.PERMISSION_GRANTED) {

                Toast.makeText(getApplicationContext(), R.string.record_audio_err, Toast.LENGTH_LONG).show();

                return;
            }


            videoRoomService.answerCall();
        }

        if (requestCode == 9001 || requestCode == 9001) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) !=
                    PackageManager.PERMISSION_GRANTED) {

                Toast.makeText(getApplicationContext(), R.string.record_audio_err, Toast.LENGTH_LONG).show();

                return;
            } else {

                if (requestCode == 9001 && getIntent().getBooleanExtra("video", false) &&
                        ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) !=
                                PackageManager.PERMISSION_GRANTED) {

                    Toast.makeText(getApplicationContext(), R.string.record_audio_err, Toast.LENGTH_LONG).show();

                    return;
                }

                startMucCall();
            }




        }

    }

    /**
     * Maps the button's current selection to the dialog index; anything that is not bluetooth or
     * earpiece counts as speaker.
     */
    private int getSelectedAudioOutput() {
        if (mAudioSpeaker.isBluetooth()) {
            return BLUETOOTH;
        } else if (mAudioSpeaker.isPhone()) {
            return PHONE;
        } else {
            return SPEAKER;
        }
    }

    /**
     * Builds the output chooser with the current selection marked; the list order must match the
     * SPEAKER, PHONE and BLUETOOTH indexes because the chosen position is switched on directly.
     */
    private void showAudioOutputMenu() {

        boolean bluetoothConnected = vegaService.getCallService().isBluetoothConnected();

        mAudioSpeaker.setBlueToothAvailable(bluetoothConnected);

        List<String> audioOutputVariants = Arrays.asList(getString(R.string.speaker), getString(R.string.earpeace), getString(R.string.bluetooth));
        AudioOutputAdapter audioOutputAdapter = new AudioOutputAdapter(VideoRoomActivity.this, audioOutputVariants, getSelectedAudioOutput());

        // setup the alert builder
        AlertDialog.Builder builder = new AlertDialog.Builder(VideoRoomActivity.this);
        builder.setTitle(R.string.audio_output);

// add a list
        builder.setAdapter(audioOutputAdapter, (dialog, which) -> {
            switch (which) {
                case SPEAKER:

                    videoRoomService.getCallsAudioHelper().preferSpeakerPhone();
                    break;
                case PHONE:
                    videoRoomService.getCallsAudioHelper().preferEarpeicePhone();
                    break;
                case BLUETOOTH:
                    videoRoomService.getCallsAudioHelper().preferBluetooth();
                    break;
                default:
                    break;
            }
        });

// create and show the alert dialog
        AlertDialog dialog = builder.create();

        // The dialog window is made non-focusable while it is shown, so it can copy the activity's
        // system UI visibility flags before focus is restored by clearing the flag.
        dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        dialog.show();
        dialog.getWindow().getDecorView().setSystemUiVisibility(getWindow().getDecorView().getSystemUiVisibility());
        dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);

    }

    @Override
    protected void onStop() {
        super.onStop();

        Log.wtf(TAG, "onStop");

        // The service stops receiving error callbacks, and every tile is released inside its own
        // try so one failure does not stop the others.
        if (videoRoomService != null) {
            videoRoomService.setErrorCallbacks(null);
        }
        for (VideoRoomStreamContainer streamContainer: renderers.values()) {
            try {
                streamContainer.release(VideoRoomActivity.this);
            } catch (Exception e) {
                Log.w(TAG, e.getMessage(), e);
            }
        }
        // With the map and grid emptied, the next start recreates every tile from the replayed
        // participant LiveData.
        renderers.clear();
        mVideoStreamsContainer.removeAllViews();

        if (currentFullScreen != null) {
            mInCallFrame.removeView(currentFullScreen);
        }
        currentFullScreen = null;
        if (mVideoRoomServiceConnection != null) {
            try {
                unbindService(mVideoRoomServiceConnection);
                // unbindService does not deliver onServiceDisconnected, so it is called by hand to
                // clear the service fields and stop an idle service.
                mVideoRoomServiceConnection.onServiceDisconnected(null);


            } catch (Exception e) {
                Log.e(TAG, e.getMessage(), e);
            }
        }

        // The lock is released only if held, since releasing an unheld wake lock throws.
        if (wakeLock.isHeld()) {
            wakeLock.release();
        }
    }

    /**
     * The elapsed time is seeded only once, from a non-zero start time. A start time 65000 ms in
     * the past gives 65000 and "01:05". The one-second ticker starts when a start time arrives
     * with a null state, or on IN_CALL, and only if none is running; each tick adds 1000 ms rather
     * than rereading the clock. ERROR or HANGING_UP stops it and blanks the text.
     */
    private void toggleTimer(GroupCallStateModel stateModel, CallStateEnum newState, Long callStartTime) {

        if (callStartTime != null && mLastCallTimeMillis == 0) {
            if (callStartTime != 0) {
                mLastCallTimeMillis = System.currentTimeMillis() - callStartTime;
                setTimeString();
            }
        }

        if ((newState == null && callStartTime != null || newState == CallStateEnum.IN_CALL) && mTimerRunnable == null && mTimerHandler == null) {

            mTimerHandler = new Handler();

            mTimerRunnable = () -> {
                mLastCallTimeMillis += TimeUnit.SECONDS.toMillis(1);
                setTimeString();
                mTimerHandler.postDelayed(mTimerRunnable, TimeUnit.SECONDS.toMillis(1));
            };

            mTimerHandler.postDelayed(mTimerRunnable, TimeUnit.SECONDS.toMillis(1));
        } else if (newState != null && (newState == CallStateEnum.ERROR || newState == CallStateEnum.HANGING_UP) && mTimerHandler != null && mTimerRunnable != null) {
            killTimerRunnable(stateModel);
            mCallTimer.setText("");

        }



    }

    /**
     * Durations over one hour use hours, minutes and seconds. Formatting in UTC makes the
     * duration, read as a date, come out without a time zone offset, so 3725000 ms prints as
     * "01:02:05".
     */
    private void setTimeString() {
        SimpleDateFormat sdf;

        if (mLastCallTimeMillis > TimeUnit.HOURS.toMillis(1)) {
            sdf = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
        } else {
            sdf = new SimpleDateFormat("mm:ss", Locale.getDefault());
        }
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));

        if (mCallTimer != null) {
            mCallTimer.setText(sdf.format(new Date(mLastCallTimeMillis)));
        }
    }

    /**
     * Tile callbacks: a kick goes straight to the service, reconnect runs on a background thread,
     * and a tile that starts showing video is made fullscreen when no tile is fullscreen or when
     * the fullscreen tile is the local user's.
     */
    private VideoRoomStreamContainer.ActionCallbacks videoRoomContainerCallback = new VideoRoomStreamContainer.ActionCallbacks() {

        @Override
        public void onKick(VideoRoomParticipantHolder item) {
            videoRoomService.kickParticipant(item, true);
        }

        @Override
        public void onReconnect(final VideoRoomParticipantHolder item) {
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... voids) {
                    videoRoomService.reconnect(item.jid);


                    return null;
                }
            }.execute();

        }

        @Override
        public void onVideoStream(final VideoRoomStreamContainer streamContainer) {
            if (currentFullScreen == null || (currentFullScreen != null && currentFullScreen.getItem().currentUser)) {

                toggleFullscreen(streamContainer);
            }
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // A null model stops the ticker without resetting the stored start time in the state
        // model.
        killTimerRunnable(null);
    }

    /**
     * Does nothing unless the ticker is running; with a model it also resets the start time to 0,
     * and clearing both fields lets toggleTimer start a new ticker later.
     */
    private void killTimerRunnable(GroupCallStateModel stateModel) {
        // get rid of the timer
        if (mTimerHandler != null && mTimerRunnable != null) {
            if (stateModel != null) {
                stateModel.setCallStartTimeInMillis(0L);
            }
            mTimerHandler.removeCallbacks(mTimerRunnable);
            mTimerHandler = null;
            mTimerRunnable = null;

        }
    }
}
