/*
 * Persists chat entries in the "chat" table and reads them back in several ways. getChatsByType
 * and getAll list chats with the newest latestActionTime first. findByKey left-joins the roster
 * table so that a chat matches on either its own name or its contact's roster name. getById and
 * getForUser share getForParameters, which returns the first matching row or null. Every read row
 * passes through mapCursorToItem, which also asks the roster avatar repository for the chat's
 * avatar. saveOrUpdate writes the editable columns, stamps updateVersion with the current time,
 * and inserts or updates by id.
 */
package com.quarano.vega.db.chats;

import android.content.ContentValues;
import android.database.Cursor;

import com.quarano.vega.db.DBHelper;
import com.quarano.vega.db.model.ChatEntry;
import com.quarano.vega.db.roster.RosterAvatarRepository;
import com.quarano.vega.db.roster.RosterAvatarRepositoryImpl;
import com.quarano.vega.encryption.ChatEncryptionStateEnum;
import com.quarano.vega.utils.DateUtils;

import java.util.ArrayList;
import java.util.List;

import net.sqlcipher.database.SQLiteDatabase;

public class ChatDBRepositoryImpl implements ChatDBRepository {

    public static final String TABLE_NAME = "chat";

    public static final String ID_FIELD_NAME = "id";
    public static final String NAME_FIELD_NAME = "name";
    public static final String PARTICIPANT_FIELD_NAME = "participant";
    public static final String LATEST_ACTION_FIELD_NAME = "latestActionTime";
    public static final String UNREAD_FIELD_NAME = "unread";
    public static final String MISSED_FIELD_NAME = "missed";
    public static final String PREVIEW_FIELD_NAME = "preview";
    public static final String BACKGROUND_FIELD_NAME = "background";
    public static final String MY_MESSAGE_COLOR_FIELD_NAME = "myMessageColor";
    public static final String OTHER_MESSAGE_COLOR_FIELD_NAME = "otherMessageColor";
    public static final String TYPE_FIELD_NAME = "type";
    public static final String MUTE_UNTIL_FIELD_NAME = "muteUntil";
    public static final String GROUP_SIZE_FIELD_NAME = "groupSize";
    public static final String UPDATE_VERSION_FIELD_NAME = "updateVersion";
    public static final String PINNED_FIELD_NAME = "pinned";
    public static final String SENT_MESSAGES_FIELD_NAME = "sentMessages";
    public static final String RECENT_SENT_MESSAGES_FIELD_NAME = "recentSentMessages";
    public static final String ENCRYPTION_STATE_FIELD_NAME = "encryptionState";

    /**
     * Columns read for each chat. mapCursorToItem finds them by name, so the order is free.
     * findByKey keeps its own prefixed copy of this list, which must stay in step with it.
     */
    private static final String[] projection = {    ID_FIELD_NAME,
                                                    NAME_FIELD_NAME,
                                                    PARTICIPANT_FIELD_NAME,
                                                    LATEST_ACTION_FIELD_NAME,
                                                    UNREAD_FIELD_NAME,
                                                    MISSED_FIELD_NAME,
                                                    PREVIEW_FIELD_NAME,
                                                    BACKGROUND_FIELD_NAME,
                                                    MY_MESSAGE_COLOR_FIELD_NAME,
                                                    OTHER_MESSAGE_COLOR_FIELD_NAME,
                                                    TYPE_FIELD_NAME,
                                                    MUTE_UNTIL_FIELD_NAME,
                                                    GROUP_SIZE_FIELD_NAME,
                                                    UPDATE_VERSION_FIELD_NAME,
                                                    PINNED_FIELD_NAME,
                                                    SENT_MESSAGES_FIELD_NAME,
                                                    RECENT_SENT_MESSAGES_FIELD_NAME,
                                                    ENCRYPTION_STATE_FIELD_NAME
    };

    /**
     * Supplies a readable or writable database on each call. This repository and the avatar
     * repository share it.
     */
    private DBHelper dbHelper;

    /**
     * Used only in mapCursorToItem, to attach an avatar looked up by the chat's participant jid.
     */
    @Deprecated
    private RosterAvatarRepository rosterAvatarEntry;

    public ChatDBRepositoryImpl(DBHelper dbHelper) {
        this.dbHelper = dbHelper;
        // The avatar repository is built on the same DBHelper, so avatars come from the same
        // database as the chats.
        rosterAvatarEntry = new RosterAvatarRepositoryImpl(dbHelper);
    }

    @Override
    public List<ChatEntry> getChatsByType(ChatEntry.ChatTypeEnum type) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();

        Cursor cursor = db.query(
                TABLE_NAME,
                projection,                                                       // The array of columns to return (pass null to get all)
                TYPE_FIELD_NAME + " = ?",                                                         // The columns for the WHERE clause
                new String[] {String.valueOf(type.getDbId())},                                                                 // The values for the WHERE clause
                null,                                                                 // don't group the rows
                null,                                                                 // don't filter by row groups
                LATEST_ACTION_FIELD_NAME + " DESC"                                              // The sort order
        );

