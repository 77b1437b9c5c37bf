/*
 * Declares the message storage operations: lookup by id or stanza id, id- and time-based paging,
 * call-log paging, status and action-required queries, status updates, unread counts and deletes.
 * MessageDBRepositoryImpl implements it over the "message" table.
 */
package com.quarano.vega.db.chats;

import com.quarano.vega.db.HistoryDirectionEnum;
import com.quarano.vega.db.model.ChatEntry;
import com.quarano.vega.db.model.MessageDeliveryStatusEnum;
import com.quarano.vega.db.model.MessageEntry;
import com.quarano.vega.fragment.calls.CallsFilter;
import com.quarano.vega.messenger.payloads.MessagePayloadTypeEnum;

import java.util.Date;
import java.util.List;

import rx.Observable;
import rx.functions.Action1;

public interface MessageDbRepository {

    MessageEntry getById(long id);

    /**
     * Id-based paging: rows with id above offsetId, oldest first.
     */
    List<MessageEntry> loadPortion(long chatId, Long offsetId, int limit);

    List<MessageEntry> loadPortion(long chatId, Date from, HistoryDirectionEnum direction, int limit);

    List<MessageEntry> loadPortion(long chatId, Date from, HistoryDirectionEnum direction, int limit, MessagePayloadTypeEnum msgType);

    List<MessageEntry> loadCallsPortion(CallsFilter filter, Date from, int limit);

    MessageEntry saveOrUpdate(MessageEntry entry);

    /**
     * Lazy stream of messages with the status; a null chatId means all chats.
     */
    Observable<MessageEntry> observeMessagesByStatus(final MessageDeliveryStatusEnum status, final Long chatId);

    List<MessageEntry> getMessagesByStatus(final MessageDeliveryStatusEnum status, final Long chatId);

    Observable<MessageEntry> observeMessagesByActionRequired(final Long chatId);

    MessageEntry getByStanzaId(String stanzaId);

    MessageEntry getByStanzaIdRecently(String stanzaId);

    void delete(MessageEntry entry);

    void deleteByChatId(long chatId);

    void consumeAllChatHistory(ChatEntry chatEntry, Action1<MessageEntry> consumer);

    /**
     * Returns whether the new status was written.
     */
    boolean updateMessageStatus(long messageId,  MessageDeliveryStatusEnum status);

    Integer countUnreadMessages(ChatEntry chatEntry);

    Integer countUnreadMissedCalls(ChatEntry chatEntry);

    List<MessageEntry> getLastUnreadMessages(ChatEntry chatEntry, int limit);

    List<MessageEntry> getLastUnreadMissedCalls(ChatEntry chatEntry, int limit);

}
