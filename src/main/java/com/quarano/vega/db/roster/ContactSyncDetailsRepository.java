/*
 * Contract for storing and finding contact sync records by their own id or raw contact id, saving
 * singly or in bulk, and deleting one or all.
 */
package com.quarano.vega.db.roster;

import com.quarano.vega.db.DBHelper;
import com.quarano.vega.db.model.RawContactSyncDetails;

import java.util.List;

public interface ContactSyncDetailsRepository {
    RawContactSyncDetails getById(long id);

    RawContactSyncDetails getByRawContactId(long rawContactId);

    List<RawContactSyncDetails> getAll();

    /**
     * The list variant returns the records it was given.
     */
    List<RawContactSyncDetails> saveOrUpdate(List<RawContactSyncDetails> rawContactSyncDetailsList);

    RawContactSyncDetails saveOrUpdate(RawContactSyncDetails rawContactSyncDetails);

    void delete(RawContactSyncDetails rawContactSyncDetails);

    DBHelper getDbHelper();

    void deleteAll();
}
