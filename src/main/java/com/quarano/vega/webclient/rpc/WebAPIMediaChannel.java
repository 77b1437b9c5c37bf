/*
 * Moves media files both ways over a WebRTC data channel. For outgoing files, enqueue records a
 * FileServer task in tasks by file id and runs it on a single-thread executor. The task streams
 * the file as a JSON start text message, then binary chunks, then a JSON finish text message, and
 * cancel(fileId) raises the task's flag. For incoming files, processMediaRpc routes start and
 * finish events and processIncomingPacket appends binary chunks to a temp file. A shared
 * ReentrantLock guards the one open upload's id, file, stream and timestamp, and init must run
 * first because the context and channel references start empty.
 */
package com.quarano.vega.webclient.rpc;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;

import com.quarano.vega.db.model.MessageEntry;
import com.quarano.vega.utils.IOUtils;
import com.quarano.vega.utils.json.JsonUtils;
import com.quarano.vega.utils.logging.Log;
import com.quarano.vega.webclient.rpc.threads.ExecutorThreadFactory;
import com.google.android.gms.common.internal.Preconditions;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.webrtc.DataChannel;

public class WebAPIMediaChannel {
    private static final String TAG = "WebAPIPacketsChannel";

    /**
     * Weak references, so this object does not keep the Context or DataChannel alive; until init
     * replaces them, dataChannel.get() is null and a FileServer returns without sending.
     */
    private WeakReference<Context> context = new WeakReference<>(null);

    private WeakReference<DataChannel> dataChannel = new WeakReference<>(null);

    /**
     * Written by enqueue on the caller's thread and removed by the worker thread, hence the
     * concurrent map; a second enqueue with the same file id replaces the entry.
     */
    private Map<String, FileServer> tasks = new ConcurrentHashMap<>();

    /**
     * One worker thread, so queued transfers run one after another in submission order and chunks
     * of two files never interleave on the channel.
     */
    private final ExecutorService singleThreadedExecutorService = Executors.newSingleThreadExecutor(new ExecutorThreadFactory("Single Threaded Media Response provider"));

    // how long can file data wait for next packet
    public static final long FILE_UPLOAD_TIMEOUT = 10000L;

    public static final String EVENT = "event";
    public static final String EVENT_START = "start";
    public static final String EVENT_FINISH = "finish";

    private static Charset charset = Charset.forName("UTF-8");

    public void init(Context context, DataChannel dataChannel) {
        this.context = new WeakReference<>(context);
        this.dataChannel = new WeakReference<>(dataChannel);
    }

    /**
     * One outgoing transfer: id is echoed as the response id, and fileId tags every control
     * message so the peer can match chunks to a request.
     */
    public class FileServer implements Runnable {
        private final MessageEntry messageEntry;
        private final String id;
        private final String fileId;
        /**
         * Set by cancel on another thread and read by the worker after each chunk, hence volatile.
         */
        private volatile boolean cancelled = false;
        /**
         * Meta-info key holding the media location; null falls back to mediaFilePath.
         */
        private String parameter;

        public FileServer(MessageEntry messageEntry, String id, String fileId, String parameter) {
            this.messageEntry = messageEntry;
            this.id = id;
            this.fileId = fileId;
            this.parameter = parameter;
        }

