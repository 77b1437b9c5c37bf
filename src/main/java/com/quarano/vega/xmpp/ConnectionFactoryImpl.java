/*
 * Creates and manages the app's XMPP connections: an unauthenticated connection made on demand,
 * and one user connection that is reused until disconnect clears it. The constructor sets
 * process-wide Smack defaults. buildConnection assembles the host and TLS configuration, and on
 * its first successful run also registers the stanza parsers and loads the bundled trust store.
 * login and openOfflineConnection pick a ConnectionMode and then go through connect, which builds
 * the user connection once and authenticates it under a lock. A listener on that connection passes
 * authentication, close and reconnection events to the mode, two Rx subjects and the registered
 * listener lists.
 */
package com.quarano.vega.xmpp;

import android.accounts.Account;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;

import com.quarano.vega.BuildConfig;
import com.quarano.vega.R;
import com.quarano.vega.authentication.AccountAuthenticator;
import com.quarano.vega.db.DBHelper;
import com.quarano.vega.encryption.KeyProviderImpl;
import com.quarano.vega.encryption.PublicSecretMessageEncryptionProvider;
import com.quarano.vega.groupcalls.p2p.P2PCallService;
import com.quarano.vega.push.InstanceIdService;
import com.quarano.vega.roster.RosterRepositoryImpl;
import com.quarano.vega.utils.logging.Log;
import com.quarano.vega.webclient.transport.stanzas.WebClientStanza;
import com.quarano.vega.xmpp.avatar.AvatarExtension;
import com.quarano.vega.xmpp.avatar.VegaRosterPacketProvider;
import com.quarano.vega.xmpp.dhkeys.DHKeyExchangeExtension;
import com.quarano.vega.xmpp.dhkeys.KeyLostExtension;
import com.quarano.vega.xmpp.dhkeys.X3DHKeyExchangeExtension;
import com.quarano.vega.xmpp.dhkeys.X3DHPrekeyStatsExtension;
import com.quarano.vega.xmpp.dhkeys.X3DHStanza;
import com.quarano.vega.xmpp.discovery.EntityCapsPeristentCacheImpl;
import com.quarano.vega.xmpp.media.RevealPixellatedExtension;
import com.quarano.vega.xmpp.providers.AvatarIqProvider;
import com.quarano.vega.xmpp.providers.CertificateExchangeFailureProvider;
import com.quarano.vega.xmpp.providers.CertificateExchangeProvider;
import com.quarano.vega.xmpp.providers.RosterIqProvider;
import com.quarano.vega.xmpp.providers.SMSOtpAuthorizationConfirmationIQProvider;
import com.quarano.vega.xmpp.providers.SMSOtpAuthorizationIQProvider;
import com.quarano.vega.xmpp.providers.VegaAuthorizationConfirmationIQProvider;
import com.quarano.vega.xmpp.providers.VegaAuthorizationIQProvider;
import com.quarano.vega.xmpp.providers.VegaCallAckProvider;
import com.quarano.vega.xmpp.providers.VegaCallProvider;
import com.quarano.vega.xmpp.push.PushTokenStanza;
import com.quarano.vega.xmpp.receipts.DeleteMessageReceipt;
import com.quarano.vega.xmpp.receipts.DeliveryReceiptRead;
import com.quarano.vega.xmpp.receipts.ResendMessageExtension;
import com.quarano.vega.xmpp.roster.UserCheckStanza;
import com.quarano.vega.xmpp.stanzas.ADOtpAuthorizationRequestIQ;
import com.quarano.vega.xmpp.stanzas.ADOtpResendRequestIQ;
import com.quarano.vega.xmpp.stanzas.SMSOTPAuthorizationConfirmationIQ;
import com.quarano.vega.xmpp.stanzas.SMSOtpAuthorizationRequestIQ;
import com.quarano.vega.xmpp.stanzas.VegaAuthorizationConfirmationIQ;
import com.quarano.vega.xmpp.stanzas.VegaAuthorizationIQ;
import com.quarano.vega.xmpp.stanzas.VegaMediaUploadIq;
import com.quarano.vega.xmpp.stanzas.VegaMediaUploadResponseIq;
import com.bugfender.sdk.Bugfender;
import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.crashlytics.android.answers.LoginEvent;
import com.google.firebase.iid.FirebaseInstanceId;

import io.reactivex.Completable;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import net.java.dalvinix.communicator.impl.protocol.jabber.extensions.jingle.JingleIQ;
import net.java.dalvinix.communicator.impl.protocol.jabber.extensions.jingle.JingleIQProvider;
import net.java.dalvinix.communicator.impl.protocol.jabber.extensions.jingle.SessionContentInfoType;

import org.jivesoftware.smack.AbstractConnectionListener;
import org.jivesoftware.smack.AbstractXMPPConnection;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.ReconnectionListener;
import org.jivesoftware.smack.ReconnectionManager;
import org.jivesoftware.smack.SASLAuthentication;
import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.VegaXMPPTCPConnection;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.debugger.SmackDebugger;
import org.jivesoftware.smack.debugger.SmackDebuggerFactory;
import org.jivesoftware.smack.iqrequest.AbstractIqRequestHandler;
import org.jivesoftware.smack.iqrequest.IQRequestHandler;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.parsing.ExceptionLoggingCallback;
import org.jivesoftware.smack.provider.ProviderManager;
import org.jivesoftware.smack.roster.Roster;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.jivesoftware.smackx.amp.AMPManager;
import org.jivesoftware.smackx.avatar.provider.DataProvider;
import org.jivesoftware.smackx.avatar.provider.MetadataProvider;
import org.jivesoftware.smackx.caps.EntityCapsManager;
import org.jivesoftware.smackx.debugger.android.AndroidDebugger;
import org.jivesoftware.smackx.disco.ServiceDiscoveryManager;
import org.jivesoftware.smackx.iqlast.LastActivityManager;
import org.jivesoftware.smackx.receipts.DeliveryReceiptManager;
import org.jxmpp.jid.EntityBareJid;
import org.jxmpp.jid.EntityFullJid;
import org.jxmpp.jid.impl.JidCreate;
import org.jxmpp.stringprep.XmppStringprepException;

import rx.Observable;
import rx.subjects.PublishSubject;

