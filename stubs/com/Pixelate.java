// Stand-in for the Pixelate library (com.Pixelate, no Maven Central artifact): turns a bitmap into
// blocks of one colour. The density is the number of blocks across the width, so a higher density
// shows more of the picture.
package com;

import android.graphics.Bitmap;

public class Pixelate {

    private final Bitmap bitmap;
    private int density = 10;
    private OnPixelateListener listener;

    public Pixelate(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public Pixelate setDensity(int density) {
        this.density = density;
        return this;
    }

    public Pixelate setListener(OnPixelateListener listener) {
        this.listener = listener;
        return this;
    }

    /**
     * Pixelates on the calling thread and hands the result to the listener.
     */
    public void make() {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int blocksAcross = Math.max(1, Math.min(density, width));
        int blocksDown = Math.max(1, Math.round((float) height * blocksAcross / width));
        // Shrinking leaves one colour per block; growing back without filtering keeps the blocks sharp.
        Bitmap small = Bitmap.createScaledBitmap(bitmap, blocksAcross, blocksDown, true);
        Bitmap pixelated = Bitmap.createScaledBitmap(small, width, height, false);
        if (listener != null) {
            listener.onPixelated(pixelated, density);
        }
    }
}