        @Override
        public void run() {
            if (messageEntry == null) {
                Log.w(TAG, "MessageEntry is null");
                return;
            }
            String mediaPath = messageEntry.getMetaInfo().get(parameter != null ? parameter : "mediaFilePath");
            if (mediaPath == null) {
                Log.w(TAG, "MediaPath is null");
                return;
            }
            InputStream inputStream = null;
            // Records whether the start message went out, so the catch block reports an error only
            // for a transfer the peer already knows about.
            boolean started = false;
            try {
                DataChannel dc = dataChannel.get();
                if (dc == null) {
                    return;
                }
                String mimeType;
                // Values without a scheme separator are opened as plain file paths; URI strings go
                // through the ContentResolver, which also supplies the MIME type.
                if (!mediaPath.contains("://")) {
                    File mediaFile = new File(mediaPath);
                    if (!mediaFile.exists()) {
                        return;
                    }
                    inputStream = new FileInputStream(mediaFile);
                    Uri uri = Uri.fromFile(mediaFile);
                    mimeType = context.get().getContentResolver().getType(uri);
                }else {
                    if (context.get() == null) {
                        return;
                    }
                    ContentResolver contentResolver = context.get().getContentResolver();
                    Uri uri = Uri.parse(mediaPath);
                    inputStream = contentResolver.openInputStream(uri);
                    mimeType = contentResolver.getType(uri);
                }
                // Chunks hold at most 160 * 1024 = 163840 bytes, so a 400000-byte file goes out as
                // 163840 + 163840 + 72320.
                byte[] buffer = new byte[160 * 1024];
                int len;
                JsonObject response = new JsonObject();
                response.add("type", new JsonPrimitive(WebAPIPacket.TYPE_SET));
                response.add("id", new JsonPrimitive(id));

                JsonObject valueObject = new JsonObject();
                valueObject.add("file_id", new JsonPrimitive(fileId));
                valueObject.add(EVENT, new JsonPrimitive(EVENT_START));
                if (mimeType != null) {
                    valueObject.add("mime_type", new JsonPrimitive(mimeType));
                }
                response.add("values", valueObject);
                DataChannel.Buffer buf = new DataChannel.Buffer(
                        ByteBuffer.wrap(response.toString().getBytes(charset)), false); // send text message marking beginning of file (no binary)
                dc.send(buf);
                started = true;

                // Each binary send wraps the same array to exactly len bytes; the loop stops on -1
                // at end of stream, and a read of 0 would also stop it.
                while((len = inputStream.read(buffer)) > 0) {
	                ByteBuffer byteBuffer = ByteBuffer.wrap(buffer, 0, len);
                    buf = new DataChannel.Buffer(byteBuffer, true);
                    dc.send(buf);
                    // Checked only after a send, so a non-empty file always sends at least one
                    // chunk after cancel; the error message replaces the finish event, and the
                    // finally block still runs.
                    if (cancelled) {
                        JsonObject error = new JsonObject();
                        error.add("type", new JsonPrimitive("finish"));
                        error.add("id", new JsonPrimitive(id));
                        JsonObject errorValuesObject = new JsonObject();
                        errorValuesObject.add("file_id", new JsonPrimitive(fileId));
                        errorValuesObject.add("event", new JsonPrimitive("error"));
                        error.add("values", errorValuesObject);
                        dc.send(new DataChannel.Buffer(ByteBuffer.wrap(error.toString().getBytes(charset)), false)); // send text finish and signal error to remote peer
                        return;
                    }
                }
                // Same shape as the start message but with event finish, so the peer knows the
                // whole stream has arrived.
                response = new JsonObject();
                response.add("type", new JsonPrimitive(WebAPIPacket.TYPE_SET));
                response.add("id", new JsonPrimitive(id));
                valueObject = new JsonObject();
                valueObject.add("file_id", new JsonPrimitive(fileId));
                valueObject.add(EVENT, new JsonPrimitive(EVENT_FINISH));
                if (mimeType != null) {
                    valueObject.add("mime_type", new JsonPrimitive(mimeType));
                }
                response.add("values", valueObject);
                buf = new DataChannel.Buffer(
                        ByteBuffer.wrap(response.toString().getBytes(charset)), false); // send text message marking end of file (no binary)
                dc.send(buf);
            } catch (Exception e) {
                Log.e(TAG, e.getMessage(), e);
                DataChannel dc = dataChannel.get();
                if (started && dc != null) {
                    JsonObject error = new JsonObject();
                    error.add("type", new JsonPrimitive("finish"));
                    error.add("id", new JsonPrimitive(id));
                    JsonObject errorValuesObject = new JsonObject();
                    errorValuesObject.add("file_id", new JsonPrimitive(fileId));
                    errorValuesObject.add("event", new JsonPrimitive("error"));
                    error.add("values", errorValuesObject);
                    dc.send(new DataChannel.Buffer(ByteBuffer.wrap(error.toString().getBytes(charset)), false)); // send text finish and signal error to remote peer
                }
            } finally {
                IOUtils.closeQuietly(inputStream);
                // The two-argument remove drops the entry only if it still maps to this task, so a
                // newer task under the same file id keeps its entry.
                tasks.remove(fileId, this);
            }
        }

        public void cancel() {
            cancelled = true;
        }
    }

    public void enqueue(MessageEntry message, String requestId, String fileId, String parameter) {
        FileServer fileServer = new FileServer(message, requestId, fileId, parameter);
        // The put comes before execute so that cancel(fileId) can find a task that is still
        // waiting in the queue.
        tasks.put(fileId, fileServer);
        singleThreadedExecutorService.execute(fileServer);
    }

    /**
     * Covers both directions: flags the outgoing task with this id, and if the id matches the open
     * upload, closes and deletes its temp file and resets the state so a new start is accepted.
     */
    public void cancel(String fileId) {
        if (fileId == null) {
            return;
        }
        FileServer fileServer = tasks.get(fileId);
        if (fileServer != null) {
            fileServer.cancel();
        }
        // The lock is reentrant, so startFileUpload and processIncomingPacket can call this while
        // already holding it.
        lock.lock();
        try {
            if (fileId.equals(incomingFileId)) {
                IOUtils.closeQuietly(incomingFileStream);
                incomingFile.delete();
                incomingFileLatestAction = -1;
                incomingFileStream = null;
                incomingFileId = null;
                incomingFile = null;
            }
        } finally {
            lock.unlock();
        }
    }

