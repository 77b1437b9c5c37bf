package com.quarano.vega.export

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.quarano.vega.utils.logging.Log
import java.io.File

/**
 * A receiver called every time the user removes the exported history notification without
 * sharing the zip file.<br></br>
 * This cleanups the resources.
 */
class ExportNotificationDeletionBroadcastReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        try {
            // If the FILE extra is missing, File(null) throws, and the catch below logs it instead
            // of crashing the receiver.
            val file = File(intent.getStringExtra(FILE))
            if (file.exists()) {
                file.delete()
            }
        } catch (e: Exception) {
            Log.e(TAG, e.message, e)
        }
    }

    companion object {

        val NOTIFICATION_CANCELLED = "notification_cancel"
        val FILE = "file"
        val TAG = "ExportNotificationDeleted"
    }
}
