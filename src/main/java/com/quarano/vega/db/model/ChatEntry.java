/*
 * Serializable record of one chat: name, jid, latest action time, preview, colours, unread
 * counters, mute and pin dates, message counts and encryption state. A chat is either DIRECT or
 * MUC, and that type decides the Smack message type used for it. Display names fall back from the
 * stored name to a name rendered from the jid by RosterRepositoryImpl. Equality and hash use only
 * id and jid.
 */
package com.quarano.vega.db.model;

import android.content.Context;

import com.quarano.vega.encryption.ChatEncryptionStateEnum;
import com.quarano.vega.roster.RosterRepositoryImpl;

import java.io.Serializable;
import java.util.Date;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.util.StringUtils;
import org.jxmpp.jid.EntityBareJid;
import org.jxmpp.jid.impl.JidCreate;
import org.jxmpp.stringprep.XmppStringprepException;

public class ChatEntry implements Serializable {

    private long id;
    private String name;
    private String jid;
    private Date latestAction;
    private String preview;
    private String background;
    private int unreadMessages = 0;
    private int unreadMissedCalls = 0;
    private int myMessagesColor = 0;
    private int otherMessagesColor = 0;
    private ChatTypeEnum type;
    private RosterAvatarEntry avatar;
    private int groupSize;
    private Date muteUntil;//if muted
    private Long updatedVersion;
    private Date pinnedOn;
    private Long sentMessagesCount;
    private Long recentlySentMessagesCount;
    private ChatEncryptionStateEnum chatEncryptionState;

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        ChatEntry entry = (ChatEntry) o;
        if (id != entry.id) {
            return false;
        }
        return jid != null ? jid.equals(entry.jid) : entry.jid == null;
    }

    @Override
    public int hashCode() {
        // Folds the 64-bit id into an int by XOR of its high and low halves, then mixes in the jid
        // hash with factor 31; a null jid adds 0. It uses the same two fields as equals, so equal
        // entries hash alike.
        int result = (int) (id ^ (id >>> 32));
        result = 31 * result + (jid != null ? jid.hashCode() : 0);
        return result;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getJid() {
        return jid;
    }

    public void setJid(String jid) {
        this.jid = jid;
    }

    public Date getLatestAction() {
        return latestAction;
    }

    public void setLatestAction(Date latestAction) {
        this.latestAction = latestAction;
    }

    public String getPreview() {
        return preview;
    }

    public void setPreview(String preview) {
        this.preview = preview;
    }

    public int getUnreadMessages() {
        return unreadMessages;
    }

    public void setUnreadMessages(int unreadMessages) {
        this.unreadMessages = unreadMessages;
    }

    public int getUnreadMissedCalls() {
        return unreadMissedCalls;
    }

    public void setUnreadMissedCalls(int unreadMissedCalls) {
        this.unreadMissedCalls = unreadMissedCalls;
    }

    /**
     * Adds both counters, e.g. 3 unread messages and 1 missed call give 4.
     */
    public int getUnreadMsgAndCalls() {
        return unreadMessages + unreadMissedCalls;
    }

    public String getBackground() {
        return background;
    }

    public void setBackground(String background) {
        this.background = background;
    }

    public int getMyMessagesColor() {
        return myMessagesColor;
    }

    public void setMyMessagesColor(int myMessagesColor) {
        this.myMessagesColor = myMessagesColor;
    }

    public int getOtherMessagesColor() {
        return otherMessagesColor;
    }

    public void setOtherMessagesColor(int otherMessagesColor) {
        this.otherMessagesColor = otherMessagesColor;
    }

    public ChatTypeEnum getType() {
        return type;
    }

    public void setType(ChatTypeEnum type) {
        this.type = type;
    }

    /**
     * Returns the stored name even when it is empty, since only null triggers the jid fallback.
     * The Context overload below also treats an empty name as missing.
     */
    @Deprecated
    public String getRenderName() {
        if (name != null) {
            return name;
        }
        return RosterRepositoryImpl.renderJidName(jid);
    }

    /**
     * Falls back to the jid-based name when name is null or empty, passing context to the
     * renderer.
     */
    public String getRenderName(Context context) {
        if (!StringUtils.isNullOrEmpty(name)) {
            return name;
        }
        return RosterRepositoryImpl.renderJidName(jid, context);
    }

    /**
     * Parses jid on each call; a String that fails stringprep is rethrown as an unchecked
     * RuntimeException.
     */
    public EntityBareJid getBareJid() {
        try {
            return JidCreate.entityBareFrom(jid);
        } catch (XmppStringprepException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Gives the same result as returning avatar directly: the stored value, or null when none was
     * set.
     */
    @Deprecated
    public RosterAvatarEntry getAvatar() {
        if (avatar != null) {
            return avatar;
        }
        return null;
    }


    /**
     * Maps MUC to groupchat and DIRECT to chat; any other value gives null, so callers must handle
     * a null message type.
     */
    public Message.Type getMessageType() {
        switch (type) {
            case MUC:
                return Message.Type.groupchat;
            case DIRECT:
                return Message.Type.chat;
            default:
                return null;
        }
    }

    @Deprecated
    public void setAvatar(RosterAvatarEntry avatar) {
        this.avatar = avatar;
    }

    /**
     * An entry with no latestAction counts as empty, whatever its other fields hold.
     */
    public boolean isEmpty() {
        return latestAction == null;
    }

    /**
     * A chat is muted only while muteUntil lies strictly after the current time. A null date, or a
     * date now past, both read as unmuted, so an expired mute needs no clearing.
     */
    public boolean isMuted() {
        if (muteUntil == null) {
            return false;
        }
        Date nowDate = new Date();
        return muteUntil.after(nowDate);
    }

    public Date getMuteUntil() {
        return muteUntil;
    }

    public void setMuteUntil(Date muteUntil) {
        this.muteUntil = muteUntil;
    }

    public int getGroupSize() {
        return groupSize;
    }

    public void setGroupSize(int groupSize) {
        this.groupSize = groupSize;
    }

    public Long getUpdatedVersion() {
        return updatedVersion;
    }

    public void setUpdatedVersion(Long updatedVersion) {
        this.updatedVersion = updatedVersion;
    }

    /**
     * Pinned state comes from pinnedOn alone, so setting it to null unpins the chat.
     */
    public boolean isPinned() {
        return pinnedOn != null;
    }

    public Date getPinnedOn() {
        return pinnedOn;
    }

    public void setPinnedOn(Date pinnedOn) {
        this.pinnedOn = pinnedOn;
    }

    public Long getSentMessagesCount() {
        return sentMessagesCount;
    }

    public void setSentMessagesCount(Long sentMessagesCount) {
        this.sentMessagesCount = sentMessagesCount;
    }

    public Long getRecentlySentMessagesCount() {
        return recentlySentMessagesCount;
    }

    public void setRecentlySentMessagesCount(Long recentlySentMessagesCount) {
        this.recentlySentMessagesCount = recentlySentMessagesCount;
    }

    public ChatEncryptionStateEnum getChatEncryptionState() {
        return chatEncryptionState;
    }

    public void setChatEncryptionState(ChatEncryptionStateEnum chatEncryptionState) {
        this.chatEncryptionState = chatEncryptionState;
    }

    /**
     * dbId is the number stored for each type; valueOf(int) maps it back.
     */
    public enum ChatTypeEnum {
        DIRECT(1),
        MUC(2);

        private int dbId;

        private ChatTypeEnum(int dbId) {
            this.dbId = dbId;
        }

        public int getDbId() {
            return dbId;
        }

        /**
         * Scans the constants in order. An unknown number such as 0 or 3 returns null rather than
         * throwing, unlike the inherited valueOf(String).
         */
        public static ChatTypeEnum valueOf(int value) {
            for (ChatTypeEnum cte : values()) {
                if (cte.dbId == value) {
                    return cte;
                }
            }
            return null;
        }
    }
}
