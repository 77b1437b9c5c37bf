/*
 * Callback for the single call that hands over a chosen PhotoFilter.
 */
package com.quarano.vega.editimage.filters;

import ja.burhanrashid52.photoeditor.PhotoFilter;

public interface FilterListener {
    void onFilterSelected(PhotoFilter photoFilter);
}
