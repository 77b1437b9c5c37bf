/*
 * Stores chat messages in the "message" table through the SQLCipher SQLiteDatabase API and maps
 * each row to a MessageEntry. Every read uses the shared projection (or select *) and ends in
 * mapCursorToItem, which finds columns by name. saveOrUpdate writes whole rows,
 * updateMessageStatus writes only the status column, and the two delete methods remove rows.
 * Queries bind values through "?" placeholders and cap results with SQLite "offset, count" limit
 * strings. The latestId field caches the highest known id: getLatestId fills it lazily, every
 * insert overwrites it, and it bounds the search window of getByStanzaIdRecently; the two observe
 * methods run their queries each time they are subscribed.
 */
package com.quarano.vega.db.chats;

import android.content.ContentValues;
import android.database.Cursor;

import com.quarano.vega.db.DBHelper;
import com.quarano.vega.db.HistoryDirectionEnum;
import com.quarano.vega.db.model.ChatEntry;
import com.quarano.vega.db.model.MessageDeliveryStatusEnum;
import com.quarano.vega.db.model.MessageEntry;
import com.quarano.vega.fragment.calls.CallsFilter;
import com.quarano.vega.messenger.payloads.MessagePayload;
import com.quarano.vega.messenger.payloads.MessagePayloadTypeEnum;
import com.quarano.vega.utils.DateUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import net.sqlcipher.database.SQLiteDatabase;

import rx.Observable;
import rx.Subscriber;
import rx.functions.Action1;

public class MessageDBRepositoryImpl implements MessageDbRepository {

    /**
     * Column names are public so other code can build SQL against this table; the message text
     * lives in the column "name" and the time in "timestamp_".
     */
    public static final String TABLE_NAME = "message";
    public static final String ID_FIELD_NAME = "id";
    public static final String CHAT_ID_FIELD_NAME = "chatId";
    public static final String STATUS_FIELD_NAME = "status";
    public static final String MESSAGE_FIELD_NAME = "name";
    public static final String SENDER_JID_FIELD_NAME = "senderJid";
    public static final String TIMESTAMP_FIELD_NAME = "timestamp_";
    public static final String STANZA_ID_FIELD_NAME = "stanzaId";
    public static final String META_INFO_FIELD_NAME = "metaInfo";
    public static final String ACTION_REQUIRED_FIELD_NAME = "actionRequired";
    public static final String MSG_TYPE_FIELD_NAME = "msgType";

    /**
     * Columns requested by the projection-based queries; mapCursorToItem reads every one of them
     * by name, so a column read there must also be listed here, while the order here does not
     * matter.
     */
    private static final String[] projection = {
            ID_FIELD_NAME,
            CHAT_ID_FIELD_NAME,
            STATUS_FIELD_NAME,
            MESSAGE_FIELD_NAME,
            SENDER_JID_FIELD_NAME,
            TIMESTAMP_FIELD_NAME,
            STANZA_ID_FIELD_NAME,
            META_INFO_FIELD_NAME,
            ACTION_REQUIRED_FIELD_NAME,
            MSG_TYPE_FIELD_NAME,
    };

    /**
     * Source of the readable and writable database handles; each method asks for a handle per call
     * rather than holding one.
     */
    private DBHelper dbHelper;

    /**
     * Highest message id known to this instance, or null until getLatestId or an insert sets it;
     * delete and deleteByChatId leave it untouched.
     */
    private Long latestId;

    public MessageDBRepositoryImpl(DBHelper dbHelper) {
        this.dbHelper = dbHelper;
    }

    @Override
    public List<MessageEntry> loadPortion(long chatId, Long offsetId, int limit) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        String selection = CHAT_ID_FIELD_NAME + " = ? AND " + ID_FIELD_NAME + " > ?";

        // A null offset becomes 0, so every row with a positive id qualifies and paging starts at
        // the beginning.
        if (offsetId == null) {
            offsetId = 0L;
        }

        String[] selectionArgs = {String.valueOf(chatId), String.valueOf(offsetId)};
        // SQLite "offset, count" form; the offset is always 0 because the id condition already
        // skips earlier rows, and a count of 0 yields no rows.
        String limitCriteria = 0 + ", " + limit;

