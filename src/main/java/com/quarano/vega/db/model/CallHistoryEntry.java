/*
 * Serializable record of one call: its jid, type, duration, flags for video, answered and
 * incoming, its timestamp and its session id. The participants are kept in one String joined by
 * ';'. getParticipantsList splits that String back into a list, while addParticipant and
 * setParticipants(List) build it up. Equality and hash use only id and timestamp, so entries that
 * differ in other fields still compare equal.
 */
package com.quarano.vega.db.model;

import com.quarano.vega.calls.CallTypeEnum;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;

public class CallHistoryEntry implements Serializable {

    private long id;
    private String jid;
    private String participants;
    private CallTypeEnum type;
    private long duration;
    private Boolean video;
    private Boolean answered;
    private Boolean incoming;
    private Date timestamp;
    private String sessionId;

    /**
     * Compares id and timestamp only; Objects.equals lets both timestamps be null.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        CallHistoryEntry entry = (CallHistoryEntry) o;
        return id == entry.id && Objects.equals(timestamp, entry.timestamp);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, timestamp);
    }

    /**
     * timestamp and sessionId are left out of this text.
     */
    @Override
    public String toString() {
        return "CallHistoryEntry{" +
                "id=" + id +
                ", jid='" + jid + '\'' +
                ", participants='" + participants + '\'' +
                ", type='" + type + '\'' +
                ", duration=" + duration +
                ", video=" + video +
                ", answered=" + answered +
                ", incoming=" + incoming +
                '}';
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getJid() {
        return jid;
    }

    public void setJid(String jid) {
        this.jid = jid;
    }

    public String getParticipants() {
        return participants;
    }

    /**
     * Splits on ';' and drops empty pieces, so "a;;b;" gives [a, b]; a null participants String
     * gives an empty list. A fresh list is built on each call, so changing it does not change this
     * entry.
     */
    public ArrayList<String> getParticipantsList() {
        if (participants == null) {
            return new ArrayList<>();
        }
        String[] strings = participants.split(";");
        ArrayList<String> result = new ArrayList<>();
        for (String s : strings) {
            if (s == null || s.isEmpty()) {
                continue;
            }
            result.add(s);
        }
        return result;
    }

    public void setParticipants(String participants) {
        this.participants = participants;
    }

    /**
     * Ignores null. When participants is null or empty, the jid becomes the whole String.
     * Otherwise it is appended after ';' unless the String already contains userJid anywhere, so
     * adding "a" to "a" leaves "a" and adding "b" gives "a;b".
     */
    public void addParticipant(String userJid) {
        if (userJid == null) {
            return;
        }
        if (participants == null || participants.isEmpty()) {
            participants = userJid;
            return;
        }
        if (participants.contains(userJid)) {
            return;
        }
        participants = participants + ";" + userJid;
    }

    /**
     * Replaces the stored String. It is reset to "" first, so a null list leaves an empty String
     * rather than null. Items are joined with ';' with no leading separator, e.g. [a, b] gives
     * "a;b".
     */
    public void setParticipants(List<String> libraryParticipants) {
        participants = "";
        if (libraryParticipants == null) {
            return;
        }
        for (String userJid : libraryParticipants) {
            if (!participants.isEmpty()) {
                participants = participants + ";" + userJid;
            } else {
                participants = participants + userJid;
            }
        }
    }

    public CallTypeEnum getType() {
        return type;
    }

    public void setType(CallTypeEnum type) {
        this.type = type;
    }

    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public Boolean getVideo() {
        return video;
    }

    public void setVideo(Boolean video) {
        this.video = video;
    }

    public Boolean getAnswered() {
        return answered;
    }

    public void setAnswered(Boolean answered) {
        this.answered = answered;
    }

    public Boolean getIncoming() {
        return incoming;
    }

    public void setIncoming(Boolean incoming) {
        this.incoming = incoming;
    }

    public Date getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(Date timestamp) {
        this.timestamp = timestamp;
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }
}
