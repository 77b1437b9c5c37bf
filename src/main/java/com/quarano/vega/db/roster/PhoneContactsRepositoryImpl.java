/*
 * Persists phone contact entries in the phone_contacts table of the database supplied by DBHelper,
 * reading through the readable database and writing through the writable one. Every query selects
 * the shared projection columns and turns each row into an entry with mapCursorToItem. Every save
 * decides between insert and update with DBHelper.isNew on the entry's id, and a newly inserted
 * row's id is written back into the entry, so saving the same object again updates that row
 * instead of adding another. The phone and jid lists travel to and from the table as one string
 * each.
 */
package com.quarano.vega.db.roster;

import android.content.ContentValues;
import android.database.Cursor;

import com.quarano.vega.db.DBHelper;
import com.quarano.vega.db.model.PhoneContactEntry;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import net.sqlcipher.database.SQLiteDatabase;

public class PhoneContactsRepositoryImpl implements PhoneContactsRepository {

    /**
     * The column constants are used both to build selections and to look up cursor columns by
     * name, so renaming one changes both sides together.
     */
    public static final String TABLE_NAME = "phone_contacts";
    public static final String ID_FIELD_NAME = "id";
    public static final String CONTACT_ID_FIELD_NAME = "contactId";
    public static final String JIDS_FIELD_NAME = "jids";
    public static final String PHONES_FIELD_NAME = "phones";
    public static final String NAME_FIELD_NAME = "name";
    public static final String PHOTO_URL_FIELD_NAME = "photoUrl";

    /**
     * No database handle is kept between calls; each method asks the helper for one when it runs.
     */
    private DBHelper dbHelper;

    public PhoneContactsRepositoryImpl(DBHelper dbHelper) {
        this.dbHelper = dbHelper;
    }

    @Override
    public PhoneContactEntry getById(long id) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();

        String[] selectionArgs = {
                String.valueOf(id)
        };
        String selection = ID_FIELD_NAME + " = ?";

        // The id is bound as a string argument; an id with no row gives an empty cursor, not an
        // error.
        Cursor cursor = db.query(
                TABLE_NAME,   // The table to query
                PhoneContactsRepositoryImpl.projection,             // The array of columns to return (pass null to get all)
                selection,              // The columns for the WHERE clause
                selectionArgs,          // The values for the WHERE clause
                null,                   // don't group the rows
                null,                   // don't filter by row groups
                null               // The sort order
        );

        // The finally block closes the cursor even when returning from inside try, so both the
        // found and the not-found paths release it.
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
     * Returns only the first row with this contact id; the query has no sort order, so if several
     * rows share the contact id, which one comes back is not fixed.
     */
    @Override
    public PhoneContactEntry getByContactId(long contactId) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();

        String[] selectionArgs = {
                String.valueOf(contactId)
        };
        String selection = CONTACT_ID_FIELD_NAME + " = ?";

        Cursor cursor = db.query(
                TABLE_NAME,   // The table to query
                PhoneContactsRepositoryImpl.projection,             // The array of columns to return (pass null to get all)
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
    public List<PhoneContactEntry> getAll() {
        SQLiteDatabase db = dbHelper.getReadableDatabase();

        // An empty selection adds no WHERE clause, so every row is returned, ordered by id
        // ascending; for an empty table the result is an empty list, never null.
        Cursor cursor = db.query(
                TABLE_NAME,   // The table to query
                PhoneContactsRepositoryImpl.projection,             // The array of columns to return (pass null to get all)
                "",              // The columns for the WHERE clause
                null,          // The values for the WHERE clause
                null,                   // don't group the rows
                null,                   // don't filter by row groups
                ID_FIELD_NAME+" ASC"               // The sort order
        );

        List<PhoneContactEntry> resultList = new ArrayList<>();
        try {
            while (cursor.moveToNext()) {
                PhoneContactEntry item = mapCursorToItem(cursor);
                resultList.add(item);
            }
        } finally {
            cursor.close();
        }

        return resultList;
    }

    /**
     * Builds the column values from the entry, then inserts when DBHelper.isNew reports the id as
     * new and updates the row with that id otherwise; the same entry object is returned, with its
     * id set after an insert.
     */
    @Override
    public PhoneContactEntry saveOrUpdate(PhoneContactEntry phoneContactEntry) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(CONTACT_ID_FIELD_NAME, phoneContactEntry.getContactId());
        // Phone and jid lists are stored as one string each, exactly as the entry returns them,
        // and mapCursorToItem hands those strings back to the entry.
        values.put(PHONES_FIELD_NAME, phoneContactEntry.getPhonesList());
        values.put(JIDS_FIELD_NAME, phoneContactEntry.getJidsList());
        values.put(PHOTO_URL_FIELD_NAME, phoneContactEntry.getPhotoUrl());
        values.put(NAME_FIELD_NAME, phoneContactEntry.getName());
        if (DBHelper.isNew(phoneContactEntry.getId())) {
            long insertedId = db.insert(TABLE_NAME, null, values);
            phoneContactEntry.setId(insertedId);
        } else {
            // LIKE against the id's digits, which contain no wildcard characters, matches only the
            // equal id: for id 42 the selection id LIKE '42' touches row 42 alone, not row 142.
            String selection = ID_FIELD_NAME + " LIKE ?";
            String[] selectionArgs = {String.valueOf(phoneContactEntry.getId())};
            db.update(TABLE_NAME, values, selection, selectionArgs);
        }
        return phoneContactEntry;
    }

