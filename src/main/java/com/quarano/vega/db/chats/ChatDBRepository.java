package com.quarano.vega.db.chats;

import com.quarano.vega.db.model.ChatEntry;

import java.util.List;

/**
 * Interface for accessing chat data.
 */
public interface ChatDBRepository {
    /**
     * Returns null when no chat has this id.
     */
    ChatEntry getById(long id);

    List<ChatEntry> getChatsByType(ChatEntry.ChatTypeEnum type);

    List<ChatEntry> getAll();

    /**
     * Matches chats whose own name or whose roster contact name contains key.
     */
    List<ChatEntry> findByKey(String key);

    /**
     * Find the chat whose participant is {@code participantUsername}.
     * @param participantUsername chats participant to search for.
     * @return conversation, or null if there is none
     */
    ChatEntry getForUser(String participantUsername);

    /**
     * Update chat if exists, insert otherwise.
     * @param chatEntry entry to store
     * @return the same entry with updated ID, if applicable
     */
    ChatEntry saveOrUpdate(ChatEntry chatEntry);

    void delete(ChatEntry chatEntry);
}
