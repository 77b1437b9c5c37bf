package com.quarano.vega.webclient

import android.app.Service
import android.content.ComponentName
import android.content.ServiceConnection
import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.media.ThumbnailUtils
import android.net.Uri
import android.os.IBinder
import android.provider.MediaStore
import com.quarano.vega.VegaService
import com.quarano.vega.db.model.MediaDownloadStatus
import com.quarano.vega.db.model.MessageEntry
import com.quarano.vega.messenger.payloads.AudioPayload
import com.quarano.vega.messenger.payloads.FilePayload
import com.quarano.vega.messenger.payloads.ImagePayload
import com.quarano.vega.messenger.payloads.MessagePayload
import com.quarano.vega.messenger.payloads.VideoPayload
import com.quarano.vega.service.PresenceCapturingUI
import com.quarano.vega.utils.IOUtils
import com.quarano.vega.utils.ImageUtils
import com.quarano.vega.utils.logging.Log
import com.quarano.vega.webclient.rpc.RPCUtils
import com.quarano.vega.webclient.rpc.WebAPIPacket
import com.quarano.vega.webclient.rpc.threads.PacketListener
import com.quarano.vega.xmpp.ConnectionFactoryImpl
import java.io.File
import java.io.FileOutputStream
import java.util.HashMap
import rx.Observer
import rx.Subscriber
import rx.Subscription

/**
 * Binds to VegaService and, once its connection is authenticated, answers web API packets by
 * sending messages through the messenger service.
 */
class WebClientService : Service(), PresenceCapturingUI {


    private var vegaService: VegaService? = null
    private var mConnection: ServiceConnection? = null
    private val subscriptions = ArrayList<Subscription>()

    override fun onDestroy() {
        val context = applicationContext
        if (mConnection != null) {
            context.unbindService(mConnection!!)
            mConnection = null
        }

        // Releases the capture taken in onServiceConnected.
        vegaService!!.capture(null)

        val registry = (vegaService!!.connectionFactory as ConnectionFactoryImpl).connectionManager
        if (registry != null) {
            registry.removePacketListener(messageListener)
            registry.removePacketListener(fileListener)
            registry.removePacketListener(mediaFileListener)
            registry.removePacketListener(fileDetailsListener)

            mediaNotificationsSubscription?.unsubscribe()
        }

        // Also drops the authentication subscription, so a later login can't register listeners on
        // a destroyed service.
        for (subscription in subscriptions) {
            subscription.unsubscribe()
        }
        super.onDestroy()
    }

    fun registerListeners() {

        val registry = (vegaService!!.connectionFactory as ConnectionFactoryImpl).connectionManager
        if (registry != null) {
            // All four listeners share one direction matcher and differ only by their name tag;
            // onDestroy removes the same four.
            registry.assignPacketListener(WebAPIPacketMatcher.directionMatcher(Packet.Direction.get), messageListener, "messenger")
            registry.assignPacketListener(WebAPIPacketMatcher.directionMatcher(Packet.Direction.get), fileListener, "file")
            registry.assignPacketListener(WebAPIPacketMatcher.directionMatcher(Packet.Direction.get), mediaFileListener, "mediaFile")
            registry.assignPacketListener(WebAPIPacketMatcher.directionMatcher(Packet.Direction.get), fileDetailsListener, "fileDetails")

            // The lambda is true for every packet whose action isn't "mediaId"; a packet without
            // "action" throws on the !!.
            mediaNotificationsSubscription = getSubscription("postMediaNotification") { webAPIPacket -> "mediaId" != webAPIPacket!!.values["action"]!!.asString }

            subscriptions.add(mediaNotificationsSubscription!!)

        }

    }

