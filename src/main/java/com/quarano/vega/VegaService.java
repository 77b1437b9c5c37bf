/*
 * Bound Android service that builds and owns the app's shared back-end objects for bound clients.
 * On creation it opens the encrypted database with a key taken from the device account. It then
 * wires the connection factory, key manager, roster, messenger, download and call services around
 * that database, and clients reach them through Binder and the getters. It also binds
 * NetworkService and forwards presence and service capturers to it, parking them in
 * NetworkService's static pending lists until that binding arrives. A connectivity receiver
 * reports regained connectivity to the connection factory, and onDestroy unregisters the receiver,
 * disconnects, closes the database and unbinds.
 */
package com.quarano.vega;

import android.accounts.Account;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.IBinder;
import android.util.Base64;

import com.quarano.vega.authentication.AccountAuthenticator;
import com.quarano.vega.calls.CallService;
import com.quarano.vega.calls.CallServiceImpl;
import com.quarano.vega.db.DBHelper;
import com.quarano.vega.db.settings.UserStatusRepository;
import com.quarano.vega.db.settings.UserStatusRepositoryImpl;
import com.quarano.vega.encryption.KeyManager;
import com.quarano.vega.encryption.KeyManagerImpl;
import com.quarano.vega.encryption.KeyProviderImpl;
import com.quarano.vega.encryption.PublicSecretMessageEncryptionProvider;
import com.quarano.vega.exceptions.KeyMissingException;
import com.quarano.vega.messenger.DownloadService;
import com.quarano.vega.messenger.DownloadServiceImpl;
import com.quarano.vega.messenger.MessengerService;
import com.quarano.vega.messenger.MessengerServiceImpl;
import com.quarano.vega.messenger.uploads.UploadsHelper;
import com.quarano.vega.roster.RosterRepository;
import com.quarano.vega.roster.RosterRepositoryImpl;
import com.quarano.vega.service.NetworkService;
import com.quarano.vega.service.PresenceCapturingUI;
import com.quarano.vega.service.VegaServiceCapturer;
import com.quarano.vega.utils.NumberUtils;
import com.quarano.vega.utils.logging.Log;
import com.quarano.vega.utils.rx.BaseSchedulerProvider;
import com.quarano.vega.utils.rx.SchedulerProvider;
import com.quarano.vega.xmpp.ConnectionFactoryImpl;

import io.reactivex.Completable;
import io.reactivex.schedulers.Schedulers;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SignatureException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.security.auth.login.LoginException;

import net.sqlcipher.database.SQLiteDatabase;

import org.jivesoftware.smack.AbstractXMPPConnection;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPException;
import org.jxmpp.jid.impl.JidCreate;

public class VegaService extends Service {

    public static final String TAG = "VegaService";

    protected ConnectionFactoryImpl mConnectionFactory;
    protected KeyManager mKeyManager;
    protected DBHelper dbHelper;

    protected RosterRepository rosterRepository;

    protected MessengerService messengerService;
    protected DownloadService downloadService;

    protected CallService callService;

    /**
     * Shared scheduler singleton, handed to the key manager, repositories and services built in
     * onCreate so they all schedule work the same way.
     */
    protected BaseSchedulerProvider schedulerProvider = SchedulerProvider.getInstance();

    private AccountAuthenticator accountAuthenticator;

    private NetworkService networkService;
    /**
     * Holds the result of bindService, so onDestroy unbinds only when the bind call succeeded;
     * releaseNetworkService clears it after unbinding so onDestroy does not unbind a second time.
     */
    private boolean networkServiceBound;
    private UserStatusRepository userStatusRepository;
    private PublicSecretMessageEncryptionProvider publicSecretMessageEncryptionProvider;

    private final IBinder mBinder = new Binder();

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    /**
     * In-process binder: a bound client casts the IBinder from onBind to this type and calls
     * getService to use this instance and its getters directly.
     */
    public class Binder extends android.os.Binder {

