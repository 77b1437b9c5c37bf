package com.quarano.vega.db.chats;

import android.content.ContentValues;
import android.database.Cursor;

import com.quarano.vega.db.DBHelper;
import com.quarano.vega.db.model.DownloadsInfoEntry;

import java.util.ArrayList;
import java.util.List;

import net.sqlcipher.database.SQLiteDatabase;

/**
 * Reads and writes "download_info" rows, each tying a message id to a download id, upload id, url
 * and type.
 */
public class DownloadsInfoDBRepository {

    public static final String TABLE_NAME = "download_info";
    public static final String ID_FIELD_NAME = "id";
    public static final String DOWNLOAD_ID_FIELD_NAME = "downloadId";
    public static final String MESSAGE_ID_FIELD_NAME = "messageId";
    public static final String UPLOAD_ID_FIELD_NAME = "uploadId";
    public static final String URL_FIELD_NAME = "url";
    public static final String TYPE_FIELD_NAME = "type";

    /**
     * Columns that mapCursorToItem reads by name. Keep the two in step.
     */
    private static final String[] projection = {
            ID_FIELD_NAME,
            URL_FIELD_NAME,
            DOWNLOAD_ID_FIELD_NAME,
            MESSAGE_ID_FIELD_NAME,
            TYPE_FIELD_NAME,
            UPLOAD_ID_FIELD_NAME
    };

    private DBHelper dbHelper;

    public DownloadsInfoDBRepository(DBHelper dbHelper) {
        this.dbHelper = dbHelper;
    }

    /**
     * Returns the first match or null. The cursor is closed in the finally block on both paths.
     */
    public DownloadsInfoEntry getById(long id) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor cursor = db.query(TABLE_NAME,
                projection,                          // The array of columns to return (pass null to get all)
                ID_FIELD_NAME + " = ?",              // The columns for the WHERE clause
                new String[]{String.valueOf(id)},     // The values for the WHERE clause
                null,                                // don't group the rows
                null,                                // don't filter by row groups
                ID_FIELD_NAME + " ASC");       // sort order

        try {
            if (cursor.moveToNext()) {
                return mapCursorToItem(cursor);
            }
            return null;
        } finally {
            cursor.close();
        }
    }

    /**
     * If several rows share a download id, the one with the lowest id is returned. Null when none
     * match.
     */
    public DownloadsInfoEntry getByDownloadId(long downloadId) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor cursor = db.query(TABLE_NAME,
                projection,                         // The array of columns to return (pass null to get all)
                DOWNLOAD_ID_FIELD_NAME + " = ?",    // The columns for the WHERE clause
                new String[]{String.valueOf(downloadId)},     // The values for the WHERE clause
                null,                                // don't group the rows
                null,                                // don't filter by row groups
                ID_FIELD_NAME + " ASC");      // sort order

        try {
            if (cursor.moveToNext()) {
                return mapCursorToItem(cursor);
            }
            return null;
        } finally {
            cursor.close();
        }
    }

    /**
     * Exact string match on upload id. If several rows match, the one with the lowest id wins.
     * Null when none match.
     */
    public DownloadsInfoEntry getByUploadId(String uploadId) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor cursor = db.query(TABLE_NAME,
                projection,                         // The array of columns to return (pass null to get all)
                UPLOAD_ID_FIELD_NAME + " = ?",      // The columns for the WHERE clause
                new String[]{uploadId},   // The values for the WHERE clause
                null,                                // don't group the rows
                null,                                // don't filter by row groups
                ID_FIELD_NAME + " ASC");      // sort order

        try {
            if (cursor.moveToNext()) {
                return mapCursorToItem(cursor);
            }
            return null;
        } finally {
            cursor.close();
        }
    }

    /**
     * Every row, ordered by id ascending. The list is empty when the table is.
     */
    public List<DownloadsInfoEntry> getAll() {
        SQLiteDatabase db = dbHelper.getReadableDatabase();

        Cursor cursor = db.query(
                TABLE_NAME,
                projection,                                // The array of columns to return (pass null to get all)
                "",                                        // The columns for the WHERE clause
                null,                                      // The values for the WHERE clause
                null,                                      // don't group the rows
                null,                                      // don't filter by row groups
                ID_FIELD_NAME + " ASC"                   // sort order
        );

        List<DownloadsInfoEntry> list = new ArrayList<>();

        try {
            while (cursor.moveToNext()) {
                list.add(mapCursorToItem(cursor));
            }
        } finally {
            cursor.close();
        }

        return list;
    }

    /**
     * When DBHelper.isNew accepts the id, inserts the row and sets the new row id on the entry.
     * Otherwise it overwrites every non-id column of that row. Returns the same instance.
     */
    public DownloadsInfoEntry saveOrUpdate(DownloadsInfoEntry entry) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put(MESSAGE_ID_FIELD_NAME, entry.getMessageId());
        values.put(DOWNLOAD_ID_FIELD_NAME, entry.getDownloadId());
        values.put(URL_FIELD_NAME, entry.getUrl());
        values.put(UPLOAD_ID_FIELD_NAME, entry.getUploadId());
        values.put(TYPE_FIELD_NAME, entry.getType());

        if (DBHelper.isNew(entry.getId())) {
            long newId = db.insert(TABLE_NAME, null, values);
            entry.setId(newId);
        } else {
            db.update(TABLE_NAME, values, ID_FIELD_NAME + " LIKE ?", new String[]{String.valueOf(entry.getId())});
        }

        return entry;

    }

    /**
     * The entry must not be null. Only its id is used.
     */
    public void delete(DownloadsInfoEntry msgDownloadInfo) {
        String[] args = {String.valueOf(msgDownloadInfo.getId())};

        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.delete(TABLE_NAME, ID_FIELD_NAME + " = ?", args);
    }

    /**
     * Expects a cursor positioned on a row holding every projection column. The id is read as a
     * long.
     */
    private DownloadsInfoEntry mapCursorToItem(Cursor cursor) {
        DownloadsInfoEntry messageDownloadInfo = new DownloadsInfoEntry();

        messageDownloadInfo.setId(cursor.getLong(cursor.getColumnIndex(ID_FIELD_NAME)));
        messageDownloadInfo.setDownloadId(cursor.getLong(cursor.getColumnIndex(DOWNLOAD_ID_FIELD_NAME)));
        messageDownloadInfo.setMessageId(cursor.getLong(cursor.getColumnIndex(MESSAGE_ID_FIELD_NAME)));
        messageDownloadInfo.setUrl(cursor.getString(cursor.getColumnIndex(URL_FIELD_NAME)));
        messageDownloadInfo.setType(cursor.getString(cursor.getColumnIndex(TYPE_FIELD_NAME)));
        messageDownloadInfo.setUploadId(cursor.getString(cursor.getColumnIndex(UPLOAD_ID_FIELD_NAME)));

        return messageDownloadInfo;
    }
}
