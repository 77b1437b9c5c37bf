/*
 * Holds a latitude, longitude and radius that Gson maps from the JSON keys lat, long and radius.
 * The boxed Double fields stay null when a key is absent, and the class is Serializable so it can
 * go through Java serialization as a plain value.
 */
package com.quarano.vega.messenger.payloads;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class GpsLocation implements Serializable {

    @SerializedName("lat")
    protected Double gpsLockLatitude;
    @SerializedName("long")
    protected Double gpsLockLongitude;
    @SerializedName("radius")
    protected Double gpsLockRadius;

    public Double getGpsLockLatitude() {
        return gpsLockLatitude;
    }

    public void setGpsLockLatitude(Double gpsLockLatitude) {
        this.gpsLockLatitude = gpsLockLatitude;
    }

    public Double getGpsLockLongitude() {
        return gpsLockLongitude;
    }

    public void setGpsLockLongitude(Double gpsLockLongitude) {
        this.gpsLockLongitude = gpsLockLongitude;
    }

    public Double getGpsLockRadius() {
        return gpsLockRadius;
    }

    public void setGpsLockRadius(Double gpsLockRadius) {
        this.gpsLockRadius = gpsLockRadius;
    }
}
