package com.quarano.vega.db.roster;

import android.content.ContentValues;
import android.database.Cursor;

import com.quarano.vega.db.DBHelper;
import com.quarano.vega.db.model.Jid2PhoneSyncDetails;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import net.sqlcipher.database.SQLiteDatabase;

/**
 * Keeps links between a jid and phone contact ids (contact, raw contact and data id) in the
 * jid_2_contacts_sync table. Every read maps rows through mapCursorToItem and closes its cursor in
 * a finally block, so a row that fails to map does not leave the cursor open.
 */
public class Jid2PhoneSyncDetailsRepositoryImpl implements Jid2PhoneSyncDetailsRepository {

    public static final String TABLE_NAME = "jid_2_contacts_sync";
    public static final String ID_FIELD_NAME = "id";
    public static final String JID_FIELD_NAME = "jid";
    public static final String CONTACT_ID_FIELD_NAME = "contactId";
    public static final String RAW_CONTACT_ID_FIELD_NAME = "rawContactId";
    public static final String DATA_ID_FIELD_NAME = "dataId";

    private DBHelper dbHelper;

    public Jid2PhoneSyncDetailsRepositoryImpl(DBHelper dbHelper) {
        this.dbHelper = dbHelper;
    }

    /**
     * Returns the row with this id, or null when there is none. The id is bound as a selection
     * argument, not joined into the SQL text.
     */
    @Override
    public Jid2PhoneSyncDetails getById(long id) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();

        String[] selectionArgs = {
                String.valueOf(id)
        };
        String selection = ID_FIELD_NAME + " = ?";

