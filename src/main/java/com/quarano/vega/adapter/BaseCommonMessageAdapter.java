/*
 * Holds pixel sizes shared by RecyclerView message adapters. The sizes are computed once from sp
 * values when the adapter is constructed. Padding fields start at a sentinel for subclasses to
 * fill in.
 */
package com.quarano.vega.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;

import com.quarano.vega.utils.ImageUtils;

public abstract class BaseCommonMessageAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * A value of -1 in a padding field marks it as not yet assigned.
     */
    public int WRONG_VALUE = -1;
    public int myMessagePaddingRight = WRONG_VALUE;
    public int myMessagePaddingLeft = WRONG_VALUE;
    public int otherMessagePaddingRight = WRONG_VALUE;
    public int otherMessagePaddingLeft = WRONG_VALUE;
    public int size_50;
    public int size_39;
    public int size_27;
    public int size_16;
    public int emojiSize;
    private Resources resources;

    public BaseCommonMessageAdapter(Context context) {
        resources = context.getResources();
        // The sizes are worked out only here, so later changes to the context's metrics are not
        // picked up by this instance.
        calculateSizes(context);
    }

    private void calculateSizes(Context context) {
        size_50 = ImageUtils.convertSpToPixels(50, context);
        size_39 = ImageUtils.convertSpToPixels(39, context);
        size_27 = ImageUtils.convertSpToPixels(27, context);
        size_16 = ImageUtils.convertSpToPixels(16, context);
        // Emoji use the same pixel size as the 16 sp value.
        emojiSize = size_16;
    }

    /**
     * Each call loads the drawable again from the resources captured in the constructor.
     */
    public Drawable getCachedDrawable(int drawableId){
        return resources.getDrawable(drawableId);
    }
}
