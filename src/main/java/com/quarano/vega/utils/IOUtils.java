/*
 * Creates files with unique names in the app's external files and cache folders, copies streams
 * with optional progress reporting, and closes, deletes and classifies files by path. Each create
 * method builds a base name, mostly from the current time, then probes with an increasing number
 * until no file of that name exists and creates it empty. createTempFile also reschedules
 * TemporaryFilesCleanupWorker once its file exists.
 */
package com.quarano.vega.utils;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import com.quarano.vega.storage.TemporaryFilesCleanupWorker;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.UUID;

import org.jxmpp.util.XmppStringUtils;

/**
 * IO utilities.
 */
public class IOUtils {

    /**
     * Nested callback taken by copy; a separate type from the top-level IoProgressListener of the
     * same shape.
     */
    public static interface IoProgressListener {
        void progress(long progress, long total);
    }
    
    public static int copy(InputStream from, OutputStream to)
            throws IOException {
        return copy(from, to, null);
    }

    public static int copy(InputStream from, OutputStream to,
            IoProgressListener listener) throws IOException {

        int progress = 0;
        // available() only counts bytes readable without blocking, so total can be below the real
        // size or 0; listeners get it unchanged.
        int total = from.available();
        byte[] buf = new byte[1024];
        int len;
        // Copies in 1024-byte chunks until end of stream and returns the byte count; neither
        // stream is flushed or closed here, which stays with the caller.
        while ((len = from.read(buf)) > 0) {
            progress += len;
            to.write(buf, 0, len);
            if (listener != null) {
                listener.progress(progress, total);
            }
        }

        return progress;
    }
    
    /**
     * Create avatar image file for the given user
     * 
     * @throws IOException
     */
    public static File createAvatarFile(String user, Context context)
            throws IOException {
        // Uses the local part of the user's XMPP address plus a seconds timestamp; two calls in
        // one second are kept apart by the suffix probing in createImageFile.
        String imageFileName = XmppStringUtils.parseLocalpart(user) + "_avatar_"
                + new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        return createImageFile(context, imageFileName);
    }

    /**
     * Create preview image file
     * 
     * @throws IOException
     */
    public static File createPreviewFile(Context context) throws IOException {
        String imageFileName = "PREV_"
                + new SimpleDateFormat("yyyyMMdd_HHmmss_SSS").format(new Date());
        return createImageFile(context, imageFileName);
    }

    /**
     * Create image file
     * 
     * @throws IOException
     */
    public static File createImageFile(Context context) throws IOException {
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss_SSS").format(new Date());
        String imageFileName = "IMG_" + timeStamp;
        return createImageFile(context, imageFileName);
    }

    public static File createImageFile(Context context, String imageFileName)
            throws IOException {
        File storageDir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        File image = new File(storageDir, imageFileName + ".jpg");
        // The counter goes before the extension: IMG_x.jpg, then IMG_x1.jpg, IMG_x2.jpg and so on.
        int suffix = 1;
        while (image.exists()) {
            image = new File(storageDir, imageFileName + (suffix++) + ".jpg");
        }
        image.createNewFile();

        return image;

    }

    /***
     * Create a uniquely named file in the external cache folder and schedule
     * the cleanup of temporary files
     */
    public static File createTempFile(Context context, String prefix, String suffix)
            throws IOException {
        File storageDir = context.getExternalCacheDir();
        // E.g. prefix log and suffix .txt try log.txt, then log1.txt, log2.txt.
        File tmpFile = new File(storageDir, prefix + suffix);
        int suffix_num = 1;
        while (tmpFile.exists()) {
            tmpFile = new File(storageDir, prefix + (suffix_num++) + suffix);
        }
        tmpFile.createNewFile();

        TemporaryFilesCleanupWorker.reschedule(context);

        return tmpFile;
    }

    public static File createCryptoFile(Context context)
            throws IOException {
        File cacheDir = context.getExternalCacheDir();
        // File.createTempFile already creates the file, adding random digits after the UUID
        // prefix, so the following createNewFile finds it present and returns false.
        File temp = File.createTempFile(UUID.randomUUID().toString(),
                ".crypt", cacheDir);
        temp.createNewFile();
        return temp;
    }

    public static File createDocumentFile(Context context, String filename)
            throws IOException {
        File storageDir = context.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS);
        File file = new File(storageDir, filename);
        int suffix_num = 1;
        while (file.exists()) {
            // Here the counter is prefixed instead: report.pdf, then 1report.pdf, 2report.pdf.
            file = new File(storageDir, (suffix_num++) + filename);
        }
        file.createNewFile();

        return file;
    }

    public static File createAudioFile(Context context) throws IOException {
        File storageDir = context
                .getExternalFilesDir(Environment.DIRECTORY_PODCASTS);
        // Base name is the current epoch time in milliseconds.
        String filename = String.valueOf(new Date().getTime());
        File file = new File(storageDir, filename + ".aac");
        int suffix_num = 1;
        while (file.exists()) {
            file = new File(storageDir, filename + (suffix_num++) + ".aac");
        }
        file.createNewFile();

        return file;
    }

    public static File createVideoFile(Context context) throws IOException {
        File storageDir = context.getExternalFilesDir(Environment.DIRECTORY_MOVIES);
        storageDir.mkdirs();
        String filename = "VID_" + String.valueOf(new Date().getTime());
        File file = new File(storageDir, filename + ".mp4");
        int suffix_num = 1;
        while (file.exists()) {
            file = new File(storageDir, filename + (suffix_num++) + ".mp4");
        }
        file.createNewFile();

        return file;
    }

    /**
     * Tries to close the given resources quietly (ignoring all exceptions). The
     * finally block is perfect for closing IO resources (since they might
     * throw). To avoid cluttering up the finally block with try-catch
     * statements, use this method instead.
     * 
     * @param closeables
     *            the resources to close
     */
    public static void closeQuietly(Closeable... closeables) {

        if (closeables == null) { return; }

        // A null element throws NullPointerException inside the try and is swallowed, so nulls are
        // skipped and the remaining resources still get closed.
        for (Closeable closeable : closeables) {

            try {

                closeable.close();

            } catch (Exception ignore) {
                // nothing to do
            }

        }
    }

    public static String getRealPathFromURI(Context context, Uri contentUri) {
        Cursor cursor = null;
        try {
            // Reads the MediaStore DATA column of the first row; the finally block closes the
            // cursor even when the lookup throws.
            String[] proj = { MediaStore.Images.Media.DATA };
            cursor = context.getContentResolver().query(contentUri, proj, null, null, null);
            int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            cursor.moveToFirst();
            return cursor.getString(column_index);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    public static void deleteFile(String filePath) {
        if (filePath == null) {
            return;
        }
        File file = new File(filePath);
        if (file.exists()) {
            // When immediate deletion fails, it is deferred to JVM exit through deleteOnExit.
            if (!file.delete()) {
                file.deleteOnExit();
            }
        }
    }

    public static void deleteFile(File file) {
        if (file == null) {
            return;
        }
        if (file.exists()) {
            if (!file.delete()) {
                file.deleteOnExit();
            }
        }
    }

    public static boolean isVegaFile(String path, Context context) {
        if (path == null) {
            return false;
        }
        // Anything containing :// is taken as a URI rather than a local path and rejected.
        if (path.contains("://")) {
            return false;
        }
        // Paths in app-specific external folders contain the package name as a directory; the next
        // check covers the internal data directory, which is the parent of getFilesDir().
        if (path.contains("/"+context.getPackageName()+"/")) {
            return true;
        }
        if (path.contains(context.getFilesDir().getParent())) {
            return true;
        }
        return false;
    }
}
