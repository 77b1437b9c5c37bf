/*
 * Keeps key records for a jid in the "key_id" table: jid, key type, key id, an active flag, a
 * creation time and a binary state. Lookups build a WHERE clause with bound arguments; single-row
 * lookups share getBySelection, and list queries walk the cursor themselves. Every read maps rows
 * through mapCursorToItem and closes its cursor in a finally block, while saveOrUpdate picks
 * insert or update from DBHelper.isNew.
 */
package com.quarano.vega.db.keyids;

import android.content.ContentValues;
import android.database.Cursor;

import com.quarano.vega.db.DBHelper;
import com.quarano.vega.db.model.KeyDetailsEntry;
import com.quarano.vega.utils.DateUtils;

import java.util.ArrayList;
import java.util.List;

import net.sqlcipher.database.SQLiteDatabase;

public class KeysDBRepositoryImpl implements KeysDBRepository {

	/**
	 * Key type values used by callers; lookups compare types with UPPER on both sides, so letter
	 * case does not matter when matching.
	 */
	public static final String KEY_TYPE_V2_SESSION_STATE = "v2_session_state";
	public static final String KEY_TYPE_V2_IDENTITY = "v2_identity";
	public static final String KEY_TYPE_V2_LOCAL_IDENTITY = "v2_local_identity";
	public static final String KEY_TYPE_V2_LOCAL_PREKEY = "v2_local_prekey";
	public static final String KEY_TYPE_V2_LOCAL_SIGNED_PREKEY = "v2_local_signed_prekey";

	public static final String TABLE_NAME = "key_id";
	public static final String ID_FIELD_NAME = "id";
	public static final String JID_FIELD_NAME = "jid";
	public static final String KEY_TYPE_FIELD_NAME = "key_type";
	public static final String KEY_ID_FIELD_NAME = "key_id";
	public static final String ACTIVE_FIELD_NAME = "active";
	public static final String CREATED_FIELD_NAME = "timestamp";
	public static final String STATE_FIELD_NAME = "state";

	/**
	 * Columns fetched by every query here, which mapCursorToItem reads by name.
	 */
	private static final String[] projection = { ID_FIELD_NAME, JID_FIELD_NAME, KEY_TYPE_FIELD_NAME, KEY_ID_FIELD_NAME, ACTIVE_FIELD_NAME, CREATED_FIELD_NAME,
			STATE_FIELD_NAME };

	private DBHelper dbHelper;

	public KeysDBRepositoryImpl(DBHelper dbHelper) {
		this.dbHelper = dbHelper;
	}

	@Override
	public List<KeyDetailsEntry> getAll() {
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		// The empty selection applies no filter, so every row is returned, ordered by id from
		// lowest to highest.
		Cursor cursor = db.query(TABLE_NAME, projection, "", null, null, null, ID_FIELD_NAME + " ASC");

		List<KeyDetailsEntry> result = new ArrayList<>();
		try {
			while (cursor.moveToNext()) {
				result.add(mapCursorToItem(cursor));
			}
		} finally {
			cursor.close();
		}
		return result;
	}

	@Override
	public KeyDetailsEntry getByJidAndKeyIdAndType(String jid, String keyId, String keyType) {
		// The jid and key id must match exactly, while the key type matches in any case; the
		// arguments follow the placeholders in order: jid, type, key id.
		String selection = JID_FIELD_NAME + " = ? AND UPPER(" + KEY_TYPE_FIELD_NAME + ") = UPPER(?) AND " + KEY_ID_FIELD_NAME + " = ?";
		String[] selectionArgs = { jid, keyType, keyId };
		return getBySelection(selection, selectionArgs);
	}

	@Override
	public KeyDetailsEntry getByJidAndKeyId(String jid, String keyId) {
		String selection = JID_FIELD_NAME + " = ? AND " + KEY_ID_FIELD_NAME + " = ?";
		String[] selectionArgs = { jid, keyId };
		return getBySelection(selection, selectionArgs);
	}

	@Override
	public KeyDetailsEntry getActiveByJidAndType(String jid, String keyType) {
		// Only rows whose active column is 1 count; if more than one matches, getBySelection
		// returns just the first.
		String selection = JID_FIELD_NAME + " = ? AND UPPER(" + KEY_TYPE_FIELD_NAME + ") = UPPER(?) AND " + ACTIVE_FIELD_NAME + " = 1";
		String[] selectionArgs = { jid, keyType };
		return getBySelection(selection, selectionArgs);
	}