    @Override
    public Collection<PhoneContactEntry> saveOrUpdate(Collection<PhoneContactEntry> phoneContactEntries) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // All items are written in one transaction: setTransactionSuccessful runs only after the
        // loop finishes, so endTransaction in finally commits then, or rolls every write back if
        // any insert or update throws.
        try {
            db.beginTransaction();
            // Each item gets the same insert-or-update choice and the same five column values as
            // the single-entry save.
            for (PhoneContactEntry phoneContactEntry: phoneContactEntries) {
                if (DBHelper.isNew(phoneContactEntry.getId())) {
                    ContentValues values = new ContentValues();
                    values.put(CONTACT_ID_FIELD_NAME, phoneContactEntry.getContactId());
                    values.put(PHONES_FIELD_NAME, phoneContactEntry.getPhonesList());
                    values.put(JIDS_FIELD_NAME, phoneContactEntry.getJidsList());
                    values.put(PHOTO_URL_FIELD_NAME, phoneContactEntry.getPhotoUrl());
                    values.put(NAME_FIELD_NAME, phoneContactEntry.getName());
                    // insertOrThrow raises an exception on failure instead of returning an id,
                    // which leaves the loop early and leads to the rollback.
                    long insertedId = db.insertOrThrow(TABLE_NAME, "", values);
                    phoneContactEntry.setId(insertedId);
                } else {
                    ContentValues values = new ContentValues();
                    values.put(CONTACT_ID_FIELD_NAME, phoneContactEntry.getContactId());
                    values.put(PHONES_FIELD_NAME, phoneContactEntry.getPhonesList());
                    values.put(JIDS_FIELD_NAME, phoneContactEntry.getJidsList());
                    values.put(PHOTO_URL_FIELD_NAME, phoneContactEntry.getPhotoUrl());
                    values.put(NAME_FIELD_NAME, phoneContactEntry.getName());
                    String selection = ID_FIELD_NAME + " LIKE ?";
                    String[] selectionArgs = {String.valueOf(phoneContactEntry.getId())};
                    db.update(TABLE_NAME, values, selection, selectionArgs);
                }
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        // The caller's own collection is returned, its new items now carrying their inserted ids.
        return phoneContactEntries;
    }

    @Override
    public void delete(PhoneContactEntry phoneContactEntry) {
        // A null entry is ignored rather than raising an error.
        if (phoneContactEntry == null) {
            return;
        }
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // Only the row id picks the row to delete; the entry's other fields are not compared.
        String selection = ID_FIELD_NAME + " = ?";
        String[] selectionArgs = {String.valueOf(phoneContactEntry.getId())};
        db.delete(TABLE_NAME, selection, selectionArgs);
    }

    @Override
    public void deleteAll() {
        // Null selection and arguments delete every row of the table.
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.delete(TABLE_NAME, null, null);
    }

    /**
     * Reads columns by name, so their order in the projection does not matter, but every column
     * read here must be in the projection; the cursor must already sit on a row.
     */
    private PhoneContactEntry mapCursorToItem(Cursor cursor) {
        PhoneContactEntry item = new PhoneContactEntry();
        item.setId(cursor.getLong(cursor.getColumnIndex(ID_FIELD_NAME)));
        item.setContactId(cursor.getLong(cursor.getColumnIndex(CONTACT_ID_FIELD_NAME)));
        item.setName(cursor.getString(cursor.getColumnIndex(NAME_FIELD_NAME)));
        item.setPhotoUrl(cursor.getString(cursor.getColumnIndex(PHOTO_URL_FIELD_NAME)));
        item.setPhonesList(cursor.getString(cursor.getColumnIndex(PHONES_FIELD_NAME)));
        item.setJidsList(cursor.getString(cursor.getColumnIndex(JIDS_FIELD_NAME)));
        return item;
    }

    private static final String[] projection = {
            ID_FIELD_NAME,
            CONTACT_ID_FIELD_NAME,
            PHOTO_URL_FIELD_NAME,
            NAME_FIELD_NAME,
            PHONES_FIELD_NAME,
            JIDS_FIELD_NAME
    };
}
