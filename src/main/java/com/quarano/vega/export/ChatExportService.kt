/*
 * Exports one chat's history to a file inside a foreground service, then posts a notification for
 * sharing the result. Each start command carries a jid. A jid not already in tasksMap gets an
 * Exporter queued on a single-thread executor, so exports run one at a time in arrival order. The
 * first Exporter binds to VegaService and waits for it, resolves the chat, and streams its history
 * into an ExportHistoryTextWriter. When the last pending export ends, the service unbinds, clears
 * its references and stops itself with the newest start id.
 */
package com.quarano.vega.export

import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.ComponentName
import android.content.Intent
import android.content.ServiceConnection
import android.os.Build
import android.os.IBinder
import android.os.Parcelable
import android.support.v4.app.NotificationCompat
import android.support.v4.content.FileProvider
import com.quarano.vega.MainActivity
import com.quarano.vega.R
import com.quarano.vega.VegaService
import com.quarano.vega.db.model.ChatEntry
import com.quarano.vega.db.model.MessageEntry
import com.quarano.vega.utils.NotificationUtils
import com.quarano.vega.utils.logging.Log
import com.quarano.vega.webclient.rpc.threads.ExecutorThreadFactory
import org.jxmpp.jid.impl.JidCreate
import rx.functions.Action1
import java.lang.ref.WeakReference
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors

class ChatExportService : Service() {

    /**
     * Returned by onBind so a bound client can reach this instance.
     */
    private val mBinder = Binder()
    /**
     * Pending or running exports keyed by jid. It is touched by the main thread and the worker
     * thread, hence the concurrent map. An empty map means no export is pending, which decides
     * both the foreground start and the final stop.
     */
    private val tasksMap = ConcurrentHashMap<String, ChatExportService.Exporter>()
    /**
     * One worker thread, so Exporters never overlap and bindVega never races with itself.
     */
    private val singleThreadedExecutorService = Executors.newSingleThreadExecutor(
        ExecutorThreadFactory("Single Threaded Chat exporter")
    )
    /**
     * Filled by the connection callback and reset to an empty reference on disconnect or teardown;
     * being weak, get() is checked before use.
     */
    var vegaService = WeakReference<VegaService>(null)
    /**
     * Non-null while a binding exists; the first Exporter seeing null binds, and later ones reuse
     * it.
     */
    var mConnection: ServiceConnection? = null
    /**
     * Written by onStartCommand and read by the worker in finally, hence volatile.
     */
    @Volatile
    private var lastStartId = 0

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Only a request arriving while nothing is pending shows the progress notification and
        // enters the foreground; later requests reuse it.
        if (this.tasksMap.isEmpty()) {
            val mainNotificationIntent = Intent(this.applicationContext, MainActivity::class.java)
            val builder: NotificationCompat.Builder
            // API 26 and up need a channel, created here on first use; older versions treat the id
            // as a plain string and set a priority instead.
            if (Build.VERSION.SDK_INT >= 26) {
                val notificationManager = this.applicationContext
                    .getSystemService("notification") as NotificationManager
                var notificationChannel = notificationManager
                    .getNotificationChannel("export_chat_channel")
                if (notificationChannel == null) {
                    notificationChannel = NotificationUtils.initChannel(notificationManager, "export_chat_channel", this.applicationContext.getString(R.string.service_channel), 2, "", false, false, false)
                }
                builder = NotificationCompat.Builder(this.applicationContext, notificationChannel!!.id)
            } else {
                builder = NotificationCompat.Builder(this.applicationContext, "export_chat_channel")
                builder.setPriority(-1)
            }

            // Ongoing and not auto-cancelled, so it stays until the service stops; tapping opens
            // MainActivity.
            builder.setAutoCancel(false).setOngoing(true).setSmallIcon(R.drawable.notification_icon).setTicker(this.applicationContext.getString(R.string.app_name)).setWhen(System.currentTimeMillis()).setContentTitle(this.applicationContext.getString(R.string.exporting_chat)).setContentIntent(PendingIntent.getActivity(this.applicationContext, 0, mainNotificationIntent, 0))
            this.startForeground(5001, builder.build())
        }