	@Override
	public List<KeyDetailsEntry> getAllByJidAndType(String jid, String keyType) {
		// Same filter as getActiveByJidAndType, so only active rows are listed, sorted by id.
		String selection = JID_FIELD_NAME + " = ? AND UPPER(" + KEY_TYPE_FIELD_NAME + ") = UPPER(?) AND " + ACTIVE_FIELD_NAME + " = 1";
		String[] selectionArgs = { jid, keyType };
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		Cursor cursor = db.query(TABLE_NAME, projection, selection, selectionArgs, null, null, ID_FIELD_NAME + " ASC");

		List<KeyDetailsEntry> result = new ArrayList<>();
		try {
			while (cursor.moveToNext()) {
				result.add(mapCursorToItem(cursor));
			}
		} finally {
			cursor.close();
		}
		return result;
	}		
	
	@Override
	public KeyDetailsEntry getLatestByJid(String jid) { 
		String selection = JID_FIELD_NAME + " = ? ";
		String[] selectionArgs = { jid };
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		// Sorting the timestamp column descending puts the newest row first, and only that first
		// row is returned, or null if the jid has none.
		Cursor cursor = db.query(TABLE_NAME, projection, selection, selectionArgs, null, null, CREATED_FIELD_NAME + " DESC");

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
	 * Shared single-row lookup: returns the first row found, with no ordering, or null when none
	 * match, and closes the cursor either way.
	 */
	private KeyDetailsEntry getBySelection(String selection, String[] selectionArgs) {
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		Cursor cursor = db.query(TABLE_NAME, projection, selection, selectionArgs, null, null, null);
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
	 * Inserts when DBHelper.isNew says the id is unsaved and stores the new row id on the item;
	 * otherwise it rewrites the row with that id. The created time is stored through DateUtils
	 * formatting, and mapCursorToItem reads it back with the matching DateUtils call.
	 */
	@Override
	public KeyDetailsEntry saveOrUpdate(KeyDetailsEntry item) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put(JID_FIELD_NAME, item.getJid());
		values.put(KEY_ID_FIELD_NAME, item.getKeyId());
		values.put(KEY_TYPE_FIELD_NAME, item.getKeyType());
		values.put(ACTIVE_FIELD_NAME, item.getActive());
		values.put(CREATED_FIELD_NAME, DateUtils.formatDBDateTimeValue(item.getCreated()));
		values.put(STATE_FIELD_NAME, item.getState());

		if (DBHelper.isNew(item.getId())) {
			item.setId(db.insert(TABLE_NAME, null, values));
		} else {
			String clause = ID_FIELD_NAME + " LIKE ?";
			String[] args = { String.valueOf(item.getId()) };
			db.update(TABLE_NAME, values, clause, args);
		}
		return item;
	}

	@Override
	public void delete(KeyDetailsEntry keyIdDetails) {
		// A null entry is ignored rather than causing an error.
		if (keyIdDetails == null)
			return;

		String clause = ID_FIELD_NAME + " = ?";
		String[] args = { String.valueOf(keyIdDetails.getId()) };
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		db.delete(TABLE_NAME, clause, args);
	}

	private KeyDetailsEntry mapCursorToItem(Cursor cursor) {
		KeyDetailsEntry item = new KeyDetailsEntry();
		item.setId(cursor.getInt(cursor.getColumnIndex(ID_FIELD_NAME)));
		item.setKeyId(cursor.getString(cursor.getColumnIndex(KEY_ID_FIELD_NAME)));
		item.setJid(cursor.getString(cursor.getColumnIndex(JID_FIELD_NAME)));
		item.setKeyType(cursor.getString(cursor.getColumnIndex(KEY_TYPE_FIELD_NAME)));
		item.setActive(cursor.getInt(cursor.getColumnIndex(ACTIVE_FIELD_NAME)));
		item.setCreated(DateUtils.getDBDateTimeValue(cursor, CREATED_FIELD_NAME));
		// The state column is read as raw bytes, matching the blob written from getState.
		item.setState(cursor.getBlob(cursor.getColumnIndex(STATE_FIELD_NAME)));
		return item;
	}
}
