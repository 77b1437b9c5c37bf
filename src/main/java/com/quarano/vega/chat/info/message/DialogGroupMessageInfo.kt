/*
 * Shows a group message's status per recipient in two lists, one for delivered and one for read,
 * on top of the base message-info dialog. The base onCreateView inflates the layout named by
 * getLayoutId and draws the message preview. This subclass then binds its extra views and fills
 * one adapter per list from messageExtendedStatus, which must be set before the view is created.
 * Nobody appears in both lists.
 */
package com.quarano.vega.chat.info.message

import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TextView
import com.quarano.vega.R
import com.quarano.vega.chat.settings.MessageMUCStatusListAdapter
import java.util.HashMap

class DialogGroupMessageInfo : DialogMessageInfo() {

    var mDeliveredMucPanel: RelativeLayout? = null
    var mReadMucPanel: RelativeLayout? = null
    var mDeliveredList: RecyclerView? = null
    var mReadList: RecyclerView? = null
    var mDeliveredMucTotals: TextView? = null
    var mReadMucTotals: TextView? = null

    private var deliveredAdapter: MessageMUCStatusListAdapter? = null
    private var readAdapter: MessageMUCStatusListAdapter? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // A null from the base means it has already dismissed the dialog for lack of a message, so
        // no lookups or status access run.
        var layoutView: View? = super.onCreateView(inflater, container, savedInstanceState) ?: return null

        mDeliveredMucPanel = layoutView?.findViewById(R.id.delivered_muc_panel)
        mReadMucPanel = layoutView?.findViewById(R.id.read_muc_panel)
        mDeliveredList = layoutView?.findViewById(R.id.delivered_list)
        mReadList = layoutView?.findViewById(R.id.read_list)
        mDeliveredMucTotals = layoutView?.findViewById(R.id.delivered_muc_totals)
        mReadMucTotals = layoutView?.findViewById(R.id.read_muc_totals)

        setMMessagePreview(layoutView?.findViewById(R.id.message_preview))

        val context = layoutView?.context

        // Each adapter gets the service from the weak reference, which is null if setupVegaService
        // was never called or the service has been collected.
        deliveredAdapter = MessageMUCStatusListAdapter(getVegaServiceWeakReference()?.get())
        var deliveredJids = HashMap<String, Long>()
        val messageExtendedStatusDetailedDeliveries = messageExtendedStatus!!.detailedDeliveries
        // Keeps only deliveries whose jid is absent from detailedReads: with deliveries from a, b
        // and c and a read by b, the delivered list shows a and c.
        for ((deliveredJid, deliveredTimestamp) in messageExtendedStatusDetailedDeliveries) {
            if (!messageExtendedStatus!!.detailedReads.containsKey(deliveredJid)) {
                deliveredJids[deliveredJid] = deliveredTimestamp
            }
        }
        deliveredAdapter?.setData(deliveredJids)
        mDeliveredList?.adapter = deliveredAdapter
        mDeliveredList?.layoutManager = LinearLayoutManager(context)
        // Remaining is totalJids minus one minus deliveredToCount: with totalJids 5 and
        // deliveredToCount 2, it shows 2.
        mDeliveredMucTotals?.text = context?.getString(R.string.remainig, messageExtendedStatus!!.totalJids - 1 - messageExtendedStatus!!.deliveredToCount)

        readAdapter = MessageMUCStatusListAdapter(getVegaServiceWeakReference()?.get())
        readAdapter?.setData(messageExtendedStatus!!.detailedReads)
        mReadList?.adapter = readAdapter
        mReadList?.layoutManager = LinearLayoutManager(context)
        mReadMucTotals?.text = context?.getString(R.string.remainig, messageExtendedStatus!!.totalJids - 1 - messageExtendedStatus!!.readByCount)

        return layoutView
    }

    override fun getLayoutId(): Int {
        return R.layout.dialog_group_message_info
    }
}
