package com.quarano.vega.chat.history;

import java.util.Date;
import java.util.Objects;

/**
 * Date header item in the chat history list, placed before the first message of its run. Two
 * headers are equal when their dates are, so a reloaded page finds its headers already in the list.
 */
public class StartingDateData {
    private final Date date;

    public StartingDateData(Date date) {
        this.date = date;
    }

    public Date getDate() {
        return date;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof StartingDateData && Objects.equals(date, ((StartingDateData) o).date);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(date);
    }
}
