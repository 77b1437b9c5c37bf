/*
 * Base for the app's screens. In onCreate, onStart, onResume and when the service connects, it
 * sends the user to the login screen while checkAuthentication holds and the account is not
 * authenticated. onStart binds VegaService and onStop releases and unbinds it, with subclasses
 * reacting through onVegaServiceBound and onVegaServiceUnbound. It also relays exception
 * broadcasts to onException, blocks screenshots by preference, applies the app locale and opens
 * the unlock screen when the lock controller asks. The vegaService field is assigned only by the
 * connection callback and cleared on stop, disconnect, destroy or a failed login check.
 */
package com.quarano.vega;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.view.WindowManager;

import com.quarano.vega.authentication.AccountAuthenticator;
import com.quarano.vega.preferences.lock.LockController;
import com.quarano.vega.preferences.lock.UnlockActivity;
import com.quarano.vega.service.PresenceCapturingUI;
import com.quarano.vega.utils.LocaleUtils;
import com.quarano.vega.utils.logging.Log;

public abstract class VegaActivity extends AppCompatActivity implements HasVegaService, PresenceCapturingUI {
    /**
     * Broadcast action whose intents carry a Serializable Exception under PARAM_EXCEPTION; the
     * receiver built in onCreate forwards it to onException.
     */
    @Deprecated
    public final static String EXCEPTION_BROADCAST = "vega.app.intents.exception";
    @Deprecated
    public final static String PARAM_EXCEPTION = "vega.app.exception";
    protected LockController lockController = new LockController();
    /**
     * Set only in onCreate and nulled in onStop and onDestroy, so it is only valid between
     * creation and the first stop.
     */
    protected SharedPreferences sharedPrefenreces;
    protected AccountAuthenticator mAccountAuthenticator;
    public VegaService vegaService;
    /**
     * Created in onCreate and registered in onStart only past the login check; onStop unregisters
     * it inside a try because it may never have been registered.
     */
    private BroadcastReceiver uiThreadMessageReceiver;

    /**
     * The default true enables every login redirect in this class; returning false skips them all.
     */
    protected boolean checkAuthentication() {
        return true;
    }

    // polls every 100 ms until the service is bound, then gives up
    public VegaService waitForVegaService() {
        // The do-while checks at ticks 500 down to 0, which is 501 checks with a 100 ms sleep
        // after each miss, about 50 seconds before the exception; an interrupted sleep is logged
        // and polling continues.
        int ticks = 500;
        do {
            if (vegaService != null) {
                return vegaService;
            }
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                Log.d("VegaActivity", e.getMessage(), e);
            }
        } while (--ticks >= 0);

