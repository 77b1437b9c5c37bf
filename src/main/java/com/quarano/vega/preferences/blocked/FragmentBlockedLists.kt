/*
 * Shows the roster's block lists in a RecyclerView, or an empty-state text when there are none.
 * onCreateView inflates the layout and attaches the adapter, so it must run before bootstrap,
 * which reads the lateinit fields. bootstrap fills the adapter from the service's block lists,
 * then hands over the service, feeds avatars, sorts and refreshes.
 */
package com.quarano.vega.preferences.blocked

import android.app.Fragment
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.quarano.vega.AcceptsVegaService
import com.quarano.vega.R
import com.quarano.vega.VegaActivity
import com.quarano.vega.VegaService

class FragmentBlockedLists : Fragment(), View.OnClickListener, AcceptsVegaService {
    override fun onClick(view: View) {
    }

    private lateinit var adapter: BlockedListAdapter
    private lateinit var blockedList: RecyclerView
    private lateinit var emptyListView: TextView

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_blocked_lists, container, false)
        blockedList = view.findViewById(R.id.blocked_list)
        emptyListView = view.findViewById(R.id.empty_list_view)

        adapter = BlockedListAdapter()
        blockedList.layoutManager = LinearLayoutManager(activity)
        blockedList.adapter = adapter

        return view
    }

    override fun onStart() {
        super.onStart()
        // Bootstrap here only when the activity already holds a service; otherwise nothing is
        // loaded at this point.
        if ((activity as VegaActivity).vegaService != null)
            bootstrap((activity as VegaActivity).vegaService)
    }

    override fun bootstrap(vegaService: VegaService) {
        adapter.list = vegaService.rosterRepository.blockLists
        adapter.setVegaService(vegaService)
        adapter.feedAvatars()
        adapter.sort()
        adapter.notifyDataSetChanged()
        // Checked after loading, so exactly one of the list and the empty text is visible.
        if (adapter.list.isEmpty()) {
            blockedList.visibility = View.GONE
            emptyListView.visibility = View.VISIBLE
        } else {
            blockedList.visibility = View.VISIBLE
            emptyListView.visibility = View.GONE
        }
    }
}
