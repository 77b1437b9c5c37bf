/*
 * Mutable record for one call participant: jid, media stream and stream id, call state, roster
 * entry and avatar, local video track, per-content session info, and invite and hold flags.
 * Equality and hash use only jid, so holders with the same jid but different state are equal,
 * which is how the adapters' lists locate a participant. toString prints only the user flag, jid,
 * state and stream id.
 */
package com.quarano.vega.groupcalls;

import com.quarano.vega.calls.CallStateEnum;
import com.quarano.vega.db.model.PersistedRosterEntry;
import com.quarano.vega.db.model.RosterAvatarEntry;

import java.math.BigInteger;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import net.java.dalvinix.communicator.impl.protocol.jabber.extensions.jingle.SessionContentInfoType;

import org.jxmpp.jid.EntityJid;
import org.webrtc.MediaStream;
import org.webrtc.VideoTrack;

public class VideoRoomParticipantHolder {
    public boolean currentUser = false;

    public EntityJid jid;
    public MediaStream mediaStream;
    public BigInteger streamId;
    public CallStateEnum callState;
    public PersistedRosterEntry rosterEntry;
    public RosterAvatarEntry rosterAvatarEntry;
    public VideoTrack localVideoTrack;

    /**
     * Keyed by content name; the in-call adapter reads the "audio" entry to decide whether to show
     * the mic-off icon.
     */
    public Map<String, SessionContentInfoType> sessionInfo = new HashMap<>();

    public boolean invitedByCurrentUser = false;

    public boolean onHold = false;

    @Override
    public String toString() {
        return "VideoRoomParticipantHolder{" +
                "currentUser=" + currentUser +
                ", jid=" + jid +
                ", callState=" + callState +
                ", streamId=" + streamId +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        VideoRoomParticipantHolder holder = (VideoRoomParticipantHolder) o;
        // Compares the full jid, resource included, whereas GroupCallStateModel keys by bare jid;
        // Objects.equals also treats two null jids as equal.
        return Objects.equals(jid, holder.jid);
    }

    @Override
    public int hashCode() {
        return Objects.hash(jid);
    }
}
