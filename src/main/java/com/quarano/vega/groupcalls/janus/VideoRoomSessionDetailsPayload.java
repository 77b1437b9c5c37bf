/*
 * Plain data holder for a video room; toString prints the id, name and video flag but leaves out
 * the pin and the admin secret.
 */
package com.quarano.vega.groupcalls.janus;

public class VideoRoomSessionDetailsPayload {
    public long roomId;
    public String name;
    public String roomPin;
    public String roomAdminSecret;
    public boolean video;
    @Override
    public String toString() {
        return "VideoRoomSessionDetailsPayload{" +
                "roomId=" + roomId +
                ", name='" + name + '\'' +
                ", video=" + video +
                '}';
    }
}
