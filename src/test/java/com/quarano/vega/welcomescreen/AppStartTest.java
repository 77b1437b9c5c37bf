/*
 * Checks what the launcher does on a fresh device with no account: it must start
 * WelcomeScreenActivity. That activity's pager must hold four pages, and the first page's label
 * must not be empty.
 */
package com.quarano.vega.welcomescreen;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.widget.TextView;

import com.quarano.vega.R;
import com.quarano.vega.device.Device;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Before
    public void boot() {
        Device.boot();
    }

    @Test
    public void launcherWithoutAccountShowsWelcomePager() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The launcher class is read from the launch intent the manifest declares, so the test
        // follows whichever activity the manifest names.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() drives the activity through create, start and resume; the redirect happens
        // during that.
        Activity main = Robolectric.buildActivity(launcher, launch).setup().get();

        // getNextStartedActivity gives the Intent the launcher started, which is then built as a
        // real activity.
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(WelcomeScreenActivity.class.getName(), next.getComponent().getClassName());

        WelcomeScreenActivity welcome = Robolectric.buildActivity(WelcomeScreenActivity.class, next).setup().get();
        assertFalse(welcome.isFinishing());
        ViewPager pager = welcome.findViewById(R.id.container);
        assertEquals(4, pager.getAdapter().getCount());
        // Child 0 is the first page the pager created; its section_label must carry text.
        TextView label = pager.getChildAt(0).findViewById(R.id.section_label);
        assertFalse(label.getText().toString().isEmpty());
    }
}
