package com.quarano.vega;

import android.accounts.Account;
import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.IBinder;
import android.preference.PreferenceManager;

import androidx.work.WorkManager;

import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.quarano.vega.authentication.AccountAuthenticator;
import com.quarano.vega.calls.CallStateLock;
import com.quarano.vega.utils.json.JsonUtils;
import com.quarano.vega.utils.logging.Log;
import com.quarano.vega.utils.rx.SchedulerProvider;
import com.quarano.vega.welcomescreen.WelcomeScreenActivity;
import com.quarano.vega.xmpp.ConnectionFactoryImpl;
import com.vanniktech.emoji.EmojiManager;
import com.vanniktech.emoji.one.EmojiOneProvider;

import java.util.concurrent.atomic.AtomicBoolean;

import rx.Completable;
import rx.Observable;
import rx.schedulers.Schedulers;

public class VegaApplication extends Application {
    private static final String TAG = "VegaApplication";

    private static long launchTime;

    /**
     * One call slot for the whole process, shared by direct and group calls.
     */
    private final CallStateLock callStateLock = new CallStateLock();
    private final AtomicBoolean loginInProgress = new AtomicBoolean(false);

    @Override
    public void onCreate() {
        super.onCreate();
        launchTime = System.currentTimeMillis();
        JsonUtils.initGson();
        ConnectionFactoryImpl.initParsers();
        WorkManager.initialize(this);
        FirebaseApp.initializeApp(this, FirebaseOptions.fromResource(this));
        // EmojiTextView and EmojiEditText draw through the installed provider
        EmojiManager.install(new EmojiOneProvider());
    }

    /**
     * Time this process started; a different value than the one stored means the app was launched
     * again since.
     */
    public static long getLaunchTime() {
        return launchTime;
    }

    public CallStateLock getCallStateLock() {
        return callStateLock;
    }

    /**
     * Replaces the task with the welcome pager until it has been gone through once, and with the
     * registration screen of the build's strategy after that.
     */
    public void showLoginScreen(Activity activity) {
        activity.startActivity(loginScreenIntent());
        activity.finish();
    }

    private Intent loginScreenIntent() {
        boolean welcomeShown = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("welcomeScreenShown", false);
        return new Intent(this, welcomeShown ? BuildConfig.REGISTRATION_STRATEGY.getRegistrationActivityClass() : WelcomeScreenActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
    }

    /**
     * Logs in with the stored account off the main thread; a call while one is running does
     * nothing. Without an account the activity is sent to the login screen. Failures are only
     * logged: the connection listeners show the offline state and reconnection retries.
     */
    public void loginAsync(final VegaService vegaService, final Activity activity) {
        if (!loginInProgress.compareAndSet(false, true)) {
            return;
        }
        Observable.fromCallable(vegaService::login)
                .subscribeOn(Schedulers.io())
                .observeOn(SchedulerProvider.getInstance().ui())
                .doOnTerminate(() -> loginInProgress.set(false))
                .subscribe(loggedIn -> {
                    if (!loggedIn && activity != null && !activity.isFinishing()) {
                        showLoginScreen(activity);
                    }
                }, e -> Log.e(TAG, "login failed: " + e.getMessage(), e));
    }

    /**
     * Disconnects and removes everything of the signed-in user: the account, the keys in the key
     * store, the database, pending notifications and all the preferences, then shows the login
     * screen: the welcome pager, as on a fresh install, which writes the first-run defaults again.
     */
    public void logout(final Context context, final boolean fullReset) {
        bindService(new Intent(this, VegaService.class), new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                final VegaService vegaService = ((VegaService.Binder) service).getService();
                final ServiceConnection connection = this;
                Completable.fromAction(() -> clearUserData(vegaService))
                        .subscribeOn(Schedulers.io())
                        .observeOn(SchedulerProvider.getInstance().ui())
                        .subscribe(() -> {
                            unbindService(connection);
                            vegaService.releaseNetworkService();
                            context.startActivity(loginScreenIntent());
                        }, e -> {
                            Log.e(TAG, "logout failed: " + e.getMessage(), e);
                            unbindService(connection);
                        });
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, BIND_AUTO_CREATE);
    }

    private void clearUserData(VegaService vegaService) {
        vegaService.getConnectionFactory().logout();
        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancelAll();
        try {
            vegaService.getKeyManager().getKeyProvider().deleteAllKeys();
        } catch (Exception e) {
            Log.e(TAG, "keys not deleted: " + e.getMessage(), e);
        }
        vegaService.getDbHelper().delete();

        AccountAuthenticator accountAuthenticator = new AccountAuthenticator(this);
        Account account = accountAuthenticator.getAccount();
        if (account != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                accountAuthenticator.getAccountManager().removeAccountExplicitly(account);
            } else {
                accountAuthenticator.getAccountManager().removeAccount(account, null, null);
            }
        }

        PreferenceManager.getDefaultSharedPreferences(this).edit().clear().commit();
    }
}
