/*
 * Stores the user's saved status messages in the user_status table, each with the time it was last
 * used, and lists them newest first. saveOrUpdate converts that time through DateUtils on the way
 * in and mapCursorToItem converts it back on the way out, so both rely on the same stored format.
 * initDefaultValues seeds the table with seven messages from string resources through repeated
 * saveOrUpdate calls, each stamped slightly later than the one before.
 */
package com.quarano.vega.db.settings;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.quarano.vega.R;
import com.quarano.vega.db.DBHelper;
import com.quarano.vega.preferences.profile.status.PersistedStatusEntry;
import com.quarano.vega.utils.DateUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import net.sqlcipher.database.SQLiteDatabase;

public class UserStatusRepositoryImpl implements UserStatusRepository {

    public static final String TABLE_NAME = "user_status";
    public static final String ID_FIELD_NAME = "id";
    public static final String STATUS_FIELD_NAME = "status";
    public static final String LAST_USED_FIELD_NAME = "last_used";

    private static final String[] projection = {ID_FIELD_NAME, STATUS_FIELD_NAME, LAST_USED_FIELD_NAME};

    private DBHelper dbHelper;

    public UserStatusRepositoryImpl(DBHelper dbHelper) {
        this.dbHelper = dbHelper;
    }

    @Override
    public List<PersistedStatusEntry> getAll() {
        final SQLiteDatabase db = dbHelper.getReadableDatabase();
        // No selection means all rows; sorting by last_used descending puts the most recently used
        // status first, and an empty table gives an empty list.
        final Cursor c = db.query(TABLE_NAME, projection, "", null, null, null, LAST_USED_FIELD_NAME + " DESC");
        final List<PersistedStatusEntry> items = new ArrayList<PersistedStatusEntry>();
        try {
            while (c.moveToNext()) {
                items.add(mapCursorToItem(c));
            }
            return items;
        } finally {
            c.close();
        }
    }

    @Override
    public PersistedStatusEntry saveOrUpdate(PersistedStatusEntry item) {
        final SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(STATUS_FIELD_NAME, item.getStatus());
        // The item's own last-used time is stored as given; saving does not stamp the current
        // time, so callers must set it before saving.
        values.put(LAST_USED_FIELD_NAME, DateUtils.formatDBDateTimeValue(item.getLastTimeUsed()));
        // The id decides between insert and update; an insert writes the new row id (-1 on
        // failure) back into the item, which is also returned.
        if (DBHelper.isNew(item.getId())) {
            final long id = db.insert(TABLE_NAME, null, values);
            item.setId(id);
        } else {
            db.update(TABLE_NAME, values, ID_FIELD_NAME + " LIKE ?", new String[]{String.valueOf(item.getId())});
        }
        return item;
    }

    @Override
    public void delete(PersistedStatusEntry item) {
        // A null item is ignored instead of reaching the database.
        if (null == item) {
            return;
        }
        final SQLiteDatabase db = dbHelper.getWritableDatabase();
        String where = ID_FIELD_NAME + " = ?";
        String[] selectionArgs = {String.valueOf(item.getId())};
        db.delete(TABLE_NAME,
                where, selectionArgs);
    }

    private PersistedStatusEntry mapCursorToItem(Cursor c) {
        final PersistedStatusEntry item = new PersistedStatusEntry();

        item.setId(c.getInt(c.getColumnIndex(ID_FIELD_NAME)));
        item.setStatus(c.getString(c.getColumnIndex(STATUS_FIELD_NAME)));
        // The time is read back by column name through DateUtils, the counterpart of the
        // formatting used when saving.
        item.setLastTimeUsed(DateUtils.getDBDateTimeValue(c, LAST_USED_FIELD_NAME));

        return item;
    }

    @Override
    public void initDefaultValues(Context context) {
        // Each default gets a time one millisecond after the previous one, so the seven saves
        // carry distinct, increasing times and the message saved last, default_status_message,
        // holds the latest.
        Calendar cal = Calendar.getInstance();
        saveOrUpdate(new PersistedStatusEntry(context.getString(R.string.urgent_calls_only), cal.getTime()));
        cal.add(Calendar.MILLISECOND, 1);
        saveOrUpdate(new PersistedStatusEntry(context.getString(R.string.cant_talk_vega_me), cal.getTime()));
        cal.add(Calendar.MILLISECOND, 1);
        saveOrUpdate(new PersistedStatusEntry(context.getString(R.string.battery_almost_gone), cal.getTime()));
        cal.add(Calendar.MILLISECOND, 1);
        saveOrUpdate(new PersistedStatusEntry(context.getString(R.string.in_a_meeting), cal.getTime()));
        cal.add(Calendar.MILLISECOND, 1);
        saveOrUpdate(new PersistedStatusEntry(context.getString(R.string.busy), cal.getTime()));
        cal.add(Calendar.MILLISECOND, 1);
        saveOrUpdate(new PersistedStatusEntry(context.getString(R.string.available), cal.getTime()));
        cal.add(Calendar.MILLISECOND, 1);
        saveOrUpdate(new PersistedStatusEntry(context.getString(R.string.default_status_message), cal.getTime()));
        cal.add(Calendar.MILLISECOND, 1);
    }
}