/**
 * Holds the connection state shared by all callers. userConnection is created lazily by connect
 * and set to null only by disconnect. While it is non-null, later login or openOfflineConnection
 * calls reuse it and ignore the credentials and resource they are given. Call disconnect first to
 * switch accounts.
 */
public class ConnectionFactoryImpl implements ConnectionFactory {

    // Forces initialization of the custom reconnection manager class
    static {
        try {
            // Loading the class by name runs its static initializer before any connection exists.
            // If the class is absent, the exception is ignored and the stock reconnection
            // behaviour stays in place.
            Class.forName("org.jivesoftware.smack.VegaReconnectionManager");
        } catch (ClassNotFoundException ignore) {
        }
    }

    /**
     * Reply timeout in milliseconds (10 seconds), applied to the anonymous connection, the user
     * connection and the registration connection.
     */
    public static final int STANZA_REPLY_TIMEOUT = 10000;
    /**
     * Read from preferences once, in the constructor. It is pushed into Smack's static
     * stream-management defaults only inside buildConnection's first trust-store load, so changing
     * the preference later has no effect until a new factory is built.
     */
    private final boolean useStreamManagement;
    /**
     * Captured from the first authentication after creation or after disconnect. Later reconnects
     * keep the first value, and disconnect resets it to null.
     */
    private EntityFullJid entityFullJid;

    @Override
    public boolean isAuthenticatedConnectionOpen() {
        // Only the user connection counts. The anonymous connection never makes this true, and a
        // connected but not yet logged-in user connection returns false.
        return userConnection != null && userConnection.isConnected() && userConnection.isAuthenticated();
    }

    /**
     * Strategy that the user connection's authenticated listener calls on every login. It runs
     * before the jingle handler is registered, before reconnectSubject emits and before external
     * listeners are told.
     */
    public interface ConnectionMode {
        void onAuthenticated(boolean resumed);
    }

    private EntityCapsManager entityCapsManager;
    /**
     * Switched by login, openOfflineConnection and the updatePresence methods. disconnect leaves
     * it unchanged, so the next connection starts in the last chosen mode.
     */
    protected ConnectionMode connectionMode;
    /**
     * Created lazily by getAnonymousConnection, never logged in, and dropped by disconnect.
     */
    protected AbstractXMPPConnection anonymousConnection;
    /**
     * The single authenticated connection. connect and openOfflineConnection create it, and the
     * close-on-error listener may replace it with a freshly built instance.
     */
    protected VegaXMPPTCPConnection userConnection;
    /**
     * Emits from OnlineConnectionMode or OfflineConnectionMode after each non-resumed login.
     * Because it is a PublishSubject, a subscriber sees only events that happen after it
     * subscribes.
     */
    private PublishSubject<AuthenticationEvent> authenticationSubject = PublishSubject.create();
    /**
     * Emits the resumed flag on every authentication of the user connection, fresh or resumed.
     */
    private PublishSubject<Boolean> reconnectSubject = PublishSubject.create();
    private EntityBareJid jid;
    /**
     * Passed to the entity-caps persistent cache when createUserConnection runs. It therefore has
     * to be set before the first connect for that cache to be backed by the database.
     */
    private DBHelper dbHelper;

    /**
     * Serializes connect and login in getOrOpenAuthenticatedConnection, so concurrent callers open
     * the stream and authenticate only once.
     */
    private Lock userConnectionLock = new ReentrantLock();
    /**
     * Status text sent in every presence stanza. It is loaded from the "userStatus" preference and
     * updated through setStatus.
     */
    private String userStatus = "";

    /**
     * Bundled trust store loaded from a raw resource. A null value tells buildConnection to run
     * its one-time setup, which includes loading this store.
     */
    private KeyStore trustStore;
    private boolean sslErrorReported = false;

    /**
     * Synchronized lists still require a manual lock while iterating, which is why every
     * forwarding loop below holds the list's monitor.
     */
    private List<ConnectionListener> connectionListenerList = Collections.synchronizedList(new ArrayList<>());
    private List<ReconnectionListener> reconnectionListenersList = Collections.synchronizedList(new ArrayList<>());

    /**
     * Held weakly so the factory does not keep the Context alive. Code that calls context.get()
     * depends on the Context still being reachable at that moment.
     */
    private WeakReference<Context> context;
    private ServiceDiscoveryManager serviceDiscoveryManager;

    public ConnectionFactoryImpl(Context context) {
        this.context = new WeakReference<>(context);
        // These Smack settings are static and apply to every connection in the process. In debug
        // builds, all stanza traffic is routed to the app logger.
        SmackConfiguration.DEBUG = BuildConfig.DEBUG;
        SmackConfiguration.setDefaultSmackDebuggerFactory(new SmackDebuggerFactory() {
            @Override
            public SmackDebugger create(XMPPConnection connection) throws IllegalArgumentException {
                AndroidDebugger result = new AndroidDebugger(connection) {
                    @Override
                    protected void log(String logMessage) {
                        Log.d("SMACK", logMessage);
                    }

                    @Override
                    protected void log(String logMessage, Throwable throwable) {
                        Log.i("SMACK", logMessage, throwable);
                    }
                };
                return result;
            }
        });
        // SASL negotiation never selects DIGEST-MD5, and PLAIN is allowed. buildConnection makes
        // TLS mandatory, so PLAIN credentials travel inside the encrypted stream.
        SASLAuthentication.blacklistSASLMechanism("DIGEST-MD5");
        SASLAuthentication.unBlacklistSASLMechanism("PLAIN");
        // Incoming subscription requests are accepted automatically, and the roster is not fetched
        // as part of login.
        Roster.setDefaultSubscriptionMode(Roster.SubscriptionMode.accept_all);
        Roster.setRosterLoadedAtLoginDefault(false);

        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);

        // Stream management is off unless the "pref_use_stream_management" preference is true. The
        // status falls back to the default_status_message string when nothing is stored.
        useStreamManagement = settings.getBoolean("pref_use_stream_management", false);
        userStatus = settings.getString("userStatus", context.getString(R.string.default_status_message));

