// Stand-in for the Pixelate library (com.Pixelate, no Maven Central artifact): receives the
// pixelated bitmap.
package com;

import android.graphics.Bitmap;

public interface OnPixelateListener {

    void onPixelated(Bitmap bitmap, int pixelDensity);
}
