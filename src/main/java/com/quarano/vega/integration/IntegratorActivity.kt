/*
 * Turns an incoming deep link, MIME-typed intent or contact row into a single background task that
 * opens a chat, starts a call or installs ICE servers, then moves to another screen and finishes.
 * onCreate only picks the task and stores it in bootAction. Nothing runs until onVegaServiceBound,
 * which calls ensureLoggedIn, executes the stored task once and clears it. The chat tasks check
 * the roster, then existing chats, then ask the server with a UserCheckStanza. The call subclasses
 * reuse that lookup and override only onPostExecute.
 */
package com.quarano.vega.integration

import android.content.Intent
import android.net.Uri
import android.os.AsyncTask
import android.os.Bundle
import android.widget.TextView
import com.quarano.vega.MainActivity
import com.quarano.vega.R
import com.quarano.vega.VegaActivity
import com.quarano.vega.VegaService
import com.quarano.vega.calls.CallActivityUtils
import com.quarano.vega.calls.CallServiceImpl
import com.quarano.vega.chat.ChatActivityUtils
import com.quarano.vega.db.model.ChatEntry
import com.quarano.vega.utils.logging.Log
import com.quarano.vega.xmpp.roster.UserCheckStanza
import org.jxmpp.jid.Jid
import org.jxmpp.jid.impl.JidCreate
import org.webrtc.PeerConnection

class IntegratorActivity : VegaActivity() {

    private var mTitle: TextView? = null
    private var mSubTitle: TextView? = null