        // Callers must supply the jid extra; without the intent or the extra, the !! throws.
        val jid = intent!!.getStringExtra("jid")!!
        // Duplicate requests are dropped, e.g. two taps on one chat yield one export, but the
        // start id is still recorded.
        if (!this.tasksMap.containsKey(jid)) {
            val exporter = Exporter(jid)
            this.tasksMap[jid] = exporter
            this.singleThreadedExecutorService.execute(exporter)
        }
        this.lastStartId = startId

        return super.onStartCommand(intent, flags, startId)
    }

    override fun onBind(intent: Intent): IBinder {
        return this.mBinder
    }

    /**
     * One export job per jid; run() holds the whole pipeline, and its finally always releases the
     * jid.
     */
    inner class Exporter(val jid: String) : Runnable {
        var chat: ChatEntry? = null
        var localPart: String

        init {
            // Runs at construction, i.e. in onStartCommand on the main thread, before the job is
            // queued.
            val xmppJID = JidCreate.bareFrom(this.jid)
            this.localPart = xmppJID?.localpartOrNull.toString()
        }

        override fun run() {
            try {
            // Only the first export after start or teardown binds; later ones find the connection
            // set.
            if (this@ChatExportService.mConnection == null) {
                this.bindVega()
            }

            // Resolves the chat with getChatOrStartDirect. The chat stays null when VegaService or
            // its messenger service is absent.
            this.chat = if (this@ChatExportService.vegaService.get() != null) {
                val messengerService = this@ChatExportService.vegaService.get()!!.messengerService
                if (messengerService != null) messengerService!!.getChatOrStartDirect(this.jid) else null
            } else {
                null
            }

            val historyTextWriter = ExportHistoryTextWriter(this@ChatExportService.applicationContext, this@ChatExportService.vegaService.get()!!, this.chat!!)

                // Failures after the writer exists are logged and passed to onFailure; the outer
                // finally still runs.
                try {
                    // The writer is driven in order: initWriters, start, one write per entry,
                    // finish. result() is read only after finish.
                    historyTextWriter.initWriters()
                    historyTextWriter.start()
                    if (this@ChatExportService.vegaService.get() != null && this@ChatExportService.vegaService.get()!!.messengerService != null) {
                        this@ChatExportService.vegaService.get()!!.messengerService!!.consumeAllChatHistory(
                            this.chat!!,
                            Action1<MessageEntry> { entry -> historyTextWriter.write(entry!!) }
                        )
                    }

                    historyTextWriter.finish()
                    // Shares the result file as a content URI under the app's FileProvider
                    // authority, so receiving apps can read it.
                    val shareFileIntent = Intent()
                    shareFileIntent.action = Intent.ACTION_SEND
                    shareFileIntent.putExtra(
                        Intent.EXTRA_STREAM,
                        FileProvider.getUriForFile(
                            this@ChatExportService.applicationContext,
                            this@ChatExportService.applicationContext.applicationContext.packageName + ".media.fileprovider",
                            historyTextWriter.result()
                        ) as Parcelable
                    )
                    shareFileIntent.type = "application/zip"
                    val notificationManager = this@ChatExportService.applicationContext.getSystemService("notification") as NotificationManager
                    val builder: NotificationCompat.Builder
                    // Same channel lookup as in onStartCommand, but before API 26 this
                    // notification gets priority 2 instead of -1.
                    if (Build.VERSION.SDK_INT >= 26) {
                        var notificationChannel = notificationManager
                            .getNotificationChannel("export_chat_channel")
                        if (notificationChannel == null) {
                            notificationChannel = NotificationUtils.initChannel(
                                notificationManager,
                                "export_chat_channel",
                                this@ChatExportService.applicationContext.getString(R.string.service_channel),
                                2,
                                "",
                                false,
                                false,
                                false
                            )
                        }

                        builder = NotificationCompat.Builder(this@ChatExportService.applicationContext, notificationChannel!!.id)
                    } else {
                        builder = NotificationCompat.Builder(this@ChatExportService.applicationContext, "export_chat_channel")
                        builder.setPriority(2)
                    }

                    // When the ready notification is dismissed, this broadcast carries the file's
                    // absolute path to the receiver.
                    val deletionIntent = Intent(
                        this@ChatExportService.applicationContext,
                        ExportNotificationDeletionBroadcastReceiver::class.java
                    )
                    deletionIntent.action = ExportNotificationDeletionBroadcastReceiver.NOTIFICATION_CANCELLED
                    deletionIntent.putExtra(ExportNotificationDeletionBroadcastReceiver.FILE, historyTextWriter.result().absolutePath)
                    // The chat id serves as the request code of both PendingIntents and as the
                    // notification id, so each chat gets its own entries. Tapping opens a chooser
                    // for the share intent.
                    builder.setAutoCancel(true).setOngoing(false).setSmallIcon(R.drawable.notification_icon).setTicker(this@ChatExportService.applicationContext.getString(R.string.app_name)).setWhen(System.currentTimeMillis()).setContentTitle(this@ChatExportService.applicationContext.getString(R.string.exporting_chat_ready)).setContentText(this.chat?.getRenderName(this@ChatExportService.applicationContext)).setContentIntent(PendingIntent.getActivity(this@ChatExportService.applicationContext, this.chat?.id!!.toInt(), Intent.createChooser(shareFileIntent, this@ChatExportService.applicationContext.getString(R.string.share_to)), 134217728)).setDeleteIntent(PendingIntent.getBroadcast(this@ChatExportService.applicationContext, this.chat?.id!!.toInt(), deletionIntent, 134217728))
                    // Notifications are keyed by tag plus id, so "EXPORT_CHAT" keeps chat ids
                    // apart from the foreground id 5001.
                    notificationManager.notify("EXPORT_CHAT", this.chat?.id!!.toInt(), builder.build())
                } catch (e: Exception) {
                    Log.e(TAG, e.message, e)
                    historyTextWriter.onFailure(e)
                }
            } finally {
                // Read before removal; stopSelf(startId) stops only if no newer start has arrived,
                // so a request queued meanwhile keeps the service alive.
                val startId = this@ChatExportService.lastStartId
                // Runs after success, failure or a bind timeout, so the jid can always be exported
                // again.
                this@ChatExportService.tasksMap.remove(this.jid)
                // Only the last pending export tears down, and the next start binds afresh.
                if (this@ChatExportService.tasksMap.isEmpty()) {
                    if (this@ChatExportService.mConnection != null) {
                        this@ChatExportService.unbindService(this@ChatExportService.mConnection!!)
                        this@ChatExportService.mConnection = null
                        this@ChatExportService.vegaService = WeakReference<VegaService>(null)
                    }
                    this@ChatExportService.stopSelf(startId)
                }

            }

        }

        /**
         * Binds to VegaService and blocks this worker thread until the connection callback sets
         * vegaService, or throws after the polling limit.
         */
        private fun bindVega() {
            this@ChatExportService.mConnection = object : ServiceConnection {
                override fun onServiceConnected(componentName: ComponentName, iBinder: IBinder) {
                    // Only VegaService's own Binder yields a reference; any other binder leaves
                    // vegaService empty, and the poll then times out.
                    if (iBinder is VegaService.Binder) {
                        this@ChatExportService.vegaService = WeakReference((iBinder as VegaService.Binder).service)
                    }
                }

                override fun onServiceDisconnected(componentName: ComponentName) {
                    // Clearing both makes the next Exporter bind again.
                    this@ChatExportService.vegaService = WeakReference<VegaService>(null)
                    this@ChatExportService.mConnection = null
                }
            }

            val vegaServiceIntent = Intent(this@ChatExportService.applicationContext, VegaService::class.java)
            this@ChatExportService.bindService(vegaServiceIntent, this@ChatExportService.mConnection!!, 1)

            // Poll for the connection for up to 30 seconds
            var attempts = 300

            while (true) {
                if (this@ChatExportService.vegaService.get() != null) {
                    return
                }

                // The RuntimeException below leaves run() through the outer try, whose finally
                // still removes the jid and may unbind.
                Thread.sleep(100L)
                --attempts
                if (attempts <= 0) {
                    throw RuntimeException("Failed to bind service")
                }
            }
        }
    }

    /**
     * A plain in-process binder that hands out the service instance directly.
     */
    inner class Binder : android.os.Binder() {
        val service: ChatExportService
            get() = this@ChatExportService
    }

    /**
     * CHAT_JID names the extra read in onStartCommand; the channel id and NOTIFICATION_ID match
     * the literals used above.
     */
    companion object {
        val TAG: String = "ChatExportService"
        val CHAT_JID: String = "jid"
        val NOTIFICATION_CHANNEL_ID: String = "export_chat_channel"
        val NOTIFICATION_ID: Int = 5001
    }
}
