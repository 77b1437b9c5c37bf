/*
 * Lists, in a swipe-dismissable dialog, the group chats that the messenger service reports for one
 * chat's jid, and opens a chat when a row is tapped. The caller hands in the service and that chat
 * through setupVegaService before the dialog is shown. onCreateView then builds the list once: it
 * asks for the occupant entries of the jid, resolves each one to a ChatEntry and loads the results
 * into the adapter. A tap builds a chat intent from that row's jid, and the context menu callback
 * handles nothing.
 */
package com.quarano.vega.chat.info

import android.app.Dialog
import android.os.Bundle
import android.preference.PreferenceManager
import android.support.v4.app.DialogFragment
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.Toolbar
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.Window

import com.quarano.vega.R
import com.quarano.vega.VegaService
import com.quarano.vega.adapter.ChatHistoryRecyclerViewAdapter
import com.quarano.vega.chat.ChatActivityUtils
import com.quarano.vega.db.model.ChatEntry
import com.quarano.vega.utils.logging.Log

import java.lang.ref.WeakReference

class DialogCommonGroupsList : DialogFragment(), ChatHistoryRecyclerViewAdapter.OnContextMenuListener, ChatHistoryRecyclerViewAdapter.OnItemClickListener {

    private var adapter: ChatHistoryRecyclerViewAdapter? = null
    var mRecyclerView: RecyclerView? = null
    /**
     * A weak reference does not stop the service from being collected, so every use goes through
     * get() and may see null.
     */
    private var vegaServiceWeakReference: WeakReference<VegaService>? = null
    /**
     * Being lateinit, reading it before setupVegaService throws, which is why onCreateView checks
     * isInitialized first.
     */
    private lateinit var mChatEntry: ChatEntry
    private var toolbar: Toolbar? = null

    init {
        // Set in init so the theme is in place before the framework builds the dialog in
        // onCreateDialog.
        setStyle(DialogFragment.STYLE_NORMAL, R.style.DialogFragmentTheme)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // A dialog that the system brings back (after a rotation) has no chat: it closes.
        if (!::mChatEntry.isInitialized) {
            dismiss()
            return null
        }
        val view = inflater.inflate(R.layout.activity_simple_chats_list, container, false)
        mRecyclerView = view.findViewById(R.id.list) as RecyclerView?
        val context = view.context
        PreferenceManager.getDefaultSharedPreferences(context)

        toolbar = view.findViewById(R.id.toolbar_bottom) as Toolbar

        if (toolbar != null) {
            toolbar!!.navigationIcon = context.resources.getDrawable(R.drawable.ic_arrow_back_white_24dp)
        }

        if (toolbar != null) {
            toolbar!!.setNavigationOnClickListener { dismiss() }
        }


        adapter = ChatHistoryRecyclerViewAdapter(this, this)
        // The !! assumes the inflated layout contains R.id.list.
        mRecyclerView!!.adapter = adapter
        mRecyclerView!!.layoutManager = LinearLayoutManager(activity)

        // This is null when the service is collected, has no messengerService or has no groups for
        // the jid; the list then stays empty.
        val groupsForJid = vegaServiceWeakReference?.get()?.messengerService?.getGroupsForJid(mChatEntry.jid)

        val list = ArrayList<ChatEntry>()

        if (groupsForJid != null) {
            // An occupant entry whose chatId does not resolve is logged at wtf level and dropped,
            // so the list can be shorter than groupsForJid.
            for (occupantEntry in groupsForJid) {
                val chat = vegaServiceWeakReference?.get()?.messengerService?.getChat(occupantEntry.chatId)
                if (chat != null) {
                    list.add(chat)
                } else {
                    Log.wtf("CommonGroups", occupantEntry.toString())
                }
            }
        }

        // The adapter gets the same service that was looked up above, or null if it has been
        // collected since.
        adapter!!.setVegaService(vegaServiceWeakReference?.get())
        adapter!!.addAll(list)
        // Rows are filled only when the view is created, so a change in group membership shows
        // only after the view is built again.
        adapter!!.notifyDataSetChanged()

        return view
    }

    override fun onItemClick(position: Int) {
        // When getItem gives no entry, entry?.jid passes null on to createChatIntent.
        val entry = adapter?.getItem(position)

        val chatIntent = ChatActivityUtils.createChatIntent(activity, entry?.jid)
        startActivity(chatIntent)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        // The window feature is requested here, before the fragment sets the dialog's content,
        // because window features cannot be requested after content is set.
        dialog.requestWindowFeature(Window.FEATURE_SWIPE_TO_DISMISS)
        return dialog
    }

    override fun onContextMenuClick(entry: ChatEntry?, item: MenuItem?): Boolean {
        // Returning false reports the menu click as not handled.
        return false
    }

    /**
     * Must be called before the dialog shows its view: without mChatEntry, onCreateView closes
     * the dialog. The service is held weakly, so the list comes out empty if it
     * is gone by then.
     */
    fun setupVegaService(vegaService: VegaService, chatEntry: ChatEntry) {
        vegaServiceWeakReference = WeakReference(vegaService)
        mChatEntry = chatEntry
    }

}
