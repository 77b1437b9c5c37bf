package com.quarano.vega.messenger.payloads;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

/**
 * Sent to the callee when a call was not answered. callType is null for a direct call; a group
 * call carries its type (a CallTypeEnum value) and its participants.
 */
public class MissedCallPayload extends MessagePayload {

    /**
     * One member of a missed group call.
     */
    public static class CallParticipant implements Serializable {
        private String jid;

        public String getJid() {
            return jid;
        }
    }

    @SerializedName("had_video")
    private Boolean hadVideo;
    @SerializedName("call_type")
    private String callType;
    @SerializedName("participants")
    private List<CallParticipant> participants;

    public MissedCallPayload() {
        setType(MessagePayloadTypeEnum.MISSED_CALL);
    }

    public Boolean getHadVideo() {
        return hadVideo;
    }

    public void setHadVideo(Boolean hadVideo) {
        this.hadVideo = hadVideo;
    }

    public String getCallType() {
        return callType;
    }

    public List<CallParticipant> getParticipants() {
        return participants;
    }
}