        Cursor cursor = db.query(
                TABLE_NAME,   // The table to query
                Jid2PhoneSyncDetailsRepositoryImpl.projection,             // The array of columns to return (pass null to get all)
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

    /**
     * Looks up one link by jid, contact id and raw contact id together. Only the first matching row is
     * mapped, any further matches are ignored, and null comes back when nothing matches.
     */
    @Override
    public Jid2PhoneSyncDetails getByJid(String jid, Long contactId, Long rawContactId) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();

        String[] selectionArgs = {
                jid,
                String.valueOf(contactId),
                String.valueOf(rawContactId)
        };
        String selection = JID_FIELD_NAME + " = ? AND " + CONTACT_ID_FIELD_NAME + " = ? AND " + RAW_CONTACT_ID_FIELD_NAME + " = ?";

        Cursor cursor = db.query(
                TABLE_NAME,   // The table to query
                Jid2PhoneSyncDetailsRepositoryImpl.projection,             // The array of columns to return (pass null to get all)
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

    /**
     * Returns every link for a device contact, in no set order because no sort is given.
     */
    @Override
    public List<Jid2PhoneSyncDetails> getByContactId(Long contactId) {
        // A null id returns a fresh, empty ArrayList without opening the database, so callers can
        // always iterate or add to the result.
        if (contactId == null) {
            return new ArrayList<>();
        }

        SQLiteDatabase db = dbHelper.getReadableDatabase();

        String[] selectionArgs = {
                String.valueOf(contactId)
        };
        String selection = CONTACT_ID_FIELD_NAME + " = ?";

        Cursor cursor = db.query(
                TABLE_NAME,   // The table to query
                Jid2PhoneSyncDetailsRepositoryImpl.projection,             // The array of columns to return (pass null to get all)
                selection,              // The columns for the WHERE clause
                selectionArgs,          // The values for the WHERE clause
                null,                   // don't group the rows
                null,                   // don't filter by row groups
                null               // The sort order
        );

        List<Jid2PhoneSyncDetails> resultList = new ArrayList<>();
        try {
            while (cursor.moveToNext()) {
                Jid2PhoneSyncDetails item = mapCursorToItem(cursor);
                resultList.add(item);
            }
        } finally {
            cursor.close();
        }

        return resultList;
    }

    /**
     * Same as getByContactId but keyed on the raw contact id, with the same empty-list answer for
     * null.
     */
    @Override
    public List<Jid2PhoneSyncDetails> getByRawContactId(Long rawContactId) {
        if (rawContactId == null) {
            return new ArrayList<>();
        }

        SQLiteDatabase db = dbHelper.getReadableDatabase();

        String[] selectionArgs = {
                String.valueOf(rawContactId)
        };
        String selection = RAW_CONTACT_ID_FIELD_NAME + " = ?";

        Cursor cursor = db.query(
                TABLE_NAME,   // The table to query
                Jid2PhoneSyncDetailsRepositoryImpl.projection,             // The array of columns to return (pass null to get all)
                selection,              // The columns for the WHERE clause
                selectionArgs,          // The values for the WHERE clause
                null,                   // don't group the rows
                null,                   // don't filter by row groups
                null               // The sort order
        );

        List<Jid2PhoneSyncDetails> resultList = new ArrayList<>();
        try {
            while (cursor.moveToNext()) {
                Jid2PhoneSyncDetails item = mapCursorToItem(cursor);
                resultList.add(item);
            }
        } finally {
            cursor.close();
        }

        return resultList;
    }

    /**
     * A null where clause and null arguments delete every row in the table.
     */
    @Override
    public void deleteAll() {
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        db.delete(
                TABLE_NAME,
                null,
                null);
    }

    /**
     * All links for one jid. The list is empty, never null, when none match.
     */
    @Override
    public List<Jid2PhoneSyncDetails> getByJid(String jid) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();

        String[] selectionArgs = {
                jid
        };
        String selection = JID_FIELD_NAME + " = ?";

        Cursor cursor = db.query(
                TABLE_NAME,   // The table to query
                Jid2PhoneSyncDetailsRepositoryImpl.projection,             // The array of columns to return (pass null to get all)
                selection,              // The columns for the WHERE clause
                selectionArgs,          // The values for the WHERE clause
                null,                   // don't group the rows
                null,                   // don't filter by row groups
                null               // The sort order
        );

        List<Jid2PhoneSyncDetails> resultList = new ArrayList<>();
        try {
            while (cursor.moveToNext()) {
                Jid2PhoneSyncDetails item = mapCursorToItem(cursor);
                resultList.add(item);
            }
        } finally {
            cursor.close();
        }

        return resultList;
    }

    /**
     * An empty selection adds no WHERE clause, so every row is returned, sorted by ascending id.
     */
    @Override
    public List<Jid2PhoneSyncDetails> getAll() {
        SQLiteDatabase db = dbHelper.getReadableDatabase();

        Cursor cursor = db.query(
                TABLE_NAME,   // The table to query
                Jid2PhoneSyncDetailsRepositoryImpl.projection,             // The array of columns to return (pass null to get all)
                "",              // The columns for the WHERE clause
                null,          // The values for the WHERE clause
                null,                   // don't group the rows
                null,                   // don't filter by row groups
                ID_FIELD_NAME+" ASC"               // The sort order
        );

        List<Jid2PhoneSyncDetails> resultList = new ArrayList<>();
        try {
            while (cursor.moveToNext()) {
                Jid2PhoneSyncDetails item = mapCursorToItem(cursor);
                resultList.add(item);
            }
        } finally {
            cursor.close();
        }

        return resultList;
    }

    /**
     * Inserts when DBHelper.isNew reports the id as new, then stores the generated row id on the
     * passed object. Otherwise it updates the row with that id. The same instance is returned, and
     * no transaction is used here.
     */
    @Override
    public Jid2PhoneSyncDetails saveOrUpdate(Jid2PhoneSyncDetails jid2PhoneSyncDetails) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues values = getContentValues(jid2PhoneSyncDetails);
        if (DBHelper.isNew(jid2PhoneSyncDetails.getId())) {
            long insertedId = db.insert(TABLE_NAME, null, values);
            jid2PhoneSyncDetails.setId(insertedId);
        } else {
            String selection = ID_FIELD_NAME + " LIKE ?";
            String[] selectionArgs = {String.valueOf(jid2PhoneSyncDetails.getId())};
            db.update(TABLE_NAME, values, selection, selectionArgs);
        }
        return jid2PhoneSyncDetails;
    }