    /**
     * Runs when this object is collected; shutdownNow interrupts a running transfer and drops
     * queued ones.
     */
    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        try {
            singleThreadedExecutorService.shutdownNow();
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }
    }


    /**
     * State of the single incoming upload, all guarded by lock; when no upload is open,
     * incomingFileId is null and incomingFileLatestAction is -1.
     */
    private String incomingFileId;
    private File incomingFile;
    private FileOutputStream incomingFileStream;
    private long incomingFileLatestAction = -1;
    /**
     * Finished uploads keep their path and start packet here after the upload state is cleared,
     * for getFile and getFileDetails.
     */
    private Map<String, String> incomingFiles = new HashMap<>();
    private Map<String, WebAPIPacket> incomingPackets = new HashMap<>();
    private Lock lock = new ReentrantLock();

    public void startFileUpload(WebAPIPacket packet) throws IOException {
        lock.lock();
        try{
            if (incomingFileId != null) {
                // An idle upload is dropped: with the last chunk at 0 ms, a start at 12000 ms
                // cleans it up, but a start at 5000 ms leaves it open and the check below throws
                // IllegalArgumentException.
                if (System.currentTimeMillis() - incomingFileLatestAction > FILE_UPLOAD_TIMEOUT) {
                    // timeout. clean up old unfinished data
                    cancel(incomingFileId);
                }
            }
            // A missing file_id makes getAsString fail with NullPointerException before any state
            // changes.
            String id = packet.values.get("file_id").getAsString();
            Preconditions.checkArgument(incomingFileId == null);
            incomingFileId = id;
            incomingPackets.put(id, packet);
            incomingFile = IOUtils.createTempFile(this.context.get(), id, ".tmp");
            incomingFileStream = new FileOutputStream(incomingFile);
            incomingFileLatestAction = System.currentTimeMillis();
            incomingFile.deleteOnExit();
        } finally {
            lock.unlock();
        }
    }

    /**
     * Stores the path under fid, which must be the open upload's id, then closes the stream and
     * clears the state for the next upload.
     */
    private void finishFileUpload(String fid) {
        lock.lock();
        try{
            // With no open upload incomingFileId is null, so any fid fails here and throws before
            // the state is touched.
            Preconditions.checkArgument(fid.equals(incomingFileId));
            incomingFiles.put(incomingFileId, incomingFile.getAbsolutePath());
            incomingFileLatestAction = -1;
            IOUtils.closeQuietly(incomingFileStream);
            incomingFileStream = null;
            incomingFileId = null;
            incomingFile = null;
        } finally {
            lock.unlock();
        }
    }

    /**
     * Absolute temp path of a finished upload, or null for an unknown or unfinished id.
     */
    public String getFile(String fid) {
        return incomingFiles.get(fid);
    }

    public WebAPIPacket getFileDetails(String fid) {
        return this.incomingPackets.get(fid);
    }

    /**
     * Copies the buffer's remaining bytes, appends them to the open upload and refreshes the idle
     * timestamp that startFileUpload checks.
     */
    public void processIncomingPacket(DataChannel.Buffer buffer) throws IOException {
        lock.lock();
        try{
            ByteBuffer byteBuffer = buffer.data;
            byte[] bytes = new byte[byteBuffer.remaining()];
            byteBuffer.get(bytes);
            incomingFileStream.write(bytes);
            incomingFileLatestAction = System.currentTimeMillis();
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
            // A failed write aborts the upload and deletes the partial file; with no upload open
            // the stream is null, so the write throws, cancel(null) returns at once and the chunk
            // is dropped.
            cancel(incomingFileId);
        } finally {
            lock.unlock();
        }
    }

    /**
     * The value under event picks the action; packets without it are logged and ignored.
     */
    public void processMediaRpc(WebAPIPacket packet) throws IOException {
            JsonElement e = packet.values.get(EVENT);
            if (e == null) {
                Log.e(TAG, "Unknown packet received: "+packet);
                return;
            }

            String event = e.getAsString();
            if (EVENT_START.equals(event)) {
                startFileUpload(packet);
            } else if (EVENT_FINISH.equals(event)) {
                String fid = packet.values.get("file_id").getAsString();
                finishFileUpload(fid);
                // Sent only after finishFileUpload passed its check; the reply copies this
                // packet's id, element and namespace with type result.
                ByteBuffer byteBuffer = ByteBuffer.wrap(JsonUtils.gson.toJson(packet.resultPacket()).getBytes());
                dataChannel.get().send(new DataChannel.Buffer(byteBuffer, false));
            } else {
                Log.e(TAG, "Unknown event received: "+event+" "+packet);
            }
    }
}
