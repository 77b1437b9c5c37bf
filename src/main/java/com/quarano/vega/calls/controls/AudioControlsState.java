/*
 * Public, mutable flags for bluetooth availability, bluetooth and speaker; the empty constructor
 * leaves all three false.
 */
package com.quarano.vega.calls.controls;

public class AudioControlsState
{
    public boolean bluetoothAvailable;
    public boolean speakerOn;
    public boolean bluetoothOn;

    public AudioControlsState() {
    }

    /**
     * Parameter order is bluetooth available, bluetooth on, speaker on, which differs from the
     * field order.
     */
    public AudioControlsState(boolean bluetoothAvailable, boolean bluetoothOn, boolean speakerOn) {
        this.bluetoothAvailable = bluetoothAvailable;
        this.speakerOn = speakerOn;
        this.bluetoothOn = bluetoothOn;
    }
}
