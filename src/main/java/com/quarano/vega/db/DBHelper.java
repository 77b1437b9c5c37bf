/*
 * Manages an SQLCipher-encrypted SQLite database whose schema is built from numbered batches of
 * SQL statements. The instance initializer fills the static queriesMap with one statement list per
 * schema version. On the first getWritableDatabase or getReadableDatabase call, a lazily created
 * SQLiteOpenHelper runs every batch above the stored version in ascending order, and it treats a
 * new file as version 0. close drops the helper so that the next getter reopens it, and delete
 * closes it before removing the file. Static helpers convert a string map to and from JSON text
 * for TEXT columns.
 */
package com.quarano.vega.db;

import android.content.Context;
import android.database.Cursor;

import com.quarano.vega.utils.json.JsonUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteOpenHelper;

/**
 * Base Helper Class, it manages creation and storage of the DB file. WARNING:
 * each new release version, modify the field CURRENT_VERSION.
 */
public class DBHelper {
	/**
	 * Test DB file name
	 */
	public static final String TEST_DB_NAME = "vega.db.test";

	/**
	 * Internal flag showing the structure version
	 */
	public static final int CURRENT_VERSION = 33;

	/**
	 * DB construction table
	 */
	public static final Map<Integer, List<String>> queriesMap = new HashMap<>();

	// Initialization of queries map, run on each construction
	{

		// create roster table
		List<String> list = new ArrayList<>();
		// Version 1 batch. Each version's list is wrapped unmodifiable, and a fresh list is
		// started for the next version, so no batch can be changed through the map and no
		// statement spills into the following version.
		String query = "CREATE TABLE roster (" + "id INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ "jid TEXT, " + "name TEXT" + ")";
		list.add(query);
		queriesMap.put(Integer.valueOf(1), Collections.unmodifiableList(list));
		list = new ArrayList<>();

