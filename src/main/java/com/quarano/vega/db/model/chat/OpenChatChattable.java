/*
 * Chat list row for an open chat, wrapping a chat entry plus an optional presence. Search,
 * ordering and identity all read the chat entry's display name, jid and latest action.
 */
package com.quarano.vega.db.model.chat;

import com.quarano.vega.db.model.ChatEntry;
import com.quarano.vega.db.model.ChattableEntryTypeEnum;

import java.util.Date;

import org.jivesoftware.smack.packet.Presence;

public class OpenChatChattable extends Chattable {
    private ChatEntry chatEntry;
    private Presence presence;

    public OpenChatChattable(ChatEntry chatEntry) {
        super(ChattableEntryTypeEnum.VEGA_CHAT);
        this.chatEntry = chatEntry;
    }

    @Override
    public boolean containsKey(String key) {
        String nickname = chatEntry.getRenderName();
        // The display name matches case-insensitively; the jid part before the first '@' matches
        // case-sensitively, so key "ali" finds jid "alice@host" but "Ali" does not.
        if (nickname != null && nickname.toLowerCase().contains(key.toLowerCase())) {
            return true;
        }
        if (chatEntry.getJid().split("@")[0].contains(key)) {
            return true;
        }
        return false;
    }

    @Override
    public int compareTo(Chattable c2) {
        Date date1 = chatEntry.getLatestAction();
        // Assumes c2 is also an open chat; any other subclass throws ClassCastException.
        Date date2 = ((OpenChatChattable) c2).getChatEntry().getLatestAction();
        // Newest latest action first, by comparing date2 to date1; chats with no latest action
        // sort after all dated ones.
        if (date1 == null && date2 == null) {
            return 0;
        } else if (date1 == null) {
            return 1;
        } else if (date2 == null) {
            return -1;
        } else {
            return date2.compareTo(date1);
        }
    }

    @Override
    public boolean isSame(Chattable another) {
        // Matches another open chat by equal jid, or a phone contact whose jid list holds this
        // chat's jid.
        if (another instanceof OpenChatChattable) {
            return ((OpenChatChattable) another).getChatEntry().getJid().equals(chatEntry.getJid());
        } else if (another instanceof PhoneContactChattable) {
            return ((PhoneContactChattable) another).getJids().contains(chatEntry.getJid());
        } else {
            return false;
        }
    }

    public ChatEntry getChatEntry() {
        return chatEntry;
    }

    public void setChatEntry(ChatEntry chatEntry) {
        this.chatEntry = chatEntry;
    }

    public Presence getPresence() {
        return presence;
    }

    public void setPresence(Presence presence) {
        this.presence = presence;
    }

    @Override
    public int getViewTypeId() {
        return 4;
    }
}
