/*
 * Persists sync records that tie a contact id and raw contact id to a version number in the
 * contact sync table. Each read maps rows into new objects; each write inserts records whose id
 * DBHelper treats as new and updates the rest by id, with the list variant wrapping all of its
 * writes in one transaction.
 */
package com.quarano.vega.db.roster;

import android.content.ContentValues;
import android.database.Cursor;

import com.quarano.vega.db.DBHelper;
import com.quarano.vega.db.model.RawContactSyncDetails;

import java.util.ArrayList;
import java.util.List;

import net.sqlcipher.database.SQLiteDatabase;

public class ContactSyncDetailsRepositoryImpl implements ContactSyncDetailsRepository {
    public static final String TABLE_NAME = "contact_sync";

    public static final String ID_FIELD_NAME = "id";
    public static final String CONTACT_ID_FIELD_NAME = "contactId";
    public static final String RAW_CONTACT_ID_FIELD_NAME = "rawContactId";
    public static final String VERSION_FIELD_NAME = "version";

    private static final String[] projection = {
            ID_FIELD_NAME,
            CONTACT_ID_FIELD_NAME,
            RAW_CONTACT_ID_FIELD_NAME,
            VERSION_FIELD_NAME
    };
    private DBHelper dbHelper;

    public ContactSyncDetailsRepositoryImpl(DBHelper dbHelper) {
        this.dbHelper = dbHelper;
    }

    @Override
    public RawContactSyncDetails getById(long id) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        String[] args = {String.valueOf(id)};
        // Looks up by primary key and returns the first row or null; the cursor is closed in
        // finally.
        Cursor cursor = db.query(
                TABLE_NAME,
                projection,
                ID_FIELD_NAME + " = ?",
                args,
                null,
                null,
                null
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

    @Override
    public RawContactSyncDetails getByRawContactId(long rawContactId) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        String[] args = {String.valueOf(rawContactId)};
        // No ordering is given, so if several rows share a raw contact id, which one comes back is
        // left to the database.
        Cursor cursor = db.query(
                TABLE_NAME,
                projection,
                RAW_CONTACT_ID_FIELD_NAME + " = ?",
                args,
                null,
                null,
                null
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

    @Override
    public List<RawContactSyncDetails> getAll() {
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
            List<RawContactSyncDetails> rawContactSyncDetails = new ArrayList<>();
            while (cursor.moveToNext()) {
                RawContactSyncDetails item = mapCursorToItem(cursor);
                rawContactSyncDetails.add(item);
            }
            return rawContactSyncDetails;
        } finally {
            cursor.close();
        }
    }

    @Override
    public List<RawContactSyncDetails> saveOrUpdate(List<RawContactSyncDetails> rawContactSyncDetailsList) {
        // All inserts and updates run in one transaction; insertOrThrow makes a failed insert
        // throw, and endTransaction without setTransactionSuccessful then rolls every write back.
        // Ids already set on earlier items in memory stay set even though their rows were rolled
        // back.
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        try {
            db.beginTransaction();

            for (RawContactSyncDetails rawContactSyncDetails : rawContactSyncDetailsList) {
                if (DBHelper.isNew(rawContactSyncDetails.getId())) {
                    long id = db.insertOrThrow(TABLE_NAME, "", getContentValues(rawContactSyncDetails));
                    rawContactSyncDetails.setId(id);
                } else {
                    long id = rawContactSyncDetails.getId();
                    String selection = ID_FIELD_NAME + " LIKE ?";
                    String[] selectionArgs = {String.valueOf(id)};
                    db.update(
                            TABLE_NAME,
                            getContentValues(rawContactSyncDetails),
                            selection,
                            selectionArgs);
                }
            }
            // Marks success only after the whole loop finishes, so a partial batch is never
            // committed.
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }

        // Returns the same list, its new items now carrying their inserted ids.
        return rawContactSyncDetailsList;
    }

    private static ContentValues getContentValues(RawContactSyncDetails rawContactSyncDetails) {
        // The id column is left out, so the database assigns it on insert and updates never change
        // it.
        ContentValues values = new ContentValues();
        values.put(CONTACT_ID_FIELD_NAME, rawContactSyncDetails.getContactId());
        values.put(RAW_CONTACT_ID_FIELD_NAME, rawContactSyncDetails.getRawContactId());
        values.put(VERSION_FIELD_NAME, rawContactSyncDetails.getVersion());
        return values;
    }

    /**
     * Unlike the list variant, this uses insert rather than insertOrThrow and runs without a
     * transaction, storing whatever id insert returns.
     */
    public RawContactSyncDetails saveOrUpdate(RawContactSyncDetails rawContactSyncDetails) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues values = getContentValues(rawContactSyncDetails);
        if (DBHelper.isNew(rawContactSyncDetails.getId())) {
            long id = db.insert(TABLE_NAME, null, values);
            rawContactSyncDetails.setId(id);
        } else {
            long id = rawContactSyncDetails.getId();
            String selection = ID_FIELD_NAME + " LIKE ?";
            String[] selectionArgs = {String.valueOf(id)};
            db.update(
                    TABLE_NAME,
                    values,
                    selection,
                    selectionArgs);
        }
        return rawContactSyncDetails;
    }

    @Override
    public void delete(RawContactSyncDetails rawContactSyncDetails) {
        // A null record is ignored instead of failing.
        if (rawContactSyncDetails == null) {
            return;
        }
        String whereClause = ID_FIELD_NAME + " = ?";
        String[] args = new String[]{String.valueOf(rawContactSyncDetails.getId())};
        dbHelper.getWritableDatabase().delete(TABLE_NAME, whereClause, args);
    }

    @Override
    public DBHelper getDbHelper() {
        return dbHelper;
    }

    public void deleteAll() {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // Null where-clause and arguments remove every row of the table.
        db.delete(TABLE_NAME, null, null);
    }

    private RawContactSyncDetails mapCursorToItem(Cursor cursor) {
        RawContactSyncDetails rawContactSyncDetails = new RawContactSyncDetails();
        rawContactSyncDetails.setId(cursor.getLong(cursor.getColumnIndex(ID_FIELD_NAME)));
        rawContactSyncDetails.setContactId(cursor.getLong(cursor.getColumnIndex(CONTACT_ID_FIELD_NAME)));
        rawContactSyncDetails.setRawContactId(cursor.getLong(cursor.getColumnIndex(RAW_CONTACT_ID_FIELD_NAME)));
        // Version is read as an int, while both contact id columns are read as long.
        rawContactSyncDetails.setVersion(cursor.getInt(cursor.getColumnIndex(VERSION_FIELD_NAME)));
        return rawContactSyncDetails;
    }
}
