/*
 * Shows the image and video messages of one chat as full-screen pages that can be swiped, starting
 * at the position passed in the intent. onCreate sets up the toolbar and the pager adapter.
 * bootStrap then runs once the service is available, either from onCreate or from
 * onVegaServiceBound, to load the first batch of media messages and jump to the start page.
 * Nearing the end of the list loads further batches until a short batch marks the end of history.
 * Tapping a preview switches between showing the action bar and an immersive full-screen mode.
 */
package com.quarano.vega.chat.info.media

import android.annotation.SuppressLint
import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentStatePagerAdapter
import android.support.v4.view.ViewPager
import android.support.v7.app.ActionBar
import android.support.v7.widget.Toolbar
import android.util.Log
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import com.quarano.vega.R
import com.quarano.vega.VegaActivity
import com.quarano.vega.VegaService
import com.quarano.vega.chat.ChatActivityUtils
import com.quarano.vega.db.model.ChatEntry
import com.quarano.vega.db.model.MessageEntry
import com.quarano.vega.messenger.MessengerService
import com.quarano.vega.messenger.payloads.MessagePayloadTypeEnum
import com.quarano.vega.roster.RosterRepositoryImpl
import java.util.ArrayList
import java.util.Collections

class MediaPreviewActivity : VegaActivity(), ViewPager.OnPageChangeListener, View.OnClickListener {
    // the views of activity_media_preview and two_line_action_bar
    private val container: ViewPager get() = findViewById(R.id.container)
    /**
     * Looks up btnBack inside the receiver view, so it works on the inflated action-bar view
     * rather than the activity's content.
     */
    private val View.btnBack: View get() = findViewById(R.id.btnBack)
    /**
     * Delay in milliseconds between the immediate half and the delayed half of each hide or show.
     */
    private val UI_ANIMATION_DELAY = 300
    /**
     * Shared by hide and show so that each can cancel the other's still-pending delayed step.
     */
    private val mHideHandler = Handler()
    /**
     * Delayed half of hide: applies immersive, low-profile, full-screen flags to the pager.
     */
    private val mHidePart2Runnable = Runnable {
        container.systemUiVisibility =
                (View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        or View.SYSTEM_UI_FLAG_LOW_PROFILE
                        or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        or View.SYSTEM_UI_FLAG_FULLSCREEN
                        or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY)
    }
    private val mShowPart2Runnable = Runnable {
        supportActionBar?.show()
    }

    /**
     * Read by toggle to choose between hide and show; onCreate starts it as true.
     */
    private var mVisible: Boolean = false
    private val mHideRunnable = Runnable { hide() }

    private var chatEntry: ChatEntry? = null
    private var mSectionsPagerAdapter: SectionsPagerAdapter? = null

    private var chatJid: String? = null
    private var myJid: String? = null
    /**
     * Start page read from the intent; it is applied only at the end of bootStrap, after the
     * messages are loaded.
     */
    private var postion = 0

    /**
     * Given to every preview fragment so that tapping the media toggles full-screen mode.
     */
    private var fullScreenClickListener =
            View.OnClickListener { toggle() }

    companion object {
        val TAG = "MediaPreviewActivity"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_media_preview)

