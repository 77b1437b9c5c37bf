/*
 * Deprecated tags for kinds of chat-list entry, each with a fixed priority number exposed by
 * getPriority.
 */
package com.quarano.vega.db.model;

@Deprecated
public enum ChattableEntryTypeEnum {

    HEADER(210),
    HEADER_GROUP_VEGA(200),
    VEGA_CONTACT(150),
    VEGA_CHAT(170),
    HEADER_GROUP_PHONE(100),
    PHONE_CONTACT(50);

    private int priority;

    ChattableEntryTypeEnum(int priority) {
        this.priority = priority;
    }

    public int getPriority() {
        return priority;
    }
}
