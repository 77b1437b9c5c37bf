// Stand-in for the fastscroll library (com.l4digital.fastscroll:fastscroll, not on Maven Central):
// a handle beside a RecyclerView that shows the scroll position; dragging it jumps through the list
// and shows the section (e.g. first letter) of the item reached.
package com.l4digital.fastscroll;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class FastScroller extends View {

    /**
     * Gives the text shown for the item at a position.
     */
    public interface SectionIndexer {
        String getSectionText(int position);
    }

    private final Paint handlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            invalidate();
        }
    };
    private RecyclerView recyclerView;
    private SectionIndexer sectionIndexer;
    private String section;

    public FastScroller(Context context) {
        this(context, null);
    }

    public FastScroller(Context context, AttributeSet attrs) {
        // The attributes go only to View, so handle and bubble colours or hiding set in XML have
        // no effect here, unlike the library, which reads its own styled attributes.
        super(context, attrs);
        handlePaint.setColor(Color.GRAY);
        textPaint.setColor(Color.BLACK);
        textPaint.setTextAlign(Paint.Align.RIGHT);
        textPaint.setTextSize(32 * getResources().getDisplayMetrics().density);
    }

    public void setSectionIndexer(SectionIndexer sectionIndexer) {
        this.sectionIndexer = sectionIndexer;
    }

    public void attachRecyclerView(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
        recyclerView.addOnScrollListener(scrollListener);
        invalidate();
    }

    public void detachRecyclerView() {
        if (recyclerView != null) {
            recyclerView.removeOnScrollListener(scrollListener);
            recyclerView = null;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (recyclerView == null || recyclerView.getAdapter() == null) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                int count = recyclerView.getAdapter().getItemCount();
                if (count == 0) {
                    return true;
                }
                float fraction = Math.max(0f, Math.min(1f, event.getY() / getHeight()));
                int position = Math.round(fraction * (count - 1));
                if (recyclerView.getLayoutManager() instanceof LinearLayoutManager) {
                    ((LinearLayoutManager) recyclerView.getLayoutManager()).scrollToPositionWithOffset(position, 0);
                } else {
                    recyclerView.scrollToPosition(position);
                }
                section = sectionIndexer != null ? sectionIndexer.getSectionText(position) : null;
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                section = null;
                break;
            default:
                return false;
        }
        invalidate();
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (recyclerView == null) {
            return;
        }
        int range = recyclerView.computeVerticalScrollRange() - recyclerView.computeVerticalScrollExtent();
        if (range <= 0) {
            return;
        }
        float handleHeight = getHeight() / 8f;
        float handleWidth = Math.min(getWidth(), 8 * getResources().getDisplayMetrics().density);
        float top = (getHeight() - handleHeight) * recyclerView.computeVerticalScrollOffset() / range;
        // The handle is a plain grey rectangle and the section is bare text beside it, where the
        // library draws a handle view and a bubble view that can be styled.
        canvas.drawRect(getWidth() - handleWidth, top, getWidth(), top + handleHeight, handlePaint);
        if (section != null) {
            canvas.drawText(section, getWidth() - 2 * handleWidth, top + handleHeight / 2, textPaint);
        }
    }
}