    /**
     * Builds the column values shared by insert and update. The id is left out, so the database
     * assigns it on insert and an update never rewrites it. A new column has to be added here and
     * in projection.
     */
    private static ContentValues getContentValues(Jid2PhoneSyncDetails jid2PhoneSyncDetails) {
        ContentValues values = new ContentValues();
        values.put(CONTACT_ID_FIELD_NAME, jid2PhoneSyncDetails.getContactId());
        values.put(JID_FIELD_NAME, jid2PhoneSyncDetails.getJid());
        values.put(DATA_ID_FIELD_NAME, jid2PhoneSyncDetails.getDataId());
        values.put(RAW_CONTACT_ID_FIELD_NAME, jid2PhoneSyncDetails.getRawContactId());
        return values;
    }

    /**
     * Writes all items inside one transaction. Any exception, including insertOrThrow failing,
     * skips setTransactionSuccessful, and endTransaction then rolls back every row of the batch.
     * Ids already set on earlier items in the loop stay on those objects.
     */
    @Override
    public Collection<Jid2PhoneSyncDetails> saveOrUpdate(Collection<Jid2PhoneSyncDetails> items) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        try {
            db.beginTransaction();
            for (Jid2PhoneSyncDetails jid2PhoneSyncDetails: items) {
                if (DBHelper.isNew(jid2PhoneSyncDetails.getId())) {
                    long insertedId = db.insertOrThrow(TABLE_NAME, "", getContentValues(jid2PhoneSyncDetails));
                    jid2PhoneSyncDetails.setId(insertedId);
                } else {
                    String selection = ID_FIELD_NAME + " LIKE ?";
                    String[] selectionArgs = {String.valueOf(jid2PhoneSyncDetails.getId())};
                    db.update(TABLE_NAME, getContentValues(jid2PhoneSyncDetails), selection, selectionArgs);
                }
            }
            // Reached only after every item was written. Without this call endTransaction discards
            // the whole batch.
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        return items;
    }

    /**
     * A null entry is ignored. The row is matched by id alone, so the other fields of the entry
     * play no part.
     */
    @Override
    public void delete(Jid2PhoneSyncDetails jid2PhoneSyncDetails) {
        if (jid2PhoneSyncDetails == null) {
            return;
        }
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        String selection = ID_FIELD_NAME + " = ?";
        String[] selectionArgs = {String.valueOf(jid2PhoneSyncDetails.getId())};
        db.delete(TABLE_NAME, selection, selectionArgs);
    }

    /**
     * Id and jid are read directly. The three id columns are each read in their own try block, so
     * an exception on one leaves only that field unset and the others are still filled.
     */
    private Jid2PhoneSyncDetails mapCursorToItem(Cursor cursor) {
        Jid2PhoneSyncDetails item = new Jid2PhoneSyncDetails();
        item.setId(cursor.getLong(cursor.getColumnIndex(ID_FIELD_NAME)));
        try {
            item.setContactId(cursor.getLong(cursor.getColumnIndex(CONTACT_ID_FIELD_NAME)));
        } catch (Exception e) {
        }
        try {
            item.setRawContactId(cursor.getLong(cursor.getColumnIndex(RAW_CONTACT_ID_FIELD_NAME)));
        } catch (Exception e) {
        }
        try {
            item.setDataId(cursor.getLong(cursor.getColumnIndex(DATA_ID_FIELD_NAME)));
        } catch (Exception e) {
        }
        item.setJid(cursor.getString(cursor.getColumnIndex(JID_FIELD_NAME)));
        return item;
    }

    /**
     * Columns fetched by every query. mapCursorToItem finds columns by name, so order here is
     * free, but each column it reads must be listed.
     */
    private static final String[] projection = {
            ID_FIELD_NAME,
            JID_FIELD_NAME,
            DATA_ID_FIELD_NAME,
            CONTACT_ID_FIELD_NAME,
            RAW_CONTACT_ID_FIELD_NAME
    };
}
