/*
 * Declares storage operations for phone contact entries: lookup by row id or by contact id, a full
 * listing, single and bulk save-or-update, and deletion of one entry or of all.
 */
package com.quarano.vega.db.roster;

import com.quarano.vega.db.model.PhoneContactEntry;

import java.util.Collection;
import java.util.List;

public interface PhoneContactsRepository {
    public PhoneContactEntry getById(long id);
    public PhoneContactEntry getByContactId(long contactId);
    public List<PhoneContactEntry> getAll();
    public PhoneContactEntry saveOrUpdate(PhoneContactEntry item);
    public Collection<PhoneContactEntry> saveOrUpdate(Collection<PhoneContactEntry> items);
    public void delete(PhoneContactEntry phoneContactEntry);
    public void deleteAll();
}
