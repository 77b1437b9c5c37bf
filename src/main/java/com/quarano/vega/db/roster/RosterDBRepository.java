/*
 * Persists roster entries in the roster table of the database provided by DBHelper, keyed by a
 * numeric id and looked up by jid. Every read uses the shared projection and mapCursorToItem,
 * which also attaches each entry's avatar through a RosterAvatarRepositoryImpl built on the same
 * DBHelper. saveOrUpdate picks insert or update by whether the entry's id counts as new, and
 * writes the generated row id back into the passed object.
 */
package com.quarano.vega.db.roster;

import android.content.ContentValues;
import android.database.Cursor;

import com.quarano.vega.db.DBHelper;
import com.quarano.vega.db.model.PersistedRosterEntry;

import java.util.ArrayList;
import java.util.List;

import net.sqlcipher.database.SQLiteDatabase;

public class RosterDBRepository {

    public static final String TABLE_NAME = "roster";
    public static final String ID_FIELD_NAME = "id";
    public static final String JID_FIELD_NAME = "jid";
    public static final String NAME_FIELD_NAME = "name";
    public static final String TYPE_FIELD_NAME = "type";

    /**
     * Columns read by every query here; mapCursorToItem looks each one up by name, so their order
     * in this array does not matter.
     */
    private static final String[] projection = {ID_FIELD_NAME, JID_FIELD_NAME, NAME_FIELD_NAME, TYPE_FIELD_NAME};

    private DBHelper dbHelper;
    private RosterAvatarRepositoryImpl rosterAvatarRepository;

    public RosterDBRepository(DBHelper dbHelper) {
        this.dbHelper = dbHelper;
        rosterAvatarRepository = new RosterAvatarRepositoryImpl(dbHelper);
    }


    /**
     * Returns the first row whose jid matches, or null if none does; the finally block closes the
     * cursor on both paths, including the early return.
     */
    public synchronized PersistedRosterEntry getByJid(String jid) {
        final SQLiteDatabase db = dbHelper.getReadableDatabase();
        final String query = JID_FIELD_NAME + " = ?";
        final String[] whereArgs = {jid};
        final Cursor c = db.query(TABLE_NAME, projection, query, whereArgs, null, null, null);
        try {
            if (c.moveToNext()) {
                return mapCursorToItem(c);
            }
        } finally {
            c.close();
        }
        return null;
    }

    public List<PersistedRosterEntry> getAll() {
        final SQLiteDatabase db = dbHelper.getReadableDatabase();
        // An empty selection adds no WHERE clause, so every row is read, ordered by id ascending;
        // an empty table yields an empty list rather than null.
        final Cursor c = db.query(TABLE_NAME, projection, "", null, null, null, ID_FIELD_NAME + " ASC");
        final List<PersistedRosterEntry> items = new ArrayList<PersistedRosterEntry>();
        try {
            while (c.moveToNext()) {
                items.add(mapCursorToItem(c));
            }
            return items;
        } finally {
            c.close();
        }
    }

    public PersistedRosterEntry saveOrUpdate(PersistedRosterEntry persistedRosterEntry) {
        final SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(JID_FIELD_NAME, persistedRosterEntry.getJid());
        values.put(NAME_FIELD_NAME, persistedRosterEntry.getName());
        values.put(TYPE_FIELD_NAME, persistedRosterEntry.getType());
        // New entries are inserted and take the row id that insert returns (-1 if the insert
        // fails); existing entries are updated by id and get their avatar reloaded by jid, while
        // inserted ones keep whatever avatar they already carried.
        if (DBHelper.isNew(persistedRosterEntry.getId())) {
            final long id = db.insert(TABLE_NAME, null, values);
            persistedRosterEntry.setId(id);
        } else {
            db.update(TABLE_NAME, values, ID_FIELD_NAME + " LIKE ?", new String[]{String.valueOf(persistedRosterEntry.getId())});
            persistedRosterEntry.setAvatar(rosterAvatarRepository.getByJid(persistedRosterEntry.getJid()));
        }
        return persistedRosterEntry;
    }

    public void delete(PersistedRosterEntry persistedRosterEntry) {
        final SQLiteDatabase db = dbHelper.getWritableDatabase();
        String where = ID_FIELD_NAME + " = ?";
        // Removes only the row whose id equals the entry's id; the passed entry object is left
        // unchanged, id included.
        String[] selectionArgs = {String.valueOf(persistedRosterEntry.getId())};
        db.delete(TABLE_NAME,
                where, selectionArgs);
    }

    private PersistedRosterEntry mapCursorToItem(Cursor c) {
        final PersistedRosterEntry item = new PersistedRosterEntry();

        item.setId(c.getInt(c.getColumnIndex(ID_FIELD_NAME)));
        item.setName(c.getString(c.getColumnIndex(NAME_FIELD_NAME)));
        item.setType(c.getString(c.getColumnIndex(TYPE_FIELD_NAME)));
        item.setJid(c.getString(c.getColumnIndex(JID_FIELD_NAME)));
        // Every mapped row triggers its own avatar lookup by jid, so getAll performs one avatar
        // lookup per entry.
        item.setAvatar(rosterAvatarRepository.getByJid(item.getJid()));

        return item;
    }

    public void deleteAll() {
        final SQLiteDatabase db = dbHelper.getWritableDatabase();
        // An empty where clause with no arguments matches all rows, so this clears the whole
        // roster table.
        String where = "";
        String[] selectionArgs = {};
        db.delete(TABLE_NAME,
                where, selectionArgs);
    }
}
