/*
 * Stores service discovery (disco#info) results in the caps_cache table of an SQLCipher database,
 * keyed by node string. An entry is written as the DiscoverInfo's XML text and parsed back into a
 * DiscoverInfo on lookup, so each stored row round-trips through toXML and
 * PacketParserUtils.parseStanza. Each call gets its own database handle from the DBHelper passed
 * to the constructor.
 */
package com.quarano.vega.xmpp.discovery;

import android.content.ContentValues;
import android.database.Cursor;

import com.quarano.vega.db.DBHelper;
import com.quarano.vega.utils.logging.Log;

import net.sqlcipher.database.SQLiteDatabase;

import org.jivesoftware.smack.util.PacketParserUtils;
import org.jivesoftware.smackx.caps.cache.EntityCapsPersistentCache;
import org.jivesoftware.smackx.disco.packet.DiscoverInfo;

public class EntityCapsPeristentCacheImpl implements EntityCapsPersistentCache
{
    public static final String TABLE_NAME = "caps_cache";
    public static final String ID_FIELD_NAME = "id";
    public static final String NODE_FIELD_NAME = "node";
    public static final String VALUE_FIELD_NAME = "value";

    /**
     * Columns fetched by both queries; lookup reads only the value column, found by name.
     */
    private static final String[] projection = new String[]{
        ID_FIELD_NAME,
        NODE_FIELD_NAME,
        VALUE_FIELD_NAME,
    };

    private DBHelper dbHelper;

    public EntityCapsPeristentCacheImpl(DBHelper dbHelper)
    {
        this.dbHelper = dbHelper;
    }

    @Override
    public void addDiscoverInfoByNodePersistent(String node, DiscoverInfo info)
    {
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put(NODE_FIELD_NAME, node);
        // Stored as full XML text because lookup rebuilds the object with parseStanza, which needs
        // the complete element.
        values.put(VALUE_FIELD_NAME, info.toXML(null).toString());

        // Need to check whether exists or not
        String[] selectionArgs = {node};
        Cursor c = db.query(TABLE_NAME, projection, "node = ?", selectionArgs, null, null, null);
        // Query then write acts as an upsert: if a row for this node exists it is updated in
        // place, otherwise a new row is inserted, so this method alone never adds a second row for
        // a node.
        if (c.moveToNext())
        {
            String whereClause = NODE_FIELD_NAME + " = ?";

            db.update(TABLE_NAME, values, whereClause, new String[]{node});
        }
        else
        {
            db.insert(TABLE_NAME, null, values);
        }
        c.close();
    }

    @Override
    public DiscoverInfo lookup(String nodeVer)
    {
        SQLiteDatabase db = dbHelper.getReadableDatabase();

        String[] selectionArgs = {nodeVer};
        Cursor c = db.query(TABLE_NAME, projection, NODE_FIELD_NAME + " = ?", selectionArgs, null, null, null);

        try
        {
            if (c.moveToNext())
            {
                String discoInfoString = c.getString(c.getColumnIndex(VALUE_FIELD_NAME));
                // The cast assumes the stored XML parses to a DiscoverInfo; a parse error or
                // ClassCastException ends in the catch below.
                DiscoverInfo result = (DiscoverInfo) PacketParserUtils.parseStanza(discoInfoString);
                return result;
            }
            else
            {
                return null;
            }
        }
        catch (Exception e)
        {
            Log.e(EntityCapsPeristentCacheImpl.class.getSimpleName(), e.getMessage(), e);
            // Any failure reads as a cache miss and returns null, the same as when no row exists.
            return null;
        }
        finally
        {
            c.close();
        }
    }

    @Override
    public void emptyCache()
    {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.delete(TABLE_NAME, "", new String[]{});
    }
}
