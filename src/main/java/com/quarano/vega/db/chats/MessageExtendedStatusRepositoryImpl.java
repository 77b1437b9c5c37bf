/*
 * Stores and loads per-message delivery and read status rows in the "message_status" table of a
 * database opened through DBHelper. Writes go through saveOrUpdate, which turns an item into
 * ContentValues, and reads go through getForParameters, which maps the first matching row back
 * with mapCursorToItem. The two per-recipient maps are kept in one text column each, so
 * mapToString and stringToMap must agree on the same "key=value|key=value" layout.
 */
package com.quarano.vega.db.chats;

import android.content.ContentValues;
import android.database.Cursor;

import com.quarano.vega.db.DBHelper;
import com.quarano.vega.db.model.ChatEntry;
import com.quarano.vega.db.model.MessageExtendedStatus;
import com.quarano.vega.utils.DateUtils;
import com.quarano.vega.utils.logging.Log;

import java.util.HashMap;
import java.util.Map;

import net.sqlcipher.database.SQLiteDatabase;

public class MessageExtendedStatusRepositoryImpl implements MessageExtendedStatusRepository {

	public static final String TABLE_NAME = "message_status";
	public static final String ID_FIELD_NAME = "id";
	public static final String MESSAGE_ID_FIELD_NAME = "messageId";
	public static final String STANZA_ID_FIELD_NAME = "stanzaId";
	public static final String CHAT_TYPE_FIELD_NAME = "chatType";
	public static final String DELIVERED_ON_FIELD_NAME = "deliveredOn";
	public static final String READ_ON_FIELD_NAME = "readOn";
	public static final String TOTAL_JIDS_FIELD_NAME = "totalJids";
	public static final String DELIVERED_TO_COUNT_FIELD_NAME = "deliveredToCount";
	public static final String READ_BY_COUNT_FIELD_NAME = "readByCount";
	public static final String DETAILED_DELIVERIES_FIELD_NAME = "detailedDeliveries";
	public static final String DETAILED_READS_JIDS_FIELD_NAME = "detailedReads";
	
	/**
	 * Columns read by every query; mapCursorToItem looks each one up by name, so a column missing
	 * from this list makes that lookup fail.
	 */
	private static final String[] projection = {
		ID_FIELD_NAME,
		MESSAGE_ID_FIELD_NAME,
		STANZA_ID_FIELD_NAME,
		CHAT_TYPE_FIELD_NAME,
		DELIVERED_ON_FIELD_NAME,
		READ_ON_FIELD_NAME,
		TOTAL_JIDS_FIELD_NAME,
		DELIVERED_TO_COUNT_FIELD_NAME,
		READ_BY_COUNT_FIELD_NAME,
		DETAILED_DELIVERIES_FIELD_NAME,
		DETAILED_READS_JIDS_FIELD_NAME};

	private DBHelper dbHelper;

	public MessageExtendedStatusRepositoryImpl(DBHelper dbHelper) {
		this.dbHelper = dbHelper;
	}

	/**
	 * Builds one status object from the cursor's current row; the caller must have already moved
	 * the cursor onto a row.
	 */
	private MessageExtendedStatus mapCursorToItem(Cursor cursor) {
		MessageExtendedStatus item = new MessageExtendedStatus();
		item.setId(cursor.getInt(cursor.getColumnIndex(ID_FIELD_NAME)));
		item.setMessageId(cursor.getLong(cursor.getColumnIndex(MESSAGE_ID_FIELD_NAME)));
		item.setStanzaId(cursor.getString(cursor.getColumnIndex(STANZA_ID_FIELD_NAME)));
		// The chat type is stored as its getDbId value in saveOrUpdate and turned back into the
		// enum here from that integer.
		item.setChatType(ChatEntry.ChatTypeEnum.valueOf(cursor.getInt(cursor.getColumnIndex(CHAT_TYPE_FIELD_NAME))));
		item.setDeliveredOn(DateUtils.getDBDateTimeValue(cursor, DELIVERED_ON_FIELD_NAME));
		item.setReadOn(DateUtils.getDBDateTimeValue(cursor, READ_ON_FIELD_NAME));
		item.setTotalJids(cursor.getInt(cursor.getColumnIndex(TOTAL_JIDS_FIELD_NAME)));
		item.setDeliveredToCount(cursor.getInt(cursor.getColumnIndex(DELIVERED_TO_COUNT_FIELD_NAME)));
		item.setReadByCount(cursor.getInt(cursor.getColumnIndex(READ_BY_COUNT_FIELD_NAME)));
		// A null column comes back as an empty map, not null, so an item saved with a null or
		// empty map reads back with an empty one.
		item.setDetailedDeliveries(stringToMap(cursor.getString(cursor.getColumnIndex(DETAILED_DELIVERIES_FIELD_NAME))));
		item.setDetailedReads(stringToMap(cursor.getString(cursor.getColumnIndex(DETAILED_READS_JIDS_FIELD_NAME))));
		return item;
	}

