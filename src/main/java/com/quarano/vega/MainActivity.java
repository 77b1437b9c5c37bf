/*
 * Main tabbed screen: a ViewPager shows chat history, contacts and call history fragments, reusing
 * instances the fragment manager restored before creating new ones. When the inherited binding
 * delivers VegaService, it starts login if needed, hands the service to each fragment and to the
 * connection and call banners, syncs or loads contacts depending on READ_CONTACTS, and asks for
 * contact permissions once per install. It also subscribes to authentication and, on the first
 * event, sends the push token if not yet sent, starts temporary file cleanup when due and
 * refreshes prekeys when the last update is old enough. Unbinding clears the service from all five
 * consumers again.
 */
package com.quarano.vega;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.TabLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;

import com.quarano.vega.encryption.PrekeysCheckAndSetupTask;
import com.quarano.vega.fragment.FragmentListPageAdapter;
import com.quarano.vega.fragment.calls.CallsHistoryFragment;
import com.quarano.vega.fragment.chats.ChatHistoryFragment;
import com.quarano.vega.fragment.discover.DiscoverFragment;
import com.quarano.vega.fragment.roster.ContactListFragment;
import com.quarano.vega.messenger.uploads.UploadsHelper;
import com.quarano.vega.preferences.profile.MainSettingsActivity;
import com.quarano.vega.storage.TemporaryFilesCleanupWorker;
import com.quarano.vega.ui.CallIndicatorBanner;
import com.quarano.vega.ui.ConnectionIndicatorBanner;
import com.quarano.vega.ui.exceptions.ExceptionConsumer;
import com.quarano.vega.ui.exceptions.ExceptionIntentConsumer;
import com.quarano.vega.utils.LocaleUtils;
import com.quarano.vega.utils.logging.Log;
import com.quarano.vega.webclient.ui.WebClientActivity;

import io.github.rockerhieu.emojiconize.Emojiconize;
import io.reactivex.Completable;
import io.reactivex.schedulers.Schedulers;

import java.util.List;

import rx.Observer;
import rx.Subscription;

public class MainActivity extends VegaActivity {

    /**
     * Request code sent with the contacts permission request and matched again in
     * onRequestPermissionsResult to start a contact sync.
     */
    public static final int MY_PERMISSIONS_REQUEST_READ_CONTACTS = 20000;

    private Toolbar toolbar;
    private ViewPager viewPager;
    private TabLayout tabLayout;
    private ChatHistoryFragment mChatHistoryFragment;
    private ContactListFragment mContactListFragment;
    private CallsHistoryFragment mCallsHistoryFragment;
    private ConnectionIndicatorBanner mConnectionIndicatorBanner;
    private CallIndicatorBanner mCallIndicatorBanner;
    /**
     * Set on each service bind and cleared either after the first authentication event or in
     * onStop, so no login callback outlives the visible screen.
     */
    private Subscription loginSubscription;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.wtf("MainActivity", "onCreate");
        Emojiconize.activity(this).size(50).go();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // After recreation the fragment manager already holds the restored tab fragments; picking
        // them up here keeps the fields pointing at the instances the pager really shows, instead
        // of creating duplicates.
        List<Fragment> hands = getSupportFragmentManager().getFragments();
        if (hands != null) {
            for (Fragment hand : hands) {
                if (mChatHistoryFragment == null && hand instanceof ChatHistoryFragment) {
                    mChatHistoryFragment = (ChatHistoryFragment) hand;
                }
                if (mContactListFragment == null && hand instanceof ContactListFragment) {
                    mContactListFragment = (ContactListFragment) hand;
                }
                if (mCallsHistoryFragment == null && hand instanceof CallsHistoryFragment) {
                    mCallsHistoryFragment = (CallsHistoryFragment) hand;
                }
            }
        }
        // New instances are made only for tabs that were not restored.
        if (mChatHistoryFragment == null) {
            mChatHistoryFragment = new ChatHistoryFragment();
        }
        if (mContactListFragment == null) {
            mContactListFragment = new ContactListFragment();
        }
        if (mCallsHistoryFragment == null) {
            mCallsHistoryFragment = new CallsHistoryFragment();
        }
        viewPager = (ViewPager) findViewById(R.id.viewpager);
        FragmentListPageAdapter adapter = new FragmentListPageAdapter(getSupportFragmentManager());
        adapter.addFragment(mChatHistoryFragment, getString(R.string.chats).toUpperCase());
        adapter.addFragment(mContactListFragment, getString(R.string.contacts).toUpperCase());
        adapter.addFragment(mCallsHistoryFragment, getString(R.string.calls).toUpperCase());
        viewPager.setAdapter(adapter);
        // With three pages, a limit of 2 keeps every page alive, so all three fragments stay
        // attached while the service is bound to them.
        viewPager.setOffscreenPageLimit(2);