        List<ChatEntry> list = new ArrayList<>();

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
    public List<ChatEntry> getAll() {
        SQLiteDatabase db = dbHelper.getReadableDatabase();

        Cursor cursor = db.query(
                TABLE_NAME,
                projection,                                // The array of columns to return (pass null to get all)
                "",                                        // The columns for the WHERE clause
                null,                                      // The values for the WHERE clause
                null,                                      // don't group the rows
                null,                                      // don't filter by row groups
                LATEST_ACTION_FIELD_NAME + " DESC"         // The sort order
        );

        List<ChatEntry> list = new ArrayList<>();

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
    public List<ChatEntry> findByKey(String key) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();

        // Chat columns carry the t1 prefix because both tables are referenced and the roster also
        // has a name column. The roster name is selected under its own alias so it cannot collide
        // with the chat's name.
        Cursor cursor = db.query(
                TABLE_NAME + " as t1 left join roster as t2 on t1."+ PARTICIPANT_FIELD_NAME +" = t2.jid",
                new String[] {  "t1." + ID_FIELD_NAME,
                                "t1." + NAME_FIELD_NAME,
                                "t1." + PARTICIPANT_FIELD_NAME,
                                "t1." + LATEST_ACTION_FIELD_NAME,
                                "t1." + UNREAD_FIELD_NAME,
                                "t1." + MISSED_FIELD_NAME,
                                "t1." + PREVIEW_FIELD_NAME,
                                "t1." + BACKGROUND_FIELD_NAME,
                                "t1." + MY_MESSAGE_COLOR_FIELD_NAME,
                                "t1." + OTHER_MESSAGE_COLOR_FIELD_NAME,
                                "t1." + TYPE_FIELD_NAME,
                                "t1." + MUTE_UNTIL_FIELD_NAME,
                                "t1." + GROUP_SIZE_FIELD_NAME,
                                "t1." + UPDATE_VERSION_FIELD_NAME,
                                "t1." + PINNED_FIELD_NAME,
                                "t1." + SENT_MESSAGES_FIELD_NAME,
                                "t1." + RECENT_SENT_MESSAGES_FIELD_NAME,
                                "t1." + ENCRYPTION_STATE_FIELD_NAME,
                                "t2.name AS roster_name"
                },                                                // The array of columns to return (pass null to get all)
                "t1." + NAME_FIELD_NAME + " LIKE ? OR t2.name LIKE ?",                                        // The columns for the WHERE clause
                new String[] {"%" + key + "%", "%" + key + "%"},                                      // The values for the WHERE clause
                null,                                      // don't group the rows
                null,                                      // don't filter by row groups
                LATEST_ACTION_FIELD_NAME + " DESC"         // The sort order
        );

        List<ChatEntry> list = new ArrayList<>();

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
    public ChatEntry getById(long id) {
        // Looks up by primary key and returns null when no row has this id.
        return getForParameters(ID_FIELD_NAME + " = ?", new String[]{String.valueOf(id)});
    }

    @Override
    public ChatEntry getForUser(String participantUsername) {
        // The participant column holds the jid that saveOrUpdate takes from getJid(), so callers
        // pass a jid here.
        return getForParameters(PARTICIPANT_FIELD_NAME + " = ?", new String[]{participantUsername});
    }

    /**
     * Runs a single-table query with the given condition and maps only the first row. The query
     * has no sort order, so when several rows match, which one is returned is not fixed. The
     * cursor is closed in finally, including on the early return.
     */
    private ChatEntry getForParameters(String whereClause, String[] whereArgs) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();

        Cursor cursor = db.query(
                TABLE_NAME,
                projection,                                // The array of columns to return (pass null to get all)
                whereClause,                               // The columns for the WHERE clause
                whereArgs,                                 // The values for the WHERE clause
                null,                                      // don't group the rows
                null,                                      // don't filter by row groups
                null                                       // The sort order
        );

        try {
            if (cursor.moveToNext()) {
                return mapCursorToItem(cursor);
            }
        } finally {
                cursor.close();
        }

        return null;
    }

