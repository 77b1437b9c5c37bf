/*
 * Location payload, tagged LOCATION, whose coordinates sit in a nested location object holding
 * longitude and latitude as strings. The flat getters and setters read and write that inner
 * object, which is created with each payload so they work on a fresh instance.
 */
package com.quarano.vega.messenger.payloads;

import java.io.Serializable;

/**
 * Represents the location information sent by peer.
 *
 */
public class LocationPayload extends MessagePayload {

    public LocationPayload() {
        this.setType(MessagePayloadTypeEnum.LOCATION);
    }

    private class Location implements Serializable {

        private String longitude;
        private String latitude;

    }

    private LocationPayload.Location location = new LocationPayload.Location();

    public String getLongitude() {
        return location.longitude;
    }

    public void setLongitude(String longitude) {
        location.longitude = longitude;
    }

    public String getLatitude() {
        return location.latitude;
    }

    public void setLatitude(String latitude) {
        location.latitude = latitude;
    }

}
