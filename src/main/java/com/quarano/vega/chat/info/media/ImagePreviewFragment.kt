/*
 * Shows one chat image message as a zoomable picture with a share action in the menu. newInstance
 * puts the message and chat name into the fragment arguments, and onCreateView reads the message
 * back. onCreateView also sends root clicks and PhotoView taps to one shared full-screen listener
 * and loads the image with Glide. The action bar title and subtitle are filled by bindParentData
 * once the fragment is both resumed and visible to the user, whichever of the two happens last.
 */
package com.quarano.vega.chat.info.media

import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.app.AppCompatActivity
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.quarano.vega.R
import com.quarano.vega.chat.ChatActivityUtils
import com.quarano.vega.db.model.MessageEntry
import com.quarano.vega.messenger.payloads.ImagePayload
import com.quarano.vega.utils.DateUtils
import com.quarano.vega.utils.logging.Log
import com.bumptech.glide.Glide

import uk.co.senab.photoview.PhotoView
import uk.co.senab.photoview.PhotoViewAttacher

/**
 * Message bound fragment for media preview feature
 */
class ImagePreviewFragment : Fragment() {
    var rootView: View? = null
    var imageView: PhotoView? = null

    private var messageEntry: MessageEntry? = null

    /**
     * Used by root view clicks and both PhotoView tap callbacks; it may be set before or after the
     * view exists.
     */
    var fullScreenClickListener: View.OnClickListener? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        messageEntry = arguments?.getSerializable(ARG_MESSAGE) as MessageEntry?

        rootView = inflater.inflate(R.layout.fragment_media_image_preview, container, false)
        rootView?.isClickable = true
        // This covers a listener set before the view was created; one set later reaches the root
        // view through setOnClickListener.
        fullScreenClickListener?.let {
            rootView?.setOnClickListener(it)
        }
        imageView = rootView?.findViewById(R.id.imageView)

        // Any exception from attaching or loading is logged and swallowed, so the view is still
        // returned and the options menu still enabled.
        try {
            imageView?.scaleType = ImageView.ScaleType.FIT_CENTER

            val photoViewAttacher = PhotoViewAttacher(imageView)
            photoViewAttacher.scaleType = ImageView.ScaleType.FIT_CENTER
            photoViewAttacher.setOnPhotoTapListener(object : PhotoViewAttacher.OnPhotoTapListener {
                override fun onPhotoTap(view: View, x: Float, y: Float) {
                    // The field is read at tap time, so a listener replaced later through
                    // setOnClickListener takes effect here without re-registering.
                    fullScreenClickListener?.onClick(view)
                }

                fun onOutsidePhotoTap() = Unit
            })
            // Taps outside the image bounds are forwarded to the same listener, so any tap on the
            // view toggles the same behaviour.
            photoViewAttacher.setOnViewTapListener(object : PhotoViewAttacher.OnViewTapListener {
                override fun onViewTap(view: View?, x: Float, y: Float) {
                    fullScreenClickListener?.onClick(view)
                }
            })

            Glide.with(this).load(ImagePayload.extractInternalUri(messageEntry, activity)).into(imageView!!)
        } catch (e: Exception) {
            Log.e(MediaPreviewActivity.TAG, e.message, e)
        }

        setHasOptionsMenu(true)
        return rootView
    }

    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        // Binding needs both conditions; onResume covers the case where visibility arrived first.
        if (isVisibleToUser && this.isResumed) {
            // Bind here only if the fragment is already resumed
            // Otherwise onResume binds the data
            bindParentData()
        }
    }

    private fun bindParentData() {
        // The title is set only if the action bar custom view contains a title view; otherwise it
        // is skipped.
        var text: TextView? = ((activity as AppCompatActivity).supportActionBar?.customView?.findViewById(R.id.title))
        if (text != null) {
            text.text = arguments?.getString(ARG_CHAT_NAME)
        }
        // The subtitle lookup is non-null asserted, so a missing subtitle view throws here; it
        // shows the message timestamp formatted by DateUtils.
        text = ((activity as AppCompatActivity).supportActionBar?.customView?.findViewById<TextView>(R.id.subtitle))!!
        text.text = DateUtils.formatDateTimeValue(context, messageEntry?.timestamp)
    }

    override fun onResume() {
        super.onResume()

        if (userVisibleHint) {
            bindParentData()
        }
    }

    override fun onCreateOptionsMenu(menu: Menu?, inflater: MenuInflater?) {
        inflater!!.inflate(R.menu.menu_media_preview, menu)
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        when (item!!.itemId) {
            // Shares the same URI that was loaded into the image view; the share item is consumed
            // by returning true, while other items go to the superclass.
            R.id.share -> ChatActivityUtils.sharePhoto(context, ImagePayload.extractInternalUri(messageEntry, activity))
            else -> return super.onOptionsItemSelected(item)
        }
        return true
    }

    fun setOnClickListener(fullScreenClickListener: View.OnClickListener) {
        this.fullScreenClickListener = fullScreenClickListener
        // If the view is not created yet, only the field is stored and onCreateView applies it
        // later.
        rootView?.let {
            it.setOnClickListener(fullScreenClickListener)
        }
    }

    companion object {
        // Fragment argument keys
        private const val ARG_MESSAGE = "message"
        private const val ARG_CHAT_NAME = "chat_name"

        /**
         * The message goes into the Bundle through putSerializable, and the chat name becomes the
         * action bar title in bindParentData.
         */
        fun newInstance(message: MessageEntry, name: String): ImagePreviewFragment {
            val fragment = ImagePreviewFragment()
            val args = Bundle()
            args.putSerializable(ARG_MESSAGE, message)
            args.putString(ARG_CHAT_NAME, name)
            fragment.arguments = args
            return fragment
        }
    }
}
