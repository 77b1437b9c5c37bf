/*
 * Stores avatar URLs keyed by jid in the roster_avatar table, reading through the readable
 * database and writing through the writable one from DBHelper. Queries share the projection and
 * map each row with mapCursorToItem, while saveOrUpdate picks insert or update with DBHelper.isNew
 * and writes a new row's id back into the entry. MUCOccupantDBRepository keeps its own instance
 * and calls getByJid for every occupant row it maps, so this lookup runs once per mapped occupant.
 */
package com.quarano.vega.db.roster;

import android.content.ContentValues;
import android.database.Cursor;

import com.quarano.vega.db.DBHelper;
import com.quarano.vega.db.model.RosterAvatarEntry;

import java.util.ArrayList;
import java.util.List;

import net.sqlcipher.database.SQLiteDatabase;

public class RosterAvatarRepositoryImpl implements RosterAvatarRepository {

    public static final String TABLE_NAME = "roster_avatar";
    public static final String ID_FIELD_NAME = "id";
    public static final String JID_FIELD_NAME = "jid";
    public static final String URL_FIELD_NAME = "url";

    private DBHelper dbHelper;

    public RosterAvatarRepositoryImpl(DBHelper dbHelper) {
        this.dbHelper = dbHelper;
    }

    /**
     * Returns the first row for the jid, or null when there is none; no sort order is given, so
     * with several rows for one jid the one returned is not fixed. The cursor is closed in finally
     * on both paths.
     */
    @Override
    public RosterAvatarEntry getByJid(String jid) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();

        String[] selectionArgs = {
                jid
        };
        String selection = JID_FIELD_NAME + " = ?";

        Cursor cursor = db.query(
                TABLE_NAME,   // The table to query
                RosterAvatarRepositoryImpl.projection,             // The array of columns to return (pass null to get all)
                selection,              // The columns for the WHERE clause
                selectionArgs,          // The values for the WHERE clause
                null,                   // don't group the rows
                null,                   // don't filter by row groups
                null               // The sort order
        );

        try {
            if (cursor.moveToNext()) {
                return mapCursorToItem(cursor);
            } else {
                return null;
            }
        } finally {
            cursor.close();
        }
    }

    @Override
    public List<RosterAvatarEntry> getAll() {
        SQLiteDatabase db = dbHelper.getReadableDatabase();

        // An empty selection means no WHERE clause: all rows come back, ids ascending, and an
        // empty table gives an empty list.
        Cursor cursor = db.query(
                TABLE_NAME,   // The table to query
                RosterAvatarRepositoryImpl.projection,             // The array of columns to return (pass null to get all)
                "",              // The columns for the WHERE clause
                null,          // The values for the WHERE clause
                null,                   // don't group the rows
                null,                   // don't filter by row groups
                ID_FIELD_NAME+" ASC"               // The sort order
        );

        List<RosterAvatarEntry> resultList = new ArrayList<>();
        try {
            while (cursor.moveToNext()) {
                RosterAvatarEntry item = mapCursorToItem(cursor);
                resultList.add(item);
            }
        } finally {
            cursor.close();
        }

        return resultList;
    }

    @Override
    public RosterAvatarEntry saveOrUpdate(RosterAvatarEntry rosterAvatarEntry) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(JID_FIELD_NAME, rosterAvatarEntry.getJid());
        values.put(URL_FIELD_NAME, rosterAvatarEntry.getUrl());
        // A new id inserts a row and stores its id in the entry; otherwise the row with the same
        // id is updated, since LIKE on the id's digits matches that id alone.
        if (DBHelper.isNew(rosterAvatarEntry.getId())) {
            long insertedId = db.insert(TABLE_NAME, null, values);
            rosterAvatarEntry.setId(insertedId);
        } else {
            String selection = ID_FIELD_NAME + " LIKE ?";
            String[] selectionArgs = {String.valueOf(rosterAvatarEntry.getId())};
            db.update(TABLE_NAME, values, selection, selectionArgs);
        }
        return rosterAvatarEntry;
    }

    @Override
    public void delete(RosterAvatarEntry rosterAvatarEntry) {
        // A null entry is ignored; otherwise only the id picks the row to delete.
        if (rosterAvatarEntry == null) {
            return;
        }
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        String selection = ID_FIELD_NAME + " = ?";
        String[] selectionArgs = {String.valueOf(rosterAvatarEntry.getId())};
        db.delete(TABLE_NAME, selection, selectionArgs);
    }

    /**
     * Reads the three projected columns by name from the current row; the cursor must already be
     * positioned on a row.
     */
    private RosterAvatarEntry mapCursorToItem(Cursor cursor) {
        RosterAvatarEntry item = new RosterAvatarEntry();
        item.setId(cursor.getInt(cursor.getColumnIndex(ID_FIELD_NAME)));
        item.setJid(cursor.getString(cursor.getColumnIndex(JID_FIELD_NAME)));
        item.setUrl(cursor.getString(cursor.getColumnIndex(URL_FIELD_NAME)));
        return item;
    }

    private static final String[] projection = {
            ID_FIELD_NAME,
            JID_FIELD_NAME,
            URL_FIELD_NAME
    };
}
