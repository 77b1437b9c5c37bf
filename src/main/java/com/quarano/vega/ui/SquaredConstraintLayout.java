/*
 * ConstraintLayout that hands its width spec to the superclass for both axes, so its height
 * follows the same rule as its width.
 */
package com.quarano.vega.ui;

import android.content.Context;
import android.support.constraint.ConstraintLayout;
import android.util.AttributeSet;

public class SquaredConstraintLayout extends ConstraintLayout {
    public SquaredConstraintLayout(Context context) {
        super(context);
    }

    public SquaredConstraintLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SquaredConstraintLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Example: a width spec of EXACTLY 400 px becomes the height spec too, giving a 400 by 400
        // layout.
        super.onMeasure(widthMeasureSpec, widthMeasureSpec);
    }
}
