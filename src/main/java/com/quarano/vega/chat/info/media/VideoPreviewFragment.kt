/*
 * Plays a single stored video message and mirrors its chat name and send time into the host
 * activity's action bar. onCreateView reads the message from the arguments, builds an ExoPlayer
 * with adaptive track selection, and prepares it with an extractor source for the message's local
 * URI without starting playback. Showing or hiding the player's controls also shows or hides the
 * action bar. Title and subtitle are bound only when the page is both resumed and visible to the
 * user; setUserVisibleHint and onResume both check this because either can happen last.
 */
package com.quarano.vega.chat.info.media

import android.annotation.SuppressLint
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.app.AppCompatActivity
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.quarano.vega.R
import com.quarano.vega.chat.ChatActivityUtils
import com.quarano.vega.db.model.MessageEntry
import com.quarano.vega.messenger.payloads.ImagePayload
import com.quarano.vega.utils.DateUtils
import com.google.android.exoplayer2.ExoPlayerFactory
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory
import com.google.android.exoplayer2.source.ExtractorMediaSource
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector
import com.google.android.exoplayer2.ui.SimpleExoPlayerView
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory
import com.google.android.exoplayer2.util.Util

/**
 * Shows one video message. The player is built in onCreateView, paused on pause and stop, and
 * released only in onDestroy.
 */
class VideoPreviewFragment: Fragment() {

    /**
     * Read from the arguments in onCreateView and null until then; it supplies the video URI, the
     * share action and the subtitle timestamp.
     */
    private var messageEntry : MessageEntry? = null
    var rootView: View? = null
    /**
     * Kept so that a listener set before the view exists can be attached when onCreateView runs.
     */
    var fullScreenClickListener: View.OnClickListener? = null

    private var playerContainer: SimpleExoPlayerView? = null
    private var player: SimpleExoPlayer? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {

        messageEntry = arguments?.getSerializable(ARG_MESSAGE) as MessageEntry?
        rootView = inflater.inflate(R.layout.fragment_media_video_preview, container, false)
        // Makes the root take taps so the full-screen listener attached below can fire.
        rootView?.isClickable = true
        fullScreenClickListener?.let { rootView?.setOnClickListener(it) }
        // Needed for onCreateOptionsMenu to be called, which adds the share item.
        setHasOptionsMenu(true)

        playerContainer = rootView?.findViewById<View>(R.id.playerView) as SimpleExoPlayerView
        val bandwidthMeter = DefaultBandwidthMeter()
        val videoTrackSelectionFactory = AdaptiveTrackSelection.Factory(bandwidthMeter)
        val trackSelector = DefaultTrackSelector(videoTrackSelectionFactory)
        // Releases any player left from an earlier view creation before replacing it, so
        // recreating the view does not leave two instances alive.
        player?.release()
        player = ExoPlayerFactory.newSimpleInstance(context, trackSelector)
        playerContainer?.player = player



        val userAgent = Util.getUserAgent(context, getString(R.string.app_name))
        val dataSourceFactory = DefaultDataSourceFactory(context,
                userAgent, bandwidthMeter)
        val extractorsFactory = DefaultExtractorsFactory()
        // Resolves the message's locally stored video file; onOptionsItemSelected repeats the same
        // lookup for sharing.
        val videoUri = ImagePayload.extractInternalUri(messageEntry, activity)
        // The two trailing nulls leave out the event handler and the listener, so load errors are
        // not reported to this fragment.
        val videoSource = ExtractorMediaSource(videoUri,
                dataSourceFactory, extractorsFactory, null, null)

        player?.prepare(videoSource)
        // Prepared but paused, so the video loads without autoplay and the user starts it from the
        // controls.
        player?.playWhenReady = false
        // Ties the action bar to the playback controls: the bar is shown while the controller is
        // visible and hidden for any other visibility.
        playerContainer?.setControllerVisibilityListener {
            if (it == View.VISIBLE) {
                show()
            } else {
                hide()
            }
        }


        return rootView
    }

    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        // Binds only once the fragment is resumed; if the hint arrives earlier, onResume does the
        // binding instead.
        if (isVisibleToUser && isResumed) {
            bindParentData()
        }
    }

    /**
     * Writes the chat name from the arguments into the action bar's custom title view and the
     * formatted message timestamp into its subtitle. The host must be an AppCompatActivity whose
     * action bar has a custom view containing both ids.
     */
    private fun bindParentData() {
        (activity as AppCompatActivity).supportActionBar?.customView
                ?.findViewById<TextView>(R.id.title)
                ?.apply {
                    text = arguments?.getString(ARG_CHAT_NAME)
                }

        (activity as AppCompatActivity).supportActionBar?.customView
                ?.findViewById<TextView>(R.id.subtitle)!!
                .apply {
                    text = DateUtils.formatDateTimeValue(this@VideoPreviewFragment.context, messageEntry?.timestamp)
                }
    }

    override fun onResume() {
        super.onResume()
        if (userVisibleHint) {
            bindParentData()
        }
    }

    private fun hide() {
        (activity as AppCompatActivity).supportActionBar?.apply {
            hide()
        }
    }

    @SuppressLint("InlinedApi")
    private fun show() {
        // Show the action bar
        (activity as AppCompatActivity).supportActionBar?.apply {
            show()
        }
    }

    override fun onCreateOptionsMenu(menu: Menu?, inflater: MenuInflater?) {
        inflater!!.inflate(R.menu.menu_media_preview, menu);

    }

    /**
     * Share resolves the video URI again and passes it to the chat helper, then consumes the
     * event. Other items fall through to the default handling.
     */
    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        return when (item!!.itemId) {
            R.id.share -> {
                val videoUri = ImagePayload.extractInternalUri(messageEntry, activity)
                ChatActivityUtils.shareVideo(context, videoUri)
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onPause() {
        super.onPause()
        // Pauses playback when the page leaves the foreground. The player instance is kept until
        // onDestroy.
        player?.playWhenReady = false
    }

    override fun onStop() {
        super.onStop()
        player?.playWhenReady = false
    }

    /**
     * Stops and releases the player built in onCreateView, which ends playback for good.
     */
    override fun onDestroy() {
        super.onDestroy()
        player?.stop()
        player?.release()
    }

    /**
     * Works before or after the view exists: the field covers the first case and the direct call
     * covers the second.
     */
    fun setOnClickListener(fullScreenClickListener: View.OnClickListener) {
        this.fullScreenClickListener = fullScreenClickListener
        rootView?.setOnClickListener(fullScreenClickListener)
    }

    companion object {

        private const val ARG_MESSAGE = "message"
        private const val ARG_CHAT_NAME = "chat_name"

        /**
         * Puts the message as a Serializable and the chat name as a string into the arguments
         * bundle. onCreateView and bindParentData read these values back.
         */
        fun newInstance(message: MessageEntry, name: String): VideoPreviewFragment {
            return VideoPreviewFragment().apply {
                arguments = Bundle().apply {
                    putSerializable(ARG_MESSAGE, message)
                    putString(ARG_CHAT_NAME, name)
                }
            }
        }
    }
}
