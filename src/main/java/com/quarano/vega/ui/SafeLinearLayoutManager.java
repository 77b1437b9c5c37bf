/*
 * Layout manager for a RecyclerView that lays out like LinearLayoutManager but catches any
 * Exception thrown while laying out children, logging it locally and to Crashlytics instead of
 * letting it crash the app.
 */
package com.quarano.vega.ui;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

import com.quarano.vega.utils.logging.Log;
import com.crashlytics.android.Crashlytics;

public class SafeLinearLayoutManager extends LinearLayoutManager {

    public SafeLinearLayoutManager(Context context) {
        super(context);
    }

    public SafeLinearLayoutManager(Context context, int orientation, boolean reverseLayout) {
        super(context, orientation, reverseLayout);
    }

    public SafeLinearLayoutManager(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        try {
            super.onLayoutChildren(recycler, state);
        } catch (Exception e) {
            Log.e("SafeLinearLayoutManager", e.getMessage(), e);
            Crashlytics.logException(e);
        }
    }

}
