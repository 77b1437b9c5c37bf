/*
 * Uploads media and avatars over HTTPS after negotiating the upload through XMPP IQs. First the
 * content is read once to compute a SHA-256 hex hash, and the hash goes to the server in an IQ.
 * The reply carries the URL, method and S3-style signature headers. Next the content is read a
 * second time and streamed as a multipart body. Finally an IQ reports the upload id. The content
 * supplier is therefore called twice and must give the same bytes both times, or the sent hash
 * won't match the body. Each IQ waits for its reply, so these methods block.
 */
package com.quarano.vega.utils;

import android.content.Context;

import com.quarano.vega.BuildConfig;
import com.quarano.vega.utils.logging.Log;
import com.quarano.vega.utils.rx.Supplier;
import com.quarano.vega.xmpp.avatar.AvatarIq;
import com.quarano.vega.xmpp.stanzas.VegaMediaUploadIq;
import com.quarano.vega.xmpp.stanzas.VegaMediaUploadResponseIq;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;

import javax.net.ssl.HttpsURLConnection;

import okhttp3.MediaType;

import org.jivesoftware.smack.AbstractXMPPConnection;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.StanzaCollector;
import org.jivesoftware.smack.XMPPException;

import rx.functions.Action1;

public class NetworkUtils {
// ------------------------------ FIELDS ------------------------------

    public static final String              MEDIA_CONTENT_TYPE        = "application/octet-stream";
    /**
     * OkHttp form of the fallback content type, parsed once at class load.
     */
    public static final MediaType           MEDIA_CONTENT_TYPE_OKHTTP = MediaType.parse(MEDIA_CONTENT_TYPE);

// -------------------------- STATIC METHODS --------------------------

    public static void uploadFile(final Context context,
                                  final String fileName,
                                  final String fileContentType,
                                  final Action1<OutputStream> outputStreamWriterAction,
                                  final VegaMediaUploadResponseIq uploadResponse)
            throws IOException {
        String content_type = fileContentType;
        if(content_type == null) {
            content_type = MEDIA_CONTENT_TYPE;
        }
        MultipartUtility multipartUtility = new MultipartUtility(uploadResponse.getUrl(), "UTF-8");
        // The cast only succeeds for an HTTPS connection, so the URL in the upload response must
        // use https.
        final HttpsURLConnection urlConnection = (HttpsURLConnection) multipartUtility.getUrlConnection();
        urlConnection.setRequestMethod(uploadResponse.getMethod());

        // The hash, authorization and date headers come from the server's reply and are sent
        // unchanged. Together with the method, they are set before any body writing starts,
        // because a connection no longer accepts request properties once it is connected.
        urlConnection.setRequestProperty("X-Amz-Content-Sha256", uploadResponse.getAmzContentHash());
        urlConnection.setRequestProperty("Authorization", uploadResponse.getAmzAuthorization());
        urlConnection.setRequestProperty("X-Amz-Date", uploadResponse.getAmzDate());

        // Build-specific connection settings are applied after the signed headers and still before
        // the body is opened.
        BuildConfig.CONNECTION_STRATEGY.configureUploadFilesConnection(urlConnection, context);

        multipartUtility.initWriting();
        // The body is a single part under the field name image, whatever the file kind; the action
        // writes the bytes into the part's stream.
        multipartUtility.addFilePart("image", fileName, content_type, outputStreamWriterAction);
        multipartUtility.finish();
    }

