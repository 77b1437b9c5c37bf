package com.quarano.vega.chat.imageinstantpick;

import android.net.Uri;

/**
 * One image or video from the device's media store, as listed by InstantImageAdapter.
 */
public class MediaItem {
    private final String path;
    private final Uri uri;
    private final long dateTaken;
    private final boolean video;

    public MediaItem(String path, Uri uri, long dateTaken, boolean video) {
        this.path = path;
        this.uri = uri;
        this.dateTaken = dateTaken;
        this.video = video;
    }

    /**
     * File path on the device, from MediaStore's DATA column.
     */
    public String getPath() {
        return path;
    }

    /**
     * Content URI of the media store row.
     */
    public Uri getUri() {
        return uri;
    }

    public long getDateTaken() {
        return dateTaken;
    }

    public boolean isVideo() {
        return video;
    }
}
