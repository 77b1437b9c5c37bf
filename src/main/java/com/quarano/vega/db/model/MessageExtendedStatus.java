/*
 * Tracks delivery and read progress for one message, identified by messageId and stanzaId. create
 * copies these identifiers from the message and the chat type from the chat. Only for MUC chats
 * does it fill totalJids from the group size and allocate the per-member maps. readMuc and sentMuc
 * record the first read or delivery per member with a millisecond timestamp and increment the
 * matching counter. isSentToAll and isReadByAll then compare those counters with totalJids.
 */
package com.quarano.vega.db.model;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class MessageExtendedStatus implements Serializable {
    private long id;
    private long messageId;
    private String stanzaId;
    private ChatEntry.ChatTypeEnum chatType;
    private Date deliveredOn;
    private Date readOn;
    /**
     * Stays 0 unless create sees a MUC chat or setTotalJids is called.
     */
    private int totalJids = 0;
    private int deliveredToCount = 0;
    private int readByCount = 0;
    /**
     * Maps a member key to the epoch milliseconds of its first delivery or read. Both maps stay
     * null unless create built them for a MUC chat or a setter supplied them, and readMuc and
     * sentMuc need them non-null.
     */
    private Map<String, Long> detailedDeliveries;
    private Map<String, Long> detailedReads;

    public static MessageExtendedStatus create(ChatEntry chatEntry, MessageEntry messageEntry) {
       MessageExtendedStatus messageExtendedStatus = new MessageExtendedStatus();
       messageExtendedStatus.setMessageId(messageEntry.getId());
       messageExtendedStatus.setStanzaId(messageEntry.getStanzaId());
       messageExtendedStatus.setChatType(chatEntry.getType());
       if (chatEntry.getType() == ChatEntry.ChatTypeEnum.MUC) {
           messageExtendedStatus.totalJids = chatEntry.getGroupSize();
           messageExtendedStatus.setDetailedDeliveries(new HashMap<String, Long>());
           messageExtendedStatus.setDetailedReads(new HashMap<String, Long>());
       }
       return messageExtendedStatus;
    }

    public boolean isSentToAll() {
        // Adds one to the count before comparing; for example, totalJids 5 and 4 deliveries gives
        // 5 >= 5, which is true. With the default totalJids of 0 this is always true, and
        // isReadByAll follows the same rule.
        return this.deliveredToCount + 1 >= totalJids;
    }

    public boolean isReadByAll() {
        return this.readByCount + 1 >= totalJids;
    }

    public boolean readMuc(String muc) {
        // A member's first read stores the time, counts the read, also records a delivery, and
        // returns true. A repeated read only tries the delivery, so it returns true only if that
        // member had no delivery recorded yet.
        if (!detailedReads.containsKey(muc)) {
            detailedReads.put(muc, new Date().getTime());
            readByCount++;
            sentMuc(muc);
            return true;
        }
        return sentMuc(muc);
    }

    public boolean sentMuc(String muc) {
        // Each member is counted once; a second delivery leaves both count and time unchanged and
        // returns false.
        if(!detailedDeliveries.containsKey(muc)) {
            detailedDeliveries.put(muc, new Date().getTime());
            deliveredToCount++;
            return true;
        }
        return false;
    }

    @Override
    public String toString() {
        // Prints only the map sizes, or null when a map was never created.
        return "MessageExtendedStatus{" +
                "id=" + id +
                ", messageId=" + messageId +
                ", stanzaId='" + stanzaId + '\'' +
                ", chatType=" + chatType +
                ", deliveredOn=" + deliveredOn +
                ", readOn=" + readOn +
                ", totalJids=" + totalJids +
                ", deliveredToCount=" + deliveredToCount +
                ", readByCount=" + readByCount +
                ", detailedDeliveries=" + (detailedDeliveries != null ? detailedDeliveries.size() : null) +
                ", detailedReads=" + (detailedReads != null ? detailedReads.size() : null) +
                '}';
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getMessageId() {
        return messageId;
    }

    public void setMessageId(long messageId) {
        this.messageId = messageId;
    }

    public String getStanzaId() {
        return stanzaId;
    }

    public void setStanzaId(String stanzaId) {
        this.stanzaId = stanzaId;
    }

    public ChatEntry.ChatTypeEnum getChatType() {
        return chatType;
    }

    public void setChatType(ChatEntry.ChatTypeEnum chatType) {
        this.chatType = chatType;
    }

    public Date getDeliveredOn() {
        return deliveredOn;
    }

    public void setDeliveredOn(Date deliveredOn) {
        this.deliveredOn = deliveredOn;
    }

    public Date getReadOn() {
        return readOn;
    }

    public void setReadOn(Date readOn) {
        this.readOn = readOn;
    }

    public int getTotalJids() {
        return totalJids;
    }

    public void setTotalJids(int totalJids) {
        this.totalJids = totalJids;
    }

    public int getDeliveredToCount() {
        return deliveredToCount;
    }

    public void setDeliveredToCount(int deliveredToCount) {
        this.deliveredToCount = deliveredToCount;
    }

    public int getReadByCount() {
        return readByCount;
    }

    public void setReadByCount(int readByCount) {
        this.readByCount = readByCount;
    }

    public Map<String, Long> getDetailedDeliveries() {
        return detailedDeliveries;
    }

    public void setDetailedDeliveries(Map<String, Long> detailedDeliveries) {
        this.detailedDeliveries = detailedDeliveries;
    }

    public Map<String, Long> getDetailedReads() {
        return detailedReads;
    }

    public void setDetailedReads(Map<String, Long> detailedReads) {
        this.detailedReads = detailedReads;
    }
}
