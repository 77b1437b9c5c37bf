// Stand-in for the sliding-layer library (com.wunderlist:sliding-layer, not on Maven Central): a
// layer that slides in from the right edge when opened and out again when closed. It starts closed.
package com.wunderlist.slidinglayer;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class SlidingLayer extends FrameLayout {

    public SlidingLayer(Context context) {
        this(context, null);
    }

    public SlidingLayer(Context context, AttributeSet attrs) {
        super(context, attrs);
        setVisibility(GONE);
    }

    public void openLayer(boolean smoothAnimation) {
        animate().cancel();
        setVisibility(VISIBLE);
        if (smoothAnimation && getWidth() > 0) {
            setTranslationX(getWidth());
            animate().translationX(0);
        } else {
            setTranslationX(0);
        }
    }

    public void closeLayer(boolean smoothAnimation) {
        animate().cancel();
        if (smoothAnimation && getVisibility() == VISIBLE && getWidth() > 0) {
            animate().translationX(getWidth()).withEndAction(new Runnable() {
                @Override
                public void run() {
                    setVisibility(GONE);
                }
            });
        } else {
            setVisibility(GONE);
        }
    }
}
