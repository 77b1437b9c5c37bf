/*
 * Declares the storage operations for call history entries: loading a filtered portion up to a
 * cutoff date, saving or updating an entry, and deleting one.
 */
package com.quarano.vega.db.calls;

import com.quarano.vega.db.model.CallHistoryEntry;
import com.quarano.vega.fragment.calls.CallsFilter;

import java.util.Date;
import java.util.List;

public interface CallHistoryRepository {
    List<CallHistoryEntry> loadCallsPortion(CallsFilter filter, Date untilDate, int count);

    CallHistoryEntry saveOrUpdate(CallHistoryEntry callHistoryEntry);

    void delete(CallHistoryEntry callHistoryEntry);
}
