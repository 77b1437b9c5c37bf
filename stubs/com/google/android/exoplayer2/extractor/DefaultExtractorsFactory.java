// Stand-in for ExoPlayer 2.8's com.google.android.exoplayer2.extractor.DefaultExtractorsFactory (that API is not served).
package com.google.android.exoplayer2.extractor;

public class DefaultExtractorsFactory {
}
