// Stands in for the phone's built-in contacts provider (authority com.android.contacts), which
// Robolectric lacks: contacts, raw contacts and their data rows, in an in-memory SQLite database,
// with only the URIs and columns the app's contacts sync reads and writes, the data row that
// the contacts app hands to the app's IntegratorActivity, and a picked contact with its vCard.
package standin.device;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;

import java.util.ArrayList;
import java.util.List;

public class ContactsProvider extends ContentProvider {
    private static final String NAME = "'" + ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE + "'";
    /** A contact's name: the first name row of its raw contacts. */
    private static final String DISPLAY_NAME = "(SELECT n.data1 FROM data n JOIN raw_contacts nr ON n.raw_contact_id = nr._id"
            + " WHERE nr.contact_id = r.contact_id AND n.mimetype = " + NAME + " ORDER BY nr._id LIMIT 1)";
    private static final String DATA = "SELECT d._id AS _id, d.raw_contact_id AS raw_contact_id, r.contact_id AS contact_id,"
            + " d.mimetype AS mimetype, d.data1 AS data1, d.data2 AS data2, d.data3 AS data3, r.version AS version, "
            + DISPLAY_NAME + " AS display_name FROM data d JOIN raw_contacts r ON d.raw_contact_id = r._id WHERE r.deleted = 0";

    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, dummy INTEGER)");
        db.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, contact_id INTEGER, account_name TEXT,"
                + " account_type TEXT, sourceid TEXT, sync1 TEXT, version INTEGER DEFAULT 1, deleted INTEGER DEFAULT 0)");
        db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT, raw_contact_id INTEGER, mimetype TEXT,"
                + " data1 TEXT, data2 TEXT, data3 TEXT)");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        List<String> path = uri.getPathSegments();
        List<String> args = new ArrayList<>();
        String from;
        if (path.equals(List.of("contacts"))) {
            from = "SELECT DISTINCT r.contact_id AS _id, " + DISPLAY_NAME + " AS display_name, NULL AS photo_thumb_uri"
                    + " FROM raw_contacts r WHERE r.deleted = 0";
        } else if (path.size() == 2 && path.get(0).equals("contacts") && path.get(1).matches("\\d+")) {
            // one contact, as the contacts picker hands it to an app; its lookup key is its id
            from = "SELECT DISTINCT r.contact_id AS _id, r.contact_id AS lookup, " + DISPLAY_NAME + " AS display_name"
                    + " FROM raw_contacts r WHERE r.deleted = 0 AND r.contact_id = ?";
            args.add(path.get(1));
        } else if (path.equals(List.of("data"))) {
            from = DATA;
        } else if (path.size() == 2 && path.get(0).equals("data") && path.get(1).matches("\\d+")) {
            // one data row, as the contacts app hands it to the app that owns its MIME type
            from = DATA + " AND d._id = ?";
            args.add(path.get(1));
        } else if (path.equals(List.of("data", "phones"))) {
            from = DATA + " AND d.mimetype = '" + ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE + "'";
        } else if (path.equals(List.of("raw_contacts"))) {
            // the raw contacts of the account the URI names, or all
            String account = uri.getQueryParameter(ContactsContract.RawContacts.ACCOUNT_NAME);
            from = "SELECT * FROM raw_contacts" + (account == null ? "" : " WHERE account_name = ? AND account_type = ?");
            if (account != null) {
                args.add(account);
                args.add(uri.getQueryParameter(ContactsContract.RawContacts.ACCOUNT_TYPE));
            }
        } else if (path.size() == 3 && path.get(0).equals("raw_contacts") && path.get(2).equals("entity")) {
            from = "SELECT r._id AS _id, r.sourceid AS sourceid, d._id AS data_id, d.mimetype AS mimetype, d.data1 AS data1"
                    + " FROM raw_contacts r LEFT JOIN data d ON d.raw_contact_id = r._id WHERE r._id = ?";
            args.add(path.get(1));
        } else {
            throw new IllegalArgumentException("unknown URI " + uri);
        }
        if (selectionArgs != null) {
            args.addAll(List.of(selectionArgs));
        }
        Cursor rows = db.query("(" + from + ")", projection, selection, args.toArray(new String[0]), null, null, sortOrder);
        // a cursor from the phone's provider comes from another process, and finds a column by its name in any case
        return new android.database.CursorWrapper(rows) {
            @Override
            public int getColumnIndex(String name) {
                String[] names = getColumnNames();
                for (int i = 0; i < names.length; i++) {
                    if (names[i].equalsIgnoreCase(name)) {
                        return i;
                    }
                }
                return -1;
            }
        };
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        String table = uri.getPathSegments().get(0);
        values = values == null ? new ContentValues() : values;
        if (table.equals("raw_contacts") && values.getAsLong(ContactsContract.RawContacts.CONTACT_ID) == null) {
            // a raw contact of its own: the provider makes a new contact for it
            values.put(ContactsContract.RawContacts.CONTACT_ID, db.insert("contacts", "dummy", new ContentValues()));
        }
        long id = db.insert(table, null, values);
        if (table.equals("data")) {
            changed("_id = ?", values.getAsString(ContactsContract.Data.RAW_CONTACT_ID));
        }
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        String table = uri.getPathSegments().get(0);
        if (table.equals("data")) {
            changed("_id IN (SELECT raw_contact_id FROM data WHERE " + selection + ")", selectionArgs);
        }
        return db.update(table, values, selection, selectionArgs);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        String table = uri.getPathSegments().get(0);
        if (table.equals("data")) {
            changed("_id IN (SELECT raw_contact_id FROM data WHERE " + selection + ")", selectionArgs);
            return db.delete(table, selection, selectionArgs);
        }
        if (!uri.getBooleanQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, false)) {
            // the sync adapter that owns it still has to see the deletion
            ContentValues deleted = new ContentValues();
            deleted.put(ContactsContract.RawContacts.DELETED, 1);
            return db.update(table, deleted, selection, selectionArgs);
        }
        db.delete("data", "raw_contact_id IN (SELECT _id FROM raw_contacts WHERE " + selection + ")", selectionArgs);
        return db.delete(table, selection, selectionArgs);
    }

    /** contacts/as_vcard/LOOKUP: the contact as a vCard 3.0, its name and phone numbers. */
    @Override
    public android.os.ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
        List<String> path = uri.getPathSegments();
        if (path.size() != 3 || !path.get(1).equals("as_vcard")) {
            throw new java.io.FileNotFoundException(uri.toString());
        }
        StringBuilder vcard = new StringBuilder("BEGIN:VCARD\r\nVERSION:3.0\r\n");
        try (Cursor c = query(ContactsContract.Data.CONTENT_URI, null, "contact_id = ?", new String[]{path.get(2)}, "_id")) {
            while (c.moveToNext()) {
                String mimetype = c.getString(c.getColumnIndexOrThrow("mimetype")), value = c.getString(c.getColumnIndexOrThrow("data1"));
                if (mimetype.equals(ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)) {
                    vcard.append("FN:").append(value).append("\r\n");
                } else if (mimetype.equals(ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)) {
                    vcard.append("TEL;TYPE=CELL:").append(value).append("\r\n");
                }
            }
        }
        try {
            java.io.File file = java.io.File.createTempFile("contact", ".vcf");
            file.deleteOnExit();
            java.nio.file.Files.write(file.toPath(), vcard.append("END:VCARD\r\n").toString().getBytes(java.nio.charset.StandardCharsets.UTF_8));
            return android.os.ParcelFileDescriptor.open(file, android.os.ParcelFileDescriptor.MODE_READ_ONLY);
        } catch (java.io.IOException e) {
            throw new java.io.FileNotFoundException(e.toString());
        }
    }

    /** A raw contact's version goes up with each change to it or its data. */
    private void changed(String rawContacts, String... args) {
        db.execSQL("UPDATE raw_contacts SET version = version + 1 WHERE " + rawContacts, args == null ? new Object[0] : args);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
