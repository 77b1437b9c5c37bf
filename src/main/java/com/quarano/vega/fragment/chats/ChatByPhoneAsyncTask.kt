/*
 * Lets a user start a chat from a typed phone number. A dialog strips the number to digits and
 * builds candidate JIDs, then a background task checks each candidate in turn: first the local
 * roster, then existing chats, then a UserCheckStanza query to the server's vjud domain. The first
 * match ends the search. On the main thread the task either opens that chat and dismisses the
 * dialog, or marks the input with an error and re-enables the Chat button. The dialog must fill
 * jidCandidates, dialog and input before calling execute(), and the companion keeps a weak
 * reference to the task so Cancel can stop it.
 */
package com.quarano.vega.fragment.chats

import android.app.Activity
import android.content.DialogInterface
import android.os.AsyncTask
import android.support.v7.app.AlertDialog
import android.view.View
import android.widget.EditText
import com.quarano.vega.R
import com.quarano.vega.VegaService
import com.quarano.vega.chat.ChatActivityUtils
import com.quarano.vega.db.model.ChatEntry
import com.quarano.vega.integration.IntegratorActivity
import com.quarano.vega.utils.PhoneUtils
import com.quarano.vega.utils.logging.Log
import com.quarano.vega.xmpp.roster.UserCheckStanza
import org.jxmpp.jid.impl.JidCreate
import org.jxmpp.util.XmppStringUtils
import java.lang.ref.WeakReference

class ChatByPhoneAsyncTask() : AsyncTask<Void, Void, Void>() {
    /**
     * Weak, so the task does not keep the service alive, and every use goes through get() and
     * tolerates null. Only the VegaService constructor sets it, so tasks must be built that way.
     */
    private lateinit var vegaService: WeakReference<VegaService>
    protected var input: EditText? = null
    protected var dialog: DialogInterface? = null

    private var chat: ChatEntry? = null

    /**
     * Written in doInBackground and read in onPostExecute; chatJid holds the candidate that
     * matched.
     */
    private var chatExists:Boolean = false
    private var chatJid:String? = null

    /**
     * Searched in insertion order: the phone-derived JID first, then the default-domain one.
     */
    protected val jidCandidates = ArrayList<String>()

    constructor(vegaService: VegaService):this() {
        this.vegaService = WeakReference(vegaService)
    }

    override fun doInBackground(vararg params: Void?): Void? {
        for (candidate in jidCandidates) {
            try {
                //1. locally
                val item = vegaService.get()?.getRosterRepository()?.getItem(candidate)
                if (item != null) {
                    chatExists = true
                    chatJid = candidate
                    break
                }
                //2. in ChatEntry
                chat = vegaService.get()?.getMessengerService()?.getChatByJid(candidate)
                if (chat != null) {
                    chatExists = true
                    chatJid = candidate
                    break
                }
                //3. through VJUD
                val connection = vegaService.get()?.getConnectionFactory()?.getOrOpenAuthenticatedConnection()
                val checkIq = UserCheckStanza()
                checkIq.jid = candidate
                // For a service domain of example.org this targets vjud.example.org.
                val vjudDomainJid = JidCreate.domainBareFrom("vjud." + connection?.xmppServiceDomain)
                checkIq.setTo(vjudDomainJid)

                val response = connection?.sendIqRequestAndWaitForResponse(checkIq) as UserCheckStanza?
                if (candidate == response?.jid) {
                    chatExists = true
                    chatJid = candidate
                    break
                }
            } catch (e:Exception) {
                Log.e(IntegratorActivity.TAG, e.message, e)
                // A failed candidate is logged and the next one is tried, unless Cancel has
                // cancelled the task, which ends the loop.
                if (isCancelled) break
            }
        }

        return null
    }

    override fun onPreExecute() {
        super.onPreExecute()
    }
    override fun onPostExecute(result: Void?) {
        if (chatExists) {
            vegaService.get()?.applicationContext?.startActivity(ChatActivityUtils.createChatIntent(vegaService.get()?.applicationContext, chatJid, null))
            dialog?.dismiss()
        } else {
            if (input != null) {
                input?.setError(vegaService.get()?.getString(R.string.user_not_registered))
            }
            // The dialog is an AlertDialog whose Chat button was disabled before execute(); it is
            // turned back on here so the user can retry.
            val positiveAction = (dialog as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE)
            positiveAction.isEnabled = true
        }
    }

    companion object {
        const val TAG = "ChatByPhoneAsyncTask"

        /**
         * Replaced each time Chat starts a search, so Cancel only reaches the latest task.
         */
        var task: WeakReference<ChatByPhoneAsyncTask> = WeakReference(null)

        fun showDialog(vegaService: VegaService, parent: Activity) {
            val context = vegaService.getApplicationContext()
            val builder = AlertDialog.Builder(parent)
            builder.setTitle(context.resources.getString(R.string.chat_by_phone_number))
            builder.setMessage(context.resources.getString(R.string.chat_by_phone_number_message))
            val view = View.inflate(parent, R.layout.dialog_phone_entry, null)
            val input = view.findViewById<EditText>(R.id.phone_number)
            builder.setView(view)
            // Left empty on purpose; the real handler is attached in onShow so that pressing Chat
            // does not auto-dismiss the dialog while the search runs.
            builder.setPositiveButton(context.resources.getText(R.string.chat), DialogInterface.OnClickListener { dialog, which ->
            })

            builder.setNegativeButton(context.resources.getText(android.R.string.cancel),
                    DialogInterface.OnClickListener { dialog, which ->
                        try {
                            val task1 = ChatByPhoneAsyncTask.task.get()
                            if (task1 != null) {
                                task1.cancel(true)
                            }
                        } catch (e:Exception) {
                            Log.e(TAG, e.message, e)
                        }
                    }
            )

            val dialog = builder.create()
            dialog.setOnShowListener {
                (dialog.getButton(DialogInterface.BUTTON_POSITIVE)).setOnClickListener {
                    val phoneNumber = input.text.toString()
                    // For example, "+49 (30) 123-45" becomes "493012345".
                    val fixed = phoneNumber.replace("[^0-9]+".toRegex(), "")
                    if (fixed.isNotEmpty()) {
                        val newTask = ChatByPhoneAsyncTask(vegaService)
                        task = WeakReference(newTask)
                        // The country is parsed from the current user's JID. If no JID can be
                        // built, only the default-domain candidate is searched.
                        val candidate = PhoneUtils.jidFromPhoneNumber(fixed, PhoneUtils.parseCountryISOCodeFromPrefix(vegaService.currentUserJid, vegaService.applicationContext))
                        if (candidate != null) {
                            newTask.jidCandidates.add(candidate)
                        }
                        //also search default domain
                        newTask.jidCandidates.add(XmppStringUtils.completeJidFrom(fixed, "xmpp-domain.example"))


                        val b1 = dialog.getButton(DialogInterface.BUTTON_POSITIVE)
                        // Prevents a second concurrent search until onPostExecute either dismisses
                        // the dialog or re-enables the button.
                        b1.setEnabled(false)
                        newTask.dialog = dialog
                        newTask.input = input
                        newTask.execute()

                    } else {
                        input.setError(context.resources.getString(R.string.cannotBeEmpty))
                    }
                }
            }
            dialog.show()
        }
    }

}