	/**
	 * Inserts when DBHelper.isNew says the id is unsaved and stores the new row id on the item;
	 * otherwise updates the row with the same id. The same item is returned in both cases.
	 */
	@Override
	public MessageExtendedStatus saveOrUpdate(MessageExtendedStatus item) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put(MESSAGE_ID_FIELD_NAME, item.getMessageId());
		values.put(STANZA_ID_FIELD_NAME, item.getStanzaId());
		values.put(CHAT_TYPE_FIELD_NAME, item.getChatType().getDbId());
		values.put(DELIVERED_ON_FIELD_NAME, DateUtils.formatDBDateTimeValue(item.getDeliveredOn()));
		values.put(READ_ON_FIELD_NAME, DateUtils.formatDBDateTimeValue(item.getReadOn()));
		values.put(TOTAL_JIDS_FIELD_NAME, item.getTotalJids());
		values.put(DELIVERED_TO_COUNT_FIELD_NAME, item.getDeliveredToCount());
		values.put(READ_BY_COUNT_FIELD_NAME, item.getReadByCount());
		values.put(DETAILED_DELIVERIES_FIELD_NAME, mapToString(item.getDetailedDeliveries()));
		values.put(DETAILED_READS_JIDS_FIELD_NAME, mapToString(item.getDetailedReads()));
		if (DBHelper.isNew(item.getId())) {
			item.setId(db.insert(TABLE_NAME, null, values));
		} else {
			String clause = ID_FIELD_NAME + " = ?";
			String[] args = new String[] { String.valueOf(item.getId()) };
			db.update(TABLE_NAME, values, clause, args);
		}
		return item;
	}

	
	/**
	 * Joins entries as key=value separated by "|", for example {"a"=100, "b"=200} gives
	 * "a=100|b=200", in the map's own iteration order.
	 */
	private String mapToString(Map<String, Long> map) {
		if(map == null) {
			return null;
		}
		
		// Empty maps are stored as null, just like a null map.
		if (map.isEmpty()) {
			return null;
		}

		StringBuilder mapAsString = new StringBuilder();
		boolean isFirst = true;
		for (Map.Entry<String, Long> entry : map.entrySet()) {
			if (isFirst) {
				isFirst = false;
			} else {
				mapAsString.append("|");
			}
			mapAsString.append(entry.getKey());
			mapAsString.append("=");
			mapAsString.append(entry.getValue());
		}
		return mapAsString.toString();

	}

	/**
	 * Reverses mapToString: "a=100|b=200" splits into "a=100" and "b=200", then each into key and
	 * number.
	 */
	private Map<String, Long> stringToMap(String string) {
		// if nothing to parse, return an empty map
		if (string == null) {
			return new HashMap<String, Long>();
		}

		Map<String, Long> map = new HashMap<String, Long>();
		// The pipe is escaped because split takes a regular expression, where a bare "|" would not
		// split on the character.
		String[] entries = string.split("\\|");
		for (String entry : entries) {
			String[] keyValue = entry.split("=");
			// A piece without exactly one "=" is logged and skipped, so the rest of the string
			// still loads.
			if (keyValue.length != 2) {
				Log.e("MessageExtendedStatusRepository", "Parse Message Status failed");
			} else {
				// A value that is not a whole number makes Long.valueOf throw, which ends the
				// whole read.
				map.put(keyValue[0], Long.valueOf(keyValue[1]));
			}
		}
		return map;
	}
	
	/**
	 * Deletes by the item's id alone; a row whose id matches nothing is left as it is.
	 */
	@Override
	public void delete(MessageExtendedStatus item) {
		String clause = ID_FIELD_NAME + " = ?";
		String[] args = { String.valueOf(item.getId()) };
		SQLiteDatabase database = dbHelper.getWritableDatabase();
		database.delete(TABLE_NAME, clause, args);
	}
	
	@Override
	public MessageExtendedStatus getById(long id) {
		return getForParameters(ID_FIELD_NAME + " = ?", new String[] {String.valueOf(id)});
	}

	@Override
	public MessageExtendedStatus getByMessageId(long messageId) {
		return getForParameters(MESSAGE_ID_FIELD_NAME + " = ?", new String[] {String.valueOf(messageId)});
	}

	@Override
	public MessageExtendedStatus getByStanzaId(String stanzaId) {
		return getForParameters(STANZA_ID_FIELD_NAME + " = ?", new String[] {stanzaId});
	}

	/**
	 * Returns only the first matching row, in no fixed order, or null when nothing matches.
	 */
	private MessageExtendedStatus getForParameters(String selection, String[] selectionArgs) {
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		Cursor cursor = db.query(TABLE_NAME, projection, selection, selectionArgs, null, null, null);
		try {
			if (cursor.moveToNext()) {
				return mapCursorToItem(cursor);
			}
			return null;
		} finally {
			// Closing in finally frees the cursor even when mapping the row throws.
			cursor.close();
		}
	}
}
