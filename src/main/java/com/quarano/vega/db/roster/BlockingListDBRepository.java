/*
 * Stores blocked jids with a blocking type in the blocking list table through the helper's
 * databases. Reads map each row back into a new entry; writes either insert or update by id,
 * depending on whether DBHelper treats the entry's id as new.
 */
package com.quarano.vega.db.roster;

import android.content.ContentValues;
import android.database.Cursor;

import com.quarano.vega.db.DBHelper;
import com.quarano.vega.db.model.BlockedEntry;
import com.quarano.vega.utils.logging.Log;

import java.util.ArrayList;
import java.util.List;

import net.sqlcipher.database.SQLiteDatabase;

public class BlockingListDBRepository {
    public static final String TABLE_NAME = "blocking_list";

    public static final String ID_FIELD_NAME = "id";
    public static final String TYPE_FIELD_NAME = "type";
    public static final String JID_FIELD_NAME = "jid";

    private static final String[] projection = {
            ID_FIELD_NAME,
            JID_FIELD_NAME,
            TYPE_FIELD_NAME
    };
    private DBHelper dbHelper;

    public BlockingListDBRepository(DBHelper dbHelper) {
        this.dbHelper = dbHelper;
    }

    /**
     * Returns the row with the lowest id matching both the jid and the type, or null when none
     * matches; the cursor is closed in every case.
     */
    public BlockedEntry getByJidAndType(String jid, BlockedEntry.BlockingType type) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        String[] args = {jid, type.toString()};
        Cursor cursor = db.query(
                TABLE_NAME,
                projection,
                "jid = ? AND type = ?",
                args,
                null,
                null,
                "id ASC"
        );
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
     * Returns every row in ascending id order, or an empty list when the table is empty.
     */
    public List<BlockedEntry> getAll() {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        String selection = "";
        Cursor cursor = db.query(
                TABLE_NAME,
                projection,
                selection,
                null,
                null,
                null,
                "id ASC"
        );
        try {
            List<BlockedEntry> blockedEntries = new ArrayList<>();
            while (cursor.moveToNext()) {
                BlockedEntry item = mapCursorToItem(cursor);
                blockedEntries.add(item);
            }
            return blockedEntries;
        } finally {
            cursor.close();
        }
    }

    public BlockedEntry saveOrUpdate(BlockedEntry blockedEntry) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        // The type is stored by enum name, and as SQL NULL when absent.
        if (blockedEntry.getType() != null) {
            values.put(TYPE_FIELD_NAME, blockedEntry.getType().name());
        } else {
            values.putNull(TYPE_FIELD_NAME);
        }
        values.put(JID_FIELD_NAME, blockedEntry.getJid());
        // New entries are inserted and receive the id that insert returns; existing ones are
        // updated in place by matching the id column with that id's decimal text.
        if (DBHelper.isNew(blockedEntry.getId())) {
            long id = db.insert(TABLE_NAME, null, values);
            blockedEntry.setId(id);
        } else {
            long id = blockedEntry.getId();
            String selection = ID_FIELD_NAME + " LIKE ?";
            String[] selectionArgs = {String.valueOf(id)};
            db.update(
                    TABLE_NAME,
                    values,
                    selection,
                    selectionArgs);
        }
        // The same object is returned, with its id filled in on insert.
        return blockedEntry;
    }

    public void delete(BlockedEntry blockedEntry) {
        String whereClause = ID_FIELD_NAME + " = ?";
        String[] args = new String[]{String.valueOf(blockedEntry.getId())};
        dbHelper.getWritableDatabase().delete(TABLE_NAME, whereClause, args);
    }

    private BlockedEntry mapCursorToItem(Cursor cursor) {
        BlockedEntry blockedEntry = new BlockedEntry();
        blockedEntry.setId(cursor.getInt(cursor.getColumnIndex(ID_FIELD_NAME)));
        blockedEntry.setJid(cursor.getString(cursor.getColumnIndex(JID_FIELD_NAME)));
        // A type text that matches no enum constant is logged and left unset, so the entry is
        // still returned with its id and jid.
        try {
            String type = cursor.getString(cursor.getColumnIndex(TYPE_FIELD_NAME));
            blockedEntry.setType(type != null ? BlockedEntry.BlockingType.valueOf(type) : null);
        } catch (Exception e) {
            Log.d("BlockingListDB", e.getMessage(), e);
        }

        return blockedEntry;
    }
}