        val toolbar = findViewById<View>(R.id.tool_bar) as Toolbar
        toolbar.setPadding(0, 0, 0, 0);
        toolbar.setContentInsetsAbsolute(0, 0);

        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)
        initActionBar()

        mSectionsPagerAdapter = SectionsPagerAdapter(supportFragmentManager)

        container.adapter = mSectionsPagerAdapter
        container.addOnPageChangeListener(this)

        mVisible = true

        this.chatJid = intent.getStringExtra("chatJid")
        this.postion = intent.getIntExtra("position", 0)

        // If the service is not bound yet, onVegaServiceBound runs bootStrap later instead.
        if (vegaService != null) {
            bootStrap()
        }
    }

    inner class SectionsPagerAdapter(fm: FragmentManager) : FragmentStatePagerAdapter(fm) {
        var reachedEndOfHistory = false

        /**
         * bootStrap replaces this whole list, so code must read it through the adapter each time
         * rather than keep a reference.
         */
        var messages: MutableList<MessageEntry> = Collections.synchronizedList(ArrayList<MessageEntry>())

        /**
         * Builds one preview per message by type; any type other than image or video throws, and a
         * null sender name fails the non-null assertion.
         */
        override fun getItem(position: Int): Fragment {
            val m = messages[position]
            when (m.messageType) {
                MessagePayloadTypeEnum.IMAGE -> {
                    return ImagePreviewFragment.newInstance(m, renderJidName(m.senderJid)!!).apply {
                        setOnClickListener(this@MediaPreviewActivity.fullScreenClickListener)
                    }
                }
                MessagePayloadTypeEnum.VIDEO -> {
                    return VideoPreviewFragment.newInstance(m, renderJidName(m.senderJid)!!).apply {
                        setOnClickListener(this@MediaPreviewActivity.fullScreenClickListener)
                    }
                }
                else -> {
                    throw RuntimeException("Unknown message type $m")
                }
            }
        }

        override fun getCount(): Int {
            return messages.size
        }

        /**
         * POSITION_NONE makes the pager rebuild every page on notifyDataSetChanged, so deletions
         * and list swaps never leave stale pages.
         */
        override fun getItemPosition(`object`: Any): Int {
            return POSITION_NONE
        }
    }

    /**
     * The current message is resolved first; any failure, such as a missing adapter or an
     * out-of-range index, is only logged and leaves toHandle null, so delete and forward then
     * consume the event without acting.
     */
    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        var toHandle: MessageEntry? = null
        try {
            val pager = container;
            var messages = mSectionsPagerAdapter?.messages ?: throw NullPointerException()
            toHandle = messages[pager.currentItem]
        } catch (e: Exception) {
            Log.w(TAG, e.message, e)
        }


        when (item!!.itemId) {
            R.id.delete -> {
                if (toHandle == null) return true
                // Removes the message from the service first, then from the local list at the same
                // pager index, then refreshes the pages.
                getVegaService().messengerService.removeMessage(toHandle)
                mSectionsPagerAdapter?.messages?.removeAt(container.currentItem)
                mSectionsPagerAdapter?.notifyDataSetChanged()
                return true
            }
            R.id.forward -> {
                if (toHandle == null) return true
                startActivity(ChatActivityUtils.createForwardMessageMemberSelectorIntent(this, toHandle))
                return true
            }
            else -> return super.onOptionsItemSelected(item)
        }
    }

    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {

    }

    /**
     * With 120 messages loaded, selecting page 110 gives 110 + 10 >= 120, so the next batch is
     * requested.
     */
    override fun onPageSelected(position: Int) {
        if (position + 10 >= mSectionsPagerAdapter?.messages?.size ?: throw NullPointerException()) {
            // 接近底部了，加载更多
            tryLoadPortion();
        }
    }

    override fun onPageScrollStateChanged(state: Int) {

    }

    /**
     * Returns at once after the end of history is reached. Otherwise it asks for media relative to
     * the timestamp of the last loaded message and throws if no chat is resolved. A batch under
     * 100 sets the end flag. Messages already in the list, compared by equals, are skipped: with
     * 40 returned and 5 known, 35 are appended and the end is flagged.
     */
    private fun tryLoadPortion() {
        if (mSectionsPagerAdapter?.reachedEndOfHistory ?: false) {
            return;
        }
        val mediaMessages: MutableList<MessageEntry>? = vegaService?.messengerService?.getMediaMessages(
                chatEntry ?: throw NullPointerException(),
                mSectionsPagerAdapter?.messages?.last()?.timestamp
        )
        if (mediaMessages != null && mediaMessages.size < 100) {
            mSectionsPagerAdapter?.reachedEndOfHistory = true // indicate that we have reached the history end
        }
        if (mediaMessages != null && mediaMessages.isNotEmpty()) {  // add all new chat messages to the list
            mSectionsPagerAdapter?.messages?.apply {
                addAll(
                        mediaMessages.filter {
                            mSectionsPagerAdapter?.messages?.contains(it) == false
                        }.toList()
                )
            }

            mSectionsPagerAdapter?.notifyDataSetChanged()
        }
    }

    /**
     * Replaces the standard title area with the two-line custom view; DISPLAY_SHOW_CUSTOM as the
     * only option hides the default title and home parts.
     */
    private fun initActionBar() {
        val mActionBar = supportActionBar
        val mInflater = getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val mCustomView = mInflater.inflate(R.layout.two_line_action_bar, null)
        mCustomView.btnBack.setOnClickListener {
            finish()
        }

        mActionBar!!.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM)
        mActionBar.setCustomView(mCustomView)
    }

    /**
     * Second path into bootStrap, for when the service binds after onCreate has already run.
     */
    override fun onVegaServiceBound(vegaService: VegaService) {
        super.onVegaServiceBound(vegaService)

        // bootstrap chat only if action bar is already initialized
        if (supportActionBar != null) {
            bootStrap();
        }
    }

    /**
     * Resolves the chat, or starts a direct one, from chatJid. It then sets the title and stores
     * the current user's jid, which renderJidName needs. It loads the first batch with a null
     * timestamp and swaps it in as the adapter's list. A batch under 100 marks the end, and the
     * pager then jumps to the start page without animation.
     */
    private fun bootStrap() {
        val messengerService: MessengerService? = vegaService?.messengerService;

        this.chatEntry = messengerService?.getChatOrStartDirect(this.chatJid)

        this.title = chatEntry?.getRenderName(this)

        this.myJid = vegaService?.currentUserJid

        val mediaMessages: MutableList<MessageEntry>? = vegaService?.messengerService?.getMediaMessages(
                chatEntry ?: throw NullPointerException(),
                null
        )
        mSectionsPagerAdapter?.apply {
            messages = Collections.synchronizedList(mediaMessages)
        }
        mSectionsPagerAdapter?.apply {
            reachedEndOfHistory = messages.size < 100
        }
        mSectionsPagerAdapter?.notifyDataSetChanged()
        container.setCurrentItem(postion, false)
    }

    /**
     * The current user's jid gives the localized "you". The chat's own jid, as in a one-to-one
     * chat, gives the chat's name. Any other jid is looked up in the roster.
     */
    fun renderJidName(jid: String): String? {
        return if (jid == this.myJid)
            resources.getString(R.string.you)
        else if (chatEntry?.jid == jid) {   // 如果是单聊，则使用chat的名字
            chatEntry?.getRenderName(this)
        } else {
            RosterRepositoryImpl.renderJidName(jid, this)
        }
    }

    /**
     * Toggles only when the clicked view is the pager itself.
     */
    override fun onClick(view: View?) {
        if (view == container) {
            toggle()
        }
    }

    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)

    }

    private fun toggle() {
        if (mVisible) {
            hide()
        } else {
            show()
        }
    }

    /**
     * Hides the action bar at once, cancels any pending show step, then posts the full-screen
     * flags after the delay, so quick toggling cannot bring the action bar back over the hidden
     * UI.
     */
    private fun hide() {
        supportActionBar?.hide()
        mVisible = false


        mHideHandler.removeCallbacks(mShowPart2Runnable)
        mHideHandler.postDelayed(mHidePart2Runnable, UI_ANIMATION_DELAY.toLong())
    }

    /**
     * Replaces the pager's system UI flags at once, cancels any pending hide step, and shows the
     * action bar only after the delay.
     */
    @SuppressLint("InlinedApi")
    private fun show() {
        container?.apply {
            systemUiVisibility =
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                            View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                            View.SYSTEM_UI_FLAG_FULLSCREEN or
                            View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
        }
        mVisible = true

        mHideHandler.removeCallbacks(mHidePart2Runnable)
        mHideHandler.postDelayed(mShowPart2Runnable, UI_ANIMATION_DELAY.toLong())
    }

}