    /**
     * Runs the full media upload handshake and returns the server's reply to the uploaded notice.
     * Throws the Smack exceptions when the server answers with an error or not at all, and
     * IOException when hashing or the HTTP upload fails.
     */
    public static VegaMediaUploadResponseIq uploadS3File(final Context context,
                                                         final AbstractXMPPConnection xmppConnection,
                                                         final VegaMediaUploadIq.MediaUploadQueryType uploadQueryType,
                                                         final String fileName,
                                                         final String fileContentType,
                                                         final Supplier<InputStream> inputStreamSupplier)
            throws SmackException.NotConnectedException, InterruptedException, XMPPException.XMPPErrorException, SmackException.NoResponseException, IOException {
        String content_type = fileContentType;
        if(content_type == null) {
            content_type = MEDIA_CONTENT_TYPE;
        }

        final VegaMediaUploadIq uploadMediaStanza;
        InputStream in = null;
        try {
            in = inputStreamSupplier.get();
            // Hashing consumes this first stream, which the finally block closes even when hashing
            // fails; a null hash means hashForUpload caught and logged an error.
            final String hash = hashForUpload(in, null);
            if(hash == null) {
                throw new IOException("Could not hash upload content");
            }
            // The query sends the upload kind, the resolved content type and the hash.
            uploadMediaStanza = VegaMediaUploadIq.createQueryRequest(uploadQueryType, content_type, hash);
        } finally {
            IOUtils.closeQuietly(in);
        }

        StanzaCollector collector = xmppConnection.createStanzaCollectorAndSend(uploadMediaStanza);
        // Blocks until the reply arrives; an error reply or a timeout throws instead of returning,
        // and the cast expects a media upload response.
        final VegaMediaUploadResponseIq uploadResponse = (VegaMediaUploadResponseIq) collector.nextResultOrThrow();

        // The part's content type is the one placed in the query, so the HTTP body and the IQ
        // agree.
        NetworkUtils.uploadFile(context, fileName, uploadMediaStanza.getContentType(), new Action1<OutputStream>() {
            @Override
            public void call(OutputStream outputStream) {
                InputStream inputStream = null;
                try {
                    // A fresh stream is taken from the supplier, because the first one was
                    // consumed by hashing and closed.
                    inputStream = inputStreamSupplier.get();
                    IOUtils.copy(inputStream, outputStream);
                } catch(Exception e) {
                    // Action1 can't throw checked exceptions, so read or write failures are
                    // wrapped and reach the caller from uploadFile as unchecked exceptions.
                    throw new RuntimeException(e);
                } finally {
                    IOUtils.closeQuietly(inputStream);
                }
            }
        }, uploadResponse);

        // Only after the HTTP upload returns is the server told the upload id; its reply is this
        // method's result.
        VegaMediaUploadIq uploadMediaApplication = VegaMediaUploadIq.createQueryUploadedApplication(uploadResponse.getUploadId(), uploadQueryType);
        collector = xmppConnection.createStanzaCollectorAndSend(uploadMediaApplication);
        return (VegaMediaUploadResponseIq) collector.nextResultOrThrow();
    }

    /**
     * Same handshake as uploadS3File, for an avatar: a hash-only upload request, the HTTP upload,
     * then an apply request with the upload id, returning the avatar reply.
     */
    public static AvatarIq uploadS3Avatar(final Context context,
                                                         final AbstractXMPPConnection xmppConnection,
                                                         final String fileName,
                                                         final Supplier<InputStream> inputStreamSupplier)
            throws SmackException.NotConnectedException, InterruptedException, XMPPException.XMPPErrorException, SmackException.NoResponseException, IOException {

        final AvatarIq uploadAvatarStanza;
        InputStream in = null;
        try {
            in = inputStreamSupplier.get();
            final String hash = hashForUpload(in, null);
            if(hash == null) {
                throw new IOException("Could not hash upload content");
            }
            uploadAvatarStanza = AvatarIq.uploadRequest(hash);
        } finally {
            IOUtils.closeQuietly(in);
        }

        StanzaCollector collector = xmppConnection.createStanzaCollectorAndSend(uploadAvatarStanza);
        final VegaMediaUploadResponseIq uploadResponse = (VegaMediaUploadResponseIq) collector.nextResultOrThrow();

        // Here the part's content type comes from the server's reply, not from the request.
        NetworkUtils.uploadFile(context, fileName, uploadResponse.getContentType(), new Action1<OutputStream>() {
            @Override
            public void call(OutputStream outputStream) {
                InputStream inputStream = null;
                try {
                    inputStream = inputStreamSupplier.get();
                    IOUtils.copy(inputStream, outputStream);
                } catch(Exception e) {
                    throw new RuntimeException(e);
                } finally {
                    IOUtils.closeQuietly(inputStream);
                }
            }
        }, uploadResponse);

        AvatarIq applyAvatarStanza = AvatarIq.applyRequest(uploadResponse.getUploadId());
        collector = xmppConnection.createStanzaCollectorAndSend(applyAvatarStanza);
        return (AvatarIq) collector.nextResultOrThrow();
    }

    /**
     * Returns the lowercase hex SHA-256 of all remaining bytes (64 characters), or null after
     * logging if reading or digest setup throws. The stream is read to its end but not closed; the
     * caller owns it. Progress reports the running byte count with -1 as the total, because the
     * length is unknown; PresetLengthProgressListener can supply a real total.
     */
    public static String hashForUpload(InputStream in, IoProgressListener listener) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] bytes = new byte[1024];
            long bytesRead = 0;
            while(true) {
                int readed = in.read(bytes);
                if(readed == -1) {
                    // End of stream reached: the digest covers everything read so far, and an
                    // empty stream still yields a hash.
                    return NumberUtils.bytesToHex(digest.digest());
                }

                // Only the bytes actually read go into the digest, so a short final read of 300
                // bytes adds just those 300.
                digest.update(bytes, 0, readed);

                bytesRead += readed;
                if(listener != null) {
                    listener.progress(bytesRead, -1);
                }

                if(readed < 1024) {
                    for(int i = readed; i < bytes.length; i++)
                        bytes[i] = 0;
                }
            }
        } catch(Exception e) {
            Log.e(NetworkUtils.class.getName(), e.getMessage(), e);
            return null;
        }
    }
}
