/*
 * Sets a pattern lock, turns it off and sets a different one. It then leaves and relaunches the
 * app to check that the unlock screen refuses the old pattern and accepts the new one.
 * LockController reports from the context whether a lock is set.
 */
package com.quarano.vega.preferences.lock;

import android.content.Context;

import com.quarano.vega.MainActivity;
import com.quarano.vega.device.Device;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class LockTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void boot() {
        Device.boot();
    }

    @Test
    public void aPatternLockAsksOnReturnRefusesAWrongPatternAndTurnedOffIsGone() throws Exception {
        Device alice = Device.registered("5551800011", "Alice");
        alice.act("menu app_bar_settings").act("tap lock_settings").act("tap Lock the app");
        // Each pattern is drawn twice, once to enter it and once to confirm it, before confirm
        // saves it.
        alice.act("draw pattern_lock_view 1235").act("draw pattern_lock_view 1235").act("tap confirm");
        assertTrue(new LockController().isLockSetup(context));
        alice.act("tap Lock the app");
        assertFalse(new LockController().isLockSetup(context));
        alice.act("tap Lock the app").act("draw pattern_lock_view 1478").act("draw pattern_lock_view 1478").act("tap confirm");

        // leaving the app, and coming back once the lock delay ("immediately") has passed
        alice.act("back").act("back").act("back").act("wait 1000").launch();
        assertTrue(alice.top() instanceof UnlockActivity);
        // The first pattern was turned off, so it must now count as wrong and leave the unlock
        // screen on top.
        alice.act("draw pattern_lock_view 1235");
        assertTrue(alice.top() instanceof UnlockActivity);
        assertTrue(alice.shows("Wrong pattern"));
        alice.act("draw pattern_lock_view 1478");
        assertTrue(alice.top() instanceof MainActivity);
    }
}
