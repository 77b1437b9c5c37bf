/*
 * Declares storage of MessageExtendedStatus records: lookup by their own id, by message id or by
 * stanza id, plus save-or-update and delete.
 */
package com.quarano.vega.db.chats;

import com.quarano.vega.db.model.MessageExtendedStatus;

public interface MessageExtendedStatusRepository {

    MessageExtendedStatus getById(long id);

    MessageExtendedStatus getByMessageId(long id);

    MessageExtendedStatus getByStanzaId(String stanzaId);

    MessageExtendedStatus saveOrUpdate(MessageExtendedStatus entry);

    void delete(MessageExtendedStatus messageExtendedStatus);

}
