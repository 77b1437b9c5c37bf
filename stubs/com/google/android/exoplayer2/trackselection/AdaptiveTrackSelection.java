// Stand-in for ExoPlayer 2.8's com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection (that API is not served).
package com.google.android.exoplayer2.trackselection;

import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;

public class AdaptiveTrackSelection {

    public static final class Factory {

        public Factory(DefaultBandwidthMeter bandwidthMeter) {
        }
    }
}
