// Stand-in for the emojiconize library (io.github.rockerhieu:emojiconize, not on Maven Central),
// which re-sizes emoji in an activity's text views through its layout inflater. Here it leaves the
// inflater as it is (AppCompat installs its own factory afterwards); emoji are shown as the
// platform draws them.
package io.github.rockerhieu.emojiconize;

import android.app.Activity;

public class Emojiconize {

    private Emojiconize() {
    }

    public static Emojiconize activity(Activity activity) {
        return new Emojiconize();
    }

    public Emojiconize size(int size) {
        return this;
    }

    public void go() {
    }
}
