/*
 * Callback for a tap or long press on a list item, with position.
 */
package com.quarano.vega.adapter;

import android.view.View;

public interface RecyclerViewClickListener {
    void onClick(View view, int position);
    void onLongClick(View view, int position);
}