        // Incoming receipt requests are not answered automatically. Receipts for this app use its
        // own providers registered in initParsers.
        DeliveryReceiptManager.setDefaultAutoReceiptMode(DeliveryReceiptManager.AutoReceiptMode.disabled);

    }

    /**
     * Registers the stanza parsers in Smack's static ProviderManager. Each parser is keyed by
     * element name plus namespace, so the same element can map to different parsers. For example,
     * "query" in vega:iq:call:new and in vega:iq:call:missed each get a VegaCallProvider built
     * with its own namespace. These registrations must exist before the matching stanzas arrive,
     * or those stanzas are not parsed into the app's types. buildConnection calls this method
     * during its one-time setup.
     */
    public static void initParsers() {
        // Replaces the parser for standard roster pushes with the app's own provider instance.
        ProviderManager.addIQProvider("query", "jabber:iq:roster", VegaRosterPacketProvider.INSTANCE);
        ProviderManager.addIQProvider(VegaAuthorizationIQ.ELEMENT_NAME, VegaAuthorizationIQ.ELEMENT_NAMESPACE, new VegaAuthorizationIQProvider());
        ProviderManager.addIQProvider(VegaAuthorizationConfirmationIQ.ELEMENT_NAME, VegaAuthorizationConfirmationIQ.ELEMENT_NAMESPACE, new VegaAuthorizationConfirmationIQProvider());
        ProviderManager.addIQProvider(SMSOtpAuthorizationRequestIQ.ELEMENT_NAME, SMSOtpAuthorizationRequestIQ.ELEMENT_NAMESPACE, new SMSOtpAuthorizationIQProvider());
        ProviderManager.addIQProvider(ADOtpAuthorizationRequestIQ.ELEMENT_NAME, ADOtpAuthorizationRequestIQ.ELEMENT_NAMESPACE, new ADOtpAuthorizationRequestIQ.ADOtpAuthorizationRequestIQProvider());
        ProviderManager.addIQProvider(ADOtpResendRequestIQ.ELEMENT_NAME, ADOtpResendRequestIQ.ELEMENT_NAMESPACE, new ADOtpResendRequestIQ.Provider());
        // One element name is registered under two namespaces. Each provider is told which
        // namespace it serves, so the resulting IQ can tell the SMS and AD flows apart.
        ProviderManager.addIQProvider(SMSOTPAuthorizationConfirmationIQ.ELEMENT_NAME, SMSOTPAuthorizationConfirmationIQ.SMS_OTP_NAMESPACE, new SMSOtpAuthorizationConfirmationIQProvider(SMSOTPAuthorizationConfirmationIQ.SMS_OTP_NAMESPACE));
        ProviderManager.addIQProvider(SMSOTPAuthorizationConfirmationIQ.ELEMENT_NAME, SMSOTPAuthorizationConfirmationIQ.AD_NAMESPACE, new SMSOtpAuthorizationConfirmationIQProvider(SMSOTPAuthorizationConfirmationIQ.AD_NAMESPACE));
        // Four "x" extensions are distinguished only by namespace. The OTP and credentials
        // payloads share one parser, and the certificate and CSR payloads share the other.
        ProviderManager.addExtensionProvider("x", SMSOTPAuthorizationConfirmationIQ.OTP_EXTENSION_NAMESPACE, new SMSOtpAuthorizationConfirmationIQProvider.SMSOtpExtensionProvider());
        ProviderManager.addExtensionProvider("x", SMSOTPAuthorizationConfirmationIQ.CREDENTIALS_EXTENSION_NAMESPACE, new SMSOtpAuthorizationConfirmationIQProvider.SMSOtpExtensionProvider());
        ProviderManager.addExtensionProvider("x", SMSOTPAuthorizationConfirmationIQ.CERTIFICATE_EXTENSION_NAMESPACE, new SMSOtpAuthorizationConfirmationIQProvider.CSRExtensionProvider());
        ProviderManager.addExtensionProvider("x", SMSOTPAuthorizationConfirmationIQ.CSR_EXTENSION_NAMESPACE, new SMSOtpAuthorizationConfirmationIQProvider.CSRExtensionProvider());

        // Each certificate-exchange parser is given the element name it handles, so "query" and
        // "certificate" replies produce distinct results under one namespace.
        ProviderManager.addIQProvider("query", "urn:vega:iq:certificates", new CertificateExchangeProvider("query"));
        ProviderManager.addIQProvider("certificate", "urn:vega:iq:certificates", new CertificateExchangeProvider("certificate"));
        ProviderManager.addIQProvider("failed", "urn:vega:iq:certificates", new CertificateExchangeFailureProvider());
        ProviderManager.addIQProvider(VegaMediaUploadIq.ELEMENT_NAME, VegaMediaUploadIq.ELEMENT_NAMESPACE, new VegaMediaUploadIq.VegaMediaUploadIqProvider());
        ProviderManager.addIQProvider("query", "vega:iq:avatar", new AvatarIqProvider());
        ProviderManager.addIQProvider("fetch", "vega:iq:avatar", new AvatarIqProvider());
        ProviderManager.addIQProvider("apply", "vega:iq:avatar", new AvatarIqProvider());
        // The avatar upload reply and the media upload and apply replies use the same provider
        // class, parameterized by element and namespace.
        ProviderManager.addIQProvider("upload", "vega:iq:avatar", new VegaMediaUploadResponseIq.VegaMediaUploadIqProvider("upload", "vega:iq:avatar"));
        ProviderManager.addIQProvider(VegaMediaUploadResponseIq.UPLOAD_ELEMENT_NAME, VegaMediaUploadResponseIq.ELEMENT_NAMESPACE, new VegaMediaUploadResponseIq.VegaMediaUploadIqProvider(VegaMediaUploadResponseIq.UPLOAD_ELEMENT_NAME, VegaMediaUploadResponseIq.ELEMENT_NAMESPACE));
        ProviderManager.addIQProvider(VegaMediaUploadResponseIq.APPLY_ELEMENT_NAME, VegaMediaUploadResponseIq.ELEMENT_NAMESPACE, new VegaMediaUploadResponseIq.VegaMediaUploadIqProvider(VegaMediaUploadResponseIq.APPLY_ELEMENT_NAME, VegaMediaUploadResponseIq.ELEMENT_NAMESPACE));
        ProviderManager.addIQProvider("query", "vega:iq:call:new", new VegaCallProvider("vega:iq:call:new"));
        ProviderManager.addIQProvider("query", "vega:iq:call:missed", new VegaCallProvider("vega:iq:call:missed"));
        ProviderManager.addIQProvider("query", "vega:iq:call:ack", new VegaCallAckProvider());
        ProviderManager.addIQProvider("query", "vega:iq:contacts", new RosterIqProvider());
        ProviderManager.addIQProvider("query", "vega:web:bind", new WebClientStanza.Provider());

        ProviderManager.addExtensionProvider("read", "urn:xmpp:receipts", new DeliveryReceiptRead.Provider());
        ProviderManager.addExtensionProvider("delete_message", "urn:xmpp:receipts", new DeleteMessageReceipt.Provider());
        ProviderManager.addExtensionProvider("key_exchange_dh", "vega:iq:dh-exchange", new DHKeyExchangeExtension.Provider());
        ProviderManager.addExtensionProvider("resend_message", "urn:xmpp:receipts", new ResendMessageExtension.Provider());
        ProviderManager.addExtensionProvider("reveal_pixellated", "vega:iq:images", new RevealPixellatedExtension.Provider());
        ProviderManager.addExtensionProvider("shared_secret_lost", "vega:iq:keys", new KeyLostExtension.Provider("shared_secret_lost"));
        ProviderManager.addExtensionProvider("receiver_crt_lost", "vega:iq:keys", new KeyLostExtension.Provider("receiver_crt_lost"));
        ProviderManager.addExtensionProvider("avatar", "vega:iq:avatar", new AvatarExtension.Provider());

        // The base Jingle extension parsers are installed first. The three namespaced "jingle" IQ
        // providers below build on them.
        JingleIQProvider.initProviders();

        // Each group or invite namespace gets its own JingleIQProvider instance carrying that
        // namespace. The invite namespace is the one the handler in onConnectionAuthenticated
        // listens for, and that handler casts the parsed IQ to JingleIQ.
        ProviderManager.addIQProvider("jingle", "urn:xmpp:jingle:group:0", new JingleIQProvider("urn:xmpp:jingle:group:0"));
        ProviderManager.addIQProvider("jingle", "urn:xmpp:jingle:p2p_group:0", new JingleIQProvider("urn:xmpp:jingle:p2p_group:0"));
        ProviderManager.addIQProvider("jingle", "urn:xmpp:jingle:invite:0", new JingleIQProvider("urn:xmpp:jingle:invite:0"));
        ProviderManager.addIQProvider("query", "vega:user:check:x", new UserCheckStanza.Provider());

        // All X3DH key extensions share one namespace, and each extension provider is created with
        // the element name it parses.
        ProviderManager.addExtensionProvider("stats", "vega:iq:keys:0", new X3DHPrekeyStatsExtension.Provider());
        ProviderManager.addExtensionProvider("identity", "vega:iq:keys:0", new X3DHKeyExchangeExtension.Provider("identity"));
        ProviderManager.addExtensionProvider("prekey", "vega:iq:keys:0", new X3DHKeyExchangeExtension.Provider("prekey"));
        ProviderManager.addExtensionProvider("prekeyreset", "vega:iq:keys:0", new X3DHKeyExchangeExtension.Provider("prekeyreset"));
        ProviderManager.addExtensionProvider("presigned", "vega:iq:keys:0", new X3DHKeyExchangeExtension.Provider("presigned"));
        ProviderManager.addExtensionProvider("signature", "vega:iq:keys:0", new X3DHKeyExchangeExtension.Provider("signature"));
        ProviderManager.addIQProvider("query", "vega:iq:keys:0", new X3DHStanza.Provider());

        // Standard avatar data and metadata parsers, matching the avatar metadata features that
        // createUserConnection advertises.
        ProviderManager.addExtensionProvider("data", "urn:xmpp:avatar:data", new DataProvider());
        ProviderManager.addExtensionProvider("metadata", "urn:xmpp:avatar:metadata", new MetadataProvider());

    }

    /**
     * Returns an unbuilt builder so callers can add credentials and presence settings before
     * build(). A null resource becomes "vega-android". The first successful call also does the
     * process-wide setup (stream-management defaults, parsers, trust store).
     */
    public XMPPTCPConnectionConfiguration.Builder buildConnection(String resource) {
        XMPPTCPConnectionConfiguration.Builder config = XMPPTCPConnectionConfiguration.builder();
        try {
            config.setXmppDomain("xmpp-domain.example");
            config.setResource(resource != null ? resource : "vega-android");
        } catch (Exception e) {
            throw new RuntimeException(e);
        }

        // A HOST_IP build value pins the server to that address. Otherwise the fixed host name is
        // resolved. Either way the port is 443, TLS is required, and connecting times out after
        // 15000 ms.
        if (BuildConfig.HOST_IP != null) {
            try {
                config.setHostAddress(InetAddress.getByName(BuildConfig.HOST_IP));
            } catch (UnknownHostException e) {
                throw new RuntimeException(e);
            }
        } else {
            config.setHost("xmpp-host.example");
        }
        config.setPort(443);

        config.setSecurityMode(ConnectionConfiguration.SecurityMode.required);
        config.setConnectTimeout(15000);

        try {
            // Installs a context trusting the platform CA store. Failures here are only printed,
            // and building continues to the trust-store step below.
            KeyStore keyStore = configKeyStore(config);
            configSSLContext(config, keyStore);
        } catch (KeyStoreException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (KeyManagementException e) {
            e.printStackTrace();
        }

        try {
            // This block runs only while no trust store is held. If loading throws, trustStore is
            // reset to null and the error is rethrown (and wrapped below), so the next call
            // retries the whole block, parser registration included.
            if (trustStore == null) {
                XMPPTCPConnection.setUseStreamManagementDefault(useStreamManagement);
                XMPPTCPConnection.setUseStreamManagementResumptionDefault(useStreamManagement);
                initParsers();

                InputStream is = null;
                try {
                    is = context.get().getResources().openRawResource(R.raw.truststore);
                    trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
                    trustStore.load(is, "TRUSTSTORE_PASSWORD".toCharArray());
                } catch (Exception e) {
                    Log.d(ConnectionFactoryImpl.class.getName(), e.getMessage(), e);
                    trustStore = null;
                    throw e;
                } finally {
                    try {
                        is.close();
                    } catch (Exception e) {
                    }
                }
            }
            // The bundled trust store replaces the one set up by configSSLContext
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(trustStore);
            SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, tmf.getTrustManagers(), new SecureRandom());
            config.setCustomSSLContext(sslContext);

            // The hostname verifier comes from the build configuration, so host checking can
            // differ between build variants.
            config.setHostnameVerifier(BuildConfig.XMPP_CONNECTION_HOST_NAME_VERIFIER);

        } catch (Exception e) {
            // Any failure in the trust setup reaches callers as an unchecked RuntimeException, not
            // as a declared connection exception.
            throw new RuntimeException(e);
        }
        return config;
    }

    /**
     * From API 14 on, the platform "AndroidCAStore" is used without a file path. Older systems use
     * a BKS file. Its path comes from javax.net.ssl.trustStore or, when that property is unset,
     * defaults to java.home/etc/security/cacerts.bks. The KeyStore instance is returned without
     * being loaded.
     */
    private KeyStore configKeyStore(XMPPTCPConnectionConfiguration.Builder config) throws KeyStoreException {
        KeyStore keyStore;
        if (Build.VERSION.SDK_INT >= 14) {
            config.setKeystorePath(null);
            config.setKeystoreType("AndroidCAStore");
            keyStore = KeyStore.getInstance("AndroidCAStore");
        } else {
            config.setKeystoreType("BKS");
            keyStore = KeyStore.getInstance("BKS");
            String path = System.getProperty("javax.net.ssl.trustStore");
            if (path == null)
                path = System.getProperty("java.home") + File.separator + "etc" + File.separator
                        + "security" + File.separator + "cacerts.bks";
            config.setKeystorePath(path);
        }
        return keyStore;
    }

    /**
     * Builds a TLS context whose trust managers come from the given key store. Passing null key
     * managers means no client certificate is offered. buildConnection later replaces this context
     * with one built from the bundled trust store.
     */
    private void configSSLContext(XMPPTCPConnectionConfiguration.Builder config, KeyStore ks) throws NoSuchAlgorithmException, KeyStoreException, KeyManagementException {
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        tmf.init(ks);
        SSLContext sslContext = SSLContext.getInstance("TLS");
        sslContext.init(null, tmf.getTrustManagers(), new SecureRandom());
        config.setCustomSSLContext(sslContext);
    }

    @Override
    public AbstractXMPPConnection getAnonymousConnection() throws IOException, XMPPException, SmackException, InterruptedException {
        // The same instance is reused until disconnect. Each call reconnects it if it has dropped,
        // but never logs it in.
        if (anonymousConnection == null) {
            anonymousConnection = new XMPPTCPConnection(buildConnection("vega-android").build());
            anonymousConnection.setParsingExceptionCallback(new ExceptionLoggingCallback());
            anonymousConnection.setReplyTimeout(STANZA_REPLY_TIMEOUT);
        }
        if (!anonymousConnection.isConnected()) {
            anonymousConnection.connect();
        }
        return anonymousConnection;
    }

    /**
     * Registers an asynchronous handler for incoming jingle "set" IQs in the invite namespace. The
     * handler starts P2PCallService with the call details and answers the IQ. It is called after
     * each non-resumed authentication, so a resumed stream keeps the handler already in place.
     */
    private void onConnectionAuthenticated(AbstractXMPPConnection connection) {
        connection.registerIQRequestHandler(new AbstractIqRequestHandler("jingle", "urn:xmpp:jingle:invite:0", IQ.Type.set, IQRequestHandler.Mode.async) {
            @Override
            public IQ handleIQRequest(IQ iqRequest) {
                try {
                    // The cast relies on the invite-namespace provider from initParsers having
                    // produced a JingleIQ. If it fails, control goes to the error reply below.
                    JingleIQ jingleIq = (JingleIQ) iqRequest;
                    Intent serviceIntent = new Intent(context.get(), P2PCallService.class);
                    serviceIntent.putExtra("caller", jingleIq.getFrom().toString());
                    serviceIntent.putExtra("type", "incomingStanzaCall");
                    serviceIntent.putExtra("sessionId", jingleIq.getSID());
                    // The session timestamp is passed as epoch milliseconds, and only when
                    // present. "video" is true only when the session info exists and reports its
                    // video content as ok.
                    if (jingleIq.getTimestamp() != null) {
                        serviceIntent.putExtra("sessionTimestamp", jingleIq.getTimestamp().getTime());
                    }
                    serviceIntent.putExtra("video", jingleIq.getVegaSessionInfo() != null &&
                            jingleIq.getVegaSessionInfo().getSessionContentInfo("video") == SessionContentInfoType.ok);
                    context.get().startService(serviceIntent);

                    // The reply copies the request and then swaps from and to. It keeps the stanza
                    // id so the caller can match it to its request, and sets the session id again.
                    JingleIQ result = new JingleIQ(iqRequest);
                    result.setFrom(iqRequest.getTo());
                    result.setType(IQ.Type.result);
                    result.setTo(iqRequest.getFrom());
                    result.setStanzaId(iqRequest.getStanzaId());
                    result.setSID(((JingleIQ) iqRequest).getSID());

                    Log.i("ConnectionFactory", "handleIQRequest " + iqRequest.toString());

                    return result;
                } catch (Exception e) {
                    Log.e("ConnectionFactory", e.getMessage(), e);
                    JingleIQ result = new JingleIQ(iqRequest);
                    result.setFrom(iqRequest.getTo());
                    result.setType(IQ.Type.error);
                    result.setTo(iqRequest.getFrom());
                    result.setStanzaId(iqRequest.getStanzaId());
                    return result;
                }

            }
        });
    }

    /**
     * Builds a standalone connection with its own credentials and returns it to the caller. It is
     * not stored in userConnection, so disconnect never closes it and none of the user-connection
     * listeners, caps or discovery setup apply to it. It does update the shared user jid.
     */
    @Override
    public AbstractXMPPConnection registrationLogin(String bareJidStr, String password, String resource, Context context) throws XMPPException, IOException, SmackException, InterruptedException {

        // Tags crash and log reports with the jid before any network work, so failures during
        // login are attributed to this user.
        Bugfender.setDeviceString("user.jid", bareJidStr);
        Crashlytics.setString("user.jid", bareJidStr);

        try {
            final EntityBareJid bareJid = JidCreate.entityBareFrom(bareJidStr);
            setUserJid(bareJid);
        } catch (XmppStringprepException e) {
            throw new RuntimeException(e);
        }

        // The login name is the part before the first '@'. For example, "user1@host" gives
        // "user1", and a string without '@' is used whole.
        String[] jidParts = bareJidStr.split("@");
        String login = jidParts[0];
        VegaXMPPTCPConnection connection = new VegaXMPPTCPConnection(buildConnection(resource).setUsernameAndPassword(login, password).setSendPresence(false).build());
        connection.setFromMode(XMPPConnection.FromMode.USER);
        connection.setReplyTimeout(STANZA_REPLY_TIMEOUT);

        AMPManager.setServiceEnabled(connection, true);
        // Automatic reconnection is set to a 6-second delay, but the reconnection policy itself is
        // left at its default.
        ReconnectionManager.getInstanceFor(connection).setFixedDelay(6);
        ReconnectionManager.getInstanceFor(connection).enableAutomaticReconnection();

        LastActivityManager.getInstanceFor(connection).enable();

        if (!connection.isConnected())
            if (!connection.isConnected()) {
                // Connects, then logs in only if the connection is not already authenticated. Any
                // failure propagates as a checked exception to the caller.
                connection.connect();
                if (!connection.isAuthenticated()) connection.login();
            }
        return connection;
    }

    /**
     * When a user connection already exists, this only makes sure it is authenticated, ignoring
     * the credentials and leaving the current mode unchanged. Otherwise it switches to
     * OfflineConnectionMode before connecting, so the login announces no availability.
     */
    public AbstractXMPPConnection openOfflineConnection(String jidStr, String password, String resource, Context context) throws IOException, XMPPException, SmackException, InterruptedException {
        if (userConnection != null) {
            return getOrOpenAuthenticatedConnection();
        }
        if (!(connectionMode instanceof OfflineConnectionMode))
            connectionMode = this.new OfflineConnectionMode();
        return connect(jidStr, password, resource, context);
    }

    @Override
    public AbstractXMPPConnection login(String jidStr, String password, String resource, Context context) throws XMPPException, IOException, SmackException, InterruptedException {
        if (!(connectionMode instanceof OnlineConnectionMode))
            connectionMode = this.new OnlineConnectionMode();
        return connect(jidStr, password, resource, context);
    }

    /**
     * Creates the user connection if needed and authenticates it through
     * getOrOpenAuthenticatedConnection. It records login success with the elapsed time. A login
     * taking 5200 ms logs Time=5200 and also SlowTime=5200, because it exceeds 4000 ms.
     */
    private AbstractXMPPConnection connect(String jidStr, String password, String resource, Context context) throws XMPPException, IOException, SmackException, InterruptedException {
        Bugfender.setDeviceString("user.jid", jidStr);
        Crashlytics.setString("user.jid", jidStr);

        Long startLoginTime = System.currentTimeMillis();

        if (userConnection == null) {
            userConnection = createUserConnection(jidStr, password, resource, context);
        }
        try {
            AbstractXMPPConnection authenticatedConnection = getOrOpenAuthenticatedConnection();
            if (startLoginTime != null) {
                long loginTime = System.currentTimeMillis() - startLoginTime;
                LoginEvent loginEvent = new LoginEvent().putSuccess(true);
                loginEvent.putCustomAttribute("Time", loginTime);
                if (loginTime > 4000) {
                    loginEvent.putCustomAttribute("SlowTime", loginTime);
                }
                Answers.getInstance().logLogin(loginEvent);
            }
            return authenticatedConnection;
        } catch (XMPPException | IOException | SmackException | InterruptedException e) {
            Answers.getInstance().logLogin(new LoginEvent().putSuccess(false).putCustomAttribute("error", e.getClass().getName()));
            userConnection.fireConnectionClosedOnError(e);
            throw e;
        }
    }


    /**
     * Builds, but does not connect or store, the connection used for the logged-in user. Initial
     * presence is disabled so that the ConnectionMode decides what presence to send. The caller
     * assigns the result to userConnection.
     */
    private VegaXMPPTCPConnection createUserConnection(String jidStr, String password, String resource, Context context) {
        try {
            final EntityBareJid bareJid = JidCreate.entityBareFrom(jidStr);
            setUserJid(bareJid);
        } catch (XmppStringprepException e) {
            throw new RuntimeException(e);
        }
        String[] jidParts = jidStr.split("@");
        String login = jidParts[0];
        XMPPTCPConnectionConfiguration.Builder connectionConfiguration = buildConnection(resource);
        connectionConfiguration.setUsernameAndPassword(login, password);
        connectionConfiguration.setSendPresence(false);
        final VegaXMPPTCPConnection connection = new VegaXMPPTCPConnection(connectionConfiguration.build());

        connection.setParsingExceptionCallback(new ExceptionLoggingCallback());

        connection.setReplyTimeout(STANZA_REPLY_TIMEOUT);

        connection.setFromMode(XMPPConnection.FromMode.USER);

        // The default entity node and the persistent caps cache are static Smack settings.
        // disconnect clears the cache again.
        EntityCapsManager.setDefaultEntityNode("vega.android");

        entityCapsManager = EntityCapsManager.getInstanceFor(connection);
        EntityCapsManager.setPersistentCache(new EntityCapsPeristentCacheImpl(dbHelper));
        entityCapsManager.setEntityNode("vega.android");
        entityCapsManager.enableEntityCaps();
        serviceDiscoveryManager = ServiceDiscoveryManager.getInstanceFor(connection);
        // Advertising metadata+notify asks contacts' servers to push avatar metadata updates to
        // this client.
        serviceDiscoveryManager.addFeature("urn:xmpp:avatar:metadata");
        serviceDiscoveryManager.addFeature("urn:xmpp:avatar:metadata+notify");

        AMPManager.setServiceEnabled(connection, true);
        // Reconnection attempts use a fixed 6-second delay between tries.
        ReconnectionManager.getInstanceFor(connection).setReconnectionPolicy(ReconnectionManager.ReconnectionPolicy.FIXED_DELAY);
        ReconnectionManager.getInstanceFor(connection).setFixedDelay(6);
        ReconnectionManager.getInstanceFor(connection).enableAutomaticReconnection();
        // Forwards reconnection progress and failures to every listener registered through
        // addReconnectionListener, in registration order.
        ReconnectionManager.getInstanceFor(connection).addReconnectionListener(new ReconnectionListener() {
            @Override
            public void reconnectingIn(int seconds) {
                synchronized (reconnectionListenersList) {
                    for (ReconnectionListener listener : reconnectionListenersList) {
                        listener.reconnectingIn(seconds);
                    }
                }
            }

            @Override
            public void reconnectionFailed(Exception e) {
                synchronized (reconnectionListenersList) {
                    for (ReconnectionListener listener : reconnectionListenersList) {
                        listener.reconnectionFailed(e);
                    }
                }
            }
        });

        LastActivityManager.getInstanceFor(connection).enable();

        connection.addConnectionListener(new AbstractConnectionListener() {
            @Override
            public void authenticated(XMPPConnection xmppConnection, boolean resumed) {
                super.authenticated(xmppConnection, resumed);
                // Only the first authentication after creation or disconnect sets the full jid.
                // Later reconnects keep that first value.
                if (entityFullJid == null) {
                    entityFullJid = xmppConnection.getUser();
                }
                // The mode runs first, sending presence and emitting on authenticationSubject. The
                // call handler is then registered, but only for fresh sessions, because a resumed
                // stream keeps its handlers. After that, reconnectSubject and the external
                // listeners are notified.
                if (connectionMode != null)
                    connectionMode.onAuthenticated(resumed);
                if (!resumed) {
                    onConnectionAuthenticated(connection);
                }
                reconnectSubject.onNext(resumed);
                synchronized (connectionListenerList) {
                    for (ConnectionListener listener : connectionListenerList) {
                        listener.authenticated(xmppConnection, resumed);
                    }
                }
            }

            @Override
            public void connectionClosed() {
                super.connectionClosed();
                Log.d("ConnectionFactory", "connectionClosed");
                synchronized (connectionListenerList) {
                    for (ConnectionListener listener : connectionListenerList) {
                        listener.connectionClosed();
                    }
                }
            }

            @Override
            public void connectionClosedOnError(Exception e) {
                super.connectionClosedOnError(e);
                Log.d("ConnectionFactory", "connectionClosedOnError" + e.getMessage(), e);
                CustomEvent customEvent = new CustomEvent("XMPPconnectionClosedOnError").putCustomAttribute("Exception", e.getClass().getName());
                boolean isConnected = connection.isConnected();
                if (isConnected) {
                    customEvent.putCustomAttribute("isConnected", "true");
                    connection.instantShutdown();
                    if (connection.isConnected()) {
                        // Shutdown did not close the socket, so build a fresh connection from the stored account
                        customEvent.putCustomAttribute("isConnectedAfterInstantShutDown", "true");
                        try {
                            AccountAuthenticator authenticator = new AccountAuthenticator(context);
                            Account account = authenticator.getAccount();
                            // With no stored account, the method returns here. The analytics event
                            // is not logged and the registered listeners are not notified.
                            if (account == null) return;
                            PublicSecretMessageEncryptionProvider secretMessageEncryptionProvider = new PublicSecretMessageEncryptionProvider();
                            secretMessageEncryptionProvider.setKeyProvider(new KeyProviderImpl());
                            // The stored password is decrypted through the message-encryption
                            // provider, and the resource comes from the account's "resource" user
                            // data.
                            final String password = authenticator.getPassword(account, secretMessageEncryptionProvider);
                            final String resource = authenticator.getAccountManager().getUserData(account, "resource");
                            // The replacement is not connected here. The next
                            // getOrOpenAuthenticatedConnection call connects it and logs it in.
                            userConnection = createUserConnection(account.name, password, resource, context);
                        } catch (Exception e1) {
                            customEvent.putCustomAttribute("recreateConnectionException", e1.getClass().getName());
                            Log.e("ConnectionFactory", e1.getMessage(), e1);
                            Crashlytics.getInstance().core.logException(e1);
                        }
                    } else {
                        customEvent.putCustomAttribute("isConnectedAfterInstantShutDown", "false");
                    }
                } else {
                    customEvent.putCustomAttribute("isConnected", "false");
                }
                Answers.getInstance().logCustom(customEvent);

                synchronized (connectionListenerList) {
                    for (ConnectionListener listener : connectionListenerList) {
                        listener.connectionClosedOnError(e);
                    }
                }
            }
        });
        return connection;
    }

    @Override
    public String getUserJid() {
        // Returns null until setUserJid has run. disconnect does not clear the jid.
        return jid != null ? jid.toString() : null;
    }

    @Override
    public EntityBareJid getUserBareJid() {
        return jid;
    }

    @Override
    public AbstractXMPPConnection getOrOpenAuthenticatedConnection() throws IOException, XMPPException, SmackException, InterruptedException {
        if (userConnection == null) {
            return null;
        }
        if (!userConnection.isConnected() || !userConnection.isAuthenticated()) {
            userConnectionLock.lock();
            try {
                if (!userConnection.isConnected()) {
                    userConnection.connect();
                }
                if (!userConnection.isAuthenticated()) {
                    userConnection.login();
                }
            } finally {
                userConnectionLock.unlock();
            }
        }
        return userConnection;
    }

    public void sendPushToken(XMPPConnection connection, Context context) {
        // The same token is sent under two namespaces. "pushTokenSent" is stored as true only when
        // both sends complete without throwing, and commit writes it synchronously.
        String token = FirebaseInstanceId.getInstance().getToken();
        try {
            connection.sendStanza(PushTokenStanza.createToken("vega:iq:apns_token", token));
            connection.sendStanza(PushTokenStanza.createToken("vega:iq:voip_token", token));
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
            editor.putBoolean("pushTokenSent", true);
            editor.commit();
        } catch (Exception e) {
            Log.e(InstanceIdService.class.getName(), e.getMessage(), e);
        }
    }

    @Override
    public Observable authenticationSubscription() {
        return authenticationSubject;
    }

    @Override
    public Observable<Boolean> reconnectSubscription() {
        return reconnectSubject;
    }

    /**
     * Tears down both connections so the next login builds new ones. Automatic reconnection is
     * disabled before the user connection closes, so a pending or later reconnect does not revive
     * it. jid and connectionMode are kept.
     */
    public void disconnect() {
        entityFullJid = null;
        EntityCapsManager.setPersistentCache(null);
        if (anonymousConnection != null) {
            if (anonymousConnection.isConnected()) {
                anonymousConnection.disconnect();
            }
        }
        disableReconnection(anonymousConnection);
        disableReconnection(userConnection);
        if (userConnection != null) {
            if (userConnection.isConnected()) {
                if (connectionMode instanceof OnlineConnectionMode) {
                    try {
                        // In online mode, an unavailable presence (status text, priority 1) is
                        // sent before closing so contacts see the user go offline.
                        userConnection.sendStanza(new Presence(Presence.Type.unavailable, userStatus, 1, null));
                    } catch (Exception e) {
                        Log.d("ConnectionFactory", e.getMessage(), e);
                    }
                }
                userConnection.disconnect();
            }
        }
        anonymousConnection = null;
        userConnection = null;
    }

    /**
     * Accepts null. It also aborts a reconnection attempt that may already be running, not only
     * future ones.
     */
    public static void disableReconnection(AbstractXMPPConnection connection) {
        if (connection == null) return;
        ReconnectionManager.getInstanceFor(connection).disableAutomaticReconnection();
        ReconnectionManager.getInstanceFor(connection).abortPossiblyRunningReconnection();
    }

    public void logout() {
        disconnect();
    }

    /**
     * Registers the "you" label as the display name for the user's own jid before storing it, so
     * roster lookups of oneself show that label.
     */
    public void setUserJid(EntityBareJid jid) {
        RosterRepositoryImpl.feedName(jid.asEntityBareJidString(), context.get().getString(R.string.you));
        this.jid = jid;
    }

    public void onNetworkOnlineState(boolean isOnline) {
        // A reconnect attempt starts only when a user connection exists, is disconnected, and
        // still has automatic reconnection enabled. The attempt runs on the I/O scheduler, and its
        // result is not observed.
        if (userConnection != null && !userConnection.isConnected()) {
            if (ReconnectionManager.getInstanceFor(userConnection).isAutomaticReconnectEnabled()) {
                runOpenAuthenticatedConnection().subscribeOn(Schedulers.io())
                        .observeOn(Schedulers.computation())
                        .subscribe();
            }
        }
    }

    /**
     * Errors are logged inside the runnable, so the Completable completes normally and a
     * subscribe() without an error handler is never handed an error.
     */
    private Completable runOpenAuthenticatedConnection() {
        return Completable.fromRunnable(() -> {
            try {
                getOrOpenAuthenticatedConnection();
            } catch (Exception e) {
                Log.i("ConnectionFactory", e.getMessage(), e);
            }
        });
    }

    @Override
    public void addConnectionListener(ConnectionListener connectionListener) {
        // The list allows duplicates, so a listener added twice is notified twice. Removing it
        // drops one occurrence.
        connectionListenerList.add(connectionListener);
    }

    @Override
    public void removeConnectionListener(ConnectionListener connectionListener) {
        connectionListenerList.remove(connectionListener);
    }

    @Override
    public void addReconnectionListener(ReconnectionListener reconnectionListener) {
        reconnectionListenersList.add(reconnectionListener);
    }

    @Override
    public void removeReconnectionListener(ReconnectionListener reconnectionListener) {
        reconnectionListenersList.remove(reconnectionListener);
    }

    @Override
    public AbstractXMPPConnection getAuthenticatedConnection() {
        return userConnection;
    }

    public String getUserStatus() {
        return userStatus;
    }

    /**
     * Persists the status and sends an available presence with priority 0 when the connection is
     * open, whatever the current mode. When offline, the new text is used in the next presence
     * sent.
     */
    public void setStatus(Context context, String status) {
        userStatus = status;

        SharedPreferences.Editor settings = PreferenceManager.getDefaultSharedPreferences(context).edit();
        settings.putString("userStatus", status);
        settings.commit();

        try {
            if (isAuthenticatedConnectionOpen()) {
                Presence presence = new Presence(Presence.Type.available, userStatus, 0, Presence.Mode.available);
                getOrOpenAuthenticatedConnection().sendStanza(presence);
            }
        } catch (Exception e) {
            Log.d("ConnectionFactory", e.getMessage(), e);
        }
    }

    public void updatePresenceOnline() {
        // Switches to online mode for future logins and, if a session is open, announces
        // availability now with the current status.
        if (!(connectionMode instanceof OnlineConnectionMode))
            connectionMode = new OnlineConnectionMode();
        try {
            if (isAuthenticatedConnectionOpen()) {
                getOrOpenAuthenticatedConnection().sendStanza(new Presence(Presence.Type.available, userStatus, 0, Presence.Mode.available));
            }
        } catch (Exception e) {
            Log.w("ConnectionFactory", e.getMessage(), e);
        }
    }

    public void updatePresenceOffline() {
        // Acts only when the mode actually changes, so repeated calls send no further presence. An
        // unavailable presence with priority 1 is sent if a session is open.
        if (!(connectionMode instanceof OfflineConnectionMode)) {
            connectionMode = new OfflineConnectionMode();
            try {
                if (isAuthenticatedConnectionOpen()) {
                    getOrOpenAuthenticatedConnection().sendStanza(new Presence(Presence.Type.unavailable, userStatus, 1, null));
                }
            } catch (Exception e) {
                Log.w("ConnectionFactory", e.getMessage(), e);
            }
        }
    }

    public EntityFullJid getEntityFullJid() {
        // Null until the first authentication after creation or disconnect.
        return entityFullJid;
    }

    /**
     * Must be called before the user connection is created for the entity-caps cache to receive
     * it.
     */
    public void setDBHelper(DBHelper dbHelper) {
        this.dbHelper = dbHelper;
    }

    /**
     * On a fresh login, sends an available presence (priority 0) and then emits an authentication
     * event. Resumed sessions skip both steps.
     */
    public class OnlineConnectionMode implements ConnectionMode {
        @Override
        public void onAuthenticated(boolean resumed) {
            if (!resumed) {
                try {
                    Presence presence = new Presence(Presence.Type.available, userStatus, 0, Presence.Mode.available);
                    userConnection.sendStanza(presence);
                } catch (Exception e) {
                    Log.d("ConnectionFactory", e.getMessage(), e);
                }

                authenticationSubject.onNext(new AuthenticationEvent(false));
            }
        }
    }

    /**
     * Emits the authentication event on a fresh login without sending any presence, so the account
     * is logged in without announcing availability.
     */
    public class OfflineConnectionMode implements ConnectionMode {
        @Override
        public void onAuthenticated(boolean resumed) {
            if (!resumed)
                authenticationSubject.onNext(new AuthenticationEvent(false));
        }
    }
}
