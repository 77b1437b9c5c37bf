package com.quarano.vega.chat.history;

import com.quarano.vega.utils.DateUtils;

import java.util.Calendar;
import java.util.Date;

/**
 * Date header item in the chat history list, placed before the first message of its run. Two
 * headers are equal when they fall on the same day, so a reloaded page, or a message's page made
 * before the list held it, finds its header already in the list.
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
        return o instanceof StartingDateData && DateUtils.isSameDay(date, ((StartingDateData) o).date);
    }

    @Override
    public int hashCode() {
        Calendar day = Calendar.getInstance();
        day.setTime(date);
        return day.get(Calendar.YEAR) * 400 + day.get(Calendar.DAY_OF_YEAR);
    }
}
