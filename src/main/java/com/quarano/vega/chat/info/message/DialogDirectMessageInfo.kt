/*
 * Fills the direct-message info dialog with delivery and read details derived from the message's
 * delivery status. After the base class returns the root view, the sent row is set to one of three
 * states by comparing the status weight against DELIVERED and SENT. The read row is shown, with
 * its time, only at SENDER_READ weight or above. The delivered and read times come from the
 * extended status, so when that status is null those rows fall back.
 */
package com.quarano.vega.chat.info.message

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.quarano.vega.R
import com.quarano.vega.db.model.MessageDeliveryStatusEnum
import com.quarano.vega.utils.DateUtils

class DialogDirectMessageInfo : DialogMessageInfo() {

    private var mSentTimestamp: TextView? = null
    private var mReadTimestamp: TextView? = null
    private var mSentInfoPanel: ViewGroup? = null
    private var mReadInfoPanel: ViewGroup? = null
    private var mSentInfo: TextView? = null
    private var mSentIcon: ImageView? = null

    /**
     * Layout resource for the direct-message variant of the info dialog.
     */
    override fun getLayoutId(): Int {
        return R.layout.dialog_direct_message_info
    }

    override fun onCreateView(inflater: LayoutInflater,
                              container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        // Returns null early if the base class yields no view, so the lookups below always have a
        // root.
        val rootView = super.onCreateView(inflater, container, savedInstanceState) ?: return null
        val context = rootView?.context

        mSentInfoPanel = rootView?.findViewById(R.id.sent_info_panel)
        mReadInfoPanel = rootView?.findViewById(R.id.read_info_panel)
        mReadTimestamp = rootView?.findViewById(R.id.read_timestamp)
        mSentTimestamp = rootView?.findViewById(R.id.sent_timestamp)
        mSentInfo = rootView?.findViewById(R.id.sent_label)
        mSentIcon = rootView?.findViewById(R.id.sent_icon)
        setMMessagePreview(rootView?.findViewById(R.id.message_preview))


        // Weights order the statuses, so any status at or past DELIVERED qualifies, but without an
        // extended status no delivered time is known and the code drops to the sent branch.
        // Example: a delivered message whose extended status is null shows the sent label and the
        // message's own timestamp.
        if (message!!.deliveryStatus.weight >= MessageDeliveryStatusEnum.DELIVERED.weight
                && messageExtendedStatus != null) {
            mSentTimestamp?.let {
                it.text = DateUtils.formatUIDateTime(context,
                        messageExtendedStatus!!.deliveredOn)
            }
            mSentInfo?.setText(R.string.delivered)
            mSentIcon?.setImageResource(R.drawable.mark_message_gray_delivered)
        } else {
            if (message!!.deliveryStatus.weight >= MessageDeliveryStatusEnum.SENT.weight) {
                mSentTimestamp?.let {
                    it.text = DateUtils.formatUIDateTime(context, message!!.timestamp)
                }
                mSentInfo?.setText(R.string.sent)
                mSentIcon?.setImageResource(R.drawable.mark_message_gray_sent)
            } else {
                // Below SENT weight there is no time to show, so a dash is displayed.
                mSentTimestamp!!.text = "-"
                mSentInfo?.setText(R.string.sendPending)
                mSentIcon?.setImageResource(R.drawable.mark_message_grey_not_sent)
            }
        }

        // The read time also needs the extended status; without it the whole read panel is hidden
        // instead of being left blank.
        if (message!!.deliveryStatus.weight >= MessageDeliveryStatusEnum.SENDER_READ.weight
                && messageExtendedStatus != null) {
            mReadTimestamp?.let {
                it.text = DateUtils.formatUIDateTime(context, messageExtendedStatus!!.readOn)
            }
            mReadInfoPanel?.visibility = View.VISIBLE
        } else {
            mReadInfoPanel?.visibility = View.GONE
        }

        return rootView
    }
}