        toolbar = (Toolbar) findViewById(R.id.app_bar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);

        tabLayout = (TabLayout) findViewById(R.id.tab_layout);
        tabLayout.setupWithViewPager(viewPager);

        mConnectionIndicatorBanner = (ConnectionIndicatorBanner) findViewById(R.id.connection_indicator);
        mCallIndicatorBanner = (CallIndicatorBanner) findViewById(R.id.call_indicator);

        UploadsHelper.restartWork(this, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        if (id == R.id.app_bar_settings) {
            startActivity(new Intent(this, MainSettingsActivity.class));
            return true;
        }
        if (id == R.id.app_bar_web_client) {
            startActivity(new Intent(this, WebClientActivity.class));
            return true;
        }
        if (id == R.id.app_bar_discover) {
            startActivity(SingleFragmentActivity.newInstance(this, DiscoverFragment.class, getString(R.string.discover), R.style.AppTheme_ActionBar_GreyTransparent));
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onVegaServiceBound(VegaService vegaService) {
        super.onVegaServiceBound(vegaService);
        // The superclass hook is empty, and vegaService is already assigned before this callback,
        // which ensureLoggedIn needs.
        ensureLoggedIn();

        mContactListFragment.bindVegaService(vegaService);
        mChatHistoryFragment.vegaServiceBound(vegaService);
        mCallsHistoryFragment.vegaServiceBound(vegaService);
        mConnectionIndicatorBanner.bind(vegaService.getConnectionFactory());
        mCallIndicatorBanner.bind((VegaApplication) getApplication());

        // With permission, contacts sync in the background and failures are only logged; without
        // it the contact list falls back to doLoadPhoneContact.
        if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
            getVegaService().getRosterRepository().syncContactsBackground(getApplicationContext(), new ExceptionConsumer() {
                @Override
                public void accept(Exception e) {
                    Log.e("MainActivity", e.getMessage(), e);
                }
            }, true);
        } else {
            mContactListFragment.doLoadPhoneContact();
        }
        // Runs after the sync decision, so this bind uses the current permission state; a later
        // grant is handled by onRequestPermissionsResult.
        checkPermissions();

        loginSubscription = vegaService.getConnectionFactory()
                .authenticationSubscription().subscribe(new Observer() {
            @Override
            public void onCompleted() {

            }

            @Override
            public void onError(Throwable e) {
                Log.e("MainActivity", e.getMessage(), e);
            }

            @Override
            public void onNext(Object o) {
                SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
                // A missing flag reads as false, so the token is sent on the first login after
                // install or data clear; this class only reads the flag.
                if (!sharedPreferences.getBoolean("pushTokenSent", false)) {
                    // Runs on the io scheduler; sendPushToken already logs its own exceptions, so
                    // subscribing with no handlers never receives an error.
                    sendPushToken()
                            .subscribeOn(Schedulers.io()).
                            observeOn(Schedulers.computation()).
                            subscribe();
                }

                // The default Long.MAX_VALUE is never less than the current time, so cleanup
                // starts only once a stored timestamp has passed.
                if (sharedPreferences.getLong("serviceCleanUpFiles", Long.MAX_VALUE) < System.currentTimeMillis()) {
                    TemporaryFilesCleanupWorker.start();
                }

                // refresh prekeys every two weeks
                if (sharedPreferences.getLong("lastKeyUpdate", 0) + 1209600000L < System.currentTimeMillis()) {
                    new PrekeysCheckAndSetupTask(vegaService).execute();
                }
                // Dropping the subscription after the first event makes these checks run once per
                // bind rather than on every reauthentication.
                loginSubscription.unsubscribe();
                loginSubscription = null;
            }
        });
    }

    /**
     * Nothing runs until the Completable is subscribed; any exception, including failing to open
     * the authenticated connection, is logged and the Completable still completes normally.
     */
    private Completable sendPushToken() {
        return Completable.fromRunnable(() -> {
            try {
                vegaService.getConnectionFactory().sendPushToken(vegaService.getConnectionFactory().getOrOpenAuthenticatedConnection(), getApplicationContext());
            } catch (Exception e) {
                Log.e("MainActivity", e.getMessage(), e);
            }
        });
    }

    @Override
    protected void onVegaServiceUnbound() {
        super.onVegaServiceUnbound();
        // Passing null makes each consumer drop its reference to the service that is going away.
        mContactListFragment.bindVegaService(null);
        mChatHistoryFragment.vegaServiceBound(null);
        mCallsHistoryFragment.vegaServiceBound(null);
        mConnectionIndicatorBanner.unbind();
        mCallIndicatorBanner.unbind();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Binding is asynchronous, so right after super.onStart the field is still null on a fresh
        // bind and the connection banner is hidden.
        if (vegaService == null) {
            mConnectionIndicatorBanner.setVisibility(View.GONE);
        }
    }

    private void checkPermissions() {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        // The flag makes the prompt a one-time step per install, not one per service bind.
        if (sharedPreferences.getBoolean("initialPermissionsChecked", false)) {
            return;
        }

        if (ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
            // When Android says a rationale is due, the dialog explains first; the negative button
            // just closes it without requesting anything.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.READ_CONTACTS)) {


                new AlertDialog.Builder(this)
                        .setTitle(getString(R.string.read_contacts_dialog_title))
                        .setMessage(getString(R.string.read_contacts_dialog_description))
                        .setIcon(android.R.drawable.ic_dialog_info)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Requests read and write contacts together, like the branch
                                // without a rationale; READ_CONTACTS is first, which the result
                                // handler relies on.
                                ActivityCompat.requestPermissions(MainActivity.this,
                                        new String[]{android.Manifest.permission.READ_CONTACTS, android.Manifest.permission.WRITE_CONTACTS},
                                        MY_PERMISSIONS_REQUEST_READ_CONTACTS);
                            }
                        })
                        .setNegativeButton(android.R.string.no, null).show();
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.READ_CONTACTS, android.Manifest.permission.WRITE_CONTACTS},
                        MY_PERMISSIONS_REQUEST_READ_CONTACTS);
            }
        }

        // Written whatever the outcome, including when permission was already granted or the
        // dialog was declined, so the prompt never repeats on its own.
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean("initialPermissionsChecked", true);
        editor.apply();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwarded for every request code, so the contact list can react to its own requests too.
        if (mContactListFragment != null) {
            mContactListFragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        // Only index 0 is checked, which is READ_CONTACTS in the order requested by
        // checkPermissions.
        if (requestCode == MY_PERMISSIONS_REQUEST_READ_CONTACTS && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            // Returns at once when bound; otherwise polls as described in VegaActivity and throws
            // if the service never arrives.
            waitForVegaService();
            getVegaService().getRosterRepository().syncContactsObserved(this, new ExceptionIntentConsumer(VegaActivity.EXCEPTION_BROADCAST, MainActivity.this), true).subscribe();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Ends a pending login subscription that has not yet seen its first event.
        if (loginSubscription != null) {
            loginSubscription.unsubscribe();
            loginSubscription = null;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The screen is marked before recreating, so the recreated instance's onResume does not
        // recreate again for the same locale update.
        if (LocaleUtils.isUpdateScreen(MainActivity.class.getSimpleName())) {
            LocaleUtils.addUpdatedScreen(MainActivity.class.getSimpleName());
            recreate();
        }
    }
}
