/*
 * Generic host for one fragment named in the launching intent: newInstance packs the fragment
 * class name, title and optional theme, and onCreate reads them back, instantiates the class by
 * reflection and puts it into main_view. Both support-library and framework fragments are
 * accepted. Once the inherited binding delivers the service, login is ensured and a fragment
 * implementing AcceptsVegaService receives it through bootstrap.
 */
package com.quarano.vega;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;

import com.quarano.vega.utils.logging.Log;

public class SingleFragmentActivity extends VegaActivity {

    public final static String FRAGMENT_CLASS_ARGUMENT = "fragment_class";
    public final static String TITLE_ARGUMENT = "title";
    public final static String THEME_ARGUMENT = "theme";

    /**
     * Kept as Object because the reflected instance may be either fragment type; anything else is
     * created but never shown.
     */
    Object fragment;

    /**
     * The theme is a nullable Integer so callers can omit it; with no extra, onCreate falls back
     * to R.style.AppTheme.
     */
    public static Intent newInstance(Context context, Class fragmentClass, String title, Integer theme) {

        Intent intent = new Intent(context, SingleFragmentActivity.class);
        intent.putExtra(FRAGMENT_CLASS_ARGUMENT, fragmentClass.getCanonicalName());
        if (intent != null) {
            intent.putExtra(TITLE_ARGUMENT, title);
        }
        if (theme != null) {
            intent.putExtra(THEME_ARGUMENT, theme);
        }
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_single_fragment);
        Toolbar toolbar = (Toolbar) findViewById(R.id.app_bar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setElevation(0);
        String title = getIntent().getStringExtra(TITLE_ARGUMENT);
        if (title != null) {
            setTitle(title);
        }
        int theme = getIntent().getIntExtra(THEME_ARGUMENT, R.style.AppTheme);
        setTheme(theme);
        try {
            // Any failure here, such as a missing extra, unknown class or missing no-argument
            // constructor, is logged and rethrown, so the activity fails instead of showing an
            // empty screen.
            fragment = Class.forName(getIntent().getStringExtra(FRAGMENT_CLASS_ARGUMENT)).newInstance();
        } catch (Exception e) {
            Log.e("SingleFragmentActivity", e.getMessage(), e);
            throw new RuntimeException(e);
        }
        if (fragment instanceof Fragment) {
            FragmentTransaction careless = getSupportFragmentManager().beginTransaction();
            careless.replace(R.id.main_view, (Fragment) fragment);
            careless.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            // Not on the back stack, so pressing back leaves the activity rather than emptying the
            // container.
            careless.disallowAddToBackStack();
            careless.commit();
        } else if (fragment instanceof android.app.Fragment) {
            android.app.FragmentTransaction careless = getFragmentManager().beginTransaction();
            careless.replace(R.id.main_view, (android.app.Fragment) fragment);
            careless.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            careless.disallowAddToBackStack();
            careless.commit();
        }
    }

    @Override
    protected void onVegaServiceBound(VegaService vegaService) {
        super.onVegaServiceBound(vegaService);
        ensureLoggedIn();
        // Runs after the login check, so the fragment gets the service only once binding succeeded
        // for an authenticated account.
        if (fragment instanceof AcceptsVegaService) {
            ((AcceptsVegaService) fragment).bootstrap(vegaService);
        }
    }
}