    @Override
    public ChatEntry saveOrUpdate(ChatEntry entry) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put(NAME_FIELD_NAME, entry.getName());
        values.put(PARTICIPANT_FIELD_NAME, entry.getJid());
        // The three dates use formatDBDateTimeValue, matching the getDBDateTimeValue reads in
        // mapCursorToItem.
        values.put(LATEST_ACTION_FIELD_NAME, DateUtils.formatDBDateTimeValue(entry.getLatestAction()));
        values.put(PREVIEW_FIELD_NAME, entry.getPreview());
        values.put(UNREAD_FIELD_NAME, entry.getUnreadMessages());
        values.put(MISSED_FIELD_NAME, entry.getUnreadMissedCalls());
        values.put(BACKGROUND_FIELD_NAME, entry.getBackground());
        values.put(MY_MESSAGE_COLOR_FIELD_NAME, entry.getMyMessagesColor());
        values.put(OTHER_MESSAGE_COLOR_FIELD_NAME, entry.getOtherMessagesColor());
        // getType() must not be null: getDbId is called on it unconditionally, and mapCursorToItem
        // reverses it with ChatTypeEnum.valueOf.
        values.put(TYPE_FIELD_NAME, entry.getType().getDbId());
        values.put(MUTE_UNTIL_FIELD_NAME, DateUtils.formatDBDateTimeValue(entry.getMuteUntil()));
        values.put(GROUP_SIZE_FIELD_NAME, entry.getGroupSize());
        // Each save stamps the current time in milliseconds, so any reader comparing
        // updatedVersion sees a newer value after every write, even when no other column changed.
        values.put(UPDATE_VERSION_FIELD_NAME, System.currentTimeMillis());
        values.put(PINNED_FIELD_NAME, DateUtils.formatDBDateTimeValue(entry.getPinnedOn()));
        // The encryption state is stored through toDbValue and read back through
        // ChatEncryptionStateEnum.valueOf on the stored int.
        values.put(ENCRYPTION_STATE_FIELD_NAME, ChatEncryptionStateEnum.toDbValue(entry.getChatEncryptionState()));

        // A new entry is inserted and gets its generated id, so saving the same object again
        // updates that row instead of inserting a second one.
        if (DBHelper.isNew(entry.getId())) {
            long newId = db.insert(TABLE_NAME, null, values);
            entry.setId(newId);
        } else {
            db.update(TABLE_NAME, values, ID_FIELD_NAME + " = ?", new String[] {String.valueOf(entry.getId())});
        }
        return entry;

    }

    @Override
    public void delete(ChatEntry entry) {
        // The entry must be non-null, since getId is called before anything else. Deleting removes
        // only the chat row, not the avatar data read by mapCursorToItem.
        String[] args = {String.valueOf(entry.getId())};

        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.delete(TABLE_NAME, ID_FIELD_NAME + " = ?", args);
    }

    /**
     * Builds a chat from the cursor's current row by column name, then fetches its avatar by jid.
     * Each mapped chat therefore costs one extra avatar repository call, and every list load makes
     * one such call per row.
     */
    private ChatEntry mapCursorToItem(Cursor cursor) {
        ChatEntry entry = new ChatEntry();

        entry.setId(cursor.getInt(cursor.getColumnIndex(ID_FIELD_NAME)));
        entry.setLatestAction(DateUtils.getDBDateTimeValue(cursor, LATEST_ACTION_FIELD_NAME));
        entry.setName(cursor.getString(cursor.getColumnIndex(NAME_FIELD_NAME)));
        entry.setJid(cursor.getString(cursor.getColumnIndex(PARTICIPANT_FIELD_NAME)));
        entry.setPreview(cursor.getString(cursor.getColumnIndex(PREVIEW_FIELD_NAME)));
        entry.setUnreadMessages(cursor.getInt(cursor.getColumnIndex(UNREAD_FIELD_NAME)));
        entry.setUnreadMissedCalls(cursor.getInt(cursor.getColumnIndex(MISSED_FIELD_NAME)));
        entry.setBackground(cursor.getString(cursor.getColumnIndex(BACKGROUND_FIELD_NAME)));
        entry.setMyMessagesColor(cursor.getInt(cursor.getColumnIndex(MY_MESSAGE_COLOR_FIELD_NAME)));
        entry.setOtherMessagesColor(cursor.getInt(cursor.getColumnIndex(OTHER_MESSAGE_COLOR_FIELD_NAME)));
        // The stored type id is turned back into the enum with valueOf, the reverse of getDbId in
        // saveOrUpdate.
        entry.setType(ChatEntry.ChatTypeEnum.valueOf(cursor.getInt(cursor.getColumnIndex(TYPE_FIELD_NAME))));
        entry.setMuteUntil(DateUtils.getDBDateTimeValue(cursor, MUTE_UNTIL_FIELD_NAME));
        entry.setPinnedOn(DateUtils.getDBDateTimeValue(cursor, PINNED_FIELD_NAME));
        entry.setGroupSize(cursor.getInt(cursor.getColumnIndex(GROUP_SIZE_FIELD_NAME)));
        // These three values are only read here. updateVersion comes from saveOrUpdate's
        // timestamp, and the two message counts are never written by this class.
        entry.setUpdatedVersion(cursor.getLong(cursor.getColumnIndex(UPDATE_VERSION_FIELD_NAME)));
        entry.setSentMessagesCount(cursor.getLong(cursor.getColumnIndex(SENT_MESSAGES_FIELD_NAME)));
        entry.setRecentlySentMessagesCount(cursor.getLong(cursor.getColumnIndex(RECENT_SENT_MESSAGES_FIELD_NAME)));
        entry.setChatEncryptionState(ChatEncryptionStateEnum.valueOf(cursor.getInt(cursor.getColumnIndex(ENCRYPTION_STATE_FIELD_NAME))));
        entry.setAvatar(rosterAvatarEntry.getByJid(entry.getJid()));

        return entry;
    }

}
