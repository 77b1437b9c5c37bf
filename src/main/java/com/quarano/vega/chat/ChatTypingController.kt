/*
 * Links the message field and the chat status view of one chat screen to the contact's chat state
 * and presence. Text edits send "composing" and, after a pause or when the field is cleared,
 * "active" to a direct-chat contact who is online. Incoming chat states and presence updates set
 * the status view to "typing", "online" or a last-seen time. Three Handler/Runnable pairs run the
 * timers, and their non-null handler fields act as flags. bind starts the subscriptions, and
 * unbind cancels them and clears both weak references.
 */
package com.quarano.vega.chat

import android.os.AsyncTask
import android.os.Handler
import android.text.Editable
import android.text.TextWatcher
import com.quarano.vega.R
import com.quarano.vega.VegaService
import com.quarano.vega.db.model.ChatEntry
import com.quarano.vega.utils.DateUtils
import com.quarano.vega.utils.logging.Log
import java.lang.ref.WeakReference
import java.util.Date
import org.jivesoftware.smack.packet.Presence
import org.jivesoftware.smackx.chatstates.ChatState
import org.jivesoftware.smackx.iqlast.LastActivityManager
import rx.Observer
import rx.Subscription

/**
 * Construction only attaches the text watcher to the activity; nothing from the service is
 * received until bind is called.
 */
