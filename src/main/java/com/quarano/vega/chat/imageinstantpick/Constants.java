/*
 * Fixed query settings for reading the device's images and videos from MediaStore on external
 * storage. Each kind has a column list, a content URI and a sort order.
 */
package com.quarano.vega.chat.imageinstantpick;

import android.net.Uri;
import android.provider.MediaStore;

public class Constants {

    /**
     * The order here fixes each column's cursor index: DATA is 0, _ID is 1, and MIME_TYPE is last
     * at 7. Reordering the list would move those indexes.
     */
    public static String[] VIDEO_PROJECTION = {MediaStore.Video.Media.DATA, MediaStore.Video.Media._ID,
            MediaStore.Video.Media.BUCKET_DISPLAY_NAME, MediaStore.Video.Media.BUCKET_ID,
            MediaStore.Video.Media.DATE_TAKEN, MediaStore.Video.Media.DATE_ADDED,
            MediaStore.Video.Media.DATE_MODIFIED, MediaStore.Video.Media.MIME_TYPE};

    public static String[] IMAGE_PROJECTION = {MediaStore.Images.Media.DATA, MediaStore.Images.Media._ID,
            MediaStore.Images.Media.BUCKET_DISPLAY_NAME, MediaStore.Images.Media.BUCKET_ID,
            MediaStore.Images.Media.DATE_TAKEN, MediaStore.Images.Media.DATE_ADDED,
            MediaStore.Images.Media.DATE_MODIFIED, MediaStore.Images.Media.MIME_TYPE};

    public static Uri IMAGE_URI = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
    /**
     * Sorts by DATE_TAKEN, newest first. The video sort order uses the same rule.
     */
    public static String IMAGE_ORDERBY = MediaStore.Images.Media.DATE_TAKEN + " DESC";

    public static Uri VIDEO_URI = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
    public static String VIDEO_ORDERBY = MediaStore.Video.Media.DATE_TAKEN + " DESC";
}
