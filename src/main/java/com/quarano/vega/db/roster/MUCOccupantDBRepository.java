package com.quarano.vega.db.roster;

import android.content.ContentValues;
import android.database.Cursor;

import com.quarano.vega.db.DBHelper;
import com.quarano.vega.db.model.MUCOccupantEntry;

import java.util.ArrayList;
import java.util.List;

import net.sqlcipher.database.SQLiteDatabase;

import org.jivesoftware.smackx.muclight.MUCLightAffiliation;

/**
 * Stores group chat occupants in muc_occupant and attaches each occupant's avatar from
 * roster_avatar. It owns its own RosterAvatarRepositoryImpl built on the same DBHelper.
 */
public class MUCOccupantDBRepository {
    public static final String TABLE_NAME = "muc_occupant";
    public static final String ID_FIELD_NAME = "id";
    public static final String JID_FIELD_NAME = "jid";
    public static final String CHAT_ID_FIELD_NAME = "chatId";
    public static final String AFFILIATION_FIELD_NAME = "affiliation";
    public static final String NAME_FIELD_NAME = "name";

    private DBHelper dbHelper;
    private RosterAvatarRepositoryImpl rosterAvatarRepository;

    public MUCOccupantDBRepository(DBHelper dbHelper) {
        this.dbHelper = dbHelper;
        rosterAvatarRepository = new RosterAvatarRepositoryImpl(dbHelper);
    }

    /**
     * Synchronized on this instance, the same monitor as getByJidAndChatId. The other methods take
     * no lock. Each mapped row runs one more avatar query, so a chat with 10 occupants costs 11
     * queries.
     */
    public List<MUCOccupantEntry> getByChatId(long chatId) {
        synchronized (this) {
            SQLiteDatabase db = dbHelper.getReadableDatabase();

            String[] selectionArgs = {
                    String.valueOf(chatId)
            };
            String selection = CHAT_ID_FIELD_NAME + " = ?";

            Cursor cursor = db.query(
                    TABLE_NAME,   // The table to query
                    MUCOccupantDBRepository.projection,             // The array of columns to return (pass null to get all)
                    selection,              // The columns for the WHERE clause
                    selectionArgs,          // The values for the WHERE clause
                    null,                   // don't group the rows
                    null,                   // don't filter by row groups
                    null               // The sort order
            );

            List<MUCOccupantEntry> resultList = new ArrayList<>();
            try {
                while (cursor.moveToNext()) {
                    MUCOccupantEntry item = mapCursorToItem(cursor);
                    resultList.add(item);
                }
            } finally {
                cursor.close();
            }

            return resultList;
        }
    }

    /**
     * One occupant of one chat: the first matching row, or null when the jid is not in that chat.
     */
    public synchronized MUCOccupantEntry getByJidAndChatId(String jid, long chatId) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();

        String[] selectionArgs = {
                jid,
                String.valueOf(chatId)
        };
        String selection = JID_FIELD_NAME + " = ? AND " + CHAT_ID_FIELD_NAME + " = ?";

        Cursor cursor = db.query(
                TABLE_NAME,   // The table to query
                MUCOccupantDBRepository.projection,             // The array of columns to return (pass null to get all)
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
     * Every chat membership of one jid across all chats. The list is empty, never null, when none
     * match.
     */
    public List<MUCOccupantEntry> getByJid(String jid) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();

        String[] selectionArgs = {
                jid
        };
        String selection = JID_FIELD_NAME + " = ?";

        Cursor cursor = db.query(
                TABLE_NAME,   // The table to query
                MUCOccupantDBRepository.projection,             // The array of columns to return (pass null to get all)
                selection,              // The columns for the WHERE clause
                selectionArgs,          // The values for the WHERE clause
                null,                   // don't group the rows
                null,                   // don't filter by row groups
                null               // The sort order
        );

        List<MUCOccupantEntry> resultList = new ArrayList<>();
        try {
            while (cursor.moveToNext()) {
                MUCOccupantEntry item = mapCursorToItem(cursor);
                resultList.add(item);
            }
        } finally {
            cursor.close();
        }

        return resultList;
    }