        public VegaService getService() {
            return VegaService.this;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created first because the account it exposes supplies the database key, the user JID,
        // the random seed and, later, the login password.
        accountAuthenticator = new AccountAuthenticator(this);

        Account account = accountAuthenticator.getAccount();
        // Stays null if the KeyProviderImpl constructor throws KeyMissingException, and that null
        // is what KeyManagerImpl receives below.
        KeyProviderImpl keyProvider = null;
        publicSecretMessageEncryptionProvider = new PublicSecretMessageEncryptionProvider();

        try {
            keyProvider = new KeyProviderImpl();
            publicSecretMessageEncryptionProvider.setKeyProvider(keyProvider);

            // SQLCipher's native libraries have to be loaded before any SQLiteDatabase is opened,
            // so this comes before DBHelper is constructed.
            SQLiteDatabase.loadLibs(getApplicationContext());

            // With no account, dbKey stays null and DBHelper is given a null key.
            String dbKey = null;
            if (account != null) {
                String encryptedKey = accountAuthenticator.getAccountManager().getUserData(account, "dbKey2");
                // The "dbKey2" entry holds a Base64 key encrypted by the message encryption
                // provider; after decrypting, the bytes are Base64-encoded again so both branches
                // give DBHelper a string. Without "dbKey2", the "dbKey" entry is used as stored.
                if (encryptedKey != null) {
                    // Decrypt the stored database key
                    byte[] decodedKey = Base64.decode(encryptedKey, Base64.NO_WRAP);
                    dbKey = Base64.encodeToString(publicSecretMessageEncryptionProvider.decryptKey(decodedKey), Base64.NO_WRAP);
                } else {
                    dbKey = accountAuthenticator.getAccountManager().getUserData(account, "dbKey");
                }
            }

            dbHelper = new DBHelper("vega.db", VegaService.this, dbKey);

        } catch (KeyMissingException e) {
            Log.e(TAG, e.getMessage(), e);

            // keys could not be loaded, remove the account
            if (Build.VERSION.SDK_INT >= 22) {
                // removeAccountExplicitly exists only from API 22, so on older devices the account
                // is kept; in both cases the database then opens with a null key.
                accountAuthenticator.getAccountManager().removeAccountExplicitly(account);
            }
            dbHelper = new DBHelper("vega.db", VegaService.this, null);

        } catch (Exception e) {
            // Any other failure, such as a wrong decryption key, aborts service creation with an
            // unchecked exception.
            throw new RuntimeException(e);
        }
        // Built after the try so it uses whichever DBHelper either branch created.
        userStatusRepository = new UserStatusRepositoryImpl(dbHelper);

        mConnectionFactory = new ConnectionFactoryImpl(getApplicationContext());
        mConnectionFactory.setDBHelper(dbHelper);

        try {
            // Construction order follows dependencies: the key manager needs the factory and
            // database, the roster needs the key manager, and the messenger needs the roster. The
            // setter calls through casts to the impl classes close the two-way links (key manager
            // to messenger, messenger to downloads) once both sides exist.
            mKeyManager = new KeyManagerImpl(mConnectionFactory, dbHelper, schedulerProvider, keyProvider);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }

        rosterRepository = new RosterRepositoryImpl(schedulerProvider, mConnectionFactory, dbHelper, mKeyManager, this);
        messengerService = new MessengerServiceImpl(schedulerProvider, mConnectionFactory, dbHelper, mKeyManager, rosterRepository, getApplicationContext());
        ((KeyManagerImpl) mKeyManager).setMessengerService(messengerService);

        downloadService = new DownloadServiceImpl(getApplicationContext(), dbHelper, schedulerProvider, messengerService);
        ((MessengerServiceImpl) messengerService).setDownloadService(downloadService);

        callService = new CallServiceImpl();
        ((CallServiceImpl) callService).init(getApplicationContext(), this);

        // With an account present, the account name becomes the factory's bare JID and the hex
        // "seed" entry, if stored, becomes the key manager's random seed. Failures here are only
        // logged at debug level and do not stop creation.
        if(account != null) {
            try {
                getConnectionFactory().setUserJid(JidCreate.entityBareFrom(account.name));

                String seed = accountAuthenticator.getAccountManager().getUserData(account, "seed");
                if (seed != null) {
                    mKeyManager.setRandomSeed(NumberUtils.hexStringToByteArray(seed));
                }

            } catch (Exception e) {
                Log.d(TAG, e.getMessage(), e);
            }
        }

        // Registered on the application context, matching the unregister in onDestroy.
        // CONNECTIVITY_ACTION is a sticky broadcast, so the receiver runs once right away with the
        // current state.
        getApplicationContext().registerReceiver( connectivityBroadcastReceiver, new IntentFilter(
                ConnectivityManager.CONNECTIVITY_ACTION));

        Intent networkServiceIntent = new Intent(this, NetworkService.class);
        // BIND_AUTO_CREATE starts NetworkService if it is not running; the connection callback
        // fills networkService later, asynchronously.
        networkServiceBound = bindService(networkServiceIntent, mNetworkServiceConnection, BIND_AUTO_CREATE | BIND_IMPORTANT);
    }

