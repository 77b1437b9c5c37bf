// Stand-in for ScalingUtilities of a Sony Ericsson sample (no Maven artifact): decodes image files
// already reduced toward a target size and scales bitmaps to it, fitting or cropping.
package com.sonyericsson.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

public class ScalingUtilities {

    /**
     * FIT: the whole image fits into the target size, keeping its aspect ratio.
     * CROP: the image fills the target size exactly; what sticks out is cut off evenly.
     */
    public enum ScalingLogic {
        FIT, CROP
    }

    private ScalingUtilities() {
    }

    /**
     * Decodes the file with the largest sample size that still leaves it at least as large as
     * createScaledBitmap needs for the target size.
     */
    public static Bitmap decodeFile(String path, int dstWidth, int dstHeight, ScalingLogic scalingLogic) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);

        boolean wider = (float) options.outWidth / options.outHeight > (float) dstWidth / dstHeight;
        // FIT is bound by the side that overflows most, CROP by the other one.
        int sampleSize = wider == (scalingLogic == ScalingLogic.FIT)
                ? options.outWidth / dstWidth
                : options.outHeight / dstHeight;

        options = new BitmapFactory.Options();
        options.inSampleSize = Math.max(1, sampleSize);
        return BitmapFactory.decodeFile(path, options);
    }

    public static Bitmap createScaledBitmap(Bitmap source, int dstWidth, int dstHeight, ScalingLogic scalingLogic) {
        int srcWidth = source.getWidth();
        int srcHeight = source.getHeight();
        Rect srcRect = new Rect(0, 0, srcWidth, srcHeight);
        int outWidth = dstWidth;
        int outHeight = dstHeight;
        boolean wider = (float) srcWidth / srcHeight > (float) dstWidth / dstHeight;

        if (scalingLogic == ScalingLogic.FIT) {
            if (wider) {
                outHeight = Math.max(1, Math.round((float) dstWidth * srcHeight / srcWidth));
            } else {
                outWidth = Math.max(1, Math.round((float) dstHeight * srcWidth / srcHeight));
            }
        } else if (wider) {
            int cropWidth = Math.round((float) srcHeight * dstWidth / dstHeight);
            int left = (srcWidth - cropWidth) / 2;
            srcRect.set(left, 0, left + cropWidth, srcHeight);
        } else {
            int cropHeight = Math.round((float) srcWidth * dstHeight / dstWidth);
            int top = (srcHeight - cropHeight) / 2;
            srcRect.set(0, top, srcWidth, top + cropHeight);
        }

        Bitmap scaled = Bitmap.createBitmap(outWidth, outHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(scaled);
        canvas.drawBitmap(source, srcRect, new Rect(0, 0, outWidth, outHeight), new Paint(Paint.FILTER_BITMAP_FLAG));
        return scaled;
    }
}
