/*
 * Exports one chat's message history as a plain-text transcript and returns it packed in a zip
 * file. The caller runs initWriters to open a temporary .txt file and its PrintWriter, then write
 * once per message, then finish to zip the text into a second temporary file before reading it
 * with result. The writer, stream and file fields are the state these calls share. On error,
 * onFailure closes the streams and deletes both temporary files, while finalize only closes the
 * streams.
 */
package com.quarano.vega.export

import android.content.Context
import com.quarano.vega.R
import com.quarano.vega.VegaService
import com.quarano.vega.db.model.ChatEntry
import com.quarano.vega.db.model.MessageEntry
import com.quarano.vega.messenger.payloads.CallPayload
import com.quarano.vega.messenger.payloads.MessagePayloadTypeEnum
import com.quarano.vega.messenger.payloads.MissedCallPayload
import com.quarano.vega.roster.RosterRepositoryImpl
import com.quarano.vega.storage.ZipUtils
import com.quarano.vega.utils.DateUtils
import com.quarano.vega.utils.IOUtils
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.PrintWriter
import java.util.Date

class ExportHistoryTextWriter(context: Context, vegaService: VegaService, chat: ChatEntry) : ExportHistoryWriter(context, vegaService, chat) {
    /**
     * These stay null until initWriters runs, and zipFile stays null until finish creates it.
     */
    var writer: PrintWriter? = null
    var file: File? = null
    var zipFile: File? = null
    var fileOutputStream: FileOutputStream? = null

    override fun start() {
    }

    @Throws(IOException::class)
    override fun initWriters() {
        val jid = chat.bareJid
        // The temp file name is built from the chat's bare JID local part, for example
        // "export_alice" plus ".txt".
        file = IOUtils.createTempFile(context, "export_" + jid.localpart, ".txt")
        fileOutputStream = FileOutputStream(file)
        writer = PrintWriter(fileOutputStream)
    }

    override fun onFailure(ex: Exception) {
        IOUtils.closeQuietly(writer, fileOutputStream)
        // Both temporary files are removed here so a failed export leaves neither the partial text
        // nor the zip behind.
        IOUtils.deleteFile(file)
        IOUtils.deleteFile(zipFile)
    }

    override fun finalize() {
        IOUtils.closeQuietly(writer, fileOutputStream)
    }

    override fun write(message: MessageEntry) {
        // These four checks run before the payload is parsed, and the first match wins. Locked,
        // scheduled, expired-timer or PIN-locked messages are written only as a placeholder, and
        // their content is never read.
        if (message.isGPSUnlockAwaitingMessage("")) {
            writeText(message, "<" + context.resources.getString(R.string.locked_message_preview) + ">")
            return
        }

        // A new Date() is made for each message, so the scheduled and expired checks compare
        // against the time of writing.
        if (message.isScheduleAwaitingMessage(Date(), "")) {
            writeText(message, "<" + context.resources.getString(R.string.scheduled_message_preview) + ">")
            return
        }

        if (message.isTimeBombExpired(Date())) {
            writeText(message, "<" + context.resources.getString(R.string.timer_destroyed_message) + ">")
            return
        }

        if (message.isPinAwaitingMessage("")) {
            writeText(message, "<" + context.resources.getString(R.string.pin_lock) + ">")
            return
        }

        // Only TEXT payloads write their real content. Every other type writes a localized label
        // in angle brackets, and unknown types are written as corrupted.
        val payload = message.orParseMessagePayload

        when (payload.type) {
            MessagePayloadTypeEnum.TEXT -> writeText(message, payload.text)
            MessagePayloadTypeEnum.FILE -> writeText(message, "<" + context.resources.getString(R.string.file_message_preview) + ">")
            MessagePayloadTypeEnum.IMAGE -> writeText(message, "<" + context.resources.getString(R.string.image_message_preview) + ">")
            MessagePayloadTypeEnum.AUDIO -> writeText(message, "<" + context.resources.getString(R.string.audio_message_preview) + ">")
            MessagePayloadTypeEnum.VIDEO -> writeText(message, "<" + context.resources.getString(R.string.video_message_preview) + ">")
            MessagePayloadTypeEnum.CALL -> {
                // The cast depends on the type enum matching the payload class. A mismatch throws
                // ClassCastException.
                val callPayload = payload as CallPayload

                if (callPayload.hadVideo) {
                    writeText(message, "<" + context.resources.getString(R.string.video_call) + ">")
                } else {
                    writeText(message, "<" + context.resources.getString(R.string.audio_call) + ">")
                }
            }
            MessagePayloadTypeEnum.MISSED_CALL -> {
                val missedCallPayload = payload as MissedCallPayload

                if (missedCallPayload.hadVideo) {
                    writeText(message, "<" + context.resources.getString(R.string.missed_video_call) + ">")
                } else {
                    writeText(message, "<" + context.resources.getString(R.string.missed_voice_call) + ">")
                }
            }
            MessagePayloadTypeEnum.CONTACT -> writeText(message, "<" + context.resources.getString(R.string.contact_message_preview) + ">")
            MessagePayloadTypeEnum.LOCATION -> writeText(message, "<" + context.resources.getString(R.string.location_message_preview) + ">")
            MessagePayloadTypeEnum.KEY_EXCHANGE_EVENT -> writeText(message, "<" + context.resources.getString(R.string.new_encryption_keys_have_been_generated) + ">")
            else -> writeText(message, "<" + context.resources.getString(R.string.corrupted_message) + ">")
        }
    }

    /**
     * Each message becomes one line: formatted timestamp, " - ", sender display name, ": ", then
     * the text. An example is "<date> - Bob: hi". If writer is null, every call here does nothing.
     */
    private fun writeText(entry: MessageEntry, str: String) {
        writer?.print(DateUtils.formatUIDateTime(context, entry.timestamp))
        writer?.print(" - ")

        writer?.print(RosterRepositoryImpl.renderJidName(entry.senderJid, context))

        writer?.print(": ")
        writer?.print(str)

        writer?.print("\n")
    }

    @Throws(IOException::class)
    override fun finish() {
        // Flushing before closing makes sure buffered text reaches the file before it is zipped.
        writer?.flush()
        IOUtils.closeQuietly(writer, fileOutputStream)

        try {
            // PrintWriter does not throw on I/O errors. It only records them for checkError, so
            // they are turned into an IOException here to stop the export.
            if (writer?.checkError() == true) {
                throw IOException("Could not write the history text file")
            }
            val jid = chat.bareJid
            zipFile = IOUtils.createTempFile(context, "export_" + jid.localpart, ".zip")
            ZipUtils.zip(file!!.absolutePath, zipFile!!.absolutePath)
        } finally {
            // The text file is deleted whether zipping succeeds or throws, so only the zip can
            // remain.
            IOUtils.deleteFile(file)
        }
    }

    override fun result(): File {
        // This throws NullPointerException if finish did not create the zip.
        return zipFile!!
    }
}
