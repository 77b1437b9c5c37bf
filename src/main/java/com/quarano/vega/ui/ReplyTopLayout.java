/*
 * Inflates a view group holding a top view and a flexible bottom view and, while measuring, widens
 * whichever of the two is narrower so both end with the wider one's measured width. Each pass
 * first measures normally through LinearLayout, then re-measures only the narrower child with
 * EXACTLY specs and its own measured height; when the top view is missing or GONE the normal
 * measure is kept.
 */
package com.quarano.vega.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.quarano.vega.R;

public class ReplyTopLayout extends LinearLayout {

    private FlexboxLayout bottomLayout;
    private View topLayout;

    public ReplyTopLayout(Context context) {
        super(context);
        initViews();
    }

    public ReplyTopLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public ReplyTopLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    private void initViews() {
        inflate(getContext(), R.layout.reply_top_layout_view, this);
        bottomLayout = (FlexboxLayout) findViewById(R.id.bottom_layout);
        topLayout = findViewById(R.id.reply_group);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Done before the early return too, so every pass starts from MATCH_PARENT instead of a
        // width handed to the bottom view by an earlier pass.
        bottomLayout.setDesiredWidth(LinearLayout.LayoutParams.MATCH_PARENT);

        if (topLayout == null || topLayout.getVisibility() == View.GONE) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        final int topLayoutWidth = topLayout.getMeasuredWidth();
        final int bottomLayoutWidth = bottomLayout.getMeasuredWidth();
        final int bottomLayoutHeight = bottomLayout.getMeasuredHeight();
        final int topLayoutHeight = topLayout.getMeasuredHeight();

        // Example: top 300 px and bottom 500 px give 500, so the top view is re-measured at
        // exactly 500 wide with its own height; on a tie the bottom view is re-measured at its
        // current width.
        final int maxWidth = topLayoutWidth < bottomLayoutWidth ? bottomLayoutWidth : topLayoutWidth;

        if (topLayoutWidth < bottomLayoutWidth) {
            topLayout.measure(
                    MeasureSpec.makeMeasureSpec(maxWidth, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(topLayoutHeight, MeasureSpec.EXACTLY)
            );
        } else {
            bottomLayout.setDesiredWidth(maxWidth);
            bottomLayout.measure(
                    MeasureSpec.makeMeasureSpec(maxWidth, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(bottomLayoutHeight, MeasureSpec.EXACTLY)
            );
        }
    }

    /**
     * Looks the top view up again; the new reference only takes effect in the next measure pass.
     */
    public void showReplyLayout() {
        topLayout = findViewById(R.id.reply_group);
    }
}
