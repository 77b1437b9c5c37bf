/*
 * Renders content as a QR code bitmap. Objects are first serialized to JSON with the shared Gson
 * instance, and strings are used as given. encodeAsBitmap has ZXing build a bit matrix, then
 * copies it into an ARGB_8888 Bitmap, painting set modules in the foreground color and the rest in
 * the background color.
 */
package com.quarano.vega.utils;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.quarano.vega.utils.json.JsonUtils;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

import java.util.Hashtable;

public class QRCodeEncoder {

    /**
     * Set modules are always black here; the caller only picks the background.
     */
    public static Bitmap createQrBitmapForObject(Object obj, int DEFAULT_WIDTH, int DEFAULT_HEIGHT, int bgColor) throws WriterException {
        return encodeAsBitmap(JsonUtils.gson.toJson(obj), BarcodeFormat.QR_CODE, DEFAULT_WIDTH, DEFAULT_HEIGHT,
                bgColor, Color.BLACK);
    }

    public static Bitmap createQrBitmapForObject(Object obj, int DEFAULT_WIDTH, int DEFAULT_HEIGHT, int bgColor, int bColor) throws WriterException {
        return encodeAsBitmap(JsonUtils.gson.toJson(obj), BarcodeFormat.QR_CODE, DEFAULT_WIDTH, DEFAULT_HEIGHT,
                bgColor, bColor);
    }

    /**
     * A String argument with five ints picks this overload over the Object one, so the text is not
     * wrapped in JSON quotes; the four-int form has no String overload and does quote it.
     */
    public static Bitmap createQrBitmapForObject(String obj, int DEFAULT_WIDTH, int DEFAULT_HEIGHT, int bgColor, int bColor) throws WriterException {
        return encodeAsBitmap(obj, BarcodeFormat.QR_CODE, DEFAULT_WIDTH, DEFAULT_HEIGHT,
                bgColor, bColor);
    }

    public static Bitmap encodeAsBitmap(String contents, BarcodeFormat format, int img_width, int img_height, int bgColor, int bColor) throws WriterException {

        Hashtable<EncodeHintType, Object> hints = new Hashtable<EncodeHintType, Object>(2);
        // UTF-8 lets non-ASCII text be encoded, and a zero margin leaves out the quiet-zone
        // border, so the code fills the image.
        hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
        hints.put(EncodeHintType.MARGIN, 0);

        MultiFormatWriter writer = new MultiFormatWriter();
        BitMatrix result = writer.encode(contents, format, img_width, img_height, hints);

        // Sizes come from the matrix rather than the requested arguments, since the writer can
        // return a different size.
        int width = result.getWidth();
        int height = result.getHeight();
        int[] pixels = new int[width * height];


        for (int y = 0; y < height; y++) {
            // The pixel array is row-major: with width 200, module (3, 1) lands at index 203.
            int offset = y * width;
            for (int x = 0; x < width; x++) {
                pixels[offset + x] = result.get(x, y) ? bColor : bgColor;
            }
        }

        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);

        return bitmap;

    }
}
