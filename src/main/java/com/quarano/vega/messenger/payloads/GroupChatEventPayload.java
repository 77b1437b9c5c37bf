/*
 * Group chat event payload, tagged GROUP_CHAT_EVENT, that keeps the event type as a raw Integer
 * under event_type and converts it to GroupEventType only on access. Keeping the number lets
 * values with no matching constant survive deserialization. getEventType then yields null for
 * them, as it does when the field is absent.
 */
package com.quarano.vega.messenger.payloads;

import com.google.gson.annotations.SerializedName;

/**
 * Represents a change into an group chat. Like a new member added, group chat renamed, avatar changed, etc.
 *
 */
public class GroupChatEventPayload extends MessagePayload {

    @SerializedName("event_jid")
    private String jid;
    @SerializedName("event_type")
    private Integer eventType;
    @SerializedName("event_message")
    private String message;

    public GroupChatEventPayload() {
        this.setType(MessagePayloadTypeEnum.GROUP_CHAT_EVENT);
    }

    public GroupChatEventPayload(String jid, Integer eventType, String message) {
        this.setType(MessagePayloadTypeEnum.GROUP_CHAT_EVENT);
        this.jid = jid;
        this.eventType = eventType;
        this.message = message;
    }

    @Override
    public String toString() {
        return "GroupChatEventPayload{" +
                "jid='" + jid + '\'' +
                ", eventType='" + eventType + '\'' +
                ", message='" + message + '\'' +
                '}';
    }

    public String getJid() {
        return jid;
    }

    public void setJid(String jid) {
        this.jid = jid;
    }

    public Integer getEventTypeValue() {
        return eventType;
    }

    public void setEventTypeValue(Integer eventType) {
        this.eventType = eventType;
    }

    /**
     * Maps the stored id through valueOfId: 5 gives SubjectChanged, while 9 or a null field give
     * null.
     */
    public GroupEventType getEventType() {
        return eventType == null ? null : GroupEventType.valueOfId(eventType);
    }

    /**
     * A null type clears the stored id instead of failing on getId.
     */
    public void setEventType(GroupEventType eventType) {
        if (eventType == null) {
            this.eventType = null;
        } else {
            this.eventType = eventType.getId();
        }
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    /**
     * Ids are the wire values of event_type, 0 to 7 in declaration order.
     */
    public enum GroupEventType {
        None(0),
        CreateGroup(1),
        MemberAdded(2),
        MemberRemoved(3),
        MemberLeft(4),
        SubjectChanged(5),
        AvatarChanged(6),
        AvatarRemoved(7);

        private int id;

        GroupEventType(int id) {
            this.id = id;
        }

        public int getId() {
            return id;
        }

        /**
         * Linear scan over the eight constants; returns null instead of throwing when no id
         * matches.
         */
        public static GroupEventType valueOfId(int id) {
            for (GroupEventType type : GroupEventType.values()) {
                if (type.id == id) {
                    return type;
                }
            }
            return null;
        }
    }
}
