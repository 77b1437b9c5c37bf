/*
 * Shows a chat's media and documents in two swipeable tabs, for the chat named by the "chatJid"
 * intent extra. onCreate links the ViewPager and TabLayout to each other and picks up any page
 * fragments the fragment manager restored. It also creates the media fragment if none was
 * restored. bootstrap sets the title and passes the service and the resolved ChatEntry to
 * whichever fragments exist. It is called from onCreate when the service is already bound and from
 * onVegaServiceBound once an action bar exists. The documents fragment is created lazily by the
 * pager adapter.
 */
package com.quarano.vega.chat.info.media

import android.os.Bundle
import android.support.design.widget.TabLayout
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentStatePagerAdapter
import android.support.v4.view.PagerAdapter
import android.support.v4.view.ViewPager
import android.support.v7.widget.Toolbar

import com.quarano.vega.R
import com.quarano.vega.VegaActivity
import com.quarano.vega.VegaService
import com.quarano.vega.db.model.ChatEntry
import com.quarano.vega.utils.logging.Log

class ChatMediaActivity : VegaActivity() {

    /**
     * This is read once from the intent, and a null value ends the activity in onCreate, so later
     * code forces it with !!.
     */
    private var chatJid: String? = null
    /**
     * The chat is set only in onVegaServiceBound through getChatOrStartDirect, and both bootstrap
     * and the pager force it with !!.
     */
    private var chat: ChatEntry? = null

    private var mSectionsPagerAdapter: SectionsPagerAdapter? = null

    /**
     * These fields hold the instances the pager returns, so the fragments that bootstrap prepares
     * are the ones shown; after a restore they are taken from the fragment manager.
     */
    private var mediaListFragment: MediaListFragment? = null
    private var documentsListFragment: DocumentsListFragment? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        chatJid = intent.getStringExtra("chatJid")
        if (chatJid == null) {
            Log.e("DirectChatInfoActivity", "Chat JID is not provided")
            finish()
            return
        }

        setContentView(R.layout.activity_chat_media)

        setSupportActionBar(findViewById(R.id.toolbar) as Toolbar?)

        if (supportActionBar != null) {
            supportActionBar!!.setDisplayHomeAsUpEnabled(true)
            supportActionBar!!.setDisplayShowHomeEnabled(true)
        }

        mSectionsPagerAdapter = SectionsPagerAdapter(supportFragmentManager)

        // Set up the ViewPager with the sections adapter.
        val viewPager = findViewById(R.id.container) as ViewPager
        viewPager.adapter = mSectionsPagerAdapter

        val tabLayout = findViewById(R.id.tabs) as TabLayout


        // The link runs both ways: swiping selects the matching tab, and tapping a tab moves the
        // pager.
        viewPager.addOnPageChangeListener(TabLayout.TabLayoutOnPageChangeListener(tabLayout))
        tabLayout.addOnTabSelectedListener(TabLayout.ViewPagerOnTabSelectedListener(viewPager))



        // After the activity is re-created, the fragment manager already holds the restored page
        // fragments; reusing them keeps bootstrap aimed at the fragments on screen.
        val fragments = supportFragmentManager.fragments
        for (fragment in fragments) {
            if (fragment is MediaListFragment) {
                mediaListFragment = fragment
            } else if (fragment is DocumentsListFragment) {
                documentsListFragment = fragment
            }
        }

        // Only the media fragment is created up front; the documents fragment is created in
        // getItem when page 1 is first needed.
        if (mediaListFragment == null) {
            mediaListFragment = MediaListFragment.newInstance(chatJid!!)
        }

        if (vegaService != null) {
            bootstrap()
        }
    }

    override fun onResume() {
        super.onResume()
    }

    override fun onVegaServiceBound(vegaService: VegaService?) {
        super.onVegaServiceBound(vegaService)
        chat = vegaService?.messengerService?.getChatOrStartDirect(chatJid)
        // Here bootstrap runs only when an action bar exists; in onCreate it runs instead when the
        // service was already bound.
        if (supportActionBar != null) {
            bootstrap()
        }
    }

    private fun bootstrap() {
        if (supportActionBar != null) {
            supportActionBar!!.title = chat?.name
        }

        // Each fragment that exists gets the same service and chat, and one not yet created is
        // bootstrapped by getItem when it is made.
        if (mediaListFragment != null) {
            mediaListFragment?.bootstrap(vegaService!!, chat!!)
        }

        if (documentsListFragment != null) {
            documentsListFragment?.bootstrap(vegaService!!, chat!!)
        }
    }

    /**
     * A [FragmentStatePagerAdapter] that returns a fragment corresponding to
     * one of the sections/tabs/pages.
     */
    inner class SectionsPagerAdapter(fm: FragmentManager) : FragmentStatePagerAdapter(fm) {

        // getItem is called to instantiate the fragment for the given page.
        override fun getItem(position: Int): Fragment? {
            // Page 0 is media and page 1 is documents; getCount fixes the count at 2, so any other
            // position throws.
            when (position) {
                0 -> {
                    return mediaListFragment!!
                }
                1 -> {
                    if (documentsListFragment == null) {
                        documentsListFragment = DocumentsListFragment.newInstance(chatJid!!)
                        // A new documents fragment is bootstrapped at once only if the service is
                        // bound; otherwise it waits for the bootstrap that onVegaServiceBound
                        // triggers.
                        if (vegaService != null) {
                            documentsListFragment?.bootstrap(vegaService!!, chat!!)
                        }
                    }
                    return documentsListFragment!!
                }
                else -> throw RuntimeException("Unknown page $position")
            }
        }

        override fun getCount(): Int {
            return 2
        }

        override fun getItemPosition(`object`: Any): Int {
            // Every page is reported as changed, so pages are re-created on notifyDataSetChanged
            return PagerAdapter.POSITION_NONE
        }
    }
}
