/*
 * Declares lookup of an avatar entry by jid, plus listing, saving and deleting avatar entries.
 */
package com.quarano.vega.db.roster;

import com.quarano.vega.db.model.RosterAvatarEntry;

import java.util.List;

public interface RosterAvatarRepository {
    public RosterAvatarEntry getByJid(String jid);
    public List<RosterAvatarEntry> getAll();
    public RosterAvatarEntry saveOrUpdate(RosterAvatarEntry rosterAvatarEntry);
    public void delete(RosterAvatarEntry rosterAvatarEntry);
}