    /**
     * Returns true at once if an authenticated connection is already open, and false when no
     * account exists. Otherwise it logs in with the decrypted password and the stored "resource",
     * and any failure of that call is rethrown wrapped in a RuntimeException.
     */
    public boolean login() throws XMPPException, IOException, SmackException, InterruptedException {

        if(getConnectionFactory().isAuthenticatedConnectionOpen()) return true;

        Account account = accountAuthenticator.getAccount();
        if(account == null) return false;
        try {
            getConnectionFactory().login(account.name, accountAuthenticator.getPassword(account, publicSecretMessageEncryptionProvider), accountAuthenticator.getAccountManager().getUserData(account, "resource"), getApplicationContext());
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        return true;
    }

    /**
     * Reuses an open authenticated connection; otherwise opens an offline connection with the
     * account's credentials. If the factory reports AlreadyLoggedInException, the existing
     * authenticated connection is returned instead; other exceptions propagate unchanged, and a
     * missing account raises LoginException.
     */
    public AbstractXMPPConnection openOfflineConnection() throws InterruptedException, XMPPException, SmackException, IOException, LoginException, NoSuchPaddingException, NoSuchAlgorithmException, KeyStoreException, KeyMissingException, BadPaddingException, SignatureException, InvalidKeyException, IllegalBlockSizeException {

        if(getConnectionFactory().isAuthenticatedConnectionOpen()) {
            return getConnectionFactory().getOrOpenAuthenticatedConnection();
        } else {
            Account account = accountAuthenticator.getAccount();
            if (account == null) throw new LoginException("User is not logged in.");
            try {
                String password = accountAuthenticator.getPassword(account, publicSecretMessageEncryptionProvider);
                String resource = accountAuthenticator.getAccountManager().getUserData(account, "resource");
                return getConnectionFactory().openOfflineConnection(account.name,
                        password, resource, getApplicationContext());
            } catch (Exception e) {
                if (e instanceof SmackException.AlreadyLoggedInException) {
                    return getConnectionFactory().getOrOpenAuthenticatedConnection();
                }
                throw e;
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // START_STICKY asks the system to recreate the service after it is killed; the start
        // intent itself is ignored.
        return START_STICKY;
    }

    public String getCurrentUserJid() {
        return getConnectionFactory().getUserJid();
    }

    /**
     * Unbinds only when a NetworkService is connected, but stops this service in every case.
     */
    public void releaseNetworkService() {
        Log.d(VegaService.TAG, "releaseNetworkService ");

        if(networkService != null) {
            unbindService(mNetworkServiceConnection);
            networkServiceBound = false;
            networkService = null;
        }
        stopSelf();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        Log.d(VegaService.TAG, "onDestroy");

        try {
            // Wrapped because unregisterReceiver throws if the receiver is not registered; the
            // failure is only logged so teardown continues.
            getApplicationContext().unregisterReceiver(connectivityBroadcastReceiver);
        } catch ( Exception ex) {
            Log.e(TAG, ex.getMessage(), ex);
        }

        downloadService.onDestroy(getApplicationContext());
        // The disconnect is scheduled on an IO thread and not awaited, so the database below is
        // closed right after scheduling, not after the disconnect finishes.
        destroyAction().subscribeOn(Schedulers.io()).observeOn(Schedulers.computation()).subscribe();
        dbHelper.close();

        // getDbHelper returns null from here on.
        dbHelper = null;

        try {
            if(networkServiceBound) {
                unbindService(mNetworkServiceConnection);
                networkServiceBound = false;
                networkService = null;
            }
        } catch ( Exception ex) {
            Log.e(TAG, ex.getMessage(), ex);
        }

    }

    private Completable destroyAction() {
        return Completable.fromRunnable(() -> {
            mConnectionFactory.disconnect();
        });
    }

    public DBHelper getDbHelper() { return dbHelper; }
    public ConnectionFactoryImpl getConnectionFactory() { return mConnectionFactory; }
    public KeyManager getKeyManager() { return mKeyManager; }
    public BaseSchedulerProvider getSchedulerProvider() {return schedulerProvider; }
    public RosterRepository getRosterRepository() { return rosterRepository; }
    public MessengerService getMessengerService() { return messengerService; }
    public DownloadService getDownloadService() { return downloadService; }
    public CallService getCallService() { return callService; }

    /**
     * Returns a copy in which only a circle is kept and everything outside it is transparent; a
     * null input gives null. The circle is centred in the bitmap with radius width/2, so a 200x100
     * bitmap gets radius 100 at (100, 50), and the circle is cut flat by the top and bottom edges.
     */
    public Bitmap getCroppedBitmap(Bitmap bmp) {
        if(bmp == null) return null;

        Bitmap output = Bitmap.createBitmap(bmp.getWidth(),
                bmp.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);

        // Only the opaque alpha of this colour matters: it forms the circular mask that SRC_IN
        // keeps.
        final int color = 0xff424242;
        final Paint paint = new Paint();
        final Rect rect = new Rect(0, 0, bmp.getWidth(), bmp.getHeight());

        paint.setAntiAlias(true);
        // Clears the new bitmap to fully transparent, so the area outside the circle stays
        // transparent.
        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(color);
        canvas.drawCircle(bmp.getWidth()/2, bmp.getHeight()/2,
                bmp.getWidth()/2, paint);

        // With SRC_IN, the source bitmap is drawn only where the destination already has alpha,
        // that is inside the circle.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bmp, rect, rect, paint);
        return output;
    }

    /**
     * hook our users with the network service
     */
    private ServiceConnection mNetworkServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Replays every capturer queued before the bind completed, locking on each static list
            // to match other code that synchronises on it.
            if(service instanceof NetworkService.Binder) {
                networkService = ((NetworkService.Binder) service).getService();

                synchronized (NetworkService.pendingPresenceCapturingUIList) {
                    for (PresenceCapturingUI presenceCapturingUI : NetworkService.pendingPresenceCapturingUIList) {
                        networkService.capture(presenceCapturingUI);
                    }
                }
                synchronized (NetworkService.pendingServiceCapturers) {
                    for (VegaServiceCapturer vegaServiceCapturer : NetworkService.pendingServiceCapturers) {
                        networkService.capture(vegaServiceCapturer);
                    }
                }
            }
        }
        @Override
        public void onServiceDisconnected(ComponentName name) {
            // With the field null, later capture calls go to the pending lists again.
            networkService = null;
        }
    };

    public void capture(PresenceCapturingUI presenceCapturingUI) {
        // Reads the field once so a disconnect that nulls it between the check and the call cannot
        // cause a NullPointerException.
        NetworkService networkService = this.networkService;
        if(networkService != null) {
            networkService.capture(presenceCapturingUI);
        } else {
            NetworkService.pendingPresenceCapturingUIList.add(presenceCapturingUI);
        }
    }

    public void release(PresenceCapturingUI presenceCapturingUI) {
        // Removed from the pending list first, so a later connection does not replay a capturer
        // that was already released.
        NetworkService.pendingPresenceCapturingUIList.remove(presenceCapturingUI);
        NetworkService networkService = this.networkService;
        if(networkService != null) {
            networkService.release(presenceCapturingUI);
        }
    }

    public void capture(VegaServiceCapturer vegaServiceCapturer) {
        NetworkService networkService = this.networkService;
        if(networkService != null) {
            networkService.capture(vegaServiceCapturer);
        } else {
            NetworkService.pendingServiceCapturers.add(vegaServiceCapturer);
        }
    }

    public void release(VegaServiceCapturer vegaServiceCapturer) {
        // Same order as the presence overload: drop from the pending list, then release from the
        // live service if one is connected.
        NetworkService.pendingServiceCapturers.remove(vegaServiceCapturer);
        NetworkService networkService = this.networkService;
        if(networkService != null) {
            networkService.release(vegaServiceCapturer);
        }
    }

    public NetworkService getNetworkService() {return this.networkService; }

    public UserStatusRepository getUserStatusRepository() {return this.userStatusRepository; }

    public PublicSecretMessageEncryptionProvider getPublicSecretMessageEncryptionProvider() {
        return this.publicSecretMessageEncryptionProvider;
    }

    private BroadcastReceiver connectivityBroadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);

            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            boolean isConnected = activeNetwork != null &&
                    activeNetwork.isConnected();

            if(isConnected && mConnectionFactory != null) {
                mConnectionFactory.onNetworkOnlineState(isConnected);
                UploadsHelper.restartWork(context, true);
            }
        }
    };
}
