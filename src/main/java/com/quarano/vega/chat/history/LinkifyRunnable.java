/*
 * Turns links in a text view into clickable ones, if the view still exists. It holds the view only
 * through a weak reference, so a released view is skipped.
 */
package com.quarano.vega.chat.history;

import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.widget.TextView;

import java.lang.ref.WeakReference;

class LinkifyRunnable implements Runnable {
    WeakReference ref;

    @Override
    public void run() {
        TextView textView = ((TextView) ref.get());
        if (textView == null) return;
        // Each branch reads the reference again and returns if the view is gone. If links were
        // added, a link movement method is set so taps open them; otherwise the movement method is
        // cleared.
        if (Linkify.addLinks(textView, Linkify.ALL)) {
            textView = ((TextView) ref.get());
            if (textView == null) return;
            textView.setMovementMethod(LinkMovementMethod.getInstance());
        } else {
            textView = ((TextView) ref.get());
            if (textView == null) return;
            textView.setMovementMethod(null);
        }
    }
}
