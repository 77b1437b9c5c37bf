/*
 * Shows a chat's media messages in a three-column grid and lets the user select several of them
 * for delete, share, forward or select-all through a support action mode. `bootstrap` fills the
 * adapter with the first page from the messenger service. `loadHistory` appends further pages when
 * the endless scroll listener asks, keyed by a timestamp taken from the adapter's first or last
 * message entry. A tap opens the preview unless something is selected, and a long press starts the
 * action mode. Every selection change vibrates, then either invalidates the mode so
 * `onPrepareActionMode` refreshes the title and buttons, or finishes it once nothing is selected.
 * `bootstrap` must run before `loadHistory`, because `chatEntry` is lateinit.
 */
package com.quarano.vega.chat.info.media

import android.app.Activity
import android.content.Context
import android.os.AsyncTask
import android.os.Bundle
import android.os.VibrationEffect
import android.os.Vibrator
import android.support.v4.app.Fragment
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.support.v7.view.ActionMode
import android.support.v7.widget.DefaultItemAnimator
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup

import com.quarano.vega.R
import com.quarano.vega.VegaActivity
import com.quarano.vega.VegaService
import com.quarano.vega.adapter.RecyclerTouchListener
import com.quarano.vega.adapter.RecyclerViewClickListener
import com.quarano.vega.chat.ChatActivityUtils
import com.quarano.vega.chat.EndlessRecyclerViewScrollListener
import com.quarano.vega.db.HistoryDirectionEnum
import com.quarano.vega.db.model.ChatEntry
import com.quarano.vega.db.model.MessageEntry
import com.quarano.vega.messenger.payloads.ImagePayload
import com.quarano.vega.messenger.payloads.MessagePayloadTypeEnum

import java.util.Date

/**
 * The fragment is its own `ActionMode.Callback`, so the same instance is handed to
 * `startSupportActionMode` and receives the create, prepare, click and destroy callbacks below.
 */
class MediaListFragment() : Fragment(), ActionMode.Callback {

    private var list: RecyclerView? = null
    private lateinit var chatEntry: ChatEntry
    private var chatJid: String? = null
    /**
     * Non-null only from the long press that starts the mode until `onDestroyActionMode`, so a
     * second long press cannot start another mode.
     */
    private var mActionMode: ActionMode? = null
    /**
     * Created with the fragment, so `bootstrap` can fill it before `onCreateView` attaches it to
     * the list.
     */
    private var mAdapter: MediaAdapter = MediaAdapter()

    private var vibrator: Vibrator? = null

    private var endlessRecyclerViewScrollListener: EndlessRecyclerViewScrollListener<Date>? = null

    /**
     * Replaces the adapter contents instead of appending, and passes a null pivot, whereas later
     * pages pass a timestamp.
     */
    fun bootstrap(vegaService: VegaService, chat: ChatEntry) {
        chatEntry = chat
        val messages = vegaService.messengerService?.getMediaMessages(chat, null)
        mAdapter.clear()
        mAdapter.addAll(messages)
        mAdapter.notifyDataSetChanged()
    }