    /**
     * Empty selection means no filter. Rows come sorted by ascending id, each with its avatar
     * looked up.
     */
    public List<MUCOccupantEntry> getAll() {
        SQLiteDatabase db = dbHelper.getReadableDatabase();

        Cursor cursor = db.query(
                TABLE_NAME,   // The table to query
                MUCOccupantDBRepository.projection,             // The array of columns to return (pass null to get all)
                "",              // The columns for the WHERE clause
                null,          // The values for the WHERE clause
                null,                   // don't group the rows
                null,                   // don't filter by row groups
                ID_FIELD_NAME+" ASC"               // The sort order
        );

        List<MUCOccupantEntry> resultList = new ArrayList<>();
        try {
            while (cursor.moveToNext()) {
                MUCOccupantEntry item = mapCursorToItem(cursor);
                resultList.add(item);
            }
        } finally {
            cursor.close();
        }

        return resultList;
    }

    /**
     * Affiliation is stored as the enum constant name, or null when unset. mapCursorToItem reads
     * it back with valueOf, so a renamed constant would read back as a null affiliation.
     */
    public MUCOccupantEntry saveOrUpdate(MUCOccupantEntry mucOccupantEntry) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(CHAT_ID_FIELD_NAME, mucOccupantEntry.getChatId());
        values.put(JID_FIELD_NAME, mucOccupantEntry.getJid());
        values.put(NAME_FIELD_NAME, mucOccupantEntry.getName());
        values.put(AFFILIATION_FIELD_NAME, mucOccupantEntry.getAffiliation() != null ? mucOccupantEntry.getAffiliation().name() : null);

        if (DBHelper.isNew(mucOccupantEntry.getId())) {
            long insertedId = db.insert(MUCOccupantDBRepository.TABLE_NAME, null, values);
            mucOccupantEntry.setId(insertedId);
        } else {
            String selection = ID_FIELD_NAME + " LIKE ?";
            String[] selectionArgs = {String.valueOf(mucOccupantEntry.getId())};
            db.update(MUCOccupantDBRepository.TABLE_NAME, values, selection, selectionArgs);
            // Only the update branch reloads the avatar from roster_avatar. An inserted entry
            // keeps whatever avatar it already carried.
            mucOccupantEntry.setAvatar(rosterAvatarRepository.getByJid(mucOccupantEntry.getJid()));
        }
        return mucOccupantEntry;
    }

    /**
     * There is no null check here, so a null entry throws NullPointerException at getId. The row
     * is matched by id only.
     */
    public void delete(MUCOccupantEntry mucOccupantEntry) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        String selection = ID_FIELD_NAME + " = ?";
        String[] selectionArgs = {String.valueOf(mucOccupantEntry.getId())};
        db.delete(TABLE_NAME, selection, selectionArgs);
    }

    /**
     * The avatar lookup runs a second query while the outer cursor is still open on this row.
     */
    private MUCOccupantEntry mapCursorToItem(Cursor cursor) {
        MUCOccupantEntry item = new MUCOccupantEntry();
        item.setId(cursor.getInt(cursor.getColumnIndex(ID_FIELD_NAME)));
        item.setName(cursor.getString(cursor.getColumnIndex(NAME_FIELD_NAME)));
        item.setJid(cursor.getString(cursor.getColumnIndex(JID_FIELD_NAME)));
        item.setChatId(cursor.getLong(cursor.getColumnIndex(CHAT_ID_FIELD_NAME)));

        item.setAvatar(rosterAvatarRepository.getByJid(item.getJid()));

        // A null or unknown affiliation name makes valueOf throw. Both cases end up as a null
        // affiliation instead of failing the whole read.
        try {
            item.setAffiliation(MUCLightAffiliation.valueOf(cursor.getString(cursor.getColumnIndex(MUCOccupantDBRepository.AFFILIATION_FIELD_NAME))));
        } catch (Exception e) {
            item.setAffiliation(null);
        }
        return item;
    }

    private static final String[] projection = {
            ID_FIELD_NAME,
            JID_FIELD_NAME,
            CHAT_ID_FIELD_NAME,
            AFFILIATION_FIELD_NAME,
            NAME_FIELD_NAME
    };
}
