// Stand-in for ExoPlayer 2.8's com.google.android.exoplayer2.upstream.DefaultBandwidthMeter (that API is not served).
package com.google.android.exoplayer2.upstream;

/**
 * Measures the bandwidth of loads; the stand-in player loads nothing.
 */
public class DefaultBandwidthMeter {
}