        Cursor cursor = db.query(
                TABLE_NAME,                 // The table to query
                projection,                 // The columns to return
                selection,                  // The columns for the WHERE clause
                selectionArgs,              // The values for the WHERE clause
                null,              // don't group the rows
                null,               // don't filter by row groups
                ID_FIELD_NAME + " ASC",// The sort order
                limitCriteria
        );

        List<MessageEntry> result = new ArrayList<>();
        try {
            while (cursor.moveToNext()) {
                MessageEntry chat = mapCursorToItem(cursor);
                result.add(chat);
            }
        } finally {
            // Closed in finally so a mapping failure does not leak the cursor.
            cursor.close();
        }
        return result;
    }

    /**
     * Same as the five-argument overload with no message-type filter.
     */
    public List<MessageEntry> loadPortion(long chatId, Date from, HistoryDirectionEnum direction, int limit) {
        return loadPortion(chatId, from, direction, limit, null);
    }

    @Override
    public List<MessageEntry> loadPortion(long chatId, Date from, HistoryDirectionEnum direction, int limit, MessagePayloadTypeEnum msgType) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();

        String sortOrder = direction == HistoryDirectionEnum.DOWN ? TIMESTAMP_FIELD_NAME + " ASC" : TIMESTAMP_FIELD_NAME + " DESC";
        String selection;
        String[] selectionArgs;
        if (from != null) {
            String condition = direction == HistoryDirectionEnum.DOWN ? ">=" : "<= ";
            if (msgType != null) {
                String msgTypeStr = String.valueOf(msgType.getId());
                selection = CHAT_ID_FIELD_NAME + " = ? AND " + TIMESTAMP_FIELD_NAME + " " + condition + " ? AND " + MSG_TYPE_FIELD_NAME + " = ?";
                // The date is formatted with DateUtils.formatDBDateTimeValue, the same formatter
                // saveOrUpdate uses for this column, so the comparison runs on the stored
                // representation.
                selectionArgs = new String[]{String.valueOf(chatId), String.valueOf(DateUtils.formatDBDateTimeValue(from)), msgTypeStr};
            } else {
                selection = CHAT_ID_FIELD_NAME + " = ? AND " + TIMESTAMP_FIELD_NAME + " " + condition + " ?";
                selectionArgs = new String[]{String.valueOf(chatId), String.valueOf(DateUtils.formatDBDateTimeValue(from))};
            }
        } else {
            if (msgType != null) {
                String msgTypeStr = String.valueOf(msgType.getId());
                selection = CHAT_ID_FIELD_NAME + " = ? AND " + MSG_TYPE_FIELD_NAME + " = ?";
                selectionArgs = new String[]{String.valueOf(chatId), msgTypeStr};
            } else {
                selection = CHAT_ID_FIELD_NAME + " = ?";
                selectionArgs = new String[]{String.valueOf(chatId)};
            }
        }
        // Offset stays 0 here too; the time condition does the skipping.
        String limitCriteria = 0 + ", " + limit;

        Cursor cursor = db.query(
                TABLE_NAME,                 // The table to query
                projection,                 // The columns to return
                selection,                  // The columns for the WHERE clause
                selectionArgs,              // The values for the WHERE clause
                null,              // don't group the rows
                null,               // don't filter by row groups
                sortOrder,// The sort order
                limitCriteria
        );

        List<MessageEntry> result = new ArrayList<>();
        try {
            while (cursor.moveToNext()) {
                MessageEntry chat = mapCursorToItem(cursor);
                result.add(chat);
            }
        } finally {
            cursor.close();
        }
        return result;
    }

    /**
     * Call log across all chats, newest first, capped at limit and, when from is given, limited to
     * timestamps at or before it. ALL matches MISSED_CALL or CALL rows, MISSED only MISSED_CALL,
     * and INCOMING and OUTGOING both match CALL rows, so this query returns the same rows for
     * those two. Any other filter value, including null, leaves selection null with no arguments,
     * so from is ignored and messages of every type are returned.
     */
    public List<MessageEntry> loadCallsPortion(CallsFilter filter, Date from, int limit) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();

        // Starts as an empty array so a filter outside the branches still passes a valid argument
        // array with the null selection.
        String[] selectionArgs = new String[]{};
        String selection = null;
        if (filter == CallsFilter.ALL) {
            if (from == null) {
                selection = "(" + MSG_TYPE_FIELD_NAME + " = ? OR " + MSG_TYPE_FIELD_NAME + " = ?)";
                selectionArgs = new String[]{String.valueOf(MessagePayloadTypeEnum.MISSED_CALL.getId()),
                        String.valueOf(MessagePayloadTypeEnum.CALL.getId())};
            } else {
                selection = TIMESTAMP_FIELD_NAME + " <= ? AND " + "(" + MSG_TYPE_FIELD_NAME + " = ? OR " + MSG_TYPE_FIELD_NAME + " = ?)";
                selectionArgs = new String[]{String.valueOf(DateUtils.formatDBDateTimeValue(from)), String.valueOf(MessagePayloadTypeEnum.MISSED_CALL.getId()),
                        String.valueOf(MessagePayloadTypeEnum.CALL.getId())};
            }
        } else if (filter == CallsFilter.MISSED) {
            if (from == null) {
                selection = MSG_TYPE_FIELD_NAME + " = ?";
                selectionArgs = new String[]{String.valueOf(MessagePayloadTypeEnum.MISSED_CALL.getId())};
            } else {
                selection = TIMESTAMP_FIELD_NAME + " <= ? AND " + MSG_TYPE_FIELD_NAME + " = ?";
                selectionArgs = new String[]{String.valueOf(DateUtils.formatDBDateTimeValue(from)), String.valueOf(MessagePayloadTypeEnum.MISSED_CALL.getId())};
            }
        } else if (filter == CallsFilter.INCOMING || filter == CallsFilter.OUTGOING) {
            if (from == null) {
                selection = MSG_TYPE_FIELD_NAME + " = ?";
                selectionArgs = new String[]{String.valueOf(MessagePayloadTypeEnum.CALL.getId())};
            } else {
                selection = TIMESTAMP_FIELD_NAME + " <= ? AND " + MSG_TYPE_FIELD_NAME + " = ?";
                selectionArgs = new String[]{String.valueOf(DateUtils.formatDBDateTimeValue(from)), String.valueOf(MessagePayloadTypeEnum.CALL.getId())};
            }
        }

        // Newest calls first, which makes "timestamp <= from" the condition for fetching the next,
        // older page.
        String sortOrder = TIMESTAMP_FIELD_NAME + " DESC";

        String limitCriteria = 0 + ", " + limit;

        Cursor cursor = db.query(
                TABLE_NAME,                 // The table to query
                projection,                 // The columns to return
                selection,                  // The columns for the WHERE clause
                selectionArgs,              // The values for the WHERE clause
                null,              // don't group the rows
                null,               // don't filter by row groups
                sortOrder,// The sort order
                limitCriteria
        );

        List<MessageEntry> result = new ArrayList<>();
        try {
            while (cursor.moveToNext()) {
                MessageEntry chat = mapCursorToItem(cursor);
                result.add(chat);
            }
        } finally {
            cursor.close();
        }
        return result;
    }

    @Override
    public Observable<MessageEntry> observeMessagesByStatus(final MessageDeliveryStatusEnum status, final Long chatId) {
        return Observable.create(new Observable.OnSubscribe<MessageEntry>() {
            @Override
            public void call(Subscriber<? super MessageEntry> subscriber) {
                // Local to each subscription, so every subscriber walks the table from the start.
                long lastId = 0L;

                boolean hasMore = true;
                while (hasMore) {
                    // Cleared before each query so only a query that returns a row keeps the loop
                    // going; an empty result ends it.
                    hasMore = false;
                    SQLiteDatabase db = dbHelper.getReadableDatabase();

                    List<String> args = new ArrayList<>();
                    args.add(String.valueOf(status.getId()));
                    args.add(String.valueOf(lastId));
                    String selection = STATUS_FIELD_NAME + " = ? AND " + ID_FIELD_NAME + " > ?";
                    if (chatId != null) {
                        selection = selection + " AND " + CHAT_ID_FIELD_NAME + " = ?";
                        args.add(String.valueOf(chatId));
                    }

                    // One row per query; the walk depends on this together with the ascending id
                    // order.
                    String batchLimit = "0, 1";
                    Cursor cursor = null;
                    try {
                        cursor = db.query(
                                TABLE_NAME,                 // The table to query
                                projection,                 // The columns to return
                                selection,                  // The columns for the WHERE clause
                                args.toArray(new String[args.size()]),              // The values for the WHERE clause
                                null,              // don't group the rows
                                null,               // don't filter by row groups
                                ID_FIELD_NAME + " ASC",// The sort order
                                batchLimit
                        );

                        while (cursor.moveToNext()) {
                            hasMore = true;
                            MessageEntry item = mapCursorToItem(cursor);
                            // The next pass starts strictly after this id, which keeps any row
                            // from being emitted twice.
                            lastId = item.getId();
                            subscriber.onNext(item);
                        }
                    } catch (Exception e1) {
                        // A query or mapping failure, or an exception thrown by onNext, ends the
                        // walk with onError, and the return skips onCompleted.
                        subscriber.onError(e1);
                        return;
                    } finally {
                        cursor.close();
                    }
                }
                subscriber.onCompleted();
            }
        });

    }

    @Override
    public List<MessageEntry> getMessagesByStatus(MessageDeliveryStatusEnum status, final Long chatId) {
        List<MessageEntry> result = new ArrayList<>();
        long lastId = 0L;
        SQLiteDatabase db = dbHelper.getReadableDatabase();

        List<String> args = new ArrayList<>();
        args.add(String.valueOf(status.getId()));
        args.add(String.valueOf(lastId));
        String selection = STATUS_FIELD_NAME + " = ? AND " + ID_FIELD_NAME + " > ?";
        if (chatId != null) {
            selection = selection + " AND " + CHAT_ID_FIELD_NAME + " = ?";
            args.add(String.valueOf(chatId));
        }

        // A null limit means no LIMIT clause, so all matches are read into memory at once.
        String batchLimit = null;
        Cursor cursor = null;
        try {
            cursor = db.query(
                    TABLE_NAME,                 // The table to query
                    projection,                 // The columns to return
                    selection,                  // The columns for the WHERE clause
                    args.toArray(new String[args.size()]),// The values for the WHERE clause
                    null,              // don't group the rows
                    null,               // don't filter by row groups
                    ID_FIELD_NAME + " ASC",// The sort order
                    batchLimit
            );

            while (cursor.moveToNext()) {
                MessageEntry item = mapCursorToItem(cursor);
                result.add(item);
            }

        } finally {
            cursor.close();
        }
        return result;
    }

    @Override
    public Observable<MessageEntry> observeMessagesByActionRequired(final Long chatId) {
        return Observable.create(new Observable.OnSubscribe<MessageEntry>() {
            @Override
            public void call(Subscriber<? super MessageEntry> subscriber) {
                SQLiteDatabase db = dbHelper.getReadableDatabase();

                List<String> args = new ArrayList<>();
                args.add("1");

                String selection = ACTION_REQUIRED_FIELD_NAME + " = ?";
                if (chatId != null) {
                    selection = selection + " AND " + CHAT_ID_FIELD_NAME + " = ?";
                    args.add(String.valueOf(chatId));
                }

                Cursor cursor = null;
                try {
                    cursor = db.query(
                            TABLE_NAME,                 // The table to query
                            projection,                 // The columns to return
                            selection,                  // The columns for the WHERE clause
                            args.toArray(new String[args.size()]),              // The values for the WHERE clause
                            null,              // don't group the rows
                            null,               // don't filter by row groups
                            TIMESTAMP_FIELD_NAME + " ASC",// The sort order
                            null
                    );

                    while (cursor.moveToNext()) {
                        MessageEntry item = mapCursorToItem(cursor);
                        subscriber.onNext(item);
                    }
                    subscriber.onCompleted();
                } catch (Exception e1) {
                    // Failures, including an exception thrown by onNext or onCompleted, go to
                    // onError.
                    subscriber.onError(e1);
                } finally {
                    cursor.close();
                }
            }
        });
    }

    /**
     * Lazily loads and caches the highest id: the first call reads the first row ordered by id
     * descending, and later calls return the cached value, which saveOrUpdate replaces on each
     * insert. An empty table gives 0.
     */
    protected long getLatestId() {
        if (latestId == null) {
            MessageEntry lastAdded = getByCriteria("", new String[]{}, ID_FIELD_NAME + " DESC");
            if (lastAdded != null) {
                latestId = lastAdded.getId();
            } else {
                latestId = 0L;
            }
        }
        return latestId;
    }

    @Override
    public MessageEntry getByStanzaId(String stanzaId) {
        // Searches the whole table; if several rows share the stanza id, the newest by timestamp
        // wins, and null is returned when none match.
        MessageEntry messageEntryCandidate = getByCriteria(STANZA_ID_FIELD_NAME + " = ? ", new String[]{stanzaId});
        return messageEntryCandidate;
    }

    @Override
    public MessageEntry getByStanzaIdRecently(String stanzaId) {
        // Limits the stanza lookup to ids within 1000 of the latest id, so only recent inserts are
        // searched. Example: a latest id of 5000 gives id >= 4000; with a latest id below 1000 the
        // bound is negative and every row qualifies.
        MessageEntry messageEntryCandidate = getByCriteria(STANZA_ID_FIELD_NAME + " = ? AND " + ID_FIELD_NAME + " >= ? ", new String[]{stanzaId, String.valueOf((getLatestId() - 1000))});
        return messageEntryCandidate;
    }

    /**
     * Default order picks the newest timestamp among the matches.
     */
    private MessageEntry getByCriteria(String whereCondition, String[] whereConditionParams) {
        return getByCriteria(whereCondition, whereConditionParams, TIMESTAMP_FIELD_NAME + " DESC");
    }

    /**
     * Returns the first row of the ordered selection, limited to one row, or null if nothing
     * matches; the finally closes the cursor on both returns.
     */
    private MessageEntry getByCriteria(String whereCondition, String[] whereConditionParams, String sortOrder) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();

        String selection = whereCondition;
        String[] selectionArgs = whereConditionParams;

        Cursor cursor = db.query(
                TABLE_NAME,                 // The table to query
                projection,                 // The columns to return
                selection,                  // The columns for the WHERE clause
                selectionArgs,              // The values for the WHERE clause
                null,              // don't group the rows
                null,               // don't filter by row groups
                sortOrder,// The sort order
                "1"                  // limit to 1 row
        );

        try {
            if (!cursor.moveToNext()) {
                return null;
            }
            MessageEntry messageEntry = mapCursorToItem(cursor);
            return messageEntry;
        } finally {
            cursor.close();
        }
    }

    @Override
    public MessageEntry getById(long id) {
        // Looks up one row by id, null if absent.
        MessageEntry messageEntryCandidate = getByCriteria(ID_FIELD_NAME + " = ? ", new String[]{String.valueOf(id)});
        return messageEntryCandidate;
    }

    @Override
    public MessageEntry saveOrUpdate(MessageEntry entry) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(CHAT_ID_FIELD_NAME, entry.getChatId());
        values.put(MESSAGE_FIELD_NAME, entry.getMessage());
        // A null delivery status is saved as NEW, while the entry object itself keeps null.
        if (entry.getDeliveryStatus() != null) {
            values.put(STATUS_FIELD_NAME, entry.getDeliveryStatus().getId());
        } else {
            values.put(STATUS_FIELD_NAME, MessageDeliveryStatusEnum.NEW.getId());
        }
        values.put(SENDER_JID_FIELD_NAME, entry.getSenderJid());
        values.put(STANZA_ID_FIELD_NAME, entry.getStanzaId());
        values.put(TIMESTAMP_FIELD_NAME, DateUtils.formatDBDateTimeValue(entry.getTimestamp()));
        // Serialised with DBHelper.mapToString; mapCursorToItem reads it back with
        // DBHelper.mapStringToMap, so the two must stay compatible.
        values.put(META_INFO_FIELD_NAME, DBHelper.mapToString(entry.getMetaInfo()));
        values.put(ACTION_REQUIRED_FIELD_NAME, entry.isActionRequired() ? 1 : 0);
        // The type column is set from the parsed payload only when canParsePayload accepts the
        // entry's status and parsing yields a payload; if parsing throws, the type already on
        // entry is used instead. When no value is put, an insert leaves the column to the table
        // default and an update keeps the existing value, since update only touches columns
        // present in values.
        try {
            if (MessageDeliveryStatusEnum.canParsePayload(entry.getDeliveryStatus())) {
                MessagePayload payload = entry.getOrParseMessagePayload();
                if (payload != null) {
                    values.put(MSG_TYPE_FIELD_NAME, payload.getType().getId());
                }
            }
        } catch (Exception ex) {
            if (entry.getMessageType() != null) {
                values.put(MSG_TYPE_FIELD_NAME, entry.getMessageType().getId());
            }
        }
        if (DBHelper.isNew(entry.getId())) {
            long messageId = db.insert(TABLE_NAME, null, values);
            entry.setId(messageId);
            latestId = messageId;
            return entry;
        } else {
            String[] whereArgs = {String.valueOf(entry.getId())};
            db.update(TABLE_NAME, values, ID_FIELD_NAME + " = ?", whereArgs);
            return entry;
        }
    }

    @Override
    public void delete(MessageEntry entry) {
        String[] whereArgs = {String.valueOf(entry.getId())};
        dbHelper.getWritableDatabase().delete(
                TABLE_NAME,
                ID_FIELD_NAME + " = ?",
                whereArgs
        );
    }

    @Override
    public void deleteByChatId(long chatId) {
        String[] whereArgs = {String.valueOf(chatId)};
        dbHelper.getWritableDatabase().delete(
                TABLE_NAME,
                CHAT_ID_FIELD_NAME + " = ?",
                whereArgs
        );
    }

    @Override
    public void consumeAllChatHistory(ChatEntry chatEntry, Action1<MessageEntry> consumer) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        String[] selectionArgs = new String[]{Long.toString(chatEntry.getId())};
        String selection = CHAT_ID_FIELD_NAME + " = ?";
        Cursor cursor = db.query(
                TABLE_NAME, // Table to query
                projection, // Columns to return
                selection, // Columns for the WHERE clause
                selectionArgs, // Values for the WHERE clause
                null, // don't group the rows
                null, // don't filter by row groups
                TIMESTAMP_FIELD_NAME + " DESC", // sort order
                null);
        try {
            while (cursor.moveToNext()) {
                MessageEntry nextMessage = mapCursorToItem(cursor);
                consumer.call(nextMessage);
            }
        } finally {
            cursor.close();
        }
    }

    @Override
    public boolean updateMessageStatus(long messageId,  MessageDeliveryStatusEnum status) {
        MessageDeliveryStatusEnum oldStatus = statusById(messageId);
        if (oldStatus != null && oldStatus.getWeight() >= status.getWeight()) {
            return false;
        }

        String selection = ID_FIELD_NAME + " = ?";
        String[] selectionArgs = {String.valueOf(messageId)};

        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(STATUS_FIELD_NAME, status.getId());

        db.update(
                TABLE_NAME,
                values,
                selection,
                selectionArgs);
        return true;
    }

    /**
     * Reads only the status column of one message; null when no row has that id.
     */
    public MessageDeliveryStatusEnum statusById(long messageId) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        String[] columns = {STATUS_FIELD_NAME};
        Cursor cursor = null;
        try {
            cursor = db.query(
                    TABLE_NAME,    // Table to query
                    columns,        // Columns to return
                    ID_FIELD_NAME + " = ?",             // Columns for the WHERE clause
                    new String[]{String.valueOf(messageId)},          // Values for the WHERE clause
                    null,           // Don't group the rows
                    null,           // Don't filter by row groups
                    null);          // The sort order

            if (!cursor.moveToFirst()) {
                return null;
            }
            // Index 0 is the status because it is the only requested column.
            int status = cursor.getInt(0);
            return MessageDeliveryStatusEnum.valueOf(status);

        } finally {
            cursor.close();
        }
    }

    @Override
    public Integer countUnreadMessages(ChatEntry chatEntry) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        String sql = "select count(*) from " + MessageDBRepositoryImpl.TABLE_NAME + " where " + MessageDBRepositoryImpl.CHAT_ID_FIELD_NAME + " = ?" +
                " AND (" + STATUS_FIELD_NAME + " = ? OR " + STATUS_FIELD_NAME + " = ?)" +
                " AND " + MessageDBRepositoryImpl.MSG_TYPE_FIELD_NAME + " != ?" + " AND " + MessageDBRepositoryImpl.MSG_TYPE_FIELD_NAME + " != ?";
        Cursor cursor = db.rawQuery(sql, new String[]{String.valueOf(chatEntry.getId()),
                        String.valueOf(MessageDeliveryStatusEnum.RECEIVED.getId()),
                        String.valueOf(MessageDeliveryStatusEnum.RECEIVED_ACKED.getId()),
                        String.valueOf(MessagePayloadTypeEnum.MISSED_CALL.getId()),
                        String.valueOf(MessagePayloadTypeEnum.CALL.getId())}
        );
        // count(*) always yields exactly one row, so moveToFirst succeeds even for an empty chat,
        // where the result is 0.
        cursor.moveToFirst();
        int result = cursor.getInt(0);
        cursor.close();
        return result;
    }

    @Override
    public List<MessageEntry> getLastUnreadMessages(ChatEntry chatEntry, int limit) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        String sql = "select * from " + MessageDBRepositoryImpl.TABLE_NAME + " where " + MessageDBRepositoryImpl.CHAT_ID_FIELD_NAME + " = ?" +
                " AND (" + STATUS_FIELD_NAME + " = ? OR " + STATUS_FIELD_NAME + " = ?)" +
                " AND " + MessageDBRepositoryImpl.MSG_TYPE_FIELD_NAME + " != ?" + " AND " + MessageDBRepositoryImpl.MSG_TYPE_FIELD_NAME + " != ?" +
                " ORDER BY " + TIMESTAMP_FIELD_NAME + " DESC LIMIT ?";
        Cursor cursor = db.rawQuery(sql, new String[]{String.valueOf(chatEntry.getId()),
                        String.valueOf(MessageDeliveryStatusEnum.RECEIVED.getId()),
                        String.valueOf(MessageDeliveryStatusEnum.RECEIVED_ACKED.getId()),
                        String.valueOf(MessagePayloadTypeEnum.MISSED_CALL.getId()),
                        String.valueOf(MessagePayloadTypeEnum.CALL.getId()),
                        String.valueOf(limit),
                }
        );
        List<MessageEntry> result = new ArrayList<>();
        try {
            while (cursor.moveToNext()) {
                MessageEntry chat = mapCursorToItem(cursor);
                result.add(chat);
            }
        } finally {
            cursor.close();
        }
        return result;
    }

    /**
     * Returns up to limit messages of the chat with status RECEIVED or RECEIVED_ACKED whose type
     * is MISSED_CALL or CALL, newest first, so CALL rows are included too; "==" is SQLite's
     * equality operator, the same as "=".
     */
    public List<MessageEntry> getLastUnreadMissedCalls(ChatEntry chatEntry, int limit) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        String sql = "select * from " + MessageDBRepositoryImpl.TABLE_NAME + " where " + MessageDBRepositoryImpl.CHAT_ID_FIELD_NAME + " = ?" +
                " AND (" + STATUS_FIELD_NAME + " = ? OR " + STATUS_FIELD_NAME + " = ?)" +
                " AND (" + MessageDBRepositoryImpl.MSG_TYPE_FIELD_NAME + " == ?" + " OR " + MessageDBRepositoryImpl.MSG_TYPE_FIELD_NAME + " == ?)" +
                " ORDER BY " + TIMESTAMP_FIELD_NAME + " DESC LIMIT ?";
        Cursor cursor = db.rawQuery(sql, new String[]{String.valueOf(chatEntry.getId()),
                        String.valueOf(MessageDeliveryStatusEnum.RECEIVED.getId()),
                        String.valueOf(MessageDeliveryStatusEnum.RECEIVED_ACKED.getId()),
                        String.valueOf(MessagePayloadTypeEnum.MISSED_CALL.getId()),
                        String.valueOf(MessagePayloadTypeEnum.CALL.getId()),
                        String.valueOf(limit),
                }
        );
        List<MessageEntry> result = new ArrayList<>();
        try {
            while (cursor.moveToNext()) {
                MessageEntry chat = mapCursorToItem(cursor);
                result.add(chat);
            }
        } finally {
            cursor.close();
        }
        return result;
    }

    /**
     * Counts only MISSED_CALL rows with status RECEIVED or RECEIVED_ACKED, so the count can be
     * lower than the number of rows getLastUnreadMissedCalls returns, since that method also takes
     * CALL rows.
     */
    public Integer countUnreadMissedCalls(ChatEntry chatEntry) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        String sql = "select count(*) from " + MessageDBRepositoryImpl.TABLE_NAME + " where " + MessageDBRepositoryImpl.CHAT_ID_FIELD_NAME + " = ?" +
                " AND (" + STATUS_FIELD_NAME + " = ? OR " + STATUS_FIELD_NAME + " = ?)" +
                " AND " + MessageDBRepositoryImpl.MSG_TYPE_FIELD_NAME + " = ?";
        Cursor cursor = db.rawQuery(sql, new String[]{String.valueOf(chatEntry.getId()),
                        String.valueOf(MessageDeliveryStatusEnum.RECEIVED.getId()),
                        String.valueOf(MessageDeliveryStatusEnum.RECEIVED_ACKED.getId()),
                        String.valueOf(MessagePayloadTypeEnum.MISSED_CALL.getId())
                }
        );
        cursor.moveToFirst();
        int result = cursor.getInt(0);
        cursor.close();
        return result;
    }

    /**
     * Builds a MessageEntry from the current cursor row, finding each column by name so it works
     * with the projection queries and with select *. actionRequired is true only for a stored 1;
     * status and type ids are turned back into enums with their valueOf(int) methods.
     */
    private MessageEntry mapCursorToItem(Cursor cursor) {
        MessageEntry messageEntry = new MessageEntry();
        messageEntry.setId(cursor.getInt(cursor.getColumnIndex(ID_FIELD_NAME)));
        messageEntry.setTimestamp(DateUtils.getDBDateTimeValue(cursor, TIMESTAMP_FIELD_NAME));
        messageEntry.setChatId(cursor.getLong(cursor.getColumnIndex(CHAT_ID_FIELD_NAME)));
        messageEntry.setDeliveryStatus(MessageDeliveryStatusEnum.valueOf(cursor.getInt(cursor.getColumnIndex(STATUS_FIELD_NAME))));
        messageEntry.setMessage(cursor.getString(cursor.getColumnIndex(MESSAGE_FIELD_NAME)));
        messageEntry.setSenderJid(cursor.getString(cursor.getColumnIndex(SENDER_JID_FIELD_NAME)));
        messageEntry.setStanzaId(cursor.getString(cursor.getColumnIndex(STANZA_ID_FIELD_NAME)));
        messageEntry.setMetaInfo(DBHelper.mapStringToMap(cursor, META_INFO_FIELD_NAME));
        messageEntry.setActionRequired(1 == cursor.getInt(cursor.getColumnIndex(ACTION_REQUIRED_FIELD_NAME)));
        messageEntry.setMessageType(MessagePayloadTypeEnum.valueOf(cursor.getInt(cursor.getColumnIndex(MSG_TYPE_FIELD_NAME))));
        return messageEntry;
    }

}
