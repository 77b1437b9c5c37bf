/*
 * Writes ZIP archives with java.util.zip: single files or lists of files flattened to their bare
 * names, or a whole directory tree under names relative to its parent. Every variant copies data
 * through 2048-byte buffers into a ZipOutputStream; the String-array and single-file variants
 * share the helper that adds one entry to an open stream, and the directory path recurses through
 * zipSubFolder. Entries written by zipFileAtPath keep the source modification time.
 */
package com.quarano.vega.storage;

import com.quarano.vega.utils.IOUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ZipUtils {

    public static final int BUFFER_SIZE = 2048;

    /**
     * Zip a single file to a ZIP file.
     *
     * @param files   path of the file
     * @param destZip ZIP file string
     * @throws IOException IO errors
     */
    public static void zip(String files, String destZip) throws IOException {
        ZipOutputStream zipOutputStream = null;
        zipOutputStream = new ZipOutputStream(
                new BufferedOutputStream(new FileOutputStream(destZip)));
        try {
            zip(files, zipOutputStream);
        } finally {
            // Closing the ZipOutputStream finishes the archive and closes the file stream beneath
            // it.
            zipOutputStream.close();
        }
    }

    /**
     * Zip all files provided to a single file.
     *
     * @param files   String array of all files
     * @param destZip ZIP file string
     * @throws IOException IO errors
     */
    public static void zip(String[] files, String destZip) throws IOException {
        ZipOutputStream zipOutputStream = null;
        zipOutputStream = new ZipOutputStream(
                new BufferedOutputStream(new FileOutputStream(destZip)));
        try {
            // Files land flat under their bare names, so two paths ending in the same name make
            // ZipOutputStream throw a duplicate-entry ZipException.
            for (String file : files) {
                zip(file, zipOutputStream);
            }
        } finally {
            zipOutputStream.close();
        }
    }

    /**
     * Adds one entry to a stream the caller owns and leaves it open; the entry is closed by the
     * next putNextEntry or by finishing the stream.
     */
    public static void zip(String _file, ZipOutputStream zipOutputStream) throws IOException {
        BufferedInputStream origin = null;
        FileInputStream dest = null;
        byte data[] = new byte[BUFFER_SIZE];
        try {

            dest = new FileInputStream(_file);
            origin = new BufferedInputStream(dest, BUFFER_SIZE);

            // The entry name is the text after the last slash: "/sdcard/logs/app.txt" gives
            // "app.txt"; with no slash, lastIndexOf returns -1 and the whole string is kept.
            ZipEntry entry = new ZipEntry(
                    _file.substring(_file.lastIndexOf("/") + 1));
            zipOutputStream.putNextEntry(entry);

            int count;
            while ((count = origin.read(data, 0, BUFFER_SIZE)) != -1) {
                zipOutputStream.write(data, 0, count);
            }
        } finally {
            // Closing the buffered stream also closes the FileInputStream it wraps.
            IOUtils.closeQuietly(origin);
        }
    }

    public static void zipFileAtPath(String sourcePath, String destinationPath) throws IOException {
        File sourceFile = new File(sourcePath);
        FileOutputStream dest = null;
        ZipOutputStream out = null;
        FileInputStream fi = null;
        BufferedInputStream origin = null;
        try {
            dest = new FileOutputStream(destinationPath);
            out = new ZipOutputStream(new BufferedOutputStream(dest));
            int BUFFER = 2048;

            if (sourceFile.isDirectory()) {
                // Entry names are cut after the parent's path length. Example: source "/data/logs"
                // has parent "/data" (length 5), so "/data/logs/a.txt" becomes "/logs/a.txt",
                // keeping the folder name and a leading slash.
                zipSubFolder(out, sourceFile, sourceFile.getParent().length());
                out.finish();
            } else {
                byte data[] = new byte[BUFFER];
                try {

                    fi = new FileInputStream(sourcePath);
                    origin = new BufferedInputStream(fi, BUFFER);
                    ZipEntry entry = new ZipEntry(getLastPathComponent(sourcePath));
                    entry.setTime(sourceFile.lastModified()); // to keep modification time after unzipping
                    out.putNextEntry(entry);
                    int count;

                    while ((count = origin.read(data, 0, BUFFER)) != -1) {
                        out.write(data, 0, count);
                    }
                    out.closeEntry();
                    // finish completes the archive before the finally blocks close the streams.
                    out.finish();
                } finally {
                    IOUtils.closeQuietly(origin, fi);
                }
            }
        } finally {
            IOUtils.closeQuietly(out, dest);
        }

    }

    private static void zipSubFolder(ZipOutputStream out, File folder,
                                     int basePathLength) throws IOException {

        int BUFFER = 2048;

        File[] fileList = folder.listFiles();
        BufferedInputStream origin = null;
        FileInputStream fi = null;
        // Subfolders recurse with the same base length, so nested files keep their path from the
        // top folder; empty folders add no entry.
        for (File file : fileList) {
            if (file.isDirectory()) {
                zipSubFolder(out, file, basePathLength);
            } else {
                byte data[] = new byte[BUFFER];
                String unmodifiedFilePath = file.getPath();
                String relativePath = unmodifiedFilePath
                        .substring(basePathLength);

                try {
                    fi = new FileInputStream(unmodifiedFilePath);
                    origin = new BufferedInputStream(fi, BUFFER);
                    ZipEntry entry = new ZipEntry(relativePath);
                    entry.setTime(file.lastModified()); // to keep modification time after unzipping
                    out.putNextEntry(entry);
                    int count;

                    while ((count = origin.read(data, 0, BUFFER)) != -1) {
                        out.write(data, 0, count);
                    }
                    out.closeEntry();
                } finally {
                    // fi and origin are reused across the loop, so each file's streams are closed
                    // before the next are opened.
                    IOUtils.closeQuietly(origin, fi);
                }
            }
        }
    }

    public static String getLastPathComponent(String filePath) {
        // split drops trailing empty strings: "a/b/" gives ["a","b"] and so "b", while "" gives
        // [""] and so "".
        String[] segments = filePath.split("/");
        String lastPathComponent = "";

        // A path made only of separators has no last component.
        if (segments.length == 0)
            lastPathComponent = "";
        else {
            lastPathComponent = segments[segments.length - 1];
        }
        return lastPathComponent;
    }

}
