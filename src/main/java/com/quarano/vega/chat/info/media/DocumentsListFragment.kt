/*
 * Shows a chat's document messages in a RecyclerView backed by a DocumentsAdapter, with paging,
 * multi-select and bulk actions. bootstrap fills the adapter with the first batch and sets
 * chatEntry. Scrolling then pages through the endless scroll listener into loadHistory, which
 * fetches on an io thread and appends on the UI thread. A long press starts an action mode whose
 * menu shares, selects all, deletes after confirmation or forwards. The adapter's selection count,
 * not the action mode itself, decides whether a tap selects or shares.
 */
package com.quarano.vega.chat.info.media

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.os.VibrationEffect
import android.os.Vibrator
import android.support.v4.app.Fragment
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.support.v7.view.ActionMode
import android.support.v7.widget.DefaultItemAnimator
import android.support.v7.widget.LinearLayoutManager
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

import io.reactivex.Completable
import io.reactivex.schedulers.Schedulers

import java.util.Date

class DocumentsListFragment : Fragment(), ActionMode.Callback {
    /**
     * Created in init, so it exists before onCreateView and bootstrap. The click handlers, the
     * action mode callbacks and the loader all share its items and its selection set.
     */
    private var mAdapter: DocumentsAdapter
    private var list: RecyclerView? = null
    private var chatJid: String? = null
    private lateinit var chatEntry: ChatEntry
    private var endlessRecyclerViewScrollListener: EndlessRecyclerViewScrollListener<Date>? = null
    private var vibrator: Vibrator? = null
    /**
     * Holds a value only from startSupportActionMode until onDestroyActionMode sets it back to
     * null. onLongClick checks it so a second mode is not started.
     */
    private var mActionMode: ActionMode? = null
    private var currentUserJid: String? = null

    init {
        mAdapter = DocumentsAdapter()
    }