		// create key id table
		query = "CREATE TABLE key_id (" + "id INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ "jid TEXT, " + "key_type TEXT," + "active INTEGER, " + "key_id TEXT" + ")";
		list.add(query);
		queriesMap.put(Integer.valueOf(2), Collections.unmodifiableList(list));
		list = new ArrayList<>();

		// create chat table
		query = "CREATE TABLE chat (" + "id INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ "name TEXT, " + "participant TEXT," + "latestAction TEXT" + ")";
		list.add(query);
		queriesMap.put(Integer.valueOf(3), Collections.unmodifiableList(list));
		list = new ArrayList<>();

		// create message table
		query = "CREATE TABLE message (" + "id INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ "timestamp TEXT, " + "chatId INTEGER," + "status INTEGER," + "name TEXT,"
				+ "senderJid TEXT," + "stanzaId TEXT" + ")";
		list.add(query);
		queriesMap.put(Integer.valueOf(4), Collections.unmodifiableList(list));
		list = new ArrayList<>();

		// add columns to key_id table
		query = "ALTER TABLE key_id ADD COLUMN created TEXT";
		list.add(query);
		query = "ALTER TABLE key_id ADD COLUMN state BLOB";
		list.add(query);
		queriesMap.put(Integer.valueOf(5), Collections.unmodifiableList(list));
		list = new ArrayList<>();

		// add columns to message table
		query = "ALTER TABLE message ADD COLUMN metaInfo TEXT";
		list.add(query);
		queriesMap.put(Integer.valueOf(6), Collections.unmodifiableList(list));
		list = new ArrayList<>();

		// add columns to message table
		query = "ALTER TABLE message ADD COLUMN actionRequired INTEGER";
		list.add(query);
		// ALTER TABLE ADD COLUMN leaves existing rows NULL, so the UPDATE in the same batch gives
		// old message rows 0. The later batches that add a column and then run an UPDATE follow
		// the same pattern.
		query = "UPDATE message SET actionRequired = 0";
		list.add(query);
		queriesMap.put(Integer.valueOf(7), Collections.unmodifiableList(list));
		list = new ArrayList<>();

		// create roster avatar table
		query = "CREATE TABLE roster_avatar (" + "id INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ "jid TEXT, " + "file TEXT," + "url TEXT" + ")";
		list.add(query);
		queriesMap.put(Integer.valueOf(8), Collections.unmodifiableList(list));
		list = new ArrayList<>();

		// add columns to chat table
		query = "ALTER TABLE chat ADD COLUMN preview TEXT";
		list.add(query);
		query = "ALTER TABLE chat ADD COLUMN unread INTEGER";
		list.add(query);
		query = "UPDATE chat SET preview = '', unread = 0";
		list.add(query);
		queriesMap.put(Integer.valueOf(9), Collections.unmodifiableList(list));
		list = new ArrayList<>();

		// add columns to chat table
		query = "ALTER TABLE chat ADD COLUMN background TEXT";
		list.add(query);
		query = "ALTER TABLE chat ADD COLUMN myMessageColor INTEGER";
		list.add(query);
		query = "ALTER TABLE chat ADD COLUMN otherMessageColor INTEGER";
		list.add(query);
		query = "UPDATE chat SET background = '', myMessageColor = 0, otherMessageColor = 0";
		list.add(query);
		queriesMap.put(Integer.valueOf(10), Collections.unmodifiableList(list));
		list = new ArrayList<>();

		// add necessary columns to chat and message table
		query = "ALTER TABLE chat ADD COLUMN missed INTEGER";
		list.add(query);
		query = "ALTER TABLE message ADD COLUMN msgText TEXT";
		list.add(query);
		query = "ALTER TABLE message ADD COLUMN msgType INTEGER";
		list.add(query);
		query = "ALTER TABLE message ADD COLUMN callIsIncoming INTEGER";
		list.add(query);
		query = "UPDATE chat SET missed = 0";
		list.add(query);
		query = "UPDATE message SET msgText = '', msgType = 0";
		list.add(query);
		queriesMap.put(Integer.valueOf(11), Collections.unmodifiableList(list));
		list = new ArrayList<>();

		// specify if call is incoming
		query = "UPDATE message SET callIsIncoming = 0";
		// callIsIncoming was added in version 11 without a value. This separate batch fills it for
		// existing rows, and the column already exists because batches run in ascending order.
		list.add(query);
		queriesMap.put(Integer.valueOf(12), Collections.unmodifiableList(list));
		list = new ArrayList<>();

		// add type column
		query = "ALTER TABLE chat ADD COLUMN type INTEGER";
		list.add(query);
		// Every chat that exists at upgrade time gets type 1.
		query = "UPDATE chat SET type = 1";
		list.add(query);
		queriesMap.put(Integer.valueOf(13), Collections.unmodifiableList(list));
		list = new ArrayList<>();

		// create muc occupants table
		query = "CREATE TABLE muc_occupant (" + "id INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ "jid TEXT, " + "chatId INTEGER, " + "affiliation TEXT, " + "name TEXT" + ")";
		list.add(query);
		queriesMap.put(Integer.valueOf(14), Collections.unmodifiableList(list));
		list = new ArrayList<>();

		// create blocking list table
		query = "CREATE TABLE blocking_list (" + "id INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ "jid TEXT, " + "type TEXT" + ")";
		list.add(query);
		queriesMap.put(Integer.valueOf(15), Collections.unmodifiableList(list));
		list = new ArrayList<>();

		// create downloadInfo list table
		query = "CREATE TABLE download_info " + " (" + "id INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ "messageId INTEGER, " + "downloadId INTEGER, " + "url TEXT" + ")";
		list.add(query);
		queriesMap.put(Integer.valueOf(16), Collections.unmodifiableList(list));
		list = new ArrayList<>();

		// download_info is created in version 16, so this alteration must keep a higher version
		// number than 16.
		query = "ALTER TABLE download_info " + " ADD COLUMN type TEXT";
		list.add(query);
		query = "ALTER TABLE download_info " + " ADD COLUMN uploadId TEXT";
		list.add(query);
		queriesMap.put(Integer.valueOf(17), Collections.unmodifiableList(list));
		list = new ArrayList<>();

		// queries and version used for contact sync
		query = "CREATE TABLE contact_sync"
				+ " (id INTEGER PRIMARY KEY AUTOINCREMENT, contactId INTEGER, rawContactId INTEGER, version INTEGER)";
		list.add(query);
		queriesMap.put(Integer.valueOf(18), Collections.unmodifiableList(list));
		list = new ArrayList<>();

		query = "CREATE TABLE jid_2_contacts_sync"
				+ " (id INTEGER PRIMARY KEY AUTOINCREMENT, jid TEXT, contactId INTEGER, rawContactId INTEGER, dataId INTEGER)";
		list.add(query);
		queriesMap.put(Integer.valueOf(19), Collections.unmodifiableList(list));
		list = new ArrayList<>();

		// queries for phone sync contacts
		query = "CREATE TABLE phone_contacts"
				+ " (id INTEGER PRIMARY KEY AUTOINCREMENT, contactId INTEGER, name TEXT, photoUrl TEXT, phones TEXT)";
		list.add(query);
		// contact_sync is emptied in the same batch that introduces phone_contacts.
		query = "DELETE from contact_sync";
		list.add(query);
		queriesMap.put(Integer.valueOf(20), Collections.unmodifiableList(list));
		list = new ArrayList<>();

		query = "ALTER TABLE phone_contacts " + " ADD COLUMN jids TEXT";
		list.add(query);
		// After jids is added, this batch empties four tables: phone_contacts, contact_sync,
		// jid_2_contacts_sync and roster.
		query = "DELETE from phone_contacts";
		list.add(query);
		query = "DELETE from contact_sync";
		list.add(query);
		query = "DELETE from jid_2_contacts_sync";
		list.add(query);
		query = "DELETE from roster";
		list.add(query);
		queriesMap.put(Integer.valueOf(21), Collections.unmodifiableList(list));
		list = new ArrayList<>();

		// No batch is keyed 22. onUpgrade skips a missing number, so an upgrade from 21 goes
		// straight to this batch.
		query = "ALTER TABLE chat ADD COLUMN latestActionTime INTEGER";
		list.add(query);
		// Converts the text column to epoch milliseconds. '+' characters are removed,
		// strftime('%s', ...) gives whole seconds, and the result is multiplied by 1000. Text that
		// strftime cannot parse yields NULL, so such rows get a NULL latestActionTime.
		query = "UPDATE chat SET latestActionTime = (select strftime('%s', Replace(c.latestAction, '+', '')) * 1000 from chat c where c.id = chat.id)";
		list.add(query);
		query = "ALTER TABLE message ADD COLUMN timestamp_ INTEGER";
		list.add(query);
		// Same conversion for message.timestamp into timestamp_. The old text column stays in
		// place.
		query = "UPDATE message SET timestamp_ = (select strftime('%s', Replace(m.timestamp, '+', '')) * 1000 from message m where m.id = message.id)";
		list.add(query);
		query = "ALTER TABLE key_id ADD COLUMN timestamp INTEGER";
		list.add(query);
		// Same conversion again, from key_id.created into the new integer timestamp column.
		query = "UPDATE key_id SET timestamp = (select strftime('%s', Replace(k.created, '+', '')) * 1000 from key_id k where k.id = key_id.id)";
		list.add(query);
		queriesMap.put(Integer.valueOf(23), Collections.unmodifiableList(list));
		list = new ArrayList<>();

		query = "ALTER TABLE chat ADD COLUMN muteUntil INTEGER";
		list.add(query);
		queriesMap.put(Integer.valueOf(24), Collections.unmodifiableList(list));
		list = new ArrayList<>();

		// table is to mark delivered and read message
		/*
		 * NULL. The value is a NULL value. INTEGER. The value is a signed integer, stored in 1, 2, 3, 4, 6, or 8 bytes
		 * depending on the magnitude of the value. REAL. The value is a floating point value, stored as an 8-byte IEEE
		 * floating point number. TEXT. The value is a text string, stored using the database encoding (UTF-8, UTF-16BE
		 * or UTF-16LE). BLOB. The value is a blob of data, stored exactly as it was input.
		 */
		query = "CREATE TABLE message_status" + " (id INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ "messageId INTEGER, " + "stanzaId TEXT, " + "chatType INTEGER,"
				+ "deliveredOn INTEGER," + "readOn INTEGER," + "totalJids INTEGER,"
				+ "deliveredToCount INTEGER," + "readByCount INTEGER,"
				+ "detailedDeliveries TEXT," + "detailedReads TEXT" + ")";
		list.add(query);

		// message_status and the groupSize column share version 25, so both are applied in one
		// step.
		query = "ALTER TABLE chat ADD COLUMN groupSize INTEGER";
		list.add(query);
		// A correlated subquery counts the muc_occupant rows per chat. For example, a chat with 3
		// occupant rows gets 3, and a chat with none gets 0.
		query = "UPDATE chat SET groupSize = (select count(k.id) from muc_occupant k where k.chatId = chat.id)";
		list.add(query);
		queriesMap.put(Integer.valueOf(25), Collections.unmodifiableList(list));
		list = new ArrayList<>();

		query = "ALTER TABLE chat ADD COLUMN updateVersion INTEGER";
		list.add(query);
		queriesMap.put(Integer.valueOf(26), Collections.unmodifiableList(list));
		list = new ArrayList<>();

		query = "CREATE TABLE user_status" + " (id INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ "status TEXT, " + "last_used INTEGER"
				+ ")";
		list.add(query);
		queriesMap.put(Integer.valueOf(27), Collections.unmodifiableList(list));
		list = new ArrayList<>();

		query = "CREATE TABLE calls" + " (id INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ "jid TEXT, " + "timestamp INTEGER, " + "participants TEXT," + "type TEXT,"
				+ "duration INTEGER," + "video INTEGER," + "answered INTEGER,"
				+ "sessionId TEXT," + "incoming INTEGER" + ")";
		list.add(query);
		queriesMap.put(Integer.valueOf(28), Collections.unmodifiableList(list));
		list = new ArrayList<>();

		// pinned dialogs and sent message counters
		query = "ALTER TABLE chat ADD COLUMN pinned INTEGER";
		list.add(query);

		query = "ALTER TABLE chat ADD COLUMN sentMessages INTEGER";
		list.add(query);

		query = "ALTER TABLE chat ADD COLUMN recentSentMessages INTEGER";
		list.add(query);

		// Only the two counters are set to 0. pinned stays NULL on existing rows.
		query = "UPDATE chat SET sentMessages = 0";
		list.add(query);

		query = "UPDATE chat SET recentSentMessages = 0";
		list.add(query);

		queriesMap.put(Integer.valueOf(29), Collections.unmodifiableList(list));
		list = new ArrayList<>();

		query = "ALTER TABLE chat ADD COLUMN encryptionState INTEGER";
		list.add(query);

		query = "UPDATE chat SET encryptionState = 0";
		list.add(query);

		queriesMap.put(Integer.valueOf(30), Collections.unmodifiableList(list));
		list = new ArrayList<>();

		// add subscription type to roster
		query = "ALTER TABLE roster ADD COLUMN type TEXT";
		list.add(query);

		// Existing roster entries are all marked 'both'.
		query = "UPDATE roster SET type = 'both'";
		list.add(query);

		queriesMap.put(Integer.valueOf(31), Collections.unmodifiableList(list));
		list = new ArrayList<>();

		query = "CREATE TABLE caps_cache" + " (id INTEGER PRIMARY KEY AUTOINCREMENT, " + "node TEXT, "
				+ "value TEXT" + ")";
		list.add(query);
		queriesMap.put(Integer.valueOf(32), Collections.unmodifiableList(list));
		list = new ArrayList<>();


		// This key equals CURRENT_VERSION. A new batch needs the next key, and CURRENT_VERSION
		// must be raised to match it; otherwise newVersion caps the onUpgrade loop and the batch
		// never runs.
		query = "ALTER TABLE calls ADD COLUMN callType INTEGER";
		list.add(query);
		// callType is derived from the text type: 'direct' becomes 1 and 'p2p_group_call' becomes
		// 3. Rows with any other type value keep a NULL callType.
		query = "UPDATE calls SET callType = 1 where type = 'direct'";
		list.add(query);
		query = "UPDATE calls SET callType = 3 where type = 'p2p_group_call'";
		list.add(query);
		queriesMap.put(Integer.valueOf(33), Collections.unmodifiableList(list));
	}

	/**
	 * Interface to sqlite
	 */
	private SQLiteOpenHelper sqLiteOpenHelper;

	/**
	 * Db file name
	 */
	private final String dbName;

	/**
	 * Parent context
	 */
	private final WeakReference<Context> context;

	/**
	 * Held only while openDB creates sqLiteOpenHelper.
	 */
	private ReentrantLock lock = new ReentrantLock();

	/**
	 * Passed as the password on each getWritableDatabase and getReadableDatabase call.
	 */
	private String dbKey;

	public DBHelper(String dbName, Context context, String dbKey) {
		this.dbName = dbName;
		this.context = new WeakReference<>(context);
		this.dbKey = dbKey;
		// Runs on each construction. mapToString and mapStringToMap serialize through
		// JsonUtils.gson.
		JsonUtils.initGson();
	}

	/**
	 * Creates the helper on first use. The schema creation or upgrade happens inside
	 * sqLiteOpenHelper.getWritableDatabase when the file is first opened, not in openDB.
	 */
	public SQLiteDatabase getWritableDatabase() {
		if (sqLiteOpenHelper == null) {
			openDB();
		}
		return sqLiteOpenHelper.getWritableDatabase(dbKey);
	}

	private void openDB() {
		try {
			lock.lock();
			// This second null check runs under the lock. If two threads both pass the unlocked
			// check in a getter, only one helper is built.
			if (sqLiteOpenHelper == null) {
				sqLiteOpenHelper = new SQLiteOpenHelper(context.get(), dbName, null,
						CURRENT_VERSION) {
					@Override
					public void onCreate(SQLiteDatabase db) {
						// A new file reuses the upgrade path from 0, so batches 1 through
						// CURRENT_VERSION run in order and produce the same schema as an upgraded
						// file. That is why the version 1 CREATE statements hold only the earliest
						// columns.
						onUpgrade(db, 0, CURRENT_VERSION);
					}

					@Override
					public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
						// The pre-increment skips the stored version itself. For example,
						// oldVersion 30 and newVersion 33 run batches 31, 32 and 33, then stop.
						while (++oldVersion <= newVersion) {
							List<String> list = queriesMap.get(Integer.valueOf(oldVersion));
							// Handles version gaps such as 22, and a map that has no entries yet.
							if (list != null) {
								for (String query : list) {
									db.execSQL(query);
								}
							}
						}
					}
				};
			}
		} finally {
			lock.unlock();
		}
	}

	/**
	 * Opens the helper lazily, like getWritableDatabase, and can also trigger the create or
	 * upgrade on first open.
	 */
	public SQLiteDatabase getReadableDatabase() {
		if (sqLiteOpenHelper == null) {
			openDB();
		}
		return sqLiteOpenHelper.getReadableDatabase(dbKey);
	}


	/**
	 * Serializes the map as JSON text. A null or empty map returns null, so the column holds NULL
	 * rather than an empty object. Any exception during serialization also returns null.
	 */
	public static String mapToString(Map<String, String> map) {
		try {
			if (map == null || map.isEmpty()) {
				return null;
			}

			return JsonUtils.gson.toJson(map, HashMap.class);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * The reverse of mapToString. Null input, empty input or a parse failure returns a new empty
	 * HashMap. Parsing targets the raw HashMap class, so nothing checks that the values are
	 * strings.
	 */
	public static Map<String, String> mapStringToMap(String string) {
		try {
			if (string == null || string.isEmpty()) {
				return new HashMap<>();
			}

			return JsonUtils.gson.fromJson(string, HashMap.class);
		} catch (Exception e) {
			return new HashMap<>();
		}
	}

	/**
	 * Reads the named column from the cursor's current row, so the cursor must already be
	 * positioned on a row.
	 */
	public static Map<String, String> mapStringToMap(Cursor cursor, String column) {
		return mapStringToMap(cursor.getString(cursor.getColumnIndex(column)));
	}


	/**
	 * The new key takes effect on the next getter call. An existing helper is kept, not recreated.
	 */
	public void setDBKey(String dbKey) {
		this.dbKey = dbKey;
	}

	public void close() {
		if (sqLiteOpenHelper != null) {
			sqLiteOpenHelper.close();
			// Clearing the field makes the next getter rebuild the helper through openDB.
			sqLiteOpenHelper = null;
		}
	}

	public void delete() {
		// Closes first so the open handle is released before the file is removed.
		close();

		// If the context has already been collected, no file is deleted.
		if (context.get() != null) {
			context.get().deleteDatabase(dbName);
		}
	}


	/**
	 * AUTOINCREMENT ids start at 1, so an id of 0 or below marks a record not yet stored. For
	 * example, isNew(0) is true and isNew(7) is false.
	 */
	public static boolean isNew(long id){
		return id <= 0;
	}

}
