/*
 * Plays downloaded audio messages for a bound client and reports progress back to per-message UI
 * listeners, which are kept in a map keyed by message. A client binds, calls initDownloadService,
 * and registers each message with initWithMessage; download status events then mark messages
 * ready. startPlaying, togglePlay and the notification's play button drive MediaPlayerAdapter.
 * While audio plays, a fast Timer pushes progress to the UI through a main-thread Handler, and a
 * one-second CountDownTimer refreshes the ongoing foreground notification. A proximity sensor
 * rewinds speaker playback a little, and the service stops itself once its lifecycle owner is
 * destroyed and playback is idle.
 */
package com.quarano.vega.service

import android.annotation.SuppressLint
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.arch.lifecycle.Lifecycle
import android.arch.lifecycle.LifecycleObserver
import android.arch.lifecycle.LifecycleOwner
import android.arch.lifecycle.OnLifecycleEvent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.media.AudioManager
import android.os.Build
import android.os.CountDownTimer
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.Message
import android.support.v4.app.NotificationCompat
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.PlaybackStateCompat
import android.text.TextUtils
import android.view.View
import android.widget.RemoteViews

import com.quarano.vega.R
import com.quarano.vega.db.model.MediaDownloadStatus
import com.quarano.vega.db.model.MessageEntry
import com.quarano.vega.db.model.RosterAvatarEntry
import com.quarano.vega.messenger.DownloadService
import com.quarano.vega.messenger.payloads.AudioPayload
import com.quarano.vega.roster.RosterRepository
import com.quarano.vega.service.audio.MediaPlayerAdapter
import com.quarano.vega.service.audio.PlaybackInfoListener
import com.quarano.vega.utils.DateUtils
import com.quarano.vega.utils.ImageUtils
import com.quarano.vega.utils.NotificationUtils
import com.quarano.vega.utils.logging.Log
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.SimpleTarget
import com.bumptech.glide.request.transition.Transition

import java.util.HashMap
import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.TimeUnit

import rx.Observer
import rx.Subscription

/**
 * Bound-only service that also observes the lifecycle of whoever called initDownloadService and
 * listens to the proximity sensor.
 */
class AudioMessagePlaybackService : Service(), LifecycleObserver, SensorEventListener {

    /**
     * Local binder handed to every onBind caller so it can reach this instance directly.
     */
    private val mBinder = Binder()

    private var mCountDownTimer: CountDownTimer? = null
    /**
     * True while the progress Timer is scheduled; startTimer uses it to avoid scheduling twice,
     * and the Handler uses it to ignore ticks queued after stopTimer.
     */
    private var isRun: Boolean = false
    private var timer: Timer? = null
    private var mMediaPlayerAdapter: MediaPlayerAdapter? = null
    private var mNotificationBuilder: NotificationCompat.Builder? = null
    private var mNotificationManager: NotificationManager? = null
    private var mReceiver: PlaybackReceiver? = null
    /**
     * Avatar shown in the notification, either a generated default bitmap or one loaded by Glide;
     * mCurrentAvatarPlaceholder tells which, and so whether initials are drawn over it and whether
     * release may recycle it.
     */
    private var mCurrentMessageAvatar: Bitmap? = null
    private var mCurrentAvatarPlaceholder: Boolean = false
    private var mDownloadStatusSubscription: Subscription? = null
    private var mDownloadService: DownloadService? = null
    private var mAudioManager: AudioManager? = null
    private var mLifecycleOwner: LifecycleOwner? = null
    /**
     * Maps each registered message to its UI listener; every callback looks up the listener of the
     * message concerned and skips the call when there is none.
     */
    private var mAudioMessages: HashMap<MessageEntry, OnUiActionListener>? = null
    private var mRosterRepository: RosterRepository? = null
    private var mProximitySensor: Sensor? = null
    private var mSensorManager: SensorManager? = null
    /**
     * Playback position, in ms, from which the last proximity rewind was measured; null until the
     * first rewind and reset by every seek, start and pause.
     */
    private var rewindBounceProtection: Long? = null

    var currentMessage: MessageEntry? = null
        private set
    var isInForeground: Boolean = false
        private set

