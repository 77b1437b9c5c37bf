/*
 * Callbacks for a tap or a long press on a media item, with its view and position.
 */
package com.quarano.vega.chat.imageinstantpick;

import android.view.View;

public interface OnSelectionListener {
    void onClick(MediaItem mediaItem, View itemView, int position);
    void onLongClick(MediaItem mediaItem, View itemView, int position);
}