    companion object {

        /**
         * Stores the jid under "chatJid". onCreateView reads that key with !!, so a fragment
         * created without this argument throws when its view is inflated.
         */
        fun newInstance(jid: String): DocumentsListFragment {
            val fragment = DocumentsListFragment()
            val args = Bundle()
            args.putString("chatJid", jid)
            fragment.arguments = args
            return fragment
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val v = inflater.inflate(R.layout.fragment_chat_media, container, false)

        list = v.findViewById(R.id.list)
        chatJid = arguments?.getString("chatJid")!!

        vibrator = context!!.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator?

        val layoutManager = LinearLayoutManager(context)
        list?.layoutManager = layoutManager
        list?.itemAnimator = DefaultItemAnimator()
        list?.adapter = mAdapter

        list?.addOnItemTouchListener(RecyclerTouchListener(context, list, object : RecyclerViewClickListener {
            override fun onClick(view: View, position: Int) {
                // With at least one item selected, a tap toggles that item's selection. Otherwise
                // the tap shares the tapped document at once.
                if (mAdapter.getSelectedItemCount() > 0) {
                    mAdapter.toggleSelection(position)

                    // Vibrate
                    if (android.os.Build.VERSION.SDK_INT >= 26) {
                        vibrator?.vibrate(VibrationEffect.createOneShot(50, VibrationEffect.DEFAULT_AMPLITUDE))
                    } else {
                        @Suppress("DEPRECATION")
                        vibrator?.vibrate(50)
                    }

                    // When the last selected item is cleared, finishing the mode runs
                    // onDestroyActionMode. Otherwise invalidate re-runs onPrepareActionMode, which
                    // refreshes the title count and the menu.
                    if (mAdapter.getSelectedItemCount() == 0) {
                        mActionMode?.finish()
                    } else {
                        mActionMode?.invalidate()
                    }
                } else {
                    ChatActivityUtils.shareDocument(context, mAdapter.getItem(position), currentUserJid)
                }
            }

            override fun onLongClick(view: View, position: Int) {
                // A mode is started only when nothing is selected and none is active. The toggle
                // below then selects the pressed item, so the count becomes 1. A long press on the
                // only selected item deselects it and finishes the mode.
                if (mAdapter.getSelectedItemCount() == 0 && mActionMode == null) {
                    mActionMode = (activity as AppCompatActivity).startSupportActionMode(this@DocumentsListFragment)
                }

                mAdapter.toggleSelection(position)

                // Vibrate
                if (android.os.Build.VERSION.SDK_INT >= 26) {
                    vibrator?.vibrate(VibrationEffect.createOneShot(50, VibrationEffect.DEFAULT_AMPLITUDE))
                } else {
                    @Suppress("DEPRECATION")
                    vibrator?.vibrate(50)
                }

                if (mAdapter.getSelectedItemCount() == 0) {
                    mActionMode?.finish()
                } else {
                    mActionMode?.invalidate()
                }
            }
        }))

        endlessRecyclerViewScrollListener =
                object : EndlessRecyclerViewScrollListener<Date>(layoutManager) {
                    // Fires loadHistory on the io scheduler. The listener's loading flag is
                    // cleared inside loadHistory's UI-thread block, not here.
                    override fun onLoadMore(page: Date, direction: HistoryDirectionEnum, totalItemsCount: Int, view: RecyclerView) {
                        loadHistory(page, direction)
                                .subscribeOn(Schedulers.io())
                                .observeOn(Schedulers.computation())
                                .subscribe()
                    }

                    // For UP, scans from the top and returns the first MessageEntry's timestamp.
                    // For DOWN, scans from the bottom and returns the last one's. With no
                    // MessageEntry in the adapter, for example an empty list, it returns null.
                    override fun findCurrentPage(direction: HistoryDirectionEnum): Date? {
                        if (direction == HistoryDirectionEnum.UP) {
                            for (i in 0 until mAdapter.getItemCount()) {
                                val item = mAdapter.getItem(i)
                                if (item is MessageEntry) {
                                    return item.timestamp
                                }
                            }
                        } else {
                            for (i in (mAdapter.getItemCount() - 1) downTo 0) {
                                val item = mAdapter.getItem(i)
                                if (item is MessageEntry) {
                                    return item.timestamp
                                }
                            }
                        }
                        return null
                    }
                }

        // At start only downward paging is enabled; the UP direction is marked as having no more
        // data.
        endlessRecyclerViewScrollListener?.setHasMoreData(HistoryDirectionEnum.DOWN, true)
        endlessRecyclerViewScrollListener?.setHasMoreData(HistoryDirectionEnum.UP, false)
        list?.addOnScrollListener(endlessRecyclerViewScrollListener!!)

        return v
    }

    /**
     * Requires bootstrap to have run first, since the runnable reads chatEntry.
     */
    private fun loadHistory(page: Date, direction: HistoryDirectionEnum): Completable {
        return Completable.fromRunnable {
            // Stops early once the fragment is no longer attached to a VegaActivity; bootstrap
            // must have set chatEntry first, or the lateinit read throws.
            val vegaService = (activity as? VegaActivity)?.getVegaService() ?: return@fromRunnable

            // Runs on the io thread. The list it returns is later mutated and handed to the
            // adapter on the UI thread.
            val medias = vegaService.getMessengerService().getMediaDocumentsMessages(chatEntry, page)
            activity?.runOnUiThread {
                // The page date belongs to an item already shown, so the query can return that
                // boundary item again as its first result. It is dropped here so the adapter gets
                // no duplicate.
                if (medias.size > 0 && mAdapter.contains(medias[0])) {
                    medias.removeAt(0)
                }
                mAdapter.addAll(medias)
                mAdapter.notifyDataSetChanged()

                // A page that is empty after the duplicate is dropped ends paging in that
                // direction. For example, a result holding only the boundary item becomes size 0,
                // so hasMoreData is set to false. setLoading(false) lets the listener request the
                // next page.
                endlessRecyclerViewScrollListener?.setHasMoreData(direction, medias.size > 0)
                endlessRecyclerViewScrollListener?.setLoading(false)
            }
        }
    }

    override fun onActionItemClicked(mode: ActionMode?, item: MenuItem?): Boolean {
        when (item?.itemId) {
            R.id.share -> {
                // Uses the first selected index. onPrepareActionMode hides share when more than
                // one item is selected, so this normally acts on exactly one.
                val indexes = mAdapter.getSelectedItems()
                val m = mAdapter.getItem(indexes.first())

                ChatActivityUtils.shareDocument(context, m, currentUserJid)

                mode?.finish()
                return true
            }
            R.id.select_all -> {
                // After selecting everything, invalidate updates the title count and hides share
                // and forward once more than one item is selected.
                mAdapter.selectAll()
                mAdapter.notifyDataSetChanged()

                mActionMode?.invalidate()
                return true
            }
            R.id.delete -> {
                AlertDialog.Builder(requireContext())
                        .setTitle(getString(R.string.delete_message))
                        .setMessage(getString(R.string.delete_message_confirmation))
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setPositiveButton(android.R.string.yes) { _, _ ->
                            val vegaService = (activity as VegaActivity).getVegaService()
                            // The selected indexes are mapped to items before any removal.
                            // Removing by position would otherwise shift later indexes onto the
                            // wrong messages.
                            val indexes = mAdapter.getSelectedItems()
                            val messages = indexes.map({ i: Int -> mAdapter.getItem(i) })
                            for (message in messages.toList()) {
                                vegaService.getMessengerService().removeMessage(message)
                                mAdapter.remove(message)
                            }
                            mode?.finish()
                        }
                        .setNegativeButton(android.R.string.no, null).show()

                // Returns as soon as the dialog is shown. Deletion and finishing the mode happen
                // only if the positive button is pressed.
                return true
            }
            R.id.forward -> {
                val indexes = mAdapter.getSelectedItems()
                val message = mAdapter.getItem(indexes.first())

                startActivity(ChatActivityUtils.createForwardMessageMemberSelectorIntent(context, message))

                mode?.finish()
                return true
            }
            else -> return false
        }
    }

    override fun onCreateActionMode(mode: ActionMode?, menu: Menu?): Boolean {
        mode?.menuInflater?.inflate(R.menu.menu_chat_media, menu)
        mActionMode?.title = mAdapter.getSelectedItemCount().toString()
        return true
    }

    override fun onPrepareActionMode(mode: ActionMode?, menu: Menu?): Boolean {
        val shareMenuItem = menu?.findItem(R.id.share)
        // Menu visibility changes only when the state flips: share and forward are shown for
        // exactly one selection and hidden for more. A count of 0 leaves the menu unchanged.
        if (mAdapter.getSelectedItemCount() > 1) {
            if (shareMenuItem != null && shareMenuItem.isVisible) {
                shareMenuItem.isVisible = false
                val forwardMenuItem = menu?.findItem(R.id.forward)
                forwardMenuItem?.isVisible = false
            }
        } else if (mAdapter.getSelectedItemCount() == 1) {
            if (shareMenuItem != null && !shareMenuItem.isVisible) {
                shareMenuItem.isVisible = true
                val forwardMenuItem = menu?.findItem(R.id.forward)
                forwardMenuItem?.isVisible = true
            }
        }

        // The title always shows the current selection count. For example, after select all on 7
        // items it reads "7".
        mActionMode?.title = mAdapter.getSelectedItemCount().toString()
        return true
    }

    override fun onDestroyActionMode(mode: ActionMode?) {
        // Clearing selections here is what returns taps to sharing mode, because onClick checks
        // the selection count.
        mAdapter.clearSelections()
        mActionMode = null
    }

    /**
     * Gluing data from external services
     */
    fun bootstrap(vegaService: VegaService, chat: ChatEntry) {
        // Must be called before any paging, because loadHistory reads this lateinit field. The
        // null page requests the first batch, which replaces the adapter's contents entirely.
        this.chatEntry = chat
        currentUserJid = vegaService.getCurrentUserJid()

        val medias = vegaService.getMessengerService()?.getMediaDocumentsMessages(chat, null)

        mAdapter.clear()
        mAdapter.addAll(medias)
        mAdapter.notifyDataSetChanged()
    }
}
