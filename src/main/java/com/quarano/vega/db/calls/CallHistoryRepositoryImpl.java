/*
 * Stores call history entries as rows of the "calls" table, using database handles obtained from
 * DBHelper for each call. loadCallsPortion turns the filter and optional cutoff date into a WHERE
 * clause with bound arguments, queries the projected columns in ascending id order, and maps each
 * row through mapCursorToItem. saveOrUpdate flattens an entry into column values and either
 * inserts it or updates it by id, as DBHelper.isNew decides. Flags are written as 1/0 and read
 * back as "== 1", and dates go through the DateUtils pair formatDBDateTimeValue and
 * getDBDateTimeValue, so writes and reads must keep the same encodings.
 */
package com.quarano.vega.db.calls;

import android.content.ContentValues;
import android.database.Cursor;

import com.quarano.vega.calls.CallTypeEnum;
import com.quarano.vega.db.DBHelper;
import com.quarano.vega.db.model.CallHistoryEntry;
import com.quarano.vega.fragment.calls.CallsFilter;
import com.quarano.vega.utils.DateUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import net.sqlcipher.database.SQLiteDatabase;

public class CallHistoryRepositoryImpl implements CallHistoryRepository {

    public static final String TABLE_NAME = "calls";
    public static final String ID_FIELD_NAME = "id";
    public static final String JID_FIELD_NAME = "jid";
    public static final String TIMESTAMP_FIELD_NAME = "timestamp";
    public static final String PARTICIPANTS_FIELD_NAME = "participants";
    public static final String TYPE_FIELD_NAME = "callType";
    public static final String DURATION_FIELD_NAME = "duration";
    public static final String VIDEO_FIELD_NAME = "video";
    public static final String ANSWERED_FIELD_NAME = "answered";
    public static final String INCOMING_FIELD_NAME = "incoming";
    public static final String SESSION_ID_FIELD_NAME = "sessionId";

    /**
     * Columns fetched by every load. mapCursorToItem looks them up by name, so their order does
     * not matter, but any column it reads must be listed here.
     */
    private static final String[] projection = {ID_FIELD_NAME,
            JID_FIELD_NAME,
            TIMESTAMP_FIELD_NAME,
            PARTICIPANTS_FIELD_NAME,
            TYPE_FIELD_NAME,
            DURATION_FIELD_NAME,
            VIDEO_FIELD_NAME,
            ANSWERED_FIELD_NAME,
            INCOMING_FIELD_NAME,
            SESSION_ID_FIELD_NAME
    };

    private DBHelper dbHelper;

    public CallHistoryRepositoryImpl(DBHelper dbHelper) {
        this.dbHelper = dbHelper;
    }

    @Override
    public List<CallHistoryEntry> loadCallsPortion(CallsFilter filter, Date untilDate, int count) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();

        // These defaults stay in place when the filter matches none of the branches below, for
        // example a null filter. In that case no condition and no arguments are built.
        String query = null;
        String[] args = {};
        if (filter == CallsFilter.ALL) {
            if (untilDate == null) {
                query = "";
            } else {
                // The cutoff is inclusive. It compares against values written by the same
                // formatDBDateTimeValue that saveOrUpdate uses, so both sides use one
                // representation.
                query = TIMESTAMP_FIELD_NAME + " <= ?";
                args = new String[]{String.valueOf(DateUtils.formatDBDateTimeValue(untilDate))};
            }
        } else if (filter == CallsFilter.MISSED) {
            if (untilDate == null) {
                query = ANSWERED_FIELD_NAME + " = ?";
                // Missed means the answered column holds 0, which is how saveOrUpdate stores an
                // entry whose getAnswered() is false.
                args = new String[]{String.valueOf(0)};
            } else {
                query = TIMESTAMP_FIELD_NAME + " <= ? AND " + ANSWERED_FIELD_NAME + " = ?";
                args = new String[]{String.valueOf(DateUtils.formatDBDateTimeValue(untilDate)), String.valueOf(0)};
            }
        } else if (filter == CallsFilter.INCOMING || filter == CallsFilter.OUTGOING) {
            // INCOMING selects incoming = 1 and OUTGOING selects incoming = 0. For example,
            // OUTGOING with a cutoff gives "timestamp <= ? AND incoming = ?" with arguments
            // [formatted date, "0"].
            int incoming = filter == CallsFilter.INCOMING ? 1 : 0;
            if (untilDate == null) {
                query = INCOMING_FIELD_NAME + " = ?";
                args = new String[]{String.valueOf(incoming)};
            } else {
                query = TIMESTAMP_FIELD_NAME + " <= ? AND " + INCOMING_FIELD_NAME + " = ?";
                args = new String[]{String.valueOf(DateUtils.formatDBDateTimeValue(untilDate)), String.valueOf(incoming)};
            }
        }

