/*
 * Lets the user edit their status text with an emoji picker and pick from earlier statuses kept in
 * a repository. Typing compares the text with the status held by the service's connection factory,
 * which shows or hides the save menu item and updates a remaining-character count. Saving first
 * records the entry locally: it finds or creates the entry, stamps it, persists it and re-sorts
 * the list. It then sends the text on a background task and shows a snackbar if that send throws.
 * The text and list are loaded by bootstrap, called from onCreate if the service is already bound
 * and otherwise from onVegaServiceBound.
 */
package com.quarano.vega.preferences.profile.status

import android.os.AsyncTask
import android.os.Bundle
import android.support.design.widget.Snackbar
import android.support.v7.widget.LinearLayoutManager
import android.text.Editable
import android.text.TextWatcher
import android.view.Menu
import android.view.MenuItem
import android.view.View
import com.quarano.vega.R
import com.quarano.vega.VegaActivity
import com.quarano.vega.VegaService
import com.quarano.vega.utils.logging.Log
import com.vanniktech.emoji.EmojiPopup
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.Toolbar
import android.widget.TextView
import com.vanniktech.emoji.EmojiEditText
import java.util.Date

class SetStatusActivity : VegaActivity(), TextWatcher {
    // the views of activity_set_status
    private val toolbar: Toolbar get() = findViewById(R.id.toolbar)
    private val container: View get() = findViewById(R.id.container)
    private val status: EmojiEditText get() = findViewById(R.id.status)
    private val list: RecyclerView get() = findViewById(R.id.list)
    private val countdown: TextView get() = findViewById(R.id.countdown)
    private val label: View get() = findViewById(R.id.label)
    private val status_block: View get() = findViewById(R.id.status_block)

    val TAG = "SetStatusActivity"

    private lateinit var adapter: StatusesListAdapter
    /**
     * Stays null until onCreateOptionsMenu runs, so the visibility updates written with ?. do
     * nothing before then.
     */
    private var save: MenuItem? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_set_status)

        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)

        EmojiPopup.Builder.fromRootView(container).build(status)

        // When the adapter reports a status change, the text field is reset to the service's
        // current status and save is hidden, since the text now matches.
        adapter = object : StatusesListAdapter() {
            override fun onStatusChanged() {
                super.onStatusChanged()
                status.setText(vegaService.connectionFactory.userStatus)
                save?.isVisible = false
            }
        }

        list.layoutManager = LinearLayoutManager(this)
        list.adapter = adapter
        // bootstrap needs the bound service; if it is not bound yet, onVegaServiceBound calls
        // bootstrap instead.
        if (vegaService != null) bootstrap()

        status.addTextChangedListener(this)
    }

    override fun afterTextChanged(s: Editable?) {
        try {
            val text = status.text.toString()
            // Save is shown only while the text differs from the connection factory's status, so
            // typing back to the same text hides it again.
            if (text != vegaService.connectionFactory.userStatus) save?.isVisible = true
            else save?.isVisible = false
            // Shows how many characters are left of 200, e.g. 185 typed characters give "15".
            countdown.text = (200 - status.text!!.length).toString()
            countdown.visibility = View.VISIBLE
        } catch (e: Exception) {
            Log.e(TAG, e.message, e)
        }
    }

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
    }

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
    }

    override fun onPostResume() {
        super.onPostResume()
        // Each time the activity resumes, focus moves off the status field onto the label view.
        label.requestFocus()
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.menu_single_save, menu)
        save = menu?.findItem(R.id.save)
        // Hidden at first; afterTextChanged shows it once the text differs from the current
        // status.
        save?.isVisible = false
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        if (item?.itemId == R.id.save) {
            setStatus()
        }
        // Every item is still passed to super, so items other than save, such as home/up, are left
        // to the superclass.
        return super.onOptionsItemSelected(item)
    }

    private fun setStatus() {
        val statusText = status.text.toString()

        // Reuses an entry with exactly the same text so a status is stored once; if several
        // entries match, the last one in the list wins.
        var persistedStatusEntry: PersistedStatusEntry? = null
        adapter.list.forEach {
            if (it.status == statusText) persistedStatusEntry = it
        }

        if (persistedStatusEntry == null) {
            persistedStatusEntry = PersistedStatusEntry()
            persistedStatusEntry!!.status = statusText
            adapter.list.add(persistedStatusEntry!!)
        }

        // The entry is stamped and persisted before the network send, so the local history keeps
        // the status even if the send below fails.
        persistedStatusEntry!!.lastTimeUsed = Date()
        vegaService.userStatusRepository.saveOrUpdate(persistedStatusEntry!!)

        adapter.sort()
        adapter.notifyDataSetChanged()

        // The connection factory call runs off the main thread, and a thrown exception is returned
        // as the result instead of propagating. onPostExecute runs back on the main thread and
        // turns a non-null result into an error snackbar.
        object : AsyncTask<Void, Void, Exception>() {
            override fun doInBackground(vararg params: Void?): Exception? {
                try {
                    vegaService.connectionFactory.setStatus(this@SetStatusActivity, statusText)
                    return null
                } catch (e: Exception) {
                    Log.e(TAG, e.message, e)
                    return e
                }
            }

            override fun onPostExecute(result: Exception?) {
                super.onPostExecute(result)
                if (result != null) {
                    Snackbar.make(status_block, R.string.error_unknown, Snackbar.LENGTH_SHORT).show()
                }
            }
        }.execute()
    }

    override fun onVegaServiceBound(vegaService: VegaService) {
        super.onVegaServiceBound(vegaService)
        ensureLoggedIn()
        // supportActionBar is set in onCreate, so bootstrap is skipped here when the layout is not
        // set up yet; onCreate then calls bootstrap itself.
        if (supportActionBar != null) bootstrap()
    }

    fun bootstrap() {
        status.setText(vegaService.connectionFactory.userStatus)
        // Hidden after setText, so an afterTextChanged fired by that setText does not leave the
        // counter showing.
        countdown.visibility = View.GONE
        // Replaces the adapter's entries with the repository's full set; setStatus later appends
        // to and sorts adapter.list.
        adapter.list = vegaService.userStatusRepository.all
        adapter.setVegaService(vegaService)
        adapter.notifyDataSetChanged()
    }
}
