package com.quarano.vega.db;

/**
 * Constants defining the possible direction for a chat history query
 */
public enum HistoryDirectionEnum {
    /**
     * Reordering these constants changes their ordinal() values.
     */
    UP, DOWN, AROUND
}
