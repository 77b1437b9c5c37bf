/*
 * A ConstraintLayout tile that shows one group-call participant, either as WebRTC video drawn into
 * a SurfaceViewRenderer or as an avatar with initials, along with a name, a mute icon, a status
 * line and kick or reconnect buttons. subscribe keeps a weak service reference and observes a
 * LiveData, so every participant value it emits reruns bind, which redraws the whole tile. bind
 * attaches a video track to the renderer only while no sink is attached, guarded by
 * videoInitialized and videoSinked. release detaches the observer and any sink and frees the
 * renderer. Clicks reach ActionCallbacks only after setActionCallbacks has been called.
 */
package com.quarano.vega.groupcalls

import android.app.Activity
import android.arch.lifecycle.LifecycleOwner
import android.arch.lifecycle.MutableLiveData
import android.arch.lifecycle.Observer
import android.content.Context
import android.support.constraint.ConstraintLayout
import android.util.AttributeSet
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.quarano.vega.R
import com.quarano.vega.calls.CallStateEnum
import com.quarano.vega.db.model.RosterAvatarEntry
import com.quarano.vega.roster.RosterRepositoryImpl
import com.quarano.vega.utils.ImageUtils
import java.lang.ref.WeakReference
import net.java.dalvinix.communicator.impl.protocol.jabber.extensions.jingle.SessionContentInfoType
import org.webrtc.RendererCommon
import org.webrtc.SurfaceViewRenderer

class VideoRoomStreamContainer : ConstraintLayout, View.OnClickListener {
    var item: VideoRoomParticipantHolder? = null
        private set
    var surfaceView: SurfaceViewRenderer? = null
        private set
    private var mHangupButton: View? = null
    private var mHangupStatusButton: View? = null
    private var mContainer: ConstraintLayout? = null
    var name: TextView? = null
        private set
    var avatar: ImageView? = null
        private set
    var initials: TextView? = null
        private set
    var shadow: View? = null
        private set
    private var mStatus: TextView? = null
    private var mRefresh: View? = null
    private var participant: MutableLiveData<VideoRoomParticipantHolder>? = null
    private var observer: Observer<VideoRoomParticipantHolder>? = null
    /**
     * Held weakly so this view does not keep the service alive; until subscribe runs it is empty,
     * so the EGL context lookup yields null.
     */
    private var videoRoomService: WeakReference<GroupCallService> = WeakReference(null)
    /**
     * Set once the renderer has been initialised with an EGL context and never cleared, so
     * surfaceView.init runs at most once per instance.
     */
    private var videoInitialized: Boolean = false
    /**
     * True while surfaceView is attached as a sink to a track; release reads it to decide whether
     * sinks must be removed.
     */
    private var videoSinked: Boolean = false
    private var actionCallbacks: ActionCallbacks? = null