    companion object {

        /**
         * Stores the jid under "chatJid", which `onCreateView` reads back with `!!`, so a fragment
         * built without this factory fails when its view is created.
         */
        fun newInstance(jid : String): MediaListFragment {
            val fragment = MediaListFragment()
            val args = Bundle()
            args.putString("chatJid", jid)
            fragment.arguments = args
            return fragment
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_chat_media, container, false)
        list = view.findViewById(R.id.list)
        chatJid = arguments?.getString("chatJid")!!
        vibrator = context!!.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator?

        val gridLayoutManager = GridLayoutManager(context, 3)

        list?.layoutManager = gridLayoutManager
        list?.itemAnimator = DefaultItemAnimator()
        list?.adapter = mAdapter
        list?.addOnItemTouchListener(RecyclerTouchListener(context, list, object : RecyclerViewClickListener {
            override fun onClick(view: View, position: Int) {
                // While any item is selected, a tap toggles selection instead of opening the
                // preview.
                if (mAdapter.selectedItemCount > 0) {
                    mAdapter.toggleSelection(position)
                    // O and later take a `VibrationEffect`, and older versions use
                    // `vibrate(long)`; both give a 50 ms buzz and skip it when no vibrator service
                    // was returned.
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                        vibrator?.let {
                            it.vibrate(VibrationEffect.createOneShot(50, VibrationEffect.DEFAULT_AMPLITUDE))
                        }
                    } else {
                        val v = vibrator
                        v?.let {
                            v.vibrate(50)
                        }
                    }
                    // Finishing the mode runs `onDestroyActionMode`, which clears selections and
                    // nulls `mActionMode`; otherwise `invalidate` re-runs `onPrepareActionMode` to
                    // update the count title and button visibility.
                    if (mAdapter.selectedItemCount == 0) {
                        mActionMode?.let {
                            it.finish()
                        }
                    } else {
                        mActionMode?.let {
                            it.invalidate()
                        }
                    }

                }  else {
                    // The grid position is passed on as the index of the media to preview.
                    startActivity(ChatActivityUtils.createMediaPreviewIntent(context, chatJid, position))
                }
            }

            override fun onLongClick(view: View, position: Int) {
                // The mode is started before the toggle, so the toggle below sees an active mode
                // and invalidates it with the new count.
                if (mAdapter.selectedItemCount == 0 && mActionMode == null) {
                    mActionMode = (activity as AppCompatActivity).startSupportActionMode(this@MediaListFragment)
                }
                mAdapter.toggleSelection(position)
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                    vibrator?.let {
                        it.vibrate(VibrationEffect.createOneShot(50, VibrationEffect.DEFAULT_AMPLITUDE))
                    }
                } else {
                    val v = vibrator
                    v?.let {
                        v.vibrate(50)
                    }
                }
                // A long press on the only selected item deselects it and ends the mode.
                if (mAdapter.selectedItemCount == 0) {
                    mActionMode?.let {
                        it.finish()
                    }
                } else {
                    mActionMode?.let {
                        it.invalidate()
                    }
                }
            }
        }))

        endlessRecyclerViewScrollListener = object : EndlessRecyclerViewScrollListener<Date>(gridLayoutManager) {

            // UP scans from the start for the first `MessageEntry` and DOWN from the end for the
            // last; for items A(t1), B(t2), C(t3), UP yields t1 and DOWN yields t3, and a list
            // with no message entries yields null.
            override fun findCurrentPage(direction: HistoryDirectionEnum) : Date? {
                var pivotMessage : Date? = null
                if (direction == HistoryDirectionEnum.UP) {
                    for (i in 0 until mAdapter.itemCount) {
                        var item = mAdapter.getItem(i)
                        when(item) {
                            is MessageEntry -> {
                                pivotMessage = item.timestamp
                                break
                            }
                        }
                    }
                } else {
                    for (i in mAdapter.itemCount - 1 downTo 0) {
                        var item = mAdapter.getItem(i)
                        when(item) {
                            is MessageEntry -> {
                                pivotMessage = item.timestamp
                                break
                            }
                        }
                    }
                }
                return pivotMessage
            }

            // The page query runs in an `AsyncTask` off the UI thread; `loadHistory` posts the
            // adapter update back to the UI thread itself.
            override fun onLoadMore(after : Date, direction: HistoryDirectionEnum, totalItemsCount: Int, view: RecyclerView) {
                val x = object : AsyncTask<Void, Void, Void>() {

                    override fun doInBackground(vararg voids: Void?): Void? {
                        loadHistory(after, direction)
                        return null
                    }

                }
                x.execute()
            }
        }
        // Paging starts with only DOWN enabled.
        endlessRecyclerViewScrollListener?.setHasMoreData(HistoryDirectionEnum.DOWN, true)
        endlessRecyclerViewScrollListener?.setHasMoreData(HistoryDirectionEnum.UP, false)

        list?.addOnScrollListener(endlessRecyclerViewScrollListener!!)

        return view
    }

    /**
     * New entries are always appended at the end whatever the direction. If the first returned
     * message is already in the adapter, it is dropped so the pivot entry is not shown twice.
     */
    internal fun loadHistory(date : Date, hde : HistoryDirectionEnum) {
        var vegaService = (activity as VegaActivity).vegaService
        var m = vegaService.messengerService?.getMediaMessages(chatEntry, date)
        // `m!!` throws when `messengerService` is null.
        if (m!!.size > 0 && mAdapter.contains(m[0])) {
            m.removeAt(0)
        }
        // Captured as a non-null val for the UI-thread lambda.
        val page = m!!
        (activity as Activity).runOnUiThread {
            mAdapter.addAll(page)
            mAdapter.notifyDataSetChanged()
        }
        // An empty page, or a page of one entry that was dropped as a duplicate, leaves size 0 and
        // stops further loading in that direction.
        endlessRecyclerViewScrollListener?.setHasMoreData(hde, m!!.size > 0)
        endlessRecyclerViewScrollListener?.setLoading(false)
    }

    override fun onActionItemClicked(mode: android.support.v7.view.ActionMode?, item: MenuItem?): Boolean {
        val itemId = item?.itemId
        when(itemId) {
            R.id.delete -> {
                AlertDialog.Builder(context!!)
                        .setTitle(getString(R.string.delete_message))
                        .setMessage(getString(R.string.delete_message_confirmation))
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setPositiveButton(android.R.string.yes) { _, _ ->
                            var vegaService = (activity as VegaActivity).vegaService
                            // Selected positions are turned into entries before anything is
                            // removed, because each removal would shift the positions of the rest.
                            val elements = mAdapter.selectedItems.map{
                                var mad = mAdapter.getItem(it)
                                mad
                            }
                            for(el in elements) {
                                // Each entry is deleted through the messenger service and also
                                // removed from the adapter.
                                vegaService.messengerService.removeMessage(el)
                                mAdapter.remove(el)
                            }
                            // Finishing the mode clears the selection through
                            // `onDestroyActionMode`.
                            mode?.finish()
                        }
                        .setNegativeButton(android.R.string.no, null).show()
                return true
            }
            R.id.share -> {
                // only one element
                var element = mAdapter.selectedItems.map{mAdapter.getItem(it)}.first()
                // Only IMAGE and VIDEO entries are shared; any other type just closes the mode.
                if (element.messageType == MessagePayloadTypeEnum.IMAGE ) {
                    ChatActivityUtils.sharePhoto(context, ImagePayload.extractInternalUri(element, activity as Context))
                } else if (element.messageType == MessagePayloadTypeEnum.VIDEO ) {
                    ChatActivityUtils.shareVideo(context, ImagePayload.extractInternalUri(element, activity as Context))
                }
                mode?.finish()
                return true
            }
            R.id.forward -> {
                // only one element
                var element = mAdapter.selectedItems.map{mAdapter.getItem(it)}.first()
                startActivity(ChatActivityUtils.createForwardMessageMemberSelectorIntent(context, element))
                mode?.finish()
                return true
            }
            R.id.select_all -> {
                // Select-all keeps the mode open, and the invalidate refreshes the title and hides
                // share and forward if more than one item is now selected.
                mAdapter.selectAll()
                mAdapter.notifyDataSetChanged()
                mActionMode?.let { it.invalidate() }
                return true
            }
            else -> return false
        }
    }

    override fun onCreateActionMode(mode: android.support.v7.view.ActionMode?, menu: Menu?): Boolean {
        mode?.menuInflater?.inflate(R.menu.menu_chat_media, menu)
        // Sets the title to the selected count whenever `mActionMode` is already non-null at this
        // point.
        mActionMode?.let { it.title = "${mAdapter.selectedItemCount}" }
        return true
    }

    override fun onPrepareActionMode(mode: android.support.v7.view.ActionMode?, menu: Menu?): Boolean {
        val shareButton: MenuItem? = menu?.findItem(R.id.share)
        // Visibility is changed only on a transition, and forward follows share's state; with zero
        // selections neither branch runs.
        when {
            mAdapter.selectedItemCount > 1 -> shareButton?.let {
                if (it.isVisible) {
                    it.isVisible = false
                    menu?.findItem(R.id.forward)?.isVisible = false
                }
            }
            mAdapter.selectedItemCount == 1 -> shareButton?.let {
                if (!it.isVisible) {
                    it.isVisible = true
                    menu?.findItem(R.id.forward)?.isVisible = true
                }
            }
        }
        mActionMode?.let { it.title = "${mAdapter.selectedItemCount}" }

        return true
    }

    override fun onDestroyActionMode(mode: android.support.v7.view.ActionMode?) {
        // Runs on every exit from the mode, including back and `finish()`, so selections never
        // outlive the mode.
        mAdapter.clearSelections()
        mActionMode = null
    }

}