    /**
     * Runs on the main looper so Timer ticks from a background thread can call UI listeners.
     */
    @SuppressLint("HandlerLeak")
    private val handler = object : Handler(Looper.getMainLooper()) {

        internal var previousText: String? = null

        // Turns each tick into per-mille progress and a time label: at 15000 ms of 60000 ms this
        // gives 0.25 * 1000 = 250. At position 0 the label shows the full duration instead of
        // 0:00. Ticks arriving before the duration is known are dropped.
        override fun dispatchMessage(msg: Message) {
            super.dispatchMessage(msg)

            if (isRun && mMediaPlayerAdapter != null) {
                val currentPosition = mMediaPlayerAdapter!!.currentPosition
                val duration = mMediaPlayerAdapter!!.duration
                if (duration == null) return
                val actualDuration: Long = duration
                var progressLong = currentPosition.toFloat() / actualDuration
                val percentage = (progressLong * 1000).toInt()
                val time: String = DateUtils.formatTime(if (currentPosition == 0) actualDuration.toInt() else currentPosition)
                if (time != previousText) {
                    previousText = time
                }

                if (mAudioMessages != null) {
                    val onAudioMessageProgressListener = mAudioMessages!![currentMessage]
                    if (onAudioMessageProgressListener != null) {
                        onAudioMessageProgressListener.playbackProgressChanged(percentage, previousText)
                    }
                }
            }
        }
    }

