/*
 * Plain data holder for a call push message; toString prints every field, and the nullable Long
 * timestamp shows as "null" when unset.
 */
package com.quarano.vega.groupcalls;

public class CallPushPayload {
    public String sessionId;
    public String caller;
    public String name;
    public boolean video;
    public String type;
    public String reason;
    public Long timestamp;

    @Override
    public String toString() {
        return "CallPushPayload{" +
                "sessionId='" + sessionId + '\'' +
                ", caller='" + caller + '\'' +
                ", name='" + name + '\'' +
                ", video=" + video +
                ", type='" + type + '\'' +
                ", reason='" + reason + '\'' +
                ", timestamp=" + timestamp +
                '}';
    }
}