    private inner class MessageListener : PacketListener {

        /**
         * Resolves the chat from the packet's recipient, fills file-derived fields for media
         * payloads, collects local paths in mediaDiff and sends the message. Any synchronous
         * failure is answered with an error packet built from the request.
         */
        override fun consume(packet: WebAPIPacket?) {
            try {
                val chat = vegaService?.messengerService?.getChatOrStartDirect(packet?.to)
                val payload = MessagePayload.fromJson(packet?.values?.get("payload"))
                val mediaDiff = HashMap<String, String>()
                if (payload is ImagePayload) {
                    val mediaFilePath = this@WebClientService.getMediaChannel().getFile(packet?.values?.get("media_file_id")?.asString)
                    mediaDiff.put("mediaFilePath", mediaFilePath)
                    // A preview supplied by the sender is kept; one is generated only when absent.
                    if (payload.previewData == null) {
                        payload.previewData = ImageUtils.scaleImageToEmbeddedPreview(this@WebClientService.getApplicationContext(), mediaFilePath, payload)
                    }
                    payload.setFileSize(File(mediaFilePath).length())
                    val preview = ImageUtils.scaleImageToPreview(this@WebClientService.getApplicationContext(), mediaFilePath, payload)
                    mediaDiff.put("previewFilePath", preview.getAbsolutePath())
                } else if (payload is VideoPayload) {
                    val mediaFilePath = this@WebClientService.getMediaChannel().getFile(packet?.values?.get("media_file_id")?.asString)
                    mediaDiff.put("mediaFilePath", mediaFilePath)
                    payload.setFileSize(File(mediaFilePath).length())
                    val mediaMetadataRetriever = MediaMetadataRetriever()
                    val preview = IOUtils.createPreviewFile(this@WebClientService.getApplicationContext())
                    // Opened before the try so the finally always closes it, even when thumbnail
                    // creation fails.
                    val fileOutputStream = FileOutputStream(preview)
                    try {
                        // createVideoThumbnail may return null for an unreadable file; compress
                        // then throws, and the catch below deletes the preview and rethrows.
                        val bitmap = ThumbnailUtils.createVideoThumbnail(mediaFilePath, MediaStore.Video.Thumbnails.MINI_KIND)
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 60, fileOutputStream)
                        mediaMetadataRetriever.setDataSource(mediaFilePath)
                        if (payload.previewData == null) {
                            payload.previewData = ImageUtils.scaleImageToEmbeddedPreview(this@WebClientService.getApplicationContext(), preview.getAbsolutePath())
                        }
                        mediaDiff.put("previewFilePath", preview.getAbsolutePath())
                        mediaDiff.put("downloadStatus", MediaDownloadStatus.uploadStartedStatus(100L).toJson())
                        payload.setHeight(mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT))
                        payload.setWidth(mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH))
                        try {
                            val dura = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
                            // Milliseconds to whole seconds by integer division, e.g. "65432"
                            // becomes "65". On a parse failure the video keeps no duration, while
                            // audio below falls back to "0".
                            payload.setDuration((Integer.parseInt(dura) / 1000).toString())
                        } catch (e: Exception) {
                            Log.e("WebClientService", e.message, e)
                        }

                    } catch (e: Exception) {
                        // Removes the half-written preview so a failed upload leaves no orphan
                        // file; the rethrow reaches the outer catch, which replies with an error
                        // packet.
                        IOUtils.deleteFile(preview)
                        throw e
                    } finally {
                        IOUtils.closeQuietly(fileOutputStream)
                    }
                } else if (payload is FilePayload) {
                    val copied: String?
                    copied = packet?.values?.get("media_file_id")?.asString
                    val file = this@WebClientService.getMediaChannel().getFile(copied)
                    mediaDiff.put("mediaFilePath", file)
                    val csize = File(file).length()
                    payload.setSize(csize)
                    // Mime type and name come from a separate details lookup for the same id;
                    // absent values are passed on as null.
                    val fileDetails = this@WebClientService.getMediaChannel().getFileDetails(copied)
                    payload.setMimeType(fileDetails.values["mime_type"]?.asString)
                    payload.setName(fileDetails.values["file_name"]?.asString)
                } else if (payload is AudioPayload) {
                    val mediaFilePath = this@WebClientService.getMediaChannel().getFile(packet?.values?.get("media_file_id")?.asString)
                    mediaDiff.put("mediaFilePath", mediaFilePath)
                    try {
                        val mediaMetadataRetriever = MediaMetadataRetriever()
                        mediaMetadataRetriever.setDataSource(applicationContext, Uri.fromFile(File(mediaFilePath)))
                        val dura = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
                        payload.setDuration((Integer.parseInt(dura) / 1000).toString())
                    } catch (e: Exception) {
                        Log.e("WebClientService", e.message, e)
                        // Audio always gets a duration, "0" when the metadata can't be read.
                        payload.setDuration("0")
                    }

                }

                vegaService!!.messengerService
                        ?.sendMessage(applicationContext, chat!!, payload!!, mediaDiff)
                        ?.subscribe(object : Subscriber<MessageEntry>() {
                            override fun onCompleted() {}

                            // Errors from sendMessage arrive here asynchronously, outside the
                            // surrounding try, so they need their own error reply.
                            override fun onError(e: Throwable?) {
                                Log.e("WebClientService", e?.message, e)
                                val error = packet?.errorPacket(Exception(e))!!
                                sendRPCStanza(error)
                            }

                            override fun onNext(messageEntry: MessageEntry?) {
                                val response = packet?.resultPacket()
                                RPCUtils.mapMessageToPacket(messageEntry, chat, response)
                                sendRPCStanza(response!!)
                            }
                        })
            } catch (e: Exception) {
                Log.e("WebClientService", e.message, e)
                val error = packet?.errorPacket(e)!!
                sendRPCStanza(error)
            }

        }
    }

    private inner class VegaServiceConnection : ServiceConnection {
        override fun onServiceConnected(className: ComponentName, service: IBinder) {
            vegaService = (service as VegaService.Binder).service
            // Paired with capture(null) in onDestroy.
            vegaService?.capture(this@WebClientService)
            // Registers at once if already authenticated; otherwise waits, and registerListeners
            // runs on every emission of the authentication stream.
            if (vegaService?.connectionFactory?.isAuthenticatedConnectionOpen == true) {
                registerListeners()
            } else {
                subscriptions.add(vegaService?.connectionFactory?.authenticationSubscription()!!
                        .subscribe(object : Observer<Any> {
                            override fun onCompleted() {}

                            override fun onError(e: Throwable?) {
                                Log.e("WebClientService", e?.message, e)
                            }

                            override fun onNext(any: Any?) {
                                registerListeners()
                            }
                        }))
            }
        }

        override fun onServiceDisconnected(name: ComponentName) {
            // With mConnection cleared, onDestroy skips unbinding.
            vegaService = null
            mConnection = null
        }
    }
}
