/*
 * Section header row in the chat list whose identity and view type come only from its entry type.
 */
package com.quarano.vega.db.model.chat;

import com.quarano.vega.db.model.ChattableEntryTypeEnum;

public class ChattableHeaderItem extends Chattable {
    public ChattableHeaderItem(ChattableEntryTypeEnum typeEnum) {
        super(typeEnum);
    }

    @Override
    public boolean isSame(Chattable another) {
        // Two headers are the same only when both are headers with equal entry types.
        if (another instanceof ChattableHeaderItem) {
            return getTypeEnum().equals(another.getTypeEnum());
        } else {
            return false;
        }
    }

    @Override
    public int getViewTypeId() {
        // Both group headers share view type 1; any other entry type falls through to -1.
        switch (getTypeEnum()) {
            case HEADER:
                return 0;
            case HEADER_GROUP_VEGA:
                return 1;
            case HEADER_GROUP_PHONE:
                return 1;
        }
        return -1;
    }

    @Override
    public int compareTo(Chattable c2) {
        // Headers report no ordering between items and never match a search key.
        return 0;
    }

    @Override
    public boolean containsKey(String key) {
        return false;
    }
}
