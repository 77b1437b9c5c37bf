/*
 * Call record payload, tagged CALL when constructed, whose Gson mapping reads had_video and
 * is_incoming into nullable Booleans and time into a primitive long.
 */
package com.quarano.vega.messenger.payloads;

import com.google.gson.annotations.SerializedName;

public class CallPayload extends MessagePayload {

    @SerializedName("had_video")
    private Boolean hadVideo;
    @SerializedName("is_incoming")
    private Boolean isIncoming;
    /**
     * Primitive, so a JSON body without time reads back as 0 rather than null.
     */
    private long time;

    public CallPayload() {
        this.setType(MessagePayloadTypeEnum.CALL);
    }

    public Boolean getHadVideo() {
        return hadVideo;
    }

    public void setHadVideo(Boolean hadVideo) {
        this.hadVideo = hadVideo;
    }

    public Boolean getIncoming() {
        return isIncoming;
    }

    public void setIncoming(Boolean incoming) {
        isIncoming = incoming;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

}