    override fun onCreate() {
        super.onCreate()
        // The map must exist before any other method runs; most of them dereference it with !!.
        mAudioMessages = HashMap()
        mAudioManager = getSystemService(Context.AUDIO_SERVICE) as AudioManager
        mSensorManager = getSystemService(Context.SENSOR_SERVICE) as SensorManager
        mNotificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // The listener is registered at creation, so sensor events arrive even when nothing is
        // playing; onSensorChanged filters them.
        mProximitySensor = mSensorManager!!.getDefaultSensor(Sensor.TYPE_PROXIMITY)
        mSensorManager?.registerListener(this, mProximitySensor, SensorManager.SENSOR_DELAY_NORMAL)

        val listener: PlaybackInfoListener = object : PlaybackInfoListener() {

            override fun onPlaybackStateChange(state: PlaybackStateCompat) {
            }

            // Natural end of a message resets its UI and drops the foreground notification.
            override fun onPlaybackCompleted() {
                resetCurrentMessageState()
            }

            override fun onPlaybackPaused() {
                if (mAudioMessages != null) {
                    val onAudioMessageProgressListener = mAudioMessages!![currentMessage]
                    if (onAudioMessageProgressListener != null) {
                        onAudioMessageProgressListener.playbackStatus(false)
                    }
                }
                // The notification is rebuilt on pause so its button shows the play icon and its
                // progress stays frozen.
                mNotificationManager!!.notify(AUDIO_MESSAGE_NOTIFICATION_ID, buildNotification())
                stopTimer()
            }
        }

        mMediaPlayerAdapter = MediaPlayerAdapter(applicationContext, listener)

        registerPlaybackReceiver()

        // From Android O onward a channel is required; it is created with low importance only when
        // it does not exist yet. Older versions take the priority from the builder instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            var notificationChannel: NotificationChannel? = mNotificationManager!!.getNotificationChannel(AUDIO_MESSAGE_NOTIFICATION_CHANNEL_ID)
            if (notificationChannel == null) {
                notificationChannel = NotificationUtils.initChannel(mNotificationManager!!,
                        AUDIO_MESSAGE_NOTIFICATION_CHANNEL_ID,
                        getString(R.string.audio_service_playing_from),
                        NotificationManager.IMPORTANCE_LOW, "", false,
                        false, false, LongArray(0))
            }
            mNotificationBuilder = NotificationCompat.Builder(this, notificationChannel!!.id)
        } else {
            mNotificationBuilder = NotificationCompat.Builder(this, AUDIO_MESSAGE_NOTIFICATION_CHANNEL_ID)
            mNotificationBuilder!!.setPriority(NotificationCompat.PRIORITY_LOW)
        }
    }

    /**
     * Must be called after binding and before playback or download calls, since startPlaying,
     * forceDownload and removeFromForeground dereference the repository, download service and
     * owner with !!.
     */
    fun initDownloadService(rosterRepository: RosterRepository, downloadService: DownloadService, owner: LifecycleOwner) {
        mDownloadService = downloadService
        mLifecycleOwner = owner
        mRosterRepository = rosterRepository
        observerDownloads()
        // Adding this service as an observer of the owner makes onOwnerDestroyed run when the
        // owner is destroyed.
        owner.getLifecycle().addObserver(this)
    }

    /**
     * Used by the avatar callbacks to discard a result that arrives after playback has moved on to
     * another sender.
     */
    private fun isCurrentSender(jid: String): Boolean {
        return currentMessage != null && currentMessage!!.senderJid == jid
    }

    /**
     * Registers or replaces the listener for a message. Removing the key before putting it also
     * refreshes the stored key object. A failed download is retried at once. A finished one is
     * reported ready right away. Any other state waits for the download observer to report
     * progress.
     */
    fun initWithMessage(entry: MessageEntry, listener: OnUiActionListener) {
        if (mAudioMessages != null && mAudioMessages!!.containsKey(entry)) {
            if (mAudioMessages != null) mAudioMessages!!.remove(entry)
        }

        if (mAudioMessages != null) mAudioMessages!!.put(entry, listener)

        if (entry.downloadStatus != null && entry.downloadStatus!!.isError) {
            forceDownload(entry)
            return
        }

        if (entry.downloadStatus != null && entry.downloadStatus!!.isFinished) {
            listener.readyForPlayback(true)
            return
        }
    }

    fun forceDownload(entry: MessageEntry) {
        mDownloadService!!.forceMessageDownload(entry)
    }

    fun cancelDownload(entry: MessageEntry) {
        mDownloadService!!.cancelLoading(entry)
    }

    /**
     * The progress is on the same 0..1000 scale as the Handler output; seeks for any message other
     * than the current one are ignored.
     */
    fun onManualProgressChanged(progress: Int, entry: MessageEntry) {
        if (entry == currentMessage) {
            rewindBounceProtection = null
            mMediaPlayerAdapter!!.seekTo(calculatePlayPosition(progress))
        }
    }

    /**
     * The notification is posted and then passed to startForeground under the same id, so later
     * notify calls update the same foreground notification.
     */
    private fun moveToForeground() {
        val notification = buildNotification()
        mNotificationManager!!.notify(AUDIO_MESSAGE_NOTIFICATION_ID, notification)
        startForeground(AUDIO_MESSAGE_NOTIFICATION_ID, notification)
        isInForeground = true
    }

    /**
     * Requires a current message, whose userName meta info is shown. The button icon reflects
     * whether the adapter is playing at build time, the bar uses the 0..100 scale of
     * calculatePercentage, and the secondary text shows the current position.
     */
    private fun buildNotification(): Notification {
        val notificationLayout = RemoteViews(packageName, R.layout.view_audio_playback_notification)
        notificationLayout.setImageViewResource(R.id.btn_play, if (mMediaPlayerAdapter!!.isPlaying)
            R.drawable.play_to_pause
        else
            R.drawable.pause_to_play)
        notificationLayout.setProgressBar(R.id.pb_progress, 100, calculatePercentage(), false)

        val str = "%s %s".format(getString(R.string.audio_service_playing_from),
                currentMessage!!.uiMetaInfo["userName"])
        notificationLayout.setTextViewText(R.id.tv_primaryText, str)

        val rewindIntent = Intent().setAction(KEY_INTENT_PAUSE)
        notificationLayout.setOnClickPendingIntent(R.id.btn_play, buildIntent(rewindIntent))
        notificationLayout.setTextViewText(R.id.tv_secondaryText, DateUtils.formatTime(mMediaPlayerAdapter!!.currentPosition))

        // A recycled bitmap cannot be sent to RemoteViews, so the avatar is set only while it is
        // still valid.
        if (mCurrentMessageAvatar != null && !mCurrentMessageAvatar!!.isRecycled) {
            notificationLayout.setImageViewBitmap(R.id.iv_avatar, mCurrentMessageAvatar)
            // Placeholder avatars have the sender's two initials drawn over them; real photos hide
            // that text.
            if (mCurrentAvatarPlaceholder) {
                notificationLayout.setViewVisibility(R.id.tv_initials, View.VISIBLE)
                notificationLayout.setTextViewText(R.id.tv_initials,
                        ImageUtils.nameToTwoLetters(currentMessage!!.uiMetaInfo["userName"] as String?))
            } else {
                notificationLayout.setViewVisibility(R.id.tv_initials, View.GONE)
            }
        }

        // setOnlyAlertOnce keeps the once-per-second updates silent, and setOngoing stops the user
        // from swiping the notification away during playback.
        mNotificationBuilder!!
                .setSmallIcon(R.drawable.notification_icon)
                .setStyle(NotificationCompat.DecoratedCustomViewStyle())
                .setCustomContentView(notificationLayout)
                .setCustomBigContentView(notificationLayout)
                .setOnlyAlertOnce(true)
                .setOngoing(true)

        return mNotificationBuilder!!.build()
    }

    /**
     * Shows a circular default avatar derived from the jid at once, then swaps in the remote
     * picture if Glide loads it. The new bitmap only appears the next time the notification is
     * rebuilt.
     */
    private fun fetchUserAvatar(entry: RosterAvatarEntry?, jid: String, userName: String) {
        mCurrentAvatarPlaceholder = true
        mCurrentMessageAvatar = ImageUtils.getCircleBitmap(ImageUtils.jidToDefaultAvatar(this, jid))
        if (entry != null && entry.url != null && !TextUtils.isEmpty(entry.url)) {
            Glide.with(this).asBitmap()
                    .apply(RequestOptions.circleCropTransform())
                    .load(entry.url)
                    .into(object : SimpleTarget<Bitmap>() {
                        override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
                            if (!isCurrentSender(jid)) return
                            mCurrentAvatarPlaceholder = false
                            mCurrentMessageAvatar = resource
                        }

                        override fun onLoadFailed(drawable: Drawable?) {
                            if (!isCurrentSender(jid)) return
                            mCurrentAvatarPlaceholder = true
                            mCurrentMessageAvatar = ImageUtils.getCircleBitmap(ImageUtils.jidToDefaultAvatar(this@AudioMessagePlaybackService, jid))
                        }
                    })
        }
    }

    /**
     * All notification buttons share one request code, and FLAG_UPDATE_CURRENT makes a repeated
     * build reuse the same PendingIntent.
     */
    private fun buildIntent(intentParam: Intent): PendingIntent {
        return PendingIntent.getBroadcast(this, BROADCAST_CODE, intentParam, PendingIntent.FLAG_UPDATE_CURRENT)
    }

    /**
     * Dynamically registered, so only broadcasts with the pause action reach PlaybackReceiver
     * while the service is alive; release unregisters it.
     */
    private fun registerPlaybackReceiver() {
        mReceiver = PlaybackReceiver()
        val filter = IntentFilter()
        filter.addAction(KEY_INTENT_PAUSE)
        registerReceiver(mReceiver, filter)
    }

    private fun unregisterPlaybackReceiver() {
        unregisterReceiver(mReceiver)
        mReceiver = null
    }

    /**
     * Maps 0..1000 progress to milliseconds: with a 60000 ms duration, progress 250 gives 60000 /
     * 1000 * 250 = 15000 ms. Throws if the duration is still unknown.
     */
    private fun calculatePlayPosition(progress: Int): Int {
        val duration = mMediaPlayerAdapter!!.duration!!.toFloat()
        return (duration / 1000f * progress).toInt()
    }

    /**
     * Returns the position as 0..100 for the notification bar, e.g. 15000 ms of 60000 ms gives
     * 15000 / 600 = 25. Returns 0 without an adapter or a known duration.
     */
    private fun calculatePercentage(): Int {
        return if (mMediaPlayerAdapter == null) 0 else {
            val duration = mMediaPlayerAdapter!!.duration ?: return 0
            val position = mMediaPlayerAdapter!!.currentPosition
            return (position / (duration.toFloat() / 100f)).toInt()
        }
    }

    /**
     * Switching messages first tells the previous listener it stopped and clears the old avatar.
     * Restarting the same message refetches the avatar only if a completion reset cleared it. A
     * position of 0 or -1 means play from wherever the adapter is, with no seek. The message must
     * be non-null and have a userName in its meta info.
     */
    fun startPlaying(message: MessageEntry?, position: Int) {
        if (currentMessage != message) {
            if (mAudioMessages != null) {
                val listener = mAudioMessages!![currentMessage]
                if (listener != null) {
                    listener.playbackStatus(false)
                }
            }
            stopTimer()
            mCurrentAvatarPlaceholder = false
            mCurrentMessageAvatar = null
            currentMessage = message
            fetchUserAvatar(mRosterRepository!!.getAvatarWithCache(message!!.senderJid),
                    message.senderJid, message.uiMetaInfo["userName"] as String)
        } else if (mCurrentMessageAvatar == null) {
            fetchUserAvatar(mRosterRepository!!.getAvatarWithCache(message!!.senderJid),
                    message.senderJid, message.uiMetaInfo["userName"] as String)
        }
        rewindBounceProtection = null
        if (position > 0) {
            mMediaPlayerAdapter!!.seekTo(calculatePlayPosition(position))
        }
        // The media URI comes from the message's local mediaFilePath, so this only works after the
        // download has finished.
        mMediaPlayerAdapter!!.playFromMedia(mediaMetadataFromMessage(message!!))
        if (mAudioMessages != null) {
            val listener = mAudioMessages!![message]
            if (listener != null) {
                listener.playbackStatus(true)
            }
        }
        // The notification is updated in place when the service is already in the foreground; the
        // first start promotes the service.
        startTimer()
        if (isInForeground) {
            mNotificationManager!!.notify(AUDIO_MESSAGE_NOTIFICATION_ID, buildNotification())
        } else {
            moveToForeground()
        }
    }

    private fun mediaMetadataFromMessage(entry: MessageEntry): MediaMetadataCompat {
        return MediaMetadataCompat.Builder().putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, entry.stanzaId)
                .putString(MediaMetadataCompat.METADATA_KEY_MEDIA_URI, entry.metaInfo["mediaFilePath"] as String?).build()
    }

    /**
     * Pausing here, rather than waiting for onPlaybackPaused, updates the listener and the
     * notification straight away.
     */
    private fun pausePlayback(entry: MessageEntry?) {
        rewindBounceProtection = null
        mMediaPlayerAdapter!!.pause()
        if (mAudioMessages != null) {
            val listener = mAudioMessages!![entry]
            if (listener != null) {
                listener.playbackStatus(false)
            }
        }
        mNotificationManager!!.notify(AUDIO_MESSAGE_NOTIFICATION_ID, buildNotification())
        stopTimer()
    }

    /**
     * Schedules UI ticks about every 37 ms starting at once, plus a countdown lasting the full
     * media duration that refreshes the notification each second. The duration must be known
     * before this is called.
     */
    private fun startTimer() {
        if (isRun) {
            return
        }
        isRun = true
        timer = Timer()
        timer!!.schedule(object : TimerTask() {
            override fun run() {
                if (isRun) handler.sendEmptyMessage(0)
            }
        }, 0, 37)

        mCountDownTimer = object : CountDownTimer(mMediaPlayerAdapter!!.duration!!, TimeUnit.SECONDS.toMillis(1)) {
            override fun onTick(millisUntilFinished: Long) {
                if (isInForeground) {
                    mNotificationManager!!.notify(AUDIO_MESSAGE_NOTIFICATION_ID, buildNotification())
                }
            }

            override fun onFinish() {

            }
        }
        mCountDownTimer!!.start()
    }

    /**
     * Cancels both timers; safe to call repeatedly because each is nulled after cancelling.
     */
    private fun stopTimer() {
        if (timer != null) {
            isRun = false
            timer!!.cancel()
            timer = null
        }
        if (mCountDownTimer != null) {
            mCountDownTimer!!.cancel()
            mCountDownTimer = null
        }
    }

    /**
     * Subscribes only once; a live subscription is kept across calls. Each status is forwarded to
     * the listener of its message, and a finished download also marks that message ready.
     */
    private fun observerDownloads() {
        if (mDownloadStatusSubscription != null && !mDownloadStatusSubscription!!.isUnsubscribed) {
            return
        }
        mDownloadStatusSubscription = mDownloadService!!.downloadStatusSubscription.subscribe(object : Observer<MediaDownloadStatus> {
            override fun onCompleted() {}
            override fun onError(e: Throwable) {
                Log.e(TAG, e.message, e)
            }

            override fun onNext(mediaDownloadStatus: MediaDownloadStatus) {
                if (mediaDownloadStatus.messageEntry == null) {
                    return
                }
                if (mAudioMessages!![mediaDownloadStatus.messageEntry] != null) {
                    mAudioMessages!![mediaDownloadStatus.messageEntry]!!.downloadProgressChanged(mediaDownloadStatus)
                    if (mediaDownloadStatus.isFinished) {
                        mAudioMessages!![mediaDownloadStatus.messageEntry]!!.readyForPlayback(true)
                    }
                }
            }
        })
    }

    /**
     * When the owner goes away during playback the service keeps running; removeFromForeground
     * stops it after the message ends.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    private fun onOwnerDestroyed() {
        if (mMediaPlayerAdapter != null && !mMediaPlayerAdapter!!.isPlaying) {
            stopSelf()
        }
    }

    /**
     * One try block covers every step, so a failure in an early step logs and skips the later
     * ones. Only placeholder bitmaps are recycled because this service created them itself.
     */
    private fun release() {
        try {
            unregisterPlaybackReceiver()
            releaseDownloads()
            stopTimer()
            mMediaPlayerAdapter!!.destroy()
            mMediaPlayerAdapter = null
            mSensorManager!!.unregisterListener(this)
            if (mCurrentMessageAvatar != null && mCurrentAvatarPlaceholder) mCurrentMessageAvatar!!.recycle()
            mCurrentAvatarPlaceholder = false
            mCurrentMessageAvatar = null
        } catch (e: Exception) {
            Log.e(TAG, e.message, e)
        }

    }

    /**
     * Cancels loading for every registered message before dropping the status subscription.
     */
    private fun releaseDownloads() {
        for (messageEntry in mAudioMessages!!.keys) {
            mDownloadService!!.cancelLoading(messageEntry)
        }
        if (mDownloadStatusSubscription != null) {
            mDownloadStatusSubscription!!.unsubscribe()
            mDownloadStatusSubscription = null
        }

    }

    /**
     * Resets the listener to progress 0 with the full length taken from the payload in seconds,
     * e.g. 12.5 s becomes 12500 ms, then leaves the foreground. Clearing the avatar makes the next
     * start of this message fetch it again.
     */
    private fun resetCurrentMessageState() {
        if (mAudioMessages!![currentMessage] != null) {
            if (mAudioMessages != null) {
                val listener = mAudioMessages!![currentMessage]
                if (listener != null) {
                    val audioPayload = currentMessage!!.orParseMessagePayload as AudioPayload
                    listener.playbackProgressChanged(0, DateUtils.formatTime((audioPayload.duration.toDouble() * 1000).toInt()))
                }
            }
            if (mAudioMessages != null) {
                val listener = mAudioMessages!![currentMessage]
                if (listener != null) {
                    listener.playbackStatus(false)
                }
            }
            stopTimer()
            removeFromForeground()
            mCurrentMessageAvatar = null
            mCurrentAvatarPlaceholder = false
        }
    }

    // Rewinds playback a little on proximity changes while playing through the speaker
    private fun adjustSensorChange(near: Boolean) {
        // Rewinds only during speaker playback; Bluetooth SCO and wired headsets skip it.
        if (!mMediaPlayerAdapter!!.isPlaying) return
        if (mAudioManager!!.isBluetoothScoOn) return
        if (mAudioManager!!.isWiredHeadsetOn) return
        var position = mMediaPlayerAdapter!!.currentPosition
        // Successive sensor events within the rewound span start from the stored position, so they
        // do not rewind again and again. For example, at 10000 ms the first event seeks to 8000.
        // Another event at 8100 again seeks to 8000, while one at 10500 moves the anchor and seeks
        // to 8500.
        if (rewindBounceProtection != null) {
            if (position.toLong() < rewindBounceProtection!!) {
                position = rewindBounceProtection!!.toInt()
            } else {
                rewindBounceProtection = if (mMediaPlayerAdapter == null) null else mMediaPlayerAdapter!!.currentPosition.toLong()
            }
        } else {
            rewindBounceProtection = if (mMediaPlayerAdapter == null) null else mMediaPlayerAdapter!!.currentPosition.toLong()
        }
        // Positions up to the 2000 ms rewind value seek to 1 ms instead of going negative.
        position = if (position > REWIND_VALUE) position - REWIND_VALUE.toInt() else 1
        mMediaPlayerAdapter!!.seekTo(position)
    }

    /**
     * Also stops the service once the lifecycle owner is destroyed, because nothing is left to
     * bind to it.
     */
    private fun removeFromForeground() {
        stopForeground(true)
        mNotificationManager!!.cancel(AUDIO_MESSAGE_NOTIFICATION_ID)
        isInForeground = false
        if (mLifecycleOwner!!.getLifecycle().getCurrentState() === Lifecycle.State.DESTROYED) {
            stopSelf()
        }
    }

    /**
     * Frees the player, receiver, sensor and downloads, then detaches from the owner so its later
     * events no longer reach this service.
     */
    override fun onDestroy() {
        super.onDestroy()
        release()
        mAudioMessages!!.clear()
        mLifecycleOwner?.getLifecycle()?.removeObserver(this)
        mLifecycleOwner = null
    }

    override fun onBind(intent: Intent): IBinder? {
        return mBinder
    }

    /**
     * A reading below the sensor's maximum range counts as near; readings while paused are
     * ignored.
     */
    override fun onSensorChanged(event: SensorEvent) {
        if (mMediaPlayerAdapter!!.isPlaying) {
            val distance = event.values[0]
            adjustSensorChange(distance < mProximitySensor!!.maximumRange)
        }
    }

    override fun onAccuracyChanged(sensor: Sensor, accuracy: Int) {

    }

    /**
     * Pauses only when this exact message is the one playing; in every other case it starts or
     * resumes without seeking.
     */
    fun togglePlay(messageEntry: MessageEntry) {
        if (currentMessage != null && currentMessage == messageEntry) {
            if (mMediaPlayerAdapter!!.isPlaying) {
                pausePlayback(messageEntry)
            } else {
                startPlaying(messageEntry, -1)
            }
        } else {
            startPlaying(messageEntry, -1)
        }
    }

    /**
     * Implemented by the UI of each registered message; progress values use the 0..1000 scale and
     * time is a formatted label.
     */
    interface OnUiActionListener {

        fun playbackProgressChanged(progress: Int, time: String?)

        fun playbackStatus(playing: Boolean)

        fun downloadProgressChanged(mediaDownloadStatus: MediaDownloadStatus)

        fun readyForPlayback(available: Boolean)

        fun onBufferingUpdate(percent: Int)
    }

    /**
     * Handles the notification's play/pause button for whichever message is current.
     */
    private inner class PlaybackReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (intent.action == KEY_INTENT_PAUSE) {
                if (mMediaPlayerAdapter!!.isPlaying) {
                    pausePlayback(currentMessage)
                } else {
                    startPlaying(currentMessage, -1)
                }
            }
        }
    }

    inner class Binder : android.os.Binder() {
        val service: AudioMessagePlaybackService
            get() = this@AudioMessagePlaybackService
    }

    /**
     * REWIND_VALUE is in milliseconds; the notification id and broadcast code are reused by every
     * notify call and PendingIntent so each replaces the last.
     */
    companion object {

        private val TAG = AudioMessagePlaybackService::class.java.simpleName
        private val AUDIO_MESSAGE_NOTIFICATION_CHANNEL_ID = "vega_channel_id"
        private val KEY_INTENT_PAUSE = "INTENT_PAUSE"
        private val AUDIO_MESSAGE_NOTIFICATION_ID = 123
        private val BROADCAST_CODE = 456
        private val REWIND_VALUE = TimeUnit.SECONDS.toMillis(2)
    }

}