    /**
     * Every constructor funnels into init, so inflation and listener wiring are the same however
     * the view is created.
     */
    constructor(context: Context) : super(context) {
        init()
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        init()
    }

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        init()
    }

    /**
     * Inflates the layout into this view and caches its children; the later !! accesses assume
     * these ids exist. This view is the single click listener for both hangup buttons and the
     * reconnect button, and onClick tells them apart.
     */
    protected fun init() {
        View.inflate(context, R.layout.widget_video_room_stream, this)
        isClickable = true
        mRefresh = findViewById(R.id.reconnect)
        mStatus = findViewById(R.id.status)
        name = findViewById(R.id.name)
        avatar = findViewById(R.id.contact_avatar)
        initials = findViewById(R.id.contact_avatar_initials)
        surfaceView = findViewById(R.id.video)
        mContainer = findViewById(R.id.container)
        shadow = findViewById(R.id.shadow)
        mHangupButton = findViewById(R.id.delete)
        mHangupStatusButton = findViewById(R.id.status_hangup)
        surfaceView!!.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FIT)
        var localVideoToggleListener=this
        mHangupButton!!.setOnClickListener(localVideoToggleListener)
        mHangupStatusButton?.setOnClickListener(localVideoToggleListener)
        mRefresh!!.setOnClickListener(localVideoToggleListener)
    }

    fun subscribe(owner: LifecycleOwner, videoRoomService: GroupCallService, participant: MutableLiveData<VideoRoomParticipantHolder>) {
        this.videoRoomService = WeakReference<GroupCallService>(videoRoomService)
        this.participant = participant
        // The observer is stored in a field so release can remove the same instance.
        observer = object : Observer<VideoRoomParticipantHolder> {
            override fun onChanged(item: VideoRoomParticipantHolder?) {
                bind(item)
            }
        }
        participant.observe(owner, observer!!)
    }

    /**
     * item must be non-null, or the !! below throws. There are three video cases: a local track
     * (video shown if the track is enabled), a remote stream with video tracks (shown if
     * sessionInfo "video" is ok), and otherwise the avatar. For example, a remote stream whose
     * "video" is off shows the avatar, yet its track is still sinked into the hidden renderer.
     */
    fun bind(item: VideoRoomParticipantHolder?) {
        this.item = item
        item!!
        val jid = item.jid.asEntityBareJidString()
        val itemName = RosterRepositoryImpl.renderJidName(jid, surfaceView!!.getContext())
        // Once the remote stream is gone, the flag is cleared so that a later stream gets attached
        // again; the old sink is not removed here.
        if (videoSinked && item.mediaStream == null) {
            videoSinked = false
        }
        var videoShown = false
        val sessionInfo = item.sessionInfo
        if (item.localVideoTrack != null) {
            item.localVideoTrack?.let { track ->
                if (track.enabled()) {
                    avatar!!.setVisibility(View.GONE)
                    initials!!.setVisibility(View.GONE)
                    surfaceView?.setVisibility(View.VISIBLE)
                    videoShown = true
                } else {
                    avatar!!.setVisibility(View.VISIBLE)
                    initials!!.setVisibility(View.VISIBLE)
                    surfaceView?.setVisibility(View.GONE)
                    videoShown = false
                }
                // The sink is added only once; later binds with the same track just toggle
                // visibility. If init or addSink throws, videoSinked stays false and the next bind
                // retries.
                if (!videoSinked) {
                    try {
                        if (!videoInitialized) {
                            // If the service is gone or has no eglBase, a null EGL context is
                            // passed.
                            surfaceView!!.init(videoRoomService.get()?.eglBase?.getEglBaseContext(), null)
                            videoInitialized = true
                        }
                        track.addSink(surfaceView!!)
                        videoSinked = true
                        if (actionCallbacks != null) {
                            // Fires once for each successful attach, not on every bind.
                            actionCallbacks!!.onVideoStream(this)
                        }
                    } catch (e: Exception) {
                        Log.e(TAG, e.message, e)
                    }

                }
            }

        } else if (item.mediaStream != null && !item.mediaStream.videoTracks.isEmpty()) {
            if (sessionInfo.get("video") === SessionContentInfoType.ok) {
                avatar!!.setVisibility(View.GONE)
                initials!!.setVisibility(View.GONE)
                surfaceView?.setVisibility(View.VISIBLE)
                videoShown = true
            } else {
                avatar!!.setVisibility(View.VISIBLE)
                initials!!.setVisibility(View.VISIBLE)
                surfaceView?.setVisibility(View.GONE)
                videoShown = false
            }
            if (!videoSinked) {
                try {
                    if (!videoInitialized) {
                        surfaceView!!.init(videoRoomService.get()?.eglBase?.getEglBaseContext(), null)
                        videoInitialized = true
                    }
                    // Only the first video track of the remote stream is rendered.
                    val track = item.mediaStream.videoTracks[0]
                    track.addSink(surfaceView!!)
                    videoSinked = true
                    if (actionCallbacks != null) {
                        actionCallbacks!!.onVideoStream(this)
                    }
                } catch (e: Exception) {
                    Log.e(TAG, e.message, e)
                }

            }
        } else {
            // With no video at all, the avatar is shown; initials visibility is not touched in
            // this branch.
            avatar!!.setVisibility(View.VISIBLE)
            surfaceView!!.setVisibility(View.GONE)
            videoShown = false
        }
        // The avatar image is loaded only when no video is displayed; a missing roster entry
        // passes a null avatar entry along with the jid and the rendered name.
        if (!videoShown) {
            var avatarEntry: RosterAvatarEntry? = null
            if (item.rosterEntry != null) {
                avatarEntry = item.rosterEntry!!.avatar
            }
            ImageUtils.setAvatarImage(this.avatar, this.initials, avatarEntry, item.jid.asEntityBareJidString(), itemName)
        }
        // A mic-off icon marks a participant who is on hold or whose audio content is reported
        // off.
        if (item.onHold || sessionInfo.get("audio") === SessionContentInfoType.off) {
            name!!.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_mic_off_white_18dp, 0, 0, 0)
        } else {
            name!!.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0)
        }
        // Hangup controls are handled only for other participants whom the current user invited.
        // When RECONNECTING, video shown picks the status-area hangup button and no video picks
        // the regular one. Any other state outside IN_CALL, ANSWERING or CONNECTING also forces
        // the avatar and hides the video, even if videoShown was true.
        if (!item.currentUser && item.invitedByCurrentUser) {
            if (item.callState !== CallStateEnum.IN_CALL && item.callState !== CallStateEnum.ANSWERING && item.callState !== CallStateEnum.CONNECTING) {
                if (item.callState === CallStateEnum.RECONNECTING) {
                    if (videoShown) {
                        mHangupStatusButton!!.setVisibility(View.VISIBLE)
                        mHangupButton!!.setVisibility(View.GONE)
                    } else {
                        mHangupStatusButton!!.setVisibility(View.GONE)
                        mHangupButton!!.setVisibility(View.VISIBLE)
                    }
                } else {
                    mHangupButton!!.setVisibility(View.VISIBLE)
                    mHangupStatusButton!!.setVisibility(View.GONE)
                    avatar!!.setVisibility(View.VISIBLE)
                    surfaceView!!.setVisibility(View.GONE)
                }
            } else {
                mHangupButton!!.setVisibility(View.GONE)
                mHangupStatusButton!!.setVisibility(View.GONE)
            }
        }
        name!!.setText(itemName)
        // The status line is hidden only when IN_CALL and not on hold; being on hold wins over
        // callState, and otherwise the state's own string is shown.
        if (CallStateEnum.IN_CALL == item.callState && !item.onHold) {
            mStatus!!.setVisibility(View.GONE)
        } else if (item.onHold) {
            mStatus!!.setText(context.getString(R.string.onHold))
            mStatus!!.setVisibility(View.VISIBLE)
        } else {
            mStatus!!.setVisibility(View.VISIBLE)
            mStatus!!.setText(context.getString(item.callState.stringId))
            mStatus!!.setVisibility(View.VISIBLE)
        }
        // A final override: on the user's own tile, or for someone they did not invite, the hangup
        // button, the status line and the reconnect button are hidden whatever the earlier steps
        // set.
        if (item.currentUser || !item.invitedByCurrentUser) {
            mHangupButton!!.setVisibility(View.GONE)
            mStatus!!.setVisibility(View.GONE)
            mRefresh?.setVisibility(View.GONE)
        }
    }

    /**
     * Needs subscribe to have run first, or observer!! throws. Sinks are removed from both
     * possible sources, because either the local track or the first remote video track may have
     * been attached.
     */
    fun release(activity: Activity) {
        participant?.removeObserver(observer!!)
        if (videoSinked) {
            item?.localVideoTrack?.removeSink(surfaceView!!)
            item?.mediaStream?.videoTracks?.firstOrNull()?.removeSink(surfaceView!!)
        }
        surfaceView!!.release()
    }

    override fun onClick(view: View) {
        // Both hangup buttons map to onKick with the current item, which is null before the first
        // bind; the reconnect view maps to onReconnect. Without callbacks, clicks do nothing.
        if (view === mHangupButton && actionCallbacks != null || view === mHangupStatusButton && actionCallbacks != null) {
            actionCallbacks!!.onKick(item)
        }
        if (view === mRefresh && actionCallbacks != null) {
            actionCallbacks!!.onReconnect(item)
        }
    }

    fun setActionCallbacks(actionCallbacks: ActionCallbacks) {
        this.actionCallbacks = actionCallbacks
    }

    /**
     * Implemented by the owner of the tile: onKick and onReconnect come from button clicks, and
     * onVideoStream comes after a track has been attached to the renderer.
     */
    interface ActionCallbacks {
        fun onKick(item: VideoRoomParticipantHolder?)
        fun onReconnect(item: VideoRoomParticipantHolder?)
        fun onVideoStream(holder: VideoRoomStreamContainer)
    }

    companion object {
        private var TAG = "VideoRoomContainer"
    }



}