internal class ChatTypingController(service: VegaService?,
                                    activity: ChatActivity?) : TextWatcher {

    /**
     * Held weakly; bind replaces it and unbind empties it, so every use goes through get() and may
     * see null.
     */
    internal var vegaService: WeakReference<VegaService>

    internal var chatActivity: WeakReference<ChatActivity> = WeakReference(null)

    private var chatComposingSubscription: Subscription? = null
    private var presenceSubscription: Subscription? = null

    /**
     * Non-null for TYPING_DELAY after a composing state is sent; sendTyping returns early while it
     * is set, so at most one composing goes out per 3 s.
     */
    internal var typingHandler: Handler? = null
    internal var typingRunnable: Runnable = object : Runnable {
        override fun run() {
            typingHandler = null
        }
    }

    /**
     * Rescheduled on every non-empty edit, so sendStopTyping fires only after TYPING_STOP_DELAY
     * passes with no edits.
     */
    internal var typingStopHandler: Handler? = null
    internal var typingStopRunnable: Runnable = object : Runnable {
        override fun run() {
            sendStopTyping()
        }
    }

    /**
     * Non-null while the "typing" label is shown; updateStatus and updateChatStatus check it so
     * they do not overwrite the label, and its runnable clears it and restores lastStatus.
     */
    internal var typingSetHandler: Handler? = null
    internal var typingSetRunnable: Runnable = object : Runnable {
        override fun run() {
            typingSetHandler = null
            setLastedStatus()
        }
    }

    /**
     * An empty value means no presence has been shown yet, which makes updateChatStatus query the
     * roster.
     */
    private var lastStatus: String? = ""
    /**
     * Kept between lookups, so a failed lookup returns the previous last-seen text, or "" before
     * the first success.
     */
    private var lastSeen: String? = ""

    init {
        this.vegaService = WeakReference(service)
        bindActivity(activity)
    }

    /**
     * Registers this watcher on the new activity's message field; the previous activity's field is
     * not touched.
     */
    fun bindActivity(activity: ChatActivity?) {
        chatActivity = WeakReference(activity)
        chatActivity.get()?.mMessage?.addTextChangedListener(this)
    }

    /** The contact's latest presence: a last-seen lookup answered after a newer one is not shown. */
    private var latestPresence: Presence? = null

    /**
     * Presences from other contacts are ignored. If the contact is available, "online" is shown at
     * once; otherwise a background task looks up the contact's last activity.
     */
    private fun updatePresence(presence: Presence) {
        val jid = presence.from
        if (chatActivity.get()?.chatEntry?.bareJid == jid.asBareJid()) {
            latestPresence = presence
            // only presence of this chat's contact is shown
            if (presence.type == Presence.Type.available) {
                updateStatus(chatActivity.get()?.getString(R.string.online))
            } else {
                object : AsyncTask<Void, Void, String>() {
                    override fun doInBackground(vararg voids: Void?): String? {
                        val entry = chatActivity.get()?.chatEntry ?: return null
                        // Group chats yield "", which clears the status; a null result from a
                        // closed activity is ignored by updateStatus.
                        if (entry.type != ChatEntry.ChatTypeEnum.DIRECT) return ""

                        try {
                            val connection = vegaService.get()?.connectionFactory?.orOpenAuthenticatedConnection
                            val lastActivityManager = LastActivityManager.getInstanceFor(connection)
                            val activity = lastActivityManager?.getLastActivity(entry.bareJid)
                            if (activity != null) {
                                val now = Date()
                                // idleTime is in seconds, so an idle time of 90 places the last
                                // activity 90000 ms before now.
                                val lastAct = Date(now.time - activity!!.idleTime * 1000)
                                lastSeen = chatActivity.get()?.getString(R.string.last_seen_at,
                                        DateUtils.formatUIDate(chatActivity.get(), lastAct),
                                        DateUtils.formatUITime(chatActivity.get(), lastAct))
                            }
                        } catch (e: Exception) {
                            Log.e(TAG, e.message, e)
                        }
                        return lastSeen
                    }

                    override fun onPostExecute(s: String?) {
                        super.onPostExecute(s)
                        // Identity check: if presence A starts a lookup and presence B arrives
                        // before A's lookup returns, A's result is dropped.
                        if (latestPresence === presence) updateStatus(s)
                    }
                }.execute()

                // A non-available presence ends the typing indicator at once, and running the
                // runnable directly restores the stored status.
                if (typingSetHandler != null) {
                    typingSetHandler?.removeCallbacks(typingSetRunnable)

                    typingSetRunnable.run()
                }
            }
        }
    }

    /**
     * Shows "typing" while the indicator is active. Otherwise, when the roster is loaded and there
     * is no stored status yet or force is set, it fetches presence and routes it through
     * updatePresence; in the remaining cases it shows the cached status again.
     */
    fun updateChatStatus(force: Boolean) {
        if (typingSetHandler != null) {
            chatActivity.get()?.chatStatus?.setText(R.string.typing)
        } else {
            var presence: Presence? = null
            vegaService.get()?.rosterRepository?.roster?.let {
                if ((lastStatus?.isEmpty() == true) || force) {
                    presence = vegaService.get()?.rosterRepository?.roster?.getPresence(chatActivity.get()?.chatEntry?.bareJid)
                    presence?.let { it1 -> updatePresence(it1) }
                    // Returns from updateChatStatus itself, since let is inline, so
                    // setLastedStatus is skipped even when the roster has no presence.
                    return
                }
            }
            setLastedStatus()
        }
    }

    private fun updateStatus(lastStatus: String?) {
        // A null value comes from a lookup without an activity, and it keeps the old status.
        if (lastStatus == null) return

        this.lastStatus = lastStatus
        // While "typing" is shown the value is only stored; typingSetRunnable displays it when it
        // fires.
        if (typingSetHandler == null) {
            setLastedStatus()
        }
    }

    private fun setTypingStatus(parameters: ChatStateParameters) {
        if (parameters.chat.bareJid != chatActivity.get()?.chatEntry?.bareJid) return

        val state = parameters.chatState

        if (state == ChatState.active) {
            if (typingSetHandler != null) {
                typingSetHandler?.removeCallbacks(typingSetRunnable)

                typingSetRunnable.run()

                typingSetHandler = null
            }
        } else if (state == ChatState.composing) {
            if (typingSetHandler != null) {
                typingSetHandler?.removeCallbacks(typingSetRunnable)
            } else {
                typingSetHandler = Handler()
            }
            typingSetHandler?.postDelayed(typingSetRunnable, TYPING_DELAY.toLong())

            chatActivity.get()?.chatStatus?.setText(R.string.typing)
        }
    }

    private fun setLastedStatus() {
        chatActivity.get()?.chatStatus?.text = lastStatus
    }

    private fun sendTyping() {
        try {
            // The throttle from typingHandler.
            if (typingHandler != null) return

            val conn = vegaService.get()?.connectionFactory

            // Returns only when a connection factory exists and its authenticated connection is
            // closed; a null factory passes this check.
            if ((conn != null) && !conn!!.isAuthenticatedConnectionOpen) return

            val entry = chatActivity.get()?.chatEntry
            if (entry != null) {
                if (entry!!.type == ChatEntry.ChatTypeEnum.DIRECT) {
                    vegaService.get()?.rosterRepository?.roster?.let {
                        val rosterEntry = vegaService.get()?.rosterRepository?.roster?.getPresence(entry!!.bareJid)
                        if (rosterEntry?.type != Presence.Type.available) return
                        // The throttle is armed before sending, so if the send throws, the next
                        // attempt waits the full TYPING_DELAY.
                        typingHandler = Handler()
                        typingHandler!!.postDelayed(typingRunnable, TYPING_DELAY.toLong())

                        vegaService.get()?.messengerService?.sendTyping(entry!!, ChatState.composing)
                    } ?: return


                }

            }
        } catch (e: Exception) {
            Log.d(TAG, e.message, e)
        }
    }

    /**
     * Cancels the pending stop timer and the composing throttle, then sends "active" to an
     * available direct-chat contact.
     */
    fun sendStopTyping() {
        try {
            if (typingStopHandler != null) {
                typingStopHandler?.removeCallbacks(typingStopRunnable)
                typingStopHandler = null
            }

            if (typingHandler != null) {
                typingHandler?.removeCallbacks(typingRunnable)
                // Clears typingHandler, so the next keystroke sends composing at once instead of
                // waiting out the throttle.
                typingRunnable.run()
            }

            // A stop timer that fires after unbind ends here.
            vegaService.get() ?: return

            val entry = chatActivity.get()?.chatEntry
            entry?.let {
                if (entry!!.type == ChatEntry.ChatTypeEnum.DIRECT) {
                    vegaService.get()?.rosterRepository?.roster?.let {
                        val rosterEntry = vegaService.get()?.rosterRepository?.roster?.getPresence(entry!!.bareJid)
                        if (rosterEntry?.type != Presence.Type.available) return
                        vegaService.get()?.messengerService?.sendTyping(entry!!, ChatState.active)
                    } ?: return
                }
            }
        } catch (e: Exception) {
            Log.d(TAG, e.message, e)
        }
    }

    /**
     * Both streams are produced on the computation scheduler and observed on the UI scheduler,
     * because the handlers and status view are used in the callbacks.
     */
    fun bind(vegaService: VegaService) {
        this.vegaService = WeakReference(vegaService)
        chatComposingSubscription = vegaService.messengerService.chatComposingSubscription
                .subscribeOn(vegaService.schedulerProvider.computation())
                .observeOn(vegaService.schedulerProvider.ui())
                .subscribe(object : Observer<ChatStateParameters> {
                    override fun onCompleted() {

                    }

                    override fun onError(e: Throwable) {
                        Log.e(TAG, e.message, e)
                    }

                    override fun onNext(chatStateParameters: ChatStateParameters) {
                        try {
                            // Exceptions are caught and logged for each event.
                            setTypingStatus(chatStateParameters)
                        } catch (e: Exception) {
                            Log.e(TAG, e.message, e)
                        }
                    }

                })

        presenceSubscription = vegaService.rosterRepository.presenceObservable()
                .subscribeOn(vegaService.schedulerProvider.computation())
                .observeOn(vegaService.schedulerProvider.ui())
                .subscribe(object : Observer<Presence> {
                    override fun onCompleted() {

                    }

                    override fun onError(e: Throwable) {
                        Log.e(TAG, e.message, e)
                    }

                    override fun onNext(presence: Presence) {
                        try {
                            updatePresence(presence)
                        } catch (e: Exception) {
                            Log.e(TAG, e.message, e)
                        }
                    }
                })

    }

    /**
     * Cancels both subscriptions and empties the references; posted handler callbacks stay
     * scheduled.
     */
    fun unbind() {
        chatComposingSubscription?.unsubscribe()
        presenceSubscription?.unsubscribe()
        vegaService = WeakReference(null)
        chatActivity = WeakReference(null)
    }


    /**
     * Clearing the field sends "active" at once. Otherwise the stop timer restarts and composing
     * is sent, subject to the throttle. For edits at 0, 1 and 2 s, composing goes out at 0 s and
     * "active" at 7 s.
     */
    override fun onTextChanged(charSequence: CharSequence, start: Int, before: Int, count: Int) {
        if (charSequence.isEmpty()) sendStopTyping()
        else {
            if (typingStopHandler != null) {
                typingStopHandler?.removeCallbacks(typingStopRunnable)
            } else {
                typingStopHandler = Handler()
            }
            typingStopHandler?.postDelayed(typingStopRunnable, TYPING_STOP_DELAY.toLong())

            sendTyping()
        }
    }

    override fun afterTextChanged(editable: Editable) {
    }

    override fun beforeTextChanged(charSequence: CharSequence, start: Int, count: Int, after: Int) {
    }

    companion object {
        val TAG = "ChatTypingController"

        /** Delay time for chat composing event, for example when user type message */
        val TYPING_DELAY = 3000

        /** Delay time for Stop chat typing, when user not write message for a long time */
        val TYPING_STOP_DELAY = 5000
    }
}