        throw new RuntimeException("Timeout connecting the vegaServiceCallActivity");
    }

    public void ensureLoggedIn() {
        // Requires vegaService to be set; it is called from onVegaServiceBound, after the
        // connection callback has assigned it.
        if (!vegaService.getConnectionFactory().isAuthenticatedConnectionOpen()) {
            ((VegaApplication) getApplication()).loginAsync(vegaService, this);
        }
    }

    protected void onVegaServiceBound(VegaService vegaService) {
    }

    protected void onVegaServiceUnbound() {
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sharedPrefenreces = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        mAccountAuthenticator = new AccountAuthenticator(this);

        // Returning early leaves the receiver unbuilt; onStart repeats the same check before
        // registering it.
        if (checkAuthentication() && !mAccountAuthenticator.isAuthenticated()) {
            ((VegaApplication) getApplication()).showLoginScreen(this);
            return;
        }
        uiThreadMessageReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getAction().equals(EXCEPTION_BROADCAST)) {
                    Exception exception = (Exception) intent.getSerializableExtra(PARAM_EXCEPTION);
                    if (exception != null) {
                        onException(exception);
                    }
                }
            }
        };
        setupScreenshotLimitation();
    }

    protected void setupScreenshotLimitation() {
        // The default true means screenshots and screen recording stay blocked unless the
        // preference has been stored as false.
        if (sharedPrefenreces.getBoolean("pref_forbid_screenshots", true)) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,
                    WindowManager.LayoutParams.FLAG_SECURE);
        }
    }

    protected void onException(Exception exception) {
        Log.e(VegaActivity.class.getName(), exception.getMessage(), exception);
    }

    @Override
    protected void attachBaseContext(Context base) {
        // Wrapping the base context here makes resources use the app's chosen locale before any
        // view is inflated.
        super.attachBaseContext(LocaleUtils.onAttach(base));
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (checkAuthentication() && !mAccountAuthenticator.isAuthenticated()) {
            ((VegaApplication) getApplication()).showLoginScreen(this);
            return;
        }
        // The unlock screen is started on top of this one whenever the lock controller reports it
        // is needed, on every resume.
        if (lockController.needsUnlock(this)) {
            startActivity(new Intent(this, UnlockActivity.class));
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (checkAuthentication() && !mAccountAuthenticator.isAuthenticated()) {
            ((VegaApplication) getApplication()).showLoginScreen(this);
            return;
        }
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(EXCEPTION_BROADCAST);
        registerReceiver(uiThreadMessageReceiver, intentFilter);

        // Binding only when no service is held avoids a second bind; BIND_AUTO_CREATE creates the
        // service if needed, and the result arrives later through mConnection.
        if (vegaService == null) {
            bindService(new Intent(this, VegaService.class), mConnection, BIND_AUTO_CREATE);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        sharedPrefenreces = null;
        if (vegaService != null) {
            // Stops download status watching for the service held by this screen before releasing
            // it.
            vegaService.getDownloadService().stopMessageDownloadStatusWatching();
        }
        try {
            unregisterReceiver(uiThreadMessageReceiver);
        } catch (Exception e) {
            Log.w(getClass().getSimpleName(), e.getMessage(), e);
        }
        try {
            if (vegaService != null) {
                // Releases this screen from the capture done in onServiceConnected.
                vegaService.release(this);
            }
        } catch (Exception e) {
            Log.w(getClass().getSimpleName(), e.getMessage(), e);
        }
        try {
            // Unbinding throws when nothing is bound, for example after a login redirect before
            // binding; onVegaServiceUnbound is then skipped, but finally still clears the field so
            // the next onStart binds again.
            unbindService(mConnection);
            onVegaServiceUnbound();
        } catch (Exception e) {
            Log.w(getClass().getSimpleName(), e.getMessage(), e);
        } finally {
            vegaService = null;
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        sharedPrefenreces = null;
        // Repeats onStop's release and unbind for a service still held at destroy time; errors are
        // ignored and the field is cleared either way.
        if (vegaService != null) {
            try {
                vegaService.release(this);
                unbindService(mConnection);
            } catch (Exception ignored) {
            } finally {
                vegaService = null;
            }
        }
    }

    private ServiceConnection mConnection = new ServiceConnection() {

        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            VegaService.Binder binder = (VegaService.Binder) service;
            vegaService = binder.getService();
            // The screen is captured before the login check, so the failure path below must
            // release it again.
            vegaService.capture(VegaActivity.this);
            // On failure the service is released, unbound and cleared before returning, so
            // subclasses never get onVegaServiceBound without an authenticated account.
            if (checkAuthentication() && !mAccountAuthenticator.isAuthenticated()) {
                ((VegaApplication) getApplication()).showLoginScreen(VegaActivity.this);
                try {
                    vegaService.release(VegaActivity.this);
                    unbindService(mConnection);
                } finally {
                    vegaService = null;
                }
                return;
            }
            VegaActivity.this.onVegaServiceBound(vegaService);
        }

        public void onServiceDisconnected(ComponentName className) {
            // Android calls this when the service connection is lost; clearing the field lets the
            // next onStart bind again.
            vegaService = null;
            VegaActivity.this.onVegaServiceUnbound();
        }
    };

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    public VegaService getVegaService() {
        return vegaService;
    }

    public void setContentFragment(Fragment fragment, int viewId) {
        Fragment current = getSupportFragmentManager().findFragmentById(viewId);
        // A fragment of the same class as the current one is ignored, even when it is a different
        // instance; for example, a ChatHistoryFragment over a ChatHistoryFragment changes nothing.
        if (current == null || !current.getClass().equals(fragment.getClass())) {
            FragmentTransaction careless = getSupportFragmentManager().beginTransaction();
            if (current == null) {
                // An empty container gets the appcompat fades, while replacing a fragment uses the
                // platform fades.
                careless.setCustomAnimations(R.anim.abc_fade_in, R.anim.abc_fade_out);
            } else {
                careless.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out);
            }
            careless.replace(viewId, fragment);
            careless.commit();
        }
    }

    public void showFragment(Fragment fragment, String tag) {
        FragmentTransaction careless = getSupportFragmentManager().beginTransaction();
        careless.replace(R.id.main_view, fragment);
        careless.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        // Added to the back stack under the tag, so back returns to the previous fragment in
        // main_view.
        careless.addToBackStack(tag);
        careless.commit();
    }

    /**
     * Positive offsets are fed to the app bar's behavior as a fake nested pre-scroll of that many
     * pixels, collapsing the bar by that amount; zero or negative does nothing. The app bar must
     * sit in the CoordinatorLayout with an AppBarLayout.Behavior set.
     */
    protected static void setAppBarOffset(int offset, AppBarLayout appBarLayout, CoordinatorLayout coordinatorLayout) {
        if (offset <= 0) {
            return;
        }
        CoordinatorLayout.LayoutParams coordinatorLayoutParams = (CoordinatorLayout.LayoutParams) appBarLayout.getLayoutParams();
        @SuppressWarnings("unchecked")
        AppBarLayout.Behavior behavior = (AppBarLayout.Behavior) coordinatorLayoutParams.getBehavior();
        // The new int[]{0, 0} receives the consumed distances and is discarded; the last argument
        // 0 is the touch scroll type.
        behavior.onNestedPreScroll(coordinatorLayout,
                appBarLayout,
                appBarLayout,
                0,
                offset,
                new int[]{0, 0},
                0);
    }

}
