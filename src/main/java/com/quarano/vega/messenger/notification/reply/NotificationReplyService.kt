/*
 * Handles inline replies typed into a chat notification by sending them as text messages and then
 * removing that notification. createStartIntent builds the intent carrying the chat jid, an
 * optional notification tag and the notification id. onCreate binds VegaService, and
 * onHandleIntent waits for that binding before passing the extras and the RemoteInput text to
 * handleAction. handleAction opens an offline connection when no authenticated one is open and
 * sends the message. It cancels the notification when an entry comes back, only logs on error, and
 * stops the service in both cases. vegaService is shared state that the connection callback sets
 * and that disconnect or destroy clears.
 */
package com.quarano.vega.messenger.notification.reply

import android.app.IntentService
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.IBinder
import android.support.v4.app.RemoteInput
import com.quarano.vega.VegaService
import com.quarano.vega.db.model.MessageEntry
import com.quarano.vega.messenger.payloads.TextPayload
import com.quarano.vega.service.VegaServiceCapturer
import com.quarano.vega.utils.logging.Log
import java.util.HashMap
import rx.Observer

class NotificationReplyService : IntentService("NotificationReplyService"), VegaServiceCapturer {
    /**
     * Null until onServiceConnected runs; onHandleIntent polls it, and handleAction reaches
     * everything through it.
     */
    private var vegaService: VegaService? = null

    companion object {
        /**
         * The tag extra is added only when non-null, so onHandleIntent reads it back as null and
         * handleAction then cancels by id alone.
         */
        @JvmStatic
        fun createStartIntent(context: Context, jid: String, notificationTag: String?,
                              notificationId: Int) =
                Intent(context, NotificationReplyService::class.java).apply {
                    action = "com.quarano.vega.messenger.notification.reply.action.REPLY"
                    putExtra("com.quarano.vega.messenger.notification.reply.extra.CHAT_JID", jid)
                    if (notificationTag != null) {
                        putExtra("com.quarano.vega.messenger.notification.reply.extra.NOTIFICATION_TAG", notificationTag)
                    }
                    putExtra("com.quarano.vega.messenger.notification.reply.extra.NOTIFICATION_ID", notificationId)
                }
    }

    override fun onHandleIntent(intent: Intent?) {
        // Wait up to about ten seconds for the service binding to complete
        var attempts = 100
        // Polling works because onHandleIntent runs on a worker thread while the binding callback
        // arrives on the main thread. attempts counts from 100 down to -1, so the throw comes
        // after 101 sleeps, about 10.1 seconds.
        while (vegaService == null) {
            Thread.sleep(100)
            if (--attempts < 0) {
                throw RuntimeException("Failed to bind VegaService")
            }
        }
        when (intent?.action) {
            "com.quarano.vega.messenger.notification.reply.action.REPLY" -> {
                // A missing id extra becomes -1, and a missing RemoteInput result gives null text.
                handleAction(intent.getStringExtra("com.quarano.vega.messenger.notification.reply.extra.CHAT_JID"),
                        RemoteInput.getResultsFromIntent(intent)?.getCharSequence(PARAM_TEXT_KEY)?.toString(),
                        intent.getStringExtra("com.quarano.vega.messenger.notification.reply.extra.NOTIFICATION_TAG"),
                        intent.getIntExtra("com.quarano.vega.messenger.notification.reply.extra.NOTIFICATION_ID", -1)
                )
            }
        }
    }

    override fun onCreate() {
        super.onCreate()
        bindService(Intent(this, VegaService::class.java), mConnection, Context.BIND_AUTO_CREATE)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Release the capture taken in onServiceConnected before unbinding.
        vegaService?.release(this)
        vegaService = null
        unbindService(mConnection)
    }

    private val mConnection = object : ServiceConnection {
        override fun onServiceConnected(className: ComponentName, service: IBinder) {
            vegaService = (service as VegaService.Binder).service
            vegaService?.capture(this@NotificationReplyService)
        }

        override fun onServiceDisconnected(arg0: ComponentName) {
            vegaService = null
        }
    }

    private fun handleAction(chatJid: String, text: String?, notificationTag: String?, notificationId: Int) {
        val chat = vegaService?.messengerService?.getChatByJid(chatJid)
        val payload = TextPayload(text)
        try {
            // If the service or its connection factory is null, the !! throws and the catch only
            // logs, so sending is still tried.
            if (!vegaService?.connectionFactory?.isAuthenticatedConnectionOpen()!!) {
                vegaService?.openOfflineConnection()
            }
        } catch (e: Exception) {
            Log.w("NotificationReplyService", e.message, e)
        }
        vegaService?.messengerService?.sendMessage(this@NotificationReplyService, chat, payload, HashMap())?.subscribe(object : Observer<MessageEntry> {
            override fun onError(e: Throwable) {
                Log.e("NotificationReplyService", e.message, e)
                stopSelf()
            }

            override fun onNext(messageEntry: MessageEntry) {
                val nm = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                // A tagged notification is matched only by the tag and id together, so the tag
                // must be passed when one was given.
                if (notificationTag != null) {
                    nm.cancel(notificationTag, notificationId)
                } else {
                    nm.cancel(notificationId)
                }
                stopSelf()
            }

            override fun onCompleted() {
            }
        })
    }
}
