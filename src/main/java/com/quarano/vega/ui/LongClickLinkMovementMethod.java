package com.quarano.vega.ui;

import android.os.Handler;
import android.text.Layout;
import android.text.Selection;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.method.MovementMethod;
import android.view.MotionEvent;
import android.widget.TextView;

/**
 * Dispatches taps and long presses on {@link LongClickableSpan}s inside a TextView.
 */
public class LongClickLinkMovementMethod extends LinkMovementMethod {

    /**
     * Shared instance created lazily by getInstance; its handler is bound to the looper of the
     * thread that created it.
     */
    private static LongClickLinkMovementMethod sInstance;
    private Long lastClickTime = 0L;
    private int lastX = 0;
    private int lastY = 0;

    private Handler mLongClickHandler = new Handler();
    private Runnable mLongClickRunnable;

    private LongClickLinkMovementMethod() {
    }

    @Override
    public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
        int action = event.getAction();

        // Down and up are handled and a move may cancel a pending long press; every other action
        // is consumed with no effect, since this always returns true.
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_DOWN) {
            int x = (int)event.getX();
            int y = (int)event.getY();
            lastX = x;
            lastY = y;

            int deltaX = Math.abs(x - lastX);
            int deltaY = Math.abs(y - lastY);

            // Moves from view coordinates to layout coordinates by removing padding and adding
            // scroll, so the offset matches the text under the finger.
            x -= widget.getTotalPaddingLeft();
            y -= widget.getTotalPaddingTop();

            x += widget.getScrollX();
            y += widget.getScrollY();

            Layout layout = widget.getLayout();
            int line = layout.getLineForVertical(y);
            int off = layout.getOffsetForHorizontal(line, x);

            LongClickableSpan[] link = buffer.getSpans(off, off, LongClickableSpan.class);

            if (link.length != 0) {
                if (action == MotionEvent.ACTION_UP) {
                    // Lifting over a span cancels the pending long press.
                    if ( mLongClickRunnable != null ) {
                        mLongClickHandler.removeCallbacks(mLongClickRunnable);
                    }
                    // A lift within 800 ms of the press counts as a tap; a longer hold runs only
                    // the long press.
                    if ( System.currentTimeMillis() - lastClickTime < 800L) {
                        link[0].onClick(widget);
                    }
                } else if (action == MotionEvent.ACTION_DOWN) {
                    lastClickTime = System.currentTimeMillis();
                    final LongClickableSpan[] spans = link;
                    final int wasFinalDeltaX = deltaX;
                    final int wasFinalDeltaY = deltaY;
                    final TextView wasFinalTextView = widget;
                    mLongClickRunnable = () -> {
                        if (wasFinalDeltaX < 10 && wasFinalDeltaY < 10) {
                            spans[0].onLongClick(wasFinalTextView);
                            // Clears any selection left behind after the long press.
                            Selection.removeSelection((Spannable) wasFinalTextView.getText());
                        }
                    };
                    // The long press fires after 800 ms unless an up over a span or a move cancels it first.
                    mLongClickHandler.postDelayed(mLongClickRunnable, 800L);
                }
            }
        } else if (action == MotionEvent.ACTION_MOVE && mLongClickRunnable != null
                && (Math.abs((int) event.getX() - lastX) >= 10 || Math.abs((int) event.getY() - lastY) >= 10)) {
            // Moving the finger away from the press point cancels the pending long press.
            mLongClickHandler.removeCallbacks(mLongClickRunnable);
        }

        return true;
    }

    public static MovementMethod getInstance() {
        if (sInstance == null)
            sInstance = new LongClickLinkMovementMethod();

        return sInstance;
    }
}
