/*
 * Contract for records linking a jid to contact and raw contact ids, found by jid, by either id or
 * by their own id, with single and bulk saves and deletes.
 */
package com.quarano.vega.db.roster;

import com.quarano.vega.db.model.Jid2PhoneSyncDetails;

import java.util.Collection;
import java.util.List;

public interface Jid2PhoneSyncDetailsRepository {
    List<Jid2PhoneSyncDetails> getAll();

    List<Jid2PhoneSyncDetails> getByJid(String jid);

    /**
     * Finds at most one record for the exact jid, contact and raw contact combination, unlike the
     * single-jid lookup, which returns a list.
     */
    Jid2PhoneSyncDetails getByJid(String jid, Long contactId, Long rawContactId);

    List<Jid2PhoneSyncDetails> getByRawContactId(Long rawContactId);

    List<Jid2PhoneSyncDetails> getByContactId(Long contactId);

    Jid2PhoneSyncDetails getById(long id);

    Collection<Jid2PhoneSyncDetails> saveOrUpdate(Collection<Jid2PhoneSyncDetails> jid2PhoneSyncDetails);

    Jid2PhoneSyncDetails saveOrUpdate(Jid2PhoneSyncDetails jid2PhoneSyncDetails);

    void delete(Jid2PhoneSyncDetails jid2PhoneSyncDetails);

    void deleteAll();
}
