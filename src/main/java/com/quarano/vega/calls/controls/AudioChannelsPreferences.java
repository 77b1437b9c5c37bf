/*
 * Plain holder of four public, mutable audio-route flags, set by the constructor in the order
 * bluetooth available, bluetooth on, earpiece on, speaker on.
 */
package com.quarano.vega.calls.controls;

public class AudioChannelsPreferences
{
    public boolean bluetoothAvailable;
    public boolean bluetoothOn;
    public boolean earpeiceOn;
    public boolean speakerOn;

    public AudioChannelsPreferences(boolean bluetoothAvailable, boolean bluetoothOn, boolean earpeiceOn, boolean speakerOn) {
        this.bluetoothAvailable = bluetoothAvailable;
        this.bluetoothOn = bluetoothOn;
        this.earpeiceOn = earpeiceOn;
        this.speakerOn = speakerOn;
    }
}
