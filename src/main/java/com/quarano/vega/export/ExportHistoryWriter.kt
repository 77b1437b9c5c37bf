package com.quarano.vega.export

import android.content.Context
import com.quarano.vega.VegaService
import com.quarano.vega.db.model.ChatEntry
import com.quarano.vega.db.model.MessageEntry
import java.io.File
import java.io.IOException

/**
 * Per the method docs, finish() must close every writer before result() is called, and finalize()
 * runs after the result is returned or after an error.
 */
abstract class ExportHistoryWriter(val context: Context, val vegaService: VegaService, val chat: ChatEntry) {

    /**
     * Called on preparing
     */
    abstract fun start()

    /**
     * Called after result returned, or on error
     */
    abstract fun finalize()

    /**
     * Opens the output; write() relies on it having run first.
     */
    @Throws(IOException::class)
    abstract fun initWriters()

    /**
     * Write message to writer
     *
     * @param message message
     */
    abstract fun write(message: MessageEntry)

    /**
     * Called to finish encoding. All writers must be flushed and closed
     */
    @Throws(IOException::class)
    abstract fun finish()

    /**
     * Called to return the result of export
     *
     * @return resulting file
     */
    abstract fun result(): File

    /**
     * Called in case of failure during encoding
     *
     * @param ex exception
     */
    abstract fun onFailure(ex: Exception)
}