        Cursor cursor = db.query(
                TABLE_NAME,
                projection,                                // The array of columns to return (pass null to get all)
                query,                                     // The columns for the WHERE clause
                args,                                      // The values for the WHERE clause
                null,                                      // don't group the rows
                null,                                      // don't filter by row groups
                ID_FIELD_NAME + " ASC"                    // sort order
        );

        List<CallHistoryEntry> list = new ArrayList<>();

        // The finally block closes the cursor even if mapping a row throws, so no cursor is leaked
        // on a bad row.
        try {
            while (cursor.moveToNext()) {
                list.add(mapCursorToItem(cursor));
            }
        } finally {
            cursor.close();
        }

        return list;
    }

    @Override
    public CallHistoryEntry saveOrUpdate(CallHistoryEntry callHistoryEntry) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put(JID_FIELD_NAME, callHistoryEntry.getJid());
        // The timestamp is stored in the DB date format so that the "<=" cutoff in
        // loadCallsPortion can compare it.
        values.put(TIMESTAMP_FIELD_NAME, DateUtils.formatDBDateTimeValue(callHistoryEntry.getTimestamp()));
        values.put(PARTICIPANTS_FIELD_NAME, callHistoryEntry.getParticipants());
        // A null call type is stored as -1 instead of failing on getDbValue. On reading,
        // mapCursorToItem passes the stored int to CallTypeEnum.parseDBValue.
        values.put(TYPE_FIELD_NAME, callHistoryEntry.getType() != null ? callHistoryEntry.getType().getDbValue() : -1);
        values.put(DURATION_FIELD_NAME, callHistoryEntry.getDuration());
        // The three booleans are stored as 1/0. loadCallsPortion filters on answered and incoming
        // using exactly these values.
        values.put(VIDEO_FIELD_NAME, callHistoryEntry.getVideo() ? 1 : 0);
        values.put(ANSWERED_FIELD_NAME, callHistoryEntry.getAnswered() ? 1 : 0);
        values.put(INCOMING_FIELD_NAME, callHistoryEntry.getIncoming() ? 1 : 0);
        values.put(SESSION_ID_FIELD_NAME, callHistoryEntry.getSessionId());

        // A new entry is inserted, and its generated row id is written back into it. A later
        // saveOrUpdate of the same object then takes the update branch instead of inserting a
        // duplicate.
        if (DBHelper.isNew(callHistoryEntry.getId())) {
            long newId = db.insert(TABLE_NAME, null, values);
            callHistoryEntry.setId(newId);
        } else {
            // This rewrites every mapped column of the row matching the entry's id, so fields left
            // unset on the object overwrite what is stored.
            db.update(TABLE_NAME, values, ID_FIELD_NAME + " LIKE ?", new String[]{String.valueOf(callHistoryEntry.getId())});
        }

        return callHistoryEntry;

    }

    @Override
    public void delete(CallHistoryEntry callHistoryEntry) {
        // A null entry is ignored, so callers need no null check.
        if (callHistoryEntry == null) {
            return;
        }
        String[] args = {String.valueOf(callHistoryEntry.getId())};

        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.delete(TABLE_NAME, ID_FIELD_NAME + " = ?", args);
    }

    /**
     * Builds an entry from the cursor's current row, finding each column by name. The cursor must
     * therefore include every column named here, which the projection guarantees.
     */
    private CallHistoryEntry mapCursorToItem(Cursor cursor) {
        CallHistoryEntry callHistoryEntry = new CallHistoryEntry();

        callHistoryEntry.setId(cursor.getInt(cursor.getColumnIndex(ID_FIELD_NAME)));
        callHistoryEntry.setJid(cursor.getString(cursor.getColumnIndex(JID_FIELD_NAME)));
        callHistoryEntry.setTimestamp(DateUtils.getDBDateTimeValue(cursor, TIMESTAMP_FIELD_NAME));
        callHistoryEntry.setParticipants(cursor.getString(cursor.getColumnIndex(PARTICIPANTS_FIELD_NAME)));
        callHistoryEntry.setType(CallTypeEnum.parseDBValue(cursor.getInt(cursor.getColumnIndex(TYPE_FIELD_NAME))));
        callHistoryEntry.setDuration(cursor.getLong(cursor.getColumnIndex(DURATION_FIELD_NAME)));
        callHistoryEntry.setVideo(cursor.getInt(cursor.getColumnIndex(VIDEO_FIELD_NAME)) == 1);
        callHistoryEntry.setAnswered(cursor.getInt(cursor.getColumnIndex(ANSWERED_FIELD_NAME)) == 1);
        callHistoryEntry.setIncoming(cursor.getInt(cursor.getColumnIndex(INCOMING_FIELD_NAME)) == 1);
        callHistoryEntry.setSessionId(cursor.getString(cursor.getColumnIndex(SESSION_ID_FIELD_NAME)));

        return callHistoryEntry;
    }

}