    /**
     * Holds the pending task chosen in onCreate. It stays null if no route matched, and then
     * nothing runs and the activity just shows its welcome text.
     */
    private var bootAction: Any? = null

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_integrator)

        mTitle = findViewById(R.id.section_label)
        mSubTitle = findViewById(R.id.section_text)

        mTitle?.let {
            it.text = getString(R.string.app_name)
        }

        mSubTitle?.let {
            it.text = getString(R.string.welcome_text_1)
        }

        val intent = intent
        try {
            val action: String? = intent.action
            val appLinkData: Uri? = intent.data
            // The first path segment picks the route. For example, a link with path /call/bob
            // picks UrlCallStartTask, and the task itself reads the last segment.
            if (Intent.ACTION_VIEW == action && appLinkData != null) {
                val pathSegments = appLinkData.getPathSegments()
                if (pathSegments.size > 0) {
                    if ("chat" == pathSegments[0]) {
                        bootAction = UrlChatStartTask(appLinkData)
                    } else if ("call" == pathSegments[0]) {
                        bootAction = UrlCallStartTask(appLinkData)
                    } else if ("ice-fix" == pathSegments[0]) {
                        bootAction = IceFixTask(appLinkData)
                    }
                }
            }
            // The MIME checks apply only when no link route matched, and the call type is tested
            // before the chat type. The jid extra may be null and is passed on as it is.
            if (bootAction == null && VEGA_CALL_MIME_TYPE == intent.type) {
                bootAction = MimeCallStartTask(intent.getStringExtra(JID))
            }
            if (bootAction == null && VEGA_CHAT_MIME_TYPE == intent.type) {
                bootAction = MimeChatStartTask(intent.getStringExtra(JID))
            }
            // The contact-row lookup is the last resort, used only when neither a link nor a MIME
            // type produced a task.
            if (bootAction == null) {
                resolveContactParameters()
            }
        } catch (e: Exception) {
            // Any failure while choosing a task logs the error and closes the activity without
            // opening another screen.
            Log.e(TAG, e.message, e)
            finish()
        }
    }

    /**
     * Check if I was started via an intents that I'm trying to be a data host for. Like a contact.
     */
    fun resolveContactParameters() {
        if (intent.data == null) {
            return
        }
        // Treats the intent data as a content URI and reads only the first row, using its DATA1
        // and mimeType columns.
        val cursor = contentResolver.query(intent.data!!, null, null, null, null)
        try {
            if (cursor!!.moveToNext()) {
                val data = cursor.getString(cursor.getColumnIndex("DATA1"))
                val mimeType = cursor.getString(cursor.getColumnIndex("mimeType"))
                // Any mimeType other than the call item type, null included, counts as a chat. A
                // chat task is set only for a non-null DATA1, while the call branch passes DATA1
                // even if it is null.
                if ("vnd.android.cursor.item/vnd.com.quarano.vega.call" != mimeType) {
                    // this is a chat contact
                    if (data != null) {
                        bootAction = MimeChatStartTask(data)
                    }
                } else {
                    // this is a call contact
                    bootAction = MimeCallStartTask(data)
                }
            }
        } finally {
            // Closing in finally releases the cursor even when a column lookup throws.
            cursor!!.close()
        }
    }

    /**
     * Returns false for the base class hook. Login is instead requested through ensureLoggedIn
     * just before a task runs.
     */
    override fun checkAuthentication(): Boolean {
        return false
    }

    override fun onVegaServiceBound(vegaService: VegaService?) {
        // The type check also skips null. Because bootAction is cleared after execution, a later
        // bind does not run the task again.
        if (bootAction is AsyncTask<*, *, *>) {
            ensureLoggedIn()

            (bootAction as AsyncTask<Void, Void, Void>).execute()
            bootAction = null
        }
    }

    /**
     * Open so that MimeCallStartTask can reuse the lookup. The setters are private and subclasses
     * only read chat and chatExists.
     */
    open inner class MimeChatStartTask(val chatJid: String?) : AsyncTask<Void, Void, Void>() {
        protected var chat: ChatEntry? = null
            private set

        protected var chatExists = false
            private set

        override fun doInBackground(vararg p0: Void?): Void? {
            try {
                // There are three checks in order: roster entry, existing chat, then a server user
                // check. The first hit sets chatExists and returns. A roster hit leaves chat null,
                // so the call subclass falls back to a direct call.
                val existingRosterEntry = vegaService?.getRosterRepository()?.getItem(chatJid)
                if (existingRosterEntry != null) {
                    //mark chat as started
                    chatExists = true
                    return null
                } else {

                    chat = vegaService?.getMessengerService()?.getChatByJid(chatJid);
                    if (chat != null) {
                        //mark chat as started
                        chatExists = true
                        return null
                    }
                    val abstractXMPPConnection = vegaService?.connectionFactory?.orOpenAuthenticatedConnection
                    val iq = UserCheckStanza()
                    iq.setJid(chatJid)
                    // The check is addressed to the "vjud." subdomain of the connection's service
                    // domain. For example, a service domain of example.org gives vjud.example.org.
                    iq.setTo(JidCreate.domainBareFrom("vjud." + abstractXMPPConnection?.xmppServiceDomain) as Jid?)
                    // Blocks this background thread until the reply arrives. Without a connection,
                    // result stays null and the chat counts as not found.
                    val result = if (abstractXMPPConnection != null) abstractXMPPConnection.sendIqRequestAndWaitForResponse<UserCheckStanza>(iq) else null
                    // The server confirms the user by returning the same jid in its reply.
                    if (chatJid == result?.jid) {
                        //mark chat as started
                        chatExists = true
                        return null
                    }
                }
            } catch (e: Exception) {
                Log.e(TAG, e.message, e)
                // Any error, such as a missing reply, leaves chatExists false, so onPostExecute
                // opens MainActivity instead.
                chatExists = false
            }

            return null
        }

        /**
         * Runs on the main thread after the lookup. finish is called in both branches, so the
         * activity never stays open.
         */
        override fun onPostExecute(aVoid: Void?) {
            if (chatExists) {
                val startIntent = ChatActivityUtils.createChatIntent(applicationContext, chatJid, null)
                startActivity(startIntent)
            } else {
                startActivity(Intent(applicationContext, MainActivity::class.java))
            }
            finish()
        }

    }

    /**
     * Its fields are public vars so that UrlCallStartTask can read the parsed jid and the lookup
     * result.
     */
    open inner class UrlChatStartTask(val appLinkData: Uri?) : AsyncTask<Void, Void, Void>() {
        var chatExists = false
        var chatJid: String? = null
        var message: String? = null
        var chat: ChatEntry? = null

        override fun doInBackground(vararg p0: Void?): Void? {
            // Retrieve some deep information about the incoming Intent from a App Link.

            try {
                val appLinkJidPref = appLinkData?.getLastPathSegment()

                if (appLinkJidPref != null && appLinkJidPref.length > 0) {
                    if (appLinkJidPref.endsWith("@messenger.example")) {
                        this.chatJid = appLinkJidPref
                        // The optional "message" query parameter is later passed to the chat
                        // intent as prefilled text.
                        this.message = appLinkData?.getQueryParameter("message")
                    } else if (!appLinkJidPref.contains("@")) {
                        this.chatJid = appLinkJidPref + "@messenger.example"
                        this.message = appLinkData?.getQueryParameter("message")
                    }

                    val existingRosterEntry = vegaService?.getRosterRepository()?.getItem(chatJid)
                    if (existingRosterEntry != null) {
                        //mark chat as started
                        chatExists = true
                        return null
                    } else {
                        chat = vegaService?.getMessengerService()?.getChatByJid(chatJid);
                        if (chat != null) {
                            chatExists = true
                            return null
                        }
                        val abstractXMPPConnection = vegaService?.connectionFactory?.orOpenAuthenticatedConnection
                        val iq = UserCheckStanza()
                        iq.setJid(chatJid)
                        iq.setTo(JidCreate.domainBareFrom("vjud." + abstractXMPPConnection?.xmppServiceDomain) as Jid?)
                        val result = if (abstractXMPPConnection != null) abstractXMPPConnection.sendIqRequestAndWaitForResponse<UserCheckStanza>(iq) else null
                        if (chatJid == result?.jid) {
                            //mark chat as started
                            chatExists = true
                            return null
                        }
                    }
                }
            } catch (e: Exception) {
                Log.e(TAG, e.message, e)
                chatExists = false
            }

            return null
        }

        override fun onPostExecute(aVoid: Void?) {
            if (chatExists) {
                // The message read from the link goes along with the chat intent. The MIME variant
                // passes null here.
                val startIntent = ChatActivityUtils.createChatIntent(applicationContext, chatJid, message)
                startActivity(startIntent)
            } else {
                startActivity(Intent(applicationContext, MainActivity::class.java))
            }
            finish()
        }

    }

    /**
     * Reuses link parsing and lookup but starts a call. A chat found through the messenger service
     * gives a chat call; a roster hit or server confirmation gives a direct call by jid.
     */
    inner class UrlCallStartTask(appLinkData: Uri?) : UrlChatStartTask(appLinkData) {
        override fun onPostExecute(aVoid: Void?) {
            if (chatExists) {
                if (chat != null) {
                    CallActivityUtils.startChatCall(applicationContext, false, chat);
                } else {
                    CallActivityUtils.startDirectCall(applicationContext, false, chatJid);
                }
            } else {
                startActivity(Intent(applicationContext, MainActivity::class.java))
            }
            finish()
        }

    }

    /**
     * Same call choice as UrlCallStartTask, but the jid comes from the intent extra or the contact
     * row instead of a link.
     */
    inner class MimeCallStartTask(chatJid: String?) : MimeChatStartTask(chatJid) {
        override fun onPostExecute(aVoid: Void?) {
            if (chatExists) {
                if (chat != null) {
                    CallActivityUtils.startChatCall(applicationContext, false, chat);
                } else {
                    CallActivityUtils.startDirectCall(applicationContext, false, chatJid);
                }
            } else {
                startActivity(Intent(applicationContext, MainActivity::class.java))
            }
            finish()
        }

    }

    /**
     * Builds ICE servers from the link's query parameters. Parameter keys are ignored and only the
     * values are parsed.
     */
    inner class IceFixTask(val url: Uri) : AsyncTask<Void, Void, Void>() {

        override fun doInBackground(vararg p0: Void?): Void? {
            val parameterizedIce = ArrayList<PeerConnection.IceServer>()
            for (key in url.getQueryParameterNames()) {
                // each value is "uri|username|password"
                val parameters = url.getQueryParameter(key);
                // "turn:host:3478|u|p" gives uri, username u and password p. "stun:host" gives an
                // empty username and password.
                val paraSplit = parameters.split("|");
                val parameterizedIceServer: PeerConnection.IceServer = PeerConnection.IceServer.builder(paraSplit.get(0))
                        .setUsername(paraSplit.getOrElse(1) { "" })
                        .setPassword(paraSplit.getOrElse(2) { "" })
                        .setTlsCertPolicy(PeerConnection.TlsCertPolicy.TLS_CERT_POLICY_SECURE)
                        .createIceServer();

                parameterizedIce.add(parameterizedIceServer);
            }
            // Replaces the shared static list as a whole. A link with no query parameters stores
            // an empty list.
            CallServiceImpl.ICE_FIX_CANDIDATES = parameterizedIce;
            return null;
        }

        override fun onPostExecute(aVoid: Void?) {
            // Opens MainActivity whatever the parsing produced, since this route has no chat to
            // open.
            startActivity(Intent(applicationContext, MainActivity::class.java))
            finish()
        }

    }

    companion object {

        val TAG = "IntegratorActivity"

        /**
         * Key of the intent extra that carries the jid for the MIME-typed intents.
         */
        val JID = "jid"

        /**
         * These values are compared with intent.type in onCreate to choose between a chat and a
         * call task.
         */
        val VEGA_CHAT_MIME_TYPE = "application/vega.chat"
        val VEGA_CALL_MIME_TYPE = "application/vega.call"
    }
}
