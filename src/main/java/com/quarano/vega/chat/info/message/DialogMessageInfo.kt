/*
 * Base dialog fragment for message details. It inflates the layout a subclass names through
 * getLayoutId and draws the message as a chat-history item inside a preview frame. When the
 * developerOptions preference is on, it also shows the sender, the ids and the delivery status.
 * Callers must set message and chatHistoryListAdapter before the dialog is shown, and may call
 * setupVegaService; the service is held only weakly. Subclasses fill their own views after calling
 * super.onCreateView.
 */
package com.quarano.vega.chat.info.message

import android.app.Dialog
import android.os.Bundle
import android.preference.PreferenceManager
import android.support.v4.app.DialogFragment
import android.support.v7.widget.Toolbar
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import com.quarano.vega.R
import com.quarano.vega.VegaService
import com.quarano.vega.chat.history.ChatHistoryListAdapter
import com.quarano.vega.db.model.MessageEntry
import com.quarano.vega.db.model.MessageExtendedStatus
import com.quarano.vega.utils.ImageUtils
import com.quarano.vega.utils.PhoneUtils
import org.jxmpp.util.XmppStringUtils
import java.lang.ref.WeakReference

abstract class DialogMessageInfo : DialogFragment() {

    private var mMessagePreview: FrameLayout? = null
    private var mSenderInfo: TextView? = null
    private var mMessageId: TextView? = null
    private var toolbar: Toolbar? = null

    var message: MessageEntry? = null

    private var mStatus: TextView? = null
    private var vegaServiceWeakReference: WeakReference<VegaService>? = null

    var messageExtendedStatus: MessageExtendedStatus? = null

    var chatHistoryListAdapter: ChatHistoryListAdapter? = null

    init {
        // Setting the style in init applies it before the fragment builds its dialog, because
        // DialogFragment reads the style when it creates the dialog.
        setStyle(DialogFragment.STYLE_NORMAL, R.style.DialogFragmentTheme)
    }

    fun setupVegaService(vegaService: VegaService) {
        vegaServiceWeakReference = WeakReference(vegaService)
    }

    protected abstract fun getLayoutId(): Int

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // A dialog that the system brings back (after a rotation) has no message or adapter: it
        // closes, and gives no view.
        if (message == null) {
            dismiss()
            return null
        }
        var layoutView: View?
        layoutView = inflater.inflate(getLayoutId(), container, false)
        setMMessagePreview(layoutView.findViewById(R.id.message_preview))
        mSenderInfo = layoutView?.findViewById(R.id.sender_info)
        mMessageId = layoutView?.findViewById(R.id.message_id)
        mStatus = layoutView?.findViewById(R.id.message_status)

        val context = layoutView.context

        val sPref = PreferenceManager.getDefaultSharedPreferences(context)

        toolbar = layoutView.findViewById<View>(R.id.toolbar) as Toolbar
        toolbar?.navigationIcon = context.resources.getDrawable(R.drawable.ic_arrow_back_white_24dp)

        toolbar?.setNavigationOnClickListener { dialog.dismiss() }

        // The preview uses the chat list's own view-holder creation and binding, so the message
        // looks as it does in the history. The view type picks which holder layout is built, and 0
        // is passed as the bind position.
        val itemViewType = chatHistoryListAdapter?.getItemViewType(message)

        val holder = chatHistoryListAdapter?.onCreateViewHolder(mMessagePreview as ViewGroup, itemViewType!!)
        chatHistoryListAdapter?.bindView(holder, itemViewType!!, message, 0)
        // The cast requires the holder's root view to already carry FrameLayout.LayoutParams. The
        // 24 dp top and bottom margins are converted to pixels for the screen density before the
        // params are set back.
        val params = holder?.itemView?.layoutParams as FrameLayout.LayoutParams
        params.setMargins(0, ImageUtils.convertDpToPixel(24f, context).toInt(),
                0, ImageUtils.convertDpToPixel(24f, context).toInt())
        holder?.itemView?.layoutParams = params
        mMessagePreview?.addView(holder?.itemView)

        // developerOptions defaults to false, so without that preference all three debug fields
        // are hidden.
        if (sPref.getBoolean("developerOptions", false)) {
            // Only the local part of the sender jid is shown, formatted as a phone number.
            mSenderInfo!!.text = getString(R.string.sender) + ": " + PhoneUtils.formatPhone(XmppStringUtils.parseLocalpart(message!!.senderJid), getContext())
            mSenderInfo!!.visibility = View.VISIBLE

            mMessageId!!.text = getString(R.string.messageId) + ": " + message!!.stanzaId + " DB ID: " + message?.id
            mMessageId!!.visibility = View.VISIBLE

            mStatus?.text = message?.deliveryStatus?.name
            mStatus?.visibility = View.VISIBLE
        } else {
            mSenderInfo!!.visibility = View.GONE
            mMessageId!!.visibility = View.GONE
            mStatus?.visibility = View.GONE
        }

        return layoutView
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        // window feature 11: swipe to dismiss
        dialog.requestWindowFeature(11)
        return dialog
    }

    protected fun getVegaServiceWeakReference(): WeakReference<VegaService>? {
        return vegaServiceWeakReference
    }

    protected fun setMMessagePreview(in_mMessagePreview: FrameLayout?) {
        mMessagePreview = in_mMessagePreview
    }
}
