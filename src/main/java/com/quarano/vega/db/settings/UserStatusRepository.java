/*
 * Contract for stored status entries: list all, save or update, delete, and seed default entries
 * using a Context.
 */
package com.quarano.vega.db.settings;

import android.content.Context;

import com.quarano.vega.preferences.profile.status.PersistedStatusEntry;

import java.util.List;

public interface UserStatusRepository {

    List<PersistedStatusEntry> getAll();

    PersistedStatusEntry saveOrUpdate(PersistedStatusEntry item);

    void delete(PersistedStatusEntry item);

    void initDefaultValues(Context context);
}
