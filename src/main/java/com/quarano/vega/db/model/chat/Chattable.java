/*
 * Base for the rows of a chat list: each holds an entry type that supplies its default priority,
 * and subclasses define ordering, search matching, view type and identity.
 */
package com.quarano.vega.db.model.chat;

import com.quarano.vega.db.model.ChattableEntryTypeEnum;

import java.io.Serializable;

public abstract class Chattable implements Serializable {
    private ChattableEntryTypeEnum typeEnum;

    public Chattable() {
    }

    public Chattable(ChattableEntryTypeEnum typeEnum) {
        this.typeEnum = typeEnum;
    }

    public ChattableEntryTypeEnum getTypeEnum() {
        return typeEnum;
    }

    /**
     * Uses the type given to the constructor, so an instance made with the no-argument constructor
     * and never given a type throws NullPointerException here.
     */
    public int getPriority() {
        return typeEnum.getPriority();
    }

    public abstract int compareTo(Chattable c2);

    public abstract boolean containsKey(String key);

    public abstract int getViewTypeId();

    /**
     * Can be a copy
     */
    public abstract boolean isSame(Chattable another);
}
