package com.quarano.vega.ui;

import android.text.style.ClickableSpan;
import android.view.View;

/**
 * ClickableSpan that also receives long presses from LongClickLinkMovementMethod.
 */
public abstract class LongClickableSpan extends ClickableSpan{

	  /**
     * Performs long click action for this span.
     *
     */
    public abstract void onLongClick(View v);
}
