/*
 * Runs the messenger's chat and message lifecycle over an XMPP connection, storing chats, messages
 * and group members in local repositories and announcing changes through Rx subjects and a
 * LiveData chat list. Outgoing messages move from NEW through key setup and packing or upload to
 * SENT via the nested action classes; incoming stanzas pass processMessage, are stored as
 * NEW_RECEIVED and then decrypted. Receipts, group events, key exchange and avatar events are read
 * from stanza extensions. Subscriptions made in init re-run the status queues after reconnects and
 * attach the stanza listener after login, and per-chat timer tasks debounce notifications.
 */
package com.quarano.vega.messenger;

import android.accounts.Account;
import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.MutableLiveData;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.Person;
import android.support.v4.app.RemoteInput;
import android.util.Base64;

import com.quarano.vega.MainActivity;
import com.quarano.vega.R;
import com.quarano.vega.authentication.AccountAuthenticator;
import com.quarano.vega.calls.CallActivityUtils;
import com.quarano.vega.calls.CallTypeEnum;
import com.quarano.vega.chat.ChatActivity;
import com.quarano.vega.chat.ChatStateParameters;
import com.quarano.vega.db.DBHelper;
import com.quarano.vega.db.HistoryDirectionEnum;
import com.quarano.vega.db.calls.CallHistoryRepository;
import com.quarano.vega.db.calls.CallHistoryRepositoryImpl;
import com.quarano.vega.db.chats.ChatDBRepository;
import com.quarano.vega.db.chats.ChatDBRepositoryImpl;
import com.quarano.vega.db.chats.MessageDBRepositoryImpl;
import com.quarano.vega.db.chats.MessageDbRepository;
import com.quarano.vega.db.chats.MessageExtendedStatusRepositoryImpl;
import com.quarano.vega.db.keyids.KeysDBRepositoryImpl;
import com.quarano.vega.db.model.CallHistoryEntry;
import com.quarano.vega.db.model.ChatEntry;
import com.quarano.vega.db.model.KeyDetailsEntry;
import com.quarano.vega.db.model.MUCOccupantEntry;
import com.quarano.vega.db.model.MediaDownloadStatus;
import com.quarano.vega.db.model.MessageDeliveryStatusEnum;
import com.quarano.vega.db.model.MessageEntry;
import com.quarano.vega.db.model.MessageExtendedStatus;
import com.quarano.vega.db.model.PersistedRosterEntry;
import com.quarano.vega.db.roster.MUCOccupantDBRepository;
import com.quarano.vega.db.roster.RosterDBRepository;
import com.quarano.vega.encryption.AES256Provider;
import com.quarano.vega.encryption.ChatEncryptionStateEnum;
import com.quarano.vega.encryption.KeyManager;
import com.quarano.vega.encryption.KeyManagerImpl;
import com.quarano.vega.encryption.LibSignalSecureRandomProvider;
import com.quarano.vega.encryption.PublicSecretMessageEncryptionProvider;
import com.quarano.vega.encryption.SharedSecretMessageEncryptionProvider;
import com.quarano.vega.encryption.dh.DHExchangeState;
import com.quarano.vega.encryption.libsignal.KeccakSignalHashProvider;
import com.quarano.vega.encryption.libsignal.SignalProtocolStoreImpl;
import com.quarano.vega.exceptions.CertificateExchangeException;
import com.quarano.vega.exceptions.KeyMissingException;
import com.quarano.vega.fragment.calls.CallsFilter;
import com.quarano.vega.messenger.notification.reply.NotificationReplyService;
import com.quarano.vega.messenger.payloads.GroupChatEventPayload;
import com.quarano.vega.messenger.payloads.GroupChatSecretPayload;
import com.quarano.vega.messenger.payloads.GroupChatSecretRequestPayload;
import com.quarano.vega.messenger.payloads.HasMediaFile;
import com.quarano.vega.messenger.payloads.ImagePayload;
import com.quarano.vega.messenger.payloads.KeyExchangePayload;
import com.quarano.vega.messenger.payloads.MessagePayload;
import com.quarano.vega.messenger.payloads.MessagePayloadTypeEnum;
import com.quarano.vega.messenger.payloads.MissedCallPayload;
import com.quarano.vega.messenger.payloads.TextPayload;
import com.quarano.vega.messenger.uploads.UploadsHelper;
import com.quarano.vega.roster.RosterRepository;
import com.quarano.vega.roster.RosterRepositoryImpl;
import com.quarano.vega.utils.BundleBuilder;
import com.quarano.vega.utils.DateUtils;
import com.quarano.vega.utils.IOUtils;
import com.quarano.vega.utils.ImageUtils;
import com.quarano.vega.utils.IoProgressListener;
import com.quarano.vega.utils.NetworkUtils;
import com.quarano.vega.utils.NotificationUtils;
import com.quarano.vega.utils.PhoneUtils;
import com.quarano.vega.utils.logging.Log;
import com.quarano.vega.utils.rx.BaseSchedulerProvider;
import com.quarano.vega.utils.rx.Supplier;
import com.quarano.vega.xmpp.ConnectionFactory;
import com.quarano.vega.xmpp.dhkeys.DHKeyExchangeExtension;
import com.quarano.vega.xmpp.dhkeys.KeyLostExtension;
import com.quarano.vega.xmpp.media.RevealPixellatedExtension;
import com.quarano.vega.xmpp.receipts.DeleteMessageReceipt;
import com.quarano.vega.xmpp.receipts.DeliveryReceiptRead;
import com.quarano.vega.xmpp.receipts.ResendMessageExtension;
import com.quarano.vega.xmpp.stanzas.VegaMediaUploadIq;
import com.quarano.vega.xmpp.stanzas.VegaMediaUploadResponseIq;
import com.firebase.jobdispatcher.FirebaseJobDispatcher;
import com.firebase.jobdispatcher.GooglePlayDriver;
import com.firebase.jobdispatcher.Job;
import com.firebase.jobdispatcher.Trigger;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.security.InvalidKeyException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SignatureException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.jivesoftware.smack.AbstractXMPPConnection;
import org.jivesoftware.smack.ExceptionCallback;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.StanzaListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.chat2.Chat;
import org.jivesoftware.smack.chat2.ChatManager;
import org.jivesoftware.smack.filter.StanzaIdFilter;
import org.jivesoftware.smack.filter.StanzaTypeFilter;
import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.NamedElement;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smack.packet.StanzaError;
import org.jivesoftware.smack.smackx.offline.VegaOfflineMessageManager;
import org.jivesoftware.smack.util.CleaningWeakReferenceMap;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.amp.AMPDeliverCondition;
import org.jivesoftware.smackx.amp.packet.AMPExtension;
import org.jivesoftware.smackx.avatar.MetadataExtension;
import org.jivesoftware.smackx.avatar.MetadataInfo;
import org.jivesoftware.smackx.chatstates.ChatState;
import org.jivesoftware.smackx.chatstates.packet.ChatStateExtension;
import org.jivesoftware.smackx.delay.DelayInformationManager;
import org.jivesoftware.smackx.muclight.MUCLightAffiliation;
import org.jivesoftware.smackx.muclight.MUCLightRoomInfo;
import org.jivesoftware.smackx.muclight.MultiUserChatLight;
import org.jivesoftware.smackx.muclight.MultiUserChatLightManager;
import org.jivesoftware.smackx.muclight.element.MUCLightElements;
import org.jivesoftware.smackx.offline.OfflineMessageHeader;
import org.jivesoftware.smackx.offline.OfflineMessageManager;
import org.jivesoftware.smackx.pubsub.EventElement;
import org.jivesoftware.smackx.pubsub.ItemsExtension;
import org.jivesoftware.smackx.pubsub.PayloadItem;
import org.jivesoftware.smackx.receipts.DeliveryReceipt;
import org.jivesoftware.smackx.receipts.DeliveryReceiptRequest;
import org.json.JSONException;
import org.json.JSONObject;
import org.jxmpp.jid.DomainBareJid;
import org.jxmpp.jid.EntityBareJid;
import org.jxmpp.jid.EntityJid;
import org.jxmpp.jid.Jid;
import org.jxmpp.jid.impl.JidCreate;
import org.jxmpp.jid.parts.Resourcepart;
import org.jxmpp.stringprep.XmppStringprepException;
import org.whispersystems.libsignal.DuplicateMessageException;
import org.whispersystems.libsignal.InvalidKeyIdException;
import org.whispersystems.libsignal.InvalidMessageException;
import org.whispersystems.libsignal.InvalidVersionException;
import org.whispersystems.libsignal.LegacyMessageException;
import org.whispersystems.libsignal.NoSessionException;
import org.whispersystems.libsignal.SessionCipher;
import org.whispersystems.libsignal.SignalProtocolAddress;
import org.whispersystems.libsignal.UntrustedIdentityException;
import org.whispersystems.libsignal.ecc.CurveProvider;
import org.whispersystems.libsignal.ecc.WhisperSystemCurve25519Provider;
import org.whispersystems.libsignal.hashing.HashProvider;
import org.whispersystems.libsignal.logging.SignalProtocolLogger;
import org.whispersystems.libsignal.logging.SignalProtocolLoggerProvider;
import org.whispersystems.libsignal.protocol.PreKeySignalMessage;
import org.whispersystems.libsignal.protocol.SignalMessage;
import org.whispersystems.libsignal.state.SessionRecord;

import rx.BackpressureOverflow;
import rx.Observable;
import rx.Observer;
import rx.Subscriber;
import rx.Subscription;
import rx.functions.Action0;
import rx.functions.Action1;
import rx.functions.Action2;
import rx.schedulers.Schedulers;
import rx.subjects.PublishSubject;
import rx.subjects.SerializedSubject;

public class MessengerServiceImpl implements MessengerService {
    /**
     * Page size for the loadHistory overload without a limit. In AROUND mode it applies to each
     * direction separately, so one call can return up to 200 entries before filtering removes any.
     */
    public static final int MESSAGES_PORTION_SIZE = 100;

    /**
     * Tag paired with the chat id as the notification id, so each chat has its own message
     * notification and the timer task can cancel exactly that one when the unread count drops to
     * zero.
     */
    public static final String NEW_MESSAGES_NOTIFICATION_TAG = "newMessagesTag";

    /**
     * Tag for missed-call notifications; addReplyNotificationAction also uses it to pick a
     * different request code offset, keeping the reply intents of the two notification kinds apart
     * for the same chat.
     */
    public static final String CALLS_NOTIFICATION_TAG = "callsTag";

    /**
     * Channel id looked up on Android O and later; when the channel does not exist yet,
     * NotificationNewMessageTimerTask creates it before posting.
     */
    public static final String CHATS_NOTIFICATION_CHANEL_ID = "chats_notifications_channel";

    /**
     * Channel id for missed calls; the missed-call task passes it to the builder on every Android
     * version, but only O and later look the channel up and create it when absent.
     */
    public static final String CALLS_NOTIFICATION_CHANEL_ID = "calls_notifications_channel";

    /**
     * Pending debounced message-notification task per chat id. showNotification cancels the stored
     * task and its timer before putting a new one; the map is touched only inside synchronized
     * methods.
     */
    private Map<Long, NotificationNewMessageTimerTask> notificationChanelTimerTaskMap = new HashMap<>();
    /**
     * Same debounce bookkeeping for missed-call notifications, keyed by chat id and maintained by
     * showMissedCallNotification.
     */
    private Map<Long, NotificationChannelMissedCallTimerTask> notificationChanelMissedCallTimerTaskMap = new HashMap<>();

    /**
     * Ids of messages whose stanza is being sent. SendPackedMessageAction checks and adds inside a
     * synchronized block, so a second trigger for the same id returns at once; the id is removed
     * on the server response, in the exception callback, or when sending throws.
     */
    private List<Long> sendingMessagesLock = Collections.synchronizedList(new ArrayList<Long>());

    /**
     * One daemon timer thread shared by every self-destruct removal that observeTimerExpiration
     * schedules; as a daemon it does not keep the JVM alive.
     */
    private final Timer timebombTimer = new Timer(true);

    /**
     * Opened in init and unsubscribed in destroy when set.
     */
    private Subscription loginSubscription;
    private Subscription reconnectImmediateSubscription;
    private Subscription reconnectSubscription;

    /**
     * Serialized because message changes are emitted from stanza listener threads, scheduler
     * threads and timer threads, and Rx subjects need onNext calls not to overlap. leaveGroup also
     * filters this stream to wait until its own event has been sent.
     */
    private SerializedSubject<MessageEntry, MessageEntry> messagesChangesSubscription =
            PublishSubject.<MessageEntry>create().toSerialized();
    /**
     * Emits call entries saved through saveOrUpdateCall or created for an incoming missed call;
     * getCallsSubscription wraps it with a backpressure buffer.
     */
    private PublishSubject<CallHistoryEntry> callsHistorySubscription = PublishSubject.create();
    /**
     * Emits a message just before removeMessage deletes its row and files.
     */
    private PublishSubject<MessageEntry> messageRemovedSubscription = PublishSubject.create();
    /**
     * Emits saved or changed chats; init hands this same subject to the roster repository, so
     * roster-driven chat changes reach the same observers.
     */
    private PublishSubject<ChatEntry> chatChangesSubscription = PublishSubject.create();
    /**
     * Emits composing and active chat states received from contacts.
     */
    private PublishSubject<ChatStateParameters> chatComposingSubscription = PublishSubject.create();

    /**
     * Created once in initSignalProtocol and shared by the protocol store and every SessionCipher
     * built for decryption.
     */
    private WhisperSystemCurve25519Provider curveProvider;
    private HashProvider hashProvider;

    private List<StanzaListener> messageStanzaListeners = new ArrayList<>();
    /**
     * Maps a stream id to a weak reference of its connection; setupMessageListeners consults it so
     * a stream already set up is not given a second listener, and weak references let closed
     * connections drop out.
     */
    protected CleaningWeakReferenceMap<String, XMPPConnection> connectionSetup = new CleaningWeakReferenceMap<>();

    private ConnectionFactory connectionFactory;
    private NotificationManager mNotificationManager;

    /**
     * Null until an account exists; initSignalProtocol builds it and getSignalProtocolStore
     * retries the build while it is still null.
     */
    private SignalProtocolStoreImpl signalProtocolStore;

    /**
     * Cleared by destroy; the immediate reconnect handler checks it for null before touching the
     * notification service.
     */
    private Context context;

    private BaseSchedulerProvider schedulerProvider;

    private ChatDBRepository chatDBRepository;
    private MessageDbRepository messageDbRepository;
    private RosterDBRepository rosterDBRepository;
    private MUCOccupantDBRepository mucOccupantRepository;
    private MessageExtendedStatusRepositoryImpl messageExtendedStatusRepository;
    private CallHistoryRepository callHistoryRepository;
    private KeysDBRepositoryImpl keysDbRepository;

    /**
     * The public-key provider is given the key manager's key provider and the shared-secret
     * provider the key manager itself; the encrypt and decrypt methods below choose between them.
     */
    private PublicSecretMessageEncryptionProvider publicSecretMessageEncryptionProvider;
    private SharedSecretMessageEncryptionProvider sharedSecretMessageEncryptionProvider;

    private KeyManager keyManager;
    private RosterRepository rosterRepository;
    /**
     * Chat list shown to the UI, created on first use by getAllChatEntriesLive; postUpdates edits
     * it on the main thread and findChatHistory replaces it with search results.
     */
    private MutableLiveData<List<ChatEntry>> mChatEntries;


    /**
     * Main-thread handler built in init; chat-list updates and pre-O notification large icons are
     * posted through it.
     */
    private Handler handler;
    /**
     * Supplied from outside through setDownloadService; checkDownloads queues media downloads on
     * it.
     */
    private DownloadService downloadService;
    /**
     * Schedules the one-off jobs that reveal scheduled messages when they fall due; built in init
     * from the context.
     */
    private FirebaseJobDispatcher dispatcher;

    /**
     * For subclasses: it skips init, so every dependency stays null until supplied through the
     * setters.
     */
    protected MessengerServiceImpl() {
    }

    /**
     * Builds every database repository on the one DBHelper and wires both encryption providers to
     * the key manager. All fields must be assigned before init runs, because init subscribes to
     * the connection factory, hands a subject to the roster repository and reads the context.
     */
    public MessengerServiceImpl(BaseSchedulerProvider schedulerProvider,
                                ConnectionFactory connectionFactory,
                                DBHelper dbHelper,
                                KeyManager keyManager,
                                RosterRepository rosterRepository,
                                Context context) {
        this.connectionFactory = connectionFactory;
        this.chatDBRepository = new ChatDBRepositoryImpl(dbHelper);
        this.schedulerProvider = schedulerProvider;
        this.messageDbRepository = new MessageDBRepositoryImpl(dbHelper);
        this.rosterDBRepository = new RosterDBRepository(dbHelper);
        this.mucOccupantRepository = new MUCOccupantDBRepository(dbHelper);
        this.messageExtendedStatusRepository = new MessageExtendedStatusRepositoryImpl(dbHelper);
        this.callHistoryRepository = new CallHistoryRepositoryImpl(dbHelper);
        keysDbRepository = new KeysDBRepositoryImpl(dbHelper);
        this.keyManager = keyManager;
        this.rosterRepository = rosterRepository;
        this.context = context;
        sharedSecretMessageEncryptionProvider = new SharedSecretMessageEncryptionProvider();
        sharedSecretMessageEncryptionProvider.setKeyManager(keyManager);
        this.publicSecretMessageEncryptionProvider = new PublicSecretMessageEncryptionProvider();
        this.publicSecretMessageEncryptionProvider.setKeyProvider(keyManager.getKeyProvider());

        init();
    }

    /**
     * Orders messages by ascending timestamp; used to merge the two halves of an AROUND history
     * load. A null timestamp on the left-hand entry throws a NullPointerException.
     */
    private static final Comparator<? super MessageEntry> MESSAGE_COMPARATOR = new Comparator<MessageEntry>() {
        @Override
        public int compare(MessageEntry left, MessageEntry right) {
            return left.getTimestamp().compareTo(right.getTimestamp());
        }
    };

    /**
     * Detaches everything tied to the connection and clears dependencies. It first fetches or
     * opens the authenticated connection so the stanza listeners can be removed from it; if that
     * fetch throws, the catch only logs and none of the unsubscribes or clears below it run.
     */
    @Override
    public void destroy() {
        try {
            AbstractXMPPConnection connection = connectionFactory.getOrOpenAuthenticatedConnection();
            if (reconnectSubscription != null) {
                reconnectSubscription.unsubscribe();
            }
            if (reconnectImmediateSubscription != null) {
                reconnectImmediateSubscription.unsubscribe();
            }
            if (loginSubscription != null) {
                loginSubscription.unsubscribe();
            }
            if (connection != null) {
                for (StanzaListener listener : messageStanzaListeners) {
                    connection.removeSyncStanzaListener(listener);
                }
            }
            // Clearing connectionSetup as well lets a later login attach a listener to a stream
            // again.
            messageStanzaListeners.clear();
            connectionSetup.clear();
            // Later calls that reach these fields find them null.
            connectionFactory = null;
            keyManager = null;
            downloadService = null;
            rosterRepository = null;
            context = null;
        } catch (Exception e) {
            com.quarano.vega.utils.logging.Log.w(MessengerServiceImpl.class.getSimpleName(), e.getMessage(), e);
        }

    }

    @Override
    public LiveData<List<ChatEntry>> getAllChatEntriesLive() {
        // Creates the LiveData once and fills it with postValue, so the value arrives on the main
        // thread later; a caller reading getValue immediately may still see null.
        if (mChatEntries == null) {
            mChatEntries = new MutableLiveData<>();
            mChatEntries.postValue(getChats());
        }
        return mChatEntries;
    }
    @Override
    public void deliverMessage(final ChatEntry chat, MessageEntry messageEntry) {
        // Works from the stored copy, since the caller's entry may carry an outdated status.
        final MessageEntry persistedMessage = messageDbRepository.getById(messageEntry.getId());
        if (persistedMessage == null) {
            com.quarano.vega.utils.logging.Log.e(MessengerServiceImpl.class.getSimpleName(), "Message is empty", new NullPointerException());
            return;
        }

        // Media messages resume at the stage their status records: NEW_PACKED is sent,
        // NEW_ENCRYPTION_READY starts packing, and ERROR is reset and packed again. A media
        // message in any other status is left untouched.
        if (persistedMessage.getOrParseMessagePayload() instanceof HasMediaFile) {
            if (persistedMessage.getDeliveryStatus() == MessageDeliveryStatusEnum.NEW_PACKED) {
                new SendPackedMessageAction().call(chat, persistedMessage);
            } else if (persistedMessage.getDeliveryStatus().equals(MessageDeliveryStatusEnum.NEW_ENCRYPTION_READY)) {
                new StartPackingMessageAction().call(chat, persistedMessage);
            } else if (persistedMessage.getDeliveryStatus().equals(MessageDeliveryStatusEnum.ERROR)) {
                // Resetting the status and clearing the download status makes
                // StartPackingMessageAction start a fresh upload status at zero bytes rather than
                // keep the failed one.
                persistedMessage.setDeliveryStatus(MessageDeliveryStatusEnum.NEW_ENCRYPTION_READY);
                persistedMessage.setDownloadStatus(null);

                messageDbRepository.saveOrUpdate(persistedMessage);

                new StartPackingMessageAction().call(chat, persistedMessage);
            }
        } else {
            // Non-media messages go straight to sending; SendPackedMessageAction returns quietly
            // while offline and only logs when the status is not NEW_PACKED.
            new SendPackedMessageAction().call(chat, persistedMessage);
        }

    }

    /**
     * Finds the current user's occupant row in the group by bare JID. An owner generates and
     * distributes a new shared key, any other affiliation asks the key manager for the group key,
     * and a user with no row gets only a warning.
     */
    @Override
    public void requestOrCreateMUCKey(final ChatEntry chat) throws
            NoSuchPaddingException,
            NoSuchAlgorithmException,
            IOException,
            BadPaddingException,
            SignatureException,
            KeyStoreException,
            InvalidKeyException,
            IllegalBlockSizeException {
        List<MUCOccupantEntry> occupants = mucOccupantRepository.getByChatId(chat.getId());
        EntityBareJid userBareJid = connectionFactory.getUserBareJid();
        for (MUCOccupantEntry occupant : occupants) {
            if (occupant.getBareJid().equals(userBareJid)) {
                if (occupant.getAffiliation() == MUCLightAffiliation.owner) {
                    Log.d(MessengerServiceImpl.class.getSimpleName(), "User is an admin. Generating a new MUC key");

                    generateNewMUCKey(chat);
                } else {
                    Log.d(MessengerServiceImpl.class.getSimpleName(), "User is a member. Requesting an active MUC key");
                    keyManager.requestMUCKey(chat, null);
                }
                return;
            }
        }
        com.quarano.vega.utils.logging.Log.w(MessengerServiceImpl.class.getSimpleName(), "User is not a participant of the group chat. Nothing to do here.");
    }

    @Override
    public MessageEntry getMessageById(long messageId) {
        return messageDbRepository.getById(messageId);
    }

    /**
     * Sets up three subscriptions on the computation scheduler: one reacts at once to connection
     * changes, one re-runs the message queues two seconds after each change, and one attaches the
     * message listener after each authentication.
     */
    protected void init() {
        handler = new Handler(Looper.getMainLooper());
        rosterRepository.setChatChangesSubscription(chatChangesSubscription);

        // Immediate reaction to connection changes; only a false value does any work here.
        reconnectImmediateSubscription = connectionFactory.reconnectSubscription().subscribeOn(schedulerProvider.computation()).observeOn(schedulerProvider.computation()).subscribe(new Observer<Boolean>() {
            @Override
            public void onCompleted() {

            }

            @Override
            public void onError(Throwable e) {
                com.quarano.vega.utils.logging.Log.e(MessengerServiceImpl.class.getSimpleName(), e.getMessage(), e);
            }

            @Override
            public void onNext(Boolean connected) {
                if (!connected) {
                    try {
                        // On a false value it pulls stored offline messages through the
                        // authenticated connection and then cancels the notification with that tag
                        // and id; failures are logged.
                        processOfflineMessages(connectionFactory.getOrOpenAuthenticatedConnection());
                        if (context != null) {
                            NotificationManager manager = (NotificationManager) MessengerServiceImpl.this.context.getSystemService(Context.NOTIFICATION_SERVICE);
                            manager.cancel("possible_messages_channel", 112);
                        }
                    } catch (Exception ex) {
                        com.quarano.vega.utils.logging.Log.e(MessengerServiceImpl.class.getSimpleName(), ex.getMessage(), ex);
                    }
                }
            }
        });

        initSignalProtocol();

        // Every emission, true or false, re-runs all five status queues across every chat after a
        // two-second delay. SendPackedMessageAction and SendReceivedMessageStanzaAction return
        // early while the connection is closed, leaving their messages queued for the next run.
        reconnectSubscription = connectionFactory.reconnectSubscription().subscribeOn(schedulerProvider.computation()).observeOn(schedulerProvider.computation()).delay(2, TimeUnit.SECONDS).subscribe(new Observer<Boolean>() {
            @Override
            public void onCompleted() {

            }

            @Override
            public void onError(Throwable e) {
                com.quarano.vega.utils.logging.Log.e(MessengerServiceImpl.class.getSimpleName(), e.getMessage(), e);
            }

            @Override
            public void onNext(Boolean connected) {
                // A null chat means every chat; the queue then looks each message's chat up by its
                // chat id.
                processUndeliveredMessagesQueue(null);
                processWaitingForKeysToEncryptMessagesQueue(null);
                processWaitingReadACKSendingMessagesQueue(null);
                processWaitingReceivedACKSendingMessagesQueue(null);
                processWaitingForKeysToDecryptMessagesQueue(null);
            }
        });

        // After each authentication the Signal store is ensured and a listener attached to the
        // authenticated connection; setupMessageListeners returns null for a stream it already set
        // up, so no duplicate is added to the list destroy later walks.
        loginSubscription = connectionFactory.authenticationSubscription().subscribeOn(schedulerProvider.computation()).observeOn(schedulerProvider.computation()).subscribe(new Observer() {
            @Override
            public void onCompleted() {

            }

            @Override
            public void onError(Throwable e) {
                com.quarano.vega.utils.logging.Log.e(MessengerServiceImpl.class.getSimpleName(), e.getMessage(), e);
            }

            @Override
            public void onNext(Object o) {
                try {
                    // sets the Signal store up once the account exists
                    getSignalProtocolStore();
                    StanzaListener listener = setupMessageListeners(connectionFactory.getOrOpenAuthenticatedConnection());
                    if (listener != null) {
                        messageStanzaListeners.add(listener);
                    }
                } catch (Exception e) {
                    com.quarano.vega.utils.logging.Log.e(MessengerServiceImpl.class.getSimpleName(), e.getMessage(), e);
                }
            }
        });

        dispatcher = new FirebaseJobDispatcher(new GooglePlayDriver(context));


        mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

    }

    /**
     * Creates the curve and hash providers on the first call and keeps them, then builds a new
     * store for the signed-in account each time an account exists. Without an account it returns
     * before the logger and store are set, leaving signalProtocolStore unchanged.
     */
    @Override
    public void initSignalProtocol() {
        // A new random provider is made on each call; only the store built in this call receives
        // it, while an existing curve provider keeps the one it was built with.
        LibSignalSecureRandomProvider secureRandomSupplier = new LibSignalSecureRandomProvider();
        if (curveProvider == null) {
            curveProvider = new WhisperSystemCurve25519Provider(secureRandomSupplier);
        }
        if (hashProvider == null) {
            hashProvider = new KeccakSignalHashProvider();
        }

        try {
            AccountAuthenticator authenticator = new AccountAuthenticator(context);
            Account authenticatedAccount = authenticator.getAccount();
            if (authenticatedAccount == null) {
                return;
            }
            // Replaces libsignal's global logger, so protocol log lines from every session go to
            // the app log at wtf level under the SIGNAL tag, with priority and tag prefixed to the
            // text.
            SignalProtocolLoggerProvider.setProvider(new SignalProtocolLogger() {
                @Override
                public void log(int priority, String tag, String message) {
                    Log.wtf("SIGNAL", priority + tag + message);

                }
            });
            // The account name is parsed as a bare JID; a name that fails stringprep becomes an
            // unchecked RuntimeException.
            EntityBareJid bareJid = JidCreate.entityBareFrom(authenticatedAccount.name);
            signalProtocolStore = new SignalProtocolStoreImpl(keysDbRepository, bareJid,
                    keyManager.getKeyProvider());
            signalProtocolStore.setCurveProvider(curveProvider);
            signalProtocolStore.setHashProvider(hashProvider);
            signalProtocolStore.setSecureRandomProviderSupplier(secureRandomSupplier);
        } catch (XmppStringprepException e) {
            throw new RuntimeException(e);
        }

    }

    /**
     * Attaches one synchronous listener for message stanzas and records the stream id. Returns
     * null when the stream was already set up or when attaching throws, so callers store only
     * listeners that were really added.
     */
    protected StanzaListener setupMessageListeners(final XMPPConnection connection) {
        // Stream ids tell connections apart, so a reconnect that opens a new stream gets a fresh
        // listener.
        if (connectionSetup.containsKey(connection.getStreamId())) {
            com.quarano.vega.utils.logging.Log.w(MessengerServiceImpl.class.getSimpleName(), "Connection has already been setup");
            return null;
        }

        //setup message listener
        try {
            ChatManager chatManager = ChatManager.getInstanceFor(connection);
            StanzaListener listener = new StanzaListener() {
                @Override
                public void processStanza(Stanza packet) throws SmackException.NotConnectedException, InterruptedException {
                    // Exceptions are logged here so one bad stanza does not propagate out of the
                    // listener into the connection's stanza processing.
                    try {
                        processMessage((Message) packet);
                    } catch (Exception e) {
                        com.quarano.vega.utils.logging.Log.e(MessengerServiceImpl.class.getSimpleName(), e.getMessage(), e);
                    }

                }
            };
            connection.addSyncStanzaListener(listener,
                    new StanzaTypeFilter(Message.class));
            connectionSetup.put(connection.getStreamId(), new WeakReference<>(connection));
            return listener;
        } catch (Exception e) {
            com.quarano.vega.utils.logging.Log.e(MessengerService.class.getName(), e.getMessage(), e);
        }

        return null;
    }

    /**
     * Entry point for every message stanza. Error stanzas are dropped; metadata extensions are
     * handled first in their own try, so a failing receipt or key stanza does not stop a body in
     * the same stanza from being stored.
     */
    public void processMessage(final Message message) {
        if (message.getType() == Message.Type.error) {
            return;
        }

        try {
            processMessageMetaInfo(message);
        } catch (Exception e) {
            com.quarano.vega.utils.logging.Log.e(MessengerServiceImpl.class.getSimpleName(), e.getMessage(), e);
        }
        // Only stanzas with a body create or update messages; extension-only stanzas end after the
        // metadata pass.
        if (message.getBody() != null && message.getBody().getBytes() != null) {
            if (message.getType() == Message.Type.groupchat) {
                // An empty group body ends here without touching any message.
                if (message.getBody().getBytes().length == 0) {
                    return;
                }
                // A room message whose resource equals the recipient's own bare JID is the room
                // echoing a message this user sent, so the stored outgoing copy is marked SENT
                // instead of being stored again. Example: a stanza to user U from room R with
                // resource U.
                Resourcepart resourcepart = message.getFrom().getResourceOrEmpty();
                if (resourcepart != null && resourcepart.toString().equals(message.getTo().asBareJid().toString())) {
                    MessageEntry updatedMessage = messageDbRepository.getByStanzaId(message.getStanzaId());
                    if (updatedMessage == null) {
                        com.quarano.vega.utils.logging.Log.w(MessengerService.class.getName(), "processMessage; Attempt to update non existing message" + message.getStanzaId());
                        return;
                    }

                    // The change is published only when updateMessageStatus returns true.
                    if (messageDbRepository.updateMessageStatus(updatedMessage.getId(), MessageDeliveryStatusEnum.SENT)) {
                        updatedMessage.setDeliveryStatus(MessageDeliveryStatusEnum.SENT);
                        messageChanged(updatedMessage);
                    }
                } else {
                    processIncomingMessage(message);
                }
            } else {
                processIncomingMessage(message);
            }

        }
    }

    /**
     * Scans every extension of the stanza. A key-exchange or resend extension returns at once, so
     * later extensions in the list and the group affiliation and configuration checks after the
     * loop are then skipped. Exceptions thrown here are caught and logged by processMessage.
     */
    private void processMessageMetaInfo(Message message) {
        for (ExtensionElement element : message.getExtensions()) {
            // An AMP element with a status refers back to a sent message by stanza id. Each rule
            // must be a notify action with a deliver condition of direct, stored, gateway or
            // forward, otherwise an IllegalStateException rejects the stanza; each accepted rule
            // marks the matching stored message SENT.
            if (element instanceof AMPExtension) {
                AMPExtension packet = (AMPExtension) element;
                if (packet.getStatus() != null) {
                    List<AMPExtension.Rule> rules = packet.getRules();
                    for (AMPExtension.Rule rule : rules) {
                        if (AMPExtension.Action.notify != rule.getAction()) {
                            throw new IllegalStateException("An unknown action received: " + rule.toString() + "; Full Stanza: " + message.toXML(null));
                        }
                        if (!(rule.getCondition() instanceof AMPDeliverCondition)) {
                            throw new IllegalStateException("An unknown condition received: " + rule.toString() + "; Full Stanza: " + message.toXML(null));
                        }
                        AMPDeliverCondition condition = (AMPDeliverCondition) rule.getCondition();
                        if (!AMPDeliverCondition.Value.direct.name().equals(condition.getValue()) &&
                                !AMPDeliverCondition.Value.stored.name().equals(condition.getValue()) &&
                                !AMPDeliverCondition.Value.gateway.name().equals(condition.getValue()) &&
                                !AMPDeliverCondition.Value.forward.name().equals(condition.getValue())) {
                            throw new IllegalStateException("An unknown condition received: " + rule.toString() + "; Full Stanza: " + message.toXML(null));
                        }
                        // Each accepted rule repeats the lookup; a second rule finds the message
                        // already updated.
                        MessageEntry messageEntry = messageDbRepository.getByStanzaId(message.getStanzaId());
                        if (messageEntry != null && messageDbRepository.updateMessageStatus(messageEntry.getId(), MessageDeliveryStatusEnum.SENT)) {
                            messageEntry.setDeliveryStatus(MessageDeliveryStatusEnum.SENT);
                            messageChanged(messageEntry);
                        }
                    }
                }

            } else if (element instanceof ChatStateExtension) {
                ChatStateExtension extension = (ChatStateExtension) element;
                // Only composing and active are forwarded; other chat states are ignored.
                // startChat may return an unsaved chat entry for a sender that has no chat yet.
                if (ChatState.composing.equals(extension.getChatState()) ||
                        ChatState.active.equals(extension.getChatState())) {
                    chatComposingSubscription.onNext(new ChatStateParameters(startChat(message.getFrom().asEntityBareJidIfPossible()),
                            extension.getChatState()));
                }
            } else if (element instanceof DeliveryReceipt) {
                DeliveryReceipt deliveryReceipt = (DeliveryReceipt) element;
                // The receipt's id is the stanza id of a message this user sent.
                messageReceivedByRecipient(deliveryReceipt.getId(), message);
            } else if (element instanceof DeliveryReceiptRead) {
                messageReadByRecipient(((DeliveryReceiptRead) element).getId(), message);
            } else if (element instanceof DeleteMessageReceipt) {
                // A delete request removes the local copy only when isMessageSentBy confirms the
                // requester wrote that message; an unknown id yields null and is ignored with a
                // warning.
                String id = ((DeleteMessageReceipt) element).getId();
                MessageEntry messageEntry = messageDbRepository.getByStanzaId(id);
                if (isMessageSentBy(messageEntry, message)) {
                    removeMessage(messageEntry);
                } else {
                    com.quarano.vega.utils.logging.Log.w(MessengerServiceImpl.class.getSimpleName(), "Delete receipt ignored for message not sent by " + message.getFrom());
                }
            } else if (element instanceof RevealPixellatedExtension) {
                // Stores the reveal step the sender announced for a pixellated image present
                // locally; unknown ids are ignored.
                RevealPixellatedExtension extension = (RevealPixellatedExtension) element;
                String messageId = extension.getMessageId();
                MessageEntry messageEntry = messageDbRepository.getByStanzaId(messageId);
                if (messageEntry != null) {
                    revealImageLevelReceived(messageEntry, extension);
                }
            } else if (element instanceof DHKeyExchangeExtension) {
                final DHKeyExchangeExtension keyExchangeExtension = (DHKeyExchangeExtension) element;
                // A group key request arrives through the room: the resource part is the
                // requesting member and the bare JID is the room.
                if (keyExchangeExtension.getType() == DHKeyExchangeExtension.DHKeyExchangePhaseType.group_request) {
                    sendMUCEncryptionKey(
                            message.getFrom().getResourceOrEmpty().toString(),
                            message.getFrom().asEntityBareJidIfPossible().toString(),
                            keyExchangeExtension.getSharedSecretId());
                } else {
                    // An initiate step first makes sure this side has an encryption key for the
                    // chat and processes the exchange only once that key is emitted; negotiate and
                    // process go to the key manager directly.
                    if (keyExchangeExtension.getType() == DHKeyExchangeExtension.DHKeyExchangePhaseType.initiate) {
                        final ChatEntry chat = startChat(message.getFrom().asEntityBareJidIfPossible());
                        keyManager.ensureEncryptionKey(chat)
                                .subscribe(new Subscriber<String>() {
                                    @Override
                                    public void onCompleted() {

                                    }

                                    @Override
                                    public void onError(Throwable e) {
                                        com.quarano.vega.utils.logging.Log.e(MessengerServiceImpl.class.getSimpleName(), e.getMessage(), e);
                                    }

                                    @Override
                                    public void onNext(String s) {
                                        keyManager.processKeyExchange(message, ((DHKeyExchangeExtension) element));
                                    }
                                });
                    } else if (keyExchangeExtension.getType() == DHKeyExchangeExtension.DHKeyExchangePhaseType.negotiate) {
                        keyManager.negotiateSharedKey(message.getFrom().asEntityBareJidIfPossible(), ((DHKeyExchangeExtension) element));
                    } else if (keyExchangeExtension.getType() == DHKeyExchangeExtension.DHKeyExchangePhaseType.process) {
                        keyManager.processKeyExchange(
                                message, ((DHKeyExchangeExtension) element));
                    }
                }
                return;
            } else if (element instanceof ResendMessageExtension) {
                // A resend extension ends metadata processing for the stanza at once.
                return;
            } else if (element instanceof KeyLostExtension) {
                onKeyLostStanza(message, element);
            } else if (element instanceof EventElement) {
                // The whole stanza is handed on, and processPubSubEvent reads the event element
                // again by namespace.
                processPubSubEvent(message);
            }
        }

        // Group affiliation and configuration changes are read from the whole stanza after the
        // loop; either one re-syncs the room.
        if (message.hasExtension("x", "urn:xmpp:muclight:0#affiliations")) {
            MUCLightElements.AffiliationsChangeExtension extension = MUCLightElements.AffiliationsChangeExtension.from(message);
            updateGroupChatAffiliations(message, extension);
        }

        if (message.hasExtension("x", "urn:xmpp:muclight:0#configuration")) {
            MUCLightElements.ConfigurationsChangeExtension extension = MUCLightElements.ConfigurationsChangeExtension.from(message);
            updateGroupChatConfigs(message, extension);
        }
    }

    /**
     * Decides whether the stanza's sender wrote the stored message. In a direct chat the stored
     * sender equals the bare JID; in a group the stanza comes from the room with the member as
     * resource, so the stored sender must equal the resource and the room must be the chat's JID.
     * Example: stored sender U in chat R accepts a stanza from R/U but not from R/V.
     */
    private boolean isMessageSentBy(MessageEntry messageEntry, Message message) {
        Jid from = message.getFrom();
        if (messageEntry == null || from == null || messageEntry.getSenderJid() == null) {
            return false;
        }
        String fromBareJid = from.asBareJid().toString();
        if (messageEntry.getSenderJid().equals(fromBareJid)) {
            return true;
        }
        ChatEntry chat = chatDBRepository.getById(messageEntry.getChatId());
        return chat != null
                && chat.getType() == ChatEntry.ChatTypeEnum.MUC
                && fromBareJid.equals(chat.getJid())
                && messageEntry.getSenderJid().equals(from.getResourceOrEmpty().toString());
    }

    /**
     * Handles avatar metadata events from pubsub: for each metadata info in each payload item, the
     * sender's avatar is updated with its URL, in stanza order. Other nodes are ignored, and any
     * failure is only logged.
     */
    private void processPubSubEvent(Message message) {
        try {
            EventElement eventElement = (EventElement) message.getExtension(EventElement.NAMESPACE);


            if ("urn:xmpp:avatar:metadata".equals(eventElement.getEvent().getNode())) {
                for (ExtensionElement e : eventElement.getExtensions()) {
                    if (e instanceof ItemsExtension) {
                        ItemsExtension entryItemsExtension = (ItemsExtension) e;
                        for (NamedElement item : entryItemsExtension.getItems()) {
                            if (item instanceof PayloadItem) {
                                if (((PayloadItem) item).getPayload() instanceof MetadataExtension) {
                                    List<MetadataInfo> infos = ((MetadataExtension) ((PayloadItem) item).getPayload()).getInfos();
                                    for (MetadataInfo metadataInfo : infos) {
                                        rosterRepository.updateContactAvatar(message.getFrom().asEntityBareJidIfPossible().toString(), metadataInfo.getUrl(), true);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            com.quarano.vega.utils.logging.Log.e(MessengerServiceImpl.class.getSimpleName(), e.getMessage(), e);
        }
    }

    /**
     * Deactivates the key the peer reports lost. When the element is named receiver_crt_lost, a
     * new encryption key is also ensured for the chat straight away.
     */
    private void onKeyLostStanza(Message message, ExtensionElement element) {
        keyManager.deactivateKey(
                message.getFrom().asEntityBareJidIfPossible().toString(),
                ((KeyLostExtension) element).getKeyId()
        );

        final ChatEntry chat = getChatOrStartDirect(message.getFrom().asEntityBareJidIfPossible().toString());
        if ("receiver_crt_lost".equals(element.getElementName())) {
            keyManager.ensureEncryptionKey(chat).subscribe();
        }
    }

    /**
     * An affiliation of none for this user means removal, so the chat and its messages are deleted
     * locally; any other value, including no entry for this user at all, re-syncs the room from
     * the server.
     */
    private void updateGroupChatAffiliations(Message message, MUCLightElements.AffiliationsChangeExtension extension) {
        HashMap<Jid, MUCLightAffiliation> affiliations = extension.getAffiliations();
        com.quarano.vega.utils.logging.Log.d(MessengerServiceImpl.class.getSimpleName(), "updateGroupChatAffiliations");
        // Affiliations are keyed by JID, and the lookup uses the user's bare JID.
        MUCLightAffiliation userAffiliation = affiliations.get(connectionFactory.getUserBareJid());
        if (MUCLightAffiliation.none == userAffiliation) {
            Log.d(MessengerServiceImpl.class.getSimpleName(), "User has been removed from the group. Deleting group locally.");
            deleteChat(getChatByJid(message.getFrom().asEntityBareJidIfPossible().toString()));
        } else {
            try {
                persistMucChat(message.getFrom().asEntityBareJidIfPossible(),
                        connectionFactory.getOrOpenAuthenticatedConnection());
            } catch (Exception e) {
                com.quarano.vega.utils.logging.Log.e(MessengerServiceImpl.class.getSimpleName(), e.getMessage(), e);
            }
        }
    }

    /**
     * Creates the local room chat when missing, then copies the server's full room info into it:
     * name, occupant count and avatar. Occupants the server no longer lists are deleted except
     * this user, and the rest are upserted with roster names. The chat is saved, read back and
     * published. Example: server occupants A and B with local A, C and self leaves C deleted, self
     * kept, A updated and B inserted.
     */
    private ChatEntry persistMucChat(EntityBareJid mucJid, XMPPConnection connection)
            throws InterruptedException, XMPPException, SmackException, IOException {
        // asEntityBareJidIfPossible yields null for a JID without a local part, and such calls do
        // nothing.
        if (mucJid == null) {
            return null;
        }

        Log.d(MessengerServiceImpl.class.getSimpleName(), "persistMucChat " + mucJid.toString());
        ChatEntry roomChat = chatDBRepository.getForUser(mucJid.toString());
        if (roomChat == null) {
            ChatEntry chatEntry = new ChatEntry();
            chatEntry.setJid(mucJid.toString());
            chatEntry.setLatestAction(new Date());
            chatEntry.setPreview("");
            chatEntry.setType(ChatEntry.ChatTypeEnum.MUC);
            chatEntry.setUnreadMessages(0);
            chatEntry.setUnreadMissedCalls(0);
            chatEntry.setName("");
            roomChat = chatDBRepository.saveOrUpdate(chatEntry);
        }

        // A blocking request to the server; failures reach the caller as the declared exceptions.
        MUCLightRoomInfo info = MultiUserChatLightManager.getInstanceFor(connection)
                .getMultiUserChatLight(mucJid).getFullInfo();
        roomChat.setName(info.getConfiguration().getRoomName());
        roomChat.setGroupSize(info.getOccupants().size());
        // The room's avatar is kept in a custom configuration entry named avatar.
        if (info.getConfiguration().getCustomConfigs() != null) {
            String avatarFileName = info.getConfiguration().getCustomConfigs().get("avatar");
            if (avatarFileName != null) {
                rosterRepository.updateContactAvatar(mucJid.toString(),
                        avatarFileName,
                        true);

            }
        }
        List<MUCOccupantEntry> members = mucOccupantRepository.getByChatId(roomChat.getId());
        for (MUCOccupantEntry member : members) {
            // This user's own row is kept even when the server's occupant list omits it.
            if (!info.getOccupants().containsKey(member.getBareJid()) &&
                    !member.getBareJid().equals(connectionFactory.getUserBareJid())) {
                mucOccupantRepository.delete(member);
            }
        }

        for (Map.Entry<Jid, MUCLightAffiliation> occupantEntry : info.getOccupants().entrySet()) {
            MUCOccupantEntry occupant = mucOccupantRepository.getByJidAndChatId(
                    occupantEntry.getKey().toString(),
                    roomChat.getId());
            if (occupant == null) {
                occupant = new MUCOccupantEntry();
                occupant.setJid(occupantEntry.getKey().toString());
                occupant.setChatId(roomChat.getId());
            }

            // A roster name replaces the occupant's stored name when the occupant is a known
            // contact; otherwise the stored name stays.
            PersistedRosterEntry occupantRosterEntry = rosterDBRepository.getByJid(occupantEntry.getKey().toString());

            if (occupantRosterEntry != null) {
                occupant.setName(occupantRosterEntry.getName());
            }

            occupant.setAffiliation(occupantEntry.getValue());
            mucOccupantRepository.saveOrUpdate(occupant);
        }
        chatDBRepository.saveOrUpdate(roomChat);

        // Read back so observers and the caller get the row exactly as stored.
        roomChat = chatDBRepository.getById(roomChat.getId());

        chatChangesSubscription.onNext(roomChat);
        postUpdates(roomChat, false);
        return roomChat;
    }

    /**
     * Creates a group on the server with a random UUID local part under the room domain. The local
     * chat is saved first, then the room is created, occupants are synced, a fresh group key is
     * sent to each member over direct chats and a CreateGroup event goes to the room. Occupants
     * must be stored before generateNewMUCKey, which reads them from the occupant repository.
     */
    @Override
    public ChatEntry createGroup(String name, String subject, List<Jid> members) throws Exception {
        MultiUserChatLightManager manager =
                MultiUserChatLightManager.getInstanceFor(connectionFactory.getOrOpenAuthenticatedConnection());
        EntityBareJid mucJid = JidCreate.entityBareFrom(UUID.randomUUID().toString() + "@muc.chat.example");
        MultiUserChatLight multiUserChatLight = manager.getMultiUserChatLight(mucJid);
        ChatEntry roomChat = chatDBRepository.getForUser(mucJid.toString());
        if (roomChat == null) {
            ChatEntry chatEntry = new ChatEntry();
            chatEntry.setJid(mucJid.toString());
            chatEntry.setLatestAction(new Date());
            chatEntry.setPreview("");
            chatEntry.setType(ChatEntry.ChatTypeEnum.MUC);
            chatEntry.setUnreadMessages(0);
            chatEntry.setUnreadMissedCalls(0);
            chatEntry.setName("");
            chatEntry.setGroupSize(members.size());
            roomChat = chatDBRepository.saveOrUpdate(chatEntry);
        }


        HashMap<String, String> roomConfig = new HashMap<>();
        // The room is created with an empty custom configuration.
        multiUserChatLight.create(name, subject, roomConfig, members);

        persistMucChat(mucJid, connectionFactory.getOrOpenAuthenticatedConnection());
        generateNewMUCKey(roomChat);

        GroupChatEventPayload eventPayload = new GroupChatEventPayload();
        eventPayload.setEventType(GroupChatEventPayload.GroupEventType.CreateGroup);
        sendMessage(context,
                roomChat, eventPayload, null).subscribe();
        return roomChat;
    }

    /**
     * Creates a new group shared secret and sends it, Base64 encoded without line breaks, to every
     * occupant except this user through that occupant's direct chat. Each send is a cold
     * Observable started by its own subscribe, and failures are only logged.
     */
    private void generateNewMUCKey(ChatEntry roomChat) throws
            NoSuchPaddingException,
            NoSuchAlgorithmException, IOException, BadPaddingException,
            SignatureException, KeyStoreException, InvalidKeyException, IllegalBlockSizeException {
        // The key details give the id; the secret bytes come from the exchange state stored under
        // that id.
        KeyDetailsEntry e = keyManager.createGroupSharedSecret(roomChat);
        DHExchangeState exchangeState = keyManager.getSharedSecretState(roomChat.getJid(), e.getKeyId());
        GroupChatSecretPayload secretPayload = new GroupChatSecretPayload();
        secretPayload.setSecretId(e.getKeyId());
        secretPayload.setJid(roomChat.getJid());
        secretPayload.setSecret(Base64.encodeToString(exchangeState.getSecret(), Base64.NO_WRAP));

        List<MUCOccupantEntry> occupants = mucOccupantRepository.getByChatId(roomChat.getId());
        for (MUCOccupantEntry occupant : occupants) {
            // Skips the current user, who already holds the key just created.
            if (connectionFactory.getUserJid().equals(occupant.getJid())) {
                continue;
            }

            // The payload goes over a direct chat, started when none is stored, so only that
            // member receives the secret.
            sendMessage(null, getChatOrStartDirect(occupant.getJid()), secretPayload, new HashMap<>())
                    .subscribe(new Subscriber<MessageEntry>() {
                        @Override
                        public void onCompleted() {

                        }

                        @Override
                        public void onError(Throwable e) {
                            com.quarano.vega.utils.logging.Log.e(MessengerServiceImpl.class.getSimpleName(), e.getMessage(), e);
                        }

                        @Override
                        public void onNext(MessageEntry messageEntry) {
                            com.quarano.vega.utils.logging.Log.d(MessengerServiceImpl.class.getSimpleName(), "Message sent");
                        }
                    });
        }
    }


    /**
     * Passes each member's JID and name to RosterRepositoryImpl.feedName before returning the
     * list.
     */
    @Override
    public List<MUCOccupantEntry> getMucMembers(ChatEntry chat) {
        List<MUCOccupantEntry> members = mucOccupantRepository
                .getByChatId(chat.getId());
        for (MUCOccupantEntry member : members) {
            RosterRepositoryImpl.feedName(member.getJid(), member.getName());
        }
        return members;
    }

    @Override
    public MUCOccupantEntry getMucMember(ChatEntry chat, String jid) {
        return mucOccupantRepository.getByJidAndChatId(jid, chat.getId());
    }

    /**
     * Changes one member's affiliation on the server. When the JID has no local occupant row, a
     * MemberAdded event is also sent to the room; that send runs on the computation scheduler
     * after subscription, so it is not ordered against the affiliation change.
     */
    @Override
    public void updateMUCParticipant(ChatEntry chat, EntityBareJid jid, MUCLightAffiliation affiliation) throws InterruptedException, XMPPException, SmackException, IOException {
        MultiUserChatLightManager manager =
                MultiUserChatLightManager.getInstanceFor(connectionFactory.getOrOpenAuthenticatedConnection());
        MultiUserChatLight multiUserChatLight = manager.getMultiUserChatLight(chat.getBareJid());

        String s = jid.toString();
        if (getMucMember(chat, s) == null) {

            GroupChatEventPayload eventPayload = new GroupChatEventPayload();
            eventPayload.setEventType(GroupChatEventPayload.GroupEventType.MemberAdded);
            eventPayload.setJid(jid.toString());
            sendMessage(context,
                    chat, eventPayload, null).subscribe();
        }
        HashMap<Jid, MUCLightAffiliation> affiliations = new HashMap<>();
        affiliations.put(jid, affiliation);
        multiUserChatLight.changeAffiliations(affiliations);
    }

    /**
     * Sets the member's affiliation to none on the server, then announces MemberRemoved in the
     * room.
     */
    @Override
    public void removeMUCParticipant(ChatEntry chat, EntityBareJid jid) throws InterruptedException, XMPPException, SmackException, IOException {
        MultiUserChatLightManager manager =
                MultiUserChatLightManager.getInstanceFor(connectionFactory.getOrOpenAuthenticatedConnection());
        MultiUserChatLight multiUserChatLight = manager.getMultiUserChatLight(chat.getBareJid());

        HashMap<Jid, MUCLightAffiliation> affiliations = new HashMap<>();
        affiliations.put(jid, MUCLightAffiliation.none);
        multiUserChatLight.changeAffiliations(affiliations);

        GroupChatEventPayload eventPayload = new GroupChatEventPayload();
        eventPayload.setEventType(GroupChatEventPayload.GroupEventType.MemberRemoved);
        eventPayload.setJid(jid.toString());
        sendMessage(context,
                chat, eventPayload, null).subscribe();
    }

    /**
     * Renames the room on the server, then updates the stored row read fresh by id, publishes it
     * and sends a SubjectChanged event carrying the new name as its message.
     */
    @Override
    public void updateMUCName(ChatEntry chat, String name) throws InterruptedException, XMPPException, SmackException, IOException {
        MultiUserChatLightManager manager =
                MultiUserChatLightManager.getInstanceFor(connectionFactory.getOrOpenAuthenticatedConnection());
        MultiUserChatLight multiUserChatLight = manager.getMultiUserChatLight(chat.getBareJid());
        multiUserChatLight.changeRoomName(name);

        // Read fresh so saving the name does not write back stale fields from the caller's copy.
        chat = chatDBRepository.getById(chat.getId());
        chat.setName(name);
        chatDBRepository.saveOrUpdate(chat);
        chatChangesSubscription.onNext(chat);
        postUpdates(chat, false);

        GroupChatEventPayload eventPayload = new GroupChatEventPayload();
        eventPayload.setEventType(GroupChatEventPayload.GroupEventType.SubjectChanged);
        eventPayload.setMessage(name);
        sendMessage(context,
                chat, eventPayload, null).subscribe();
    }

    /**
     * Scales the picked image, uploads it as an avatar and stores the returned URL in the room's
     * avatar configuration, then announces AvatarChanged. Returns the chat as currently stored;
     * this method itself does not write the new avatar into the row.
     */
    @Override
    public ChatEntry updateMUCAvatar(ChatEntry chat, Uri avatarUri, Context context) throws InterruptedException, XMPPException, SmackException, IOException {
        MultiUserChatLightManager manager =
                MultiUserChatLightManager.getInstanceFor(connectionFactory.getOrOpenAuthenticatedConnection());
        MultiUserChatLight multiUserChatLight = manager.getMultiUserChatLight(chat.getBareJid());

        // Passes 640 and 640 as the target size to ImageUtils.scaleImage.
        final File scaledImage = com.quarano.vega.utils.ImageUtils.scaleImage(context, avatarUri, 640, 640);
        // deleteOnExit removes the scaled copy only when the VM exits.
        scaledImage.deleteOnExit();
        String mediaType = context.getContentResolver().getType(Uri.fromFile(scaledImage));
        // Falls back to a JPEG type when the resolver cannot tell the type of the file URI.
        if (mediaType == null) {
            mediaType = "image/jpg";
        }

        VegaMediaUploadResponseIq response = NetworkUtils.uploadS3File(context,
                connectionFactory.getOrOpenAuthenticatedConnection(),
                VegaMediaUploadIq.MediaUploadQueryType.AVATAR,
                scaledImage.getName(),
                mediaType,
                new Supplier<InputStream>() {
                    // The supplier opens a new stream on each call; a missing file surfaces as an
                    // unchecked exception.
                    @Override
                    public InputStream get() {
                        try {
                            return new FileInputStream(scaledImage);
                        } catch (FileNotFoundException e) {
                            throw new RuntimeException(e);
                        }
                    }
                });

        HashMap<String, String> config = new HashMap<>();
        config.put("avatar", response.getUrl());
        multiUserChatLight.setRoomConfigs(config);

        GroupChatEventPayload eventPayload = new GroupChatEventPayload();
        eventPayload.setEventType(GroupChatEventPayload.GroupEventType.AvatarChanged);
        sendMessage(context,
                chat, eventPayload, null).subscribe();
        return chatDBRepository.getById(chat.getId());
    }

    /**
     * Answers a group key request from senderJid for room mucJid. Only MUC chats qualify, and the
     * sender must be listed as an occupant and differ from this user. A null sharedSecretId sends
     * the active key, otherwise that specific key; an unknown key is logged and nothing is sent.
     */
    private void sendMUCEncryptionKey(String senderJid, String mucJid, String sharedSecretId) {
        ChatEntry chat = getChatByJid(mucJid);
        if (chat != null) {

            if (chat.getType() != ChatEntry.ChatTypeEnum.MUC) {
                return;
            }

            List<MUCOccupantEntry> occupants = mucOccupantRepository.getByChatId(chat.getId());
            // the room hands a request to its sender too; the owner answers 1:1, another member only in a chat it has
            boolean owner = false;
            for (MUCOccupantEntry occupant : occupants) {
                // Becomes true only if this user's own row carries the owner affiliation.
                owner |= occupant.getJid().equals(connectionFactory.getUserJid()) && occupant.getAffiliation() == MUCLightAffiliation.owner;
            }
            for (MUCOccupantEntry occupant : occupants) {
                if (occupant.getJid().equals(senderJid) && !senderJid.equals(connectionFactory.getUserJid())) {
                    // A non-owner answers only when a direct chat with the sender already exists;
                    // the owner starts one when needed.
                    ChatEntry direct = owner ? getChatOrStartDirect(senderJid) : getChatByJid(senderJid);
                    if (direct == null) {
                        return;
                    }
                    KeyDetailsEntry key;

                    if (sharedSecretId == null) {
                        key = keyManager.getActiveSharedKeyId(mucJid);
                    } else {
                        key = keyManager.getSharedKeyId(mucJid, sharedSecretId);
                    }
                    if (key != null) {
                        DHExchangeState exchangeState = keyManager.getSharedSecretState(chat.getJid(), key.getKeyId());

                        GroupChatSecretPayload secretPayload = new GroupChatSecretPayload();
                        secretPayload.setSecretId(key.getKeyId());
                        secretPayload.setJid(chat.getJid());
                        secretPayload.setSecret(Base64.encodeToString(exchangeState.getSecret(), Base64.NO_WRAP));

                        // The key goes over the direct chat, never through the room.
                        sendMessage(null, direct, secretPayload, new HashMap<>())
                                .subscribe(new Subscriber<MessageEntry>() {
                                    @Override
                                    public void onCompleted() {

                                    }

                                    @Override
                                    public void onError(Throwable e) {
                                        com.quarano.vega.utils.logging.Log.e(MessengerServiceImpl.class.getSimpleName(), e.getMessage(), e);
                                    }

                                    @Override
                                    public void onNext(MessageEntry messageEntry) {
                                        com.quarano.vega.utils.logging.Log.d(MessengerServiceImpl.class.getSimpleName(), "Message sent");
                                    }
                                });
                    } else {
                        Log.i(MessengerServiceImpl.class.getSimpleName(), "Key not found: " + mucJid + " " + sharedSecretId);
                        return;
                    }
                }
            }
        }
    }

    /**
     * Destroys the room on the server, then deletes it locally; if the server call throws, the
     * local chat stays.
     */
    @Override
    public void deleteGroup(ChatEntry chat) throws InterruptedException, XMPPException, SmackException, IOException {
        MultiUserChatLightManager manager =
                MultiUserChatLightManager.getInstanceFor(connectionFactory.getOrOpenAuthenticatedConnection());
        MultiUserChatLight multiUserChatLight = manager.getMultiUserChatLight(chat.getBareJid());
        multiUserChatLight.destroy();
        deleteChat(chat);
    }

    /**
     * Builds a MemberLeft event naming this user and waits until it is sent before leaving the
     * room.
     */
    @Override
    public void leaveGroup(final ChatEntry chatEntry) throws InterruptedException, XMPPException, SmackException, IOException {
        final GroupChatEventPayload eventPayload = new GroupChatEventPayload();
        eventPayload.setEventType(GroupChatEventPayload.GroupEventType.MemberLeft);
        eventPayload.setJid(connectionFactory.getUserJid());
        // the room is left and the chat deleted once the event is sent (the room's echo), so the members get it
        messagesChangesSubscription.filter(m -> m.getDeliveryStatus() == MessageDeliveryStatusEnum.SENT && m.getStanzaId().equals(eventPayload.getId()))
                .first().observeOn(schedulerProvider.computation()).subscribe(m -> {
            // Runs on the computation scheduler once the first SENT update of this event arrives,
            // and first() ends the wait after it. A failure to leave is logged, but the local chat
            // is deleted either way.
            try {
                MultiUserChatLightManager manager =
                        MultiUserChatLightManager.getInstanceFor(connectionFactory.getOrOpenAuthenticatedConnection());
                MultiUserChatLight multiUserChatLight = manager.getMultiUserChatLight(chatEntry.getBareJid());
                multiUserChatLight.leave();
            } catch (Exception e) {
                com.quarano.vega.utils.logging.Log.e(MessengerServiceImpl.class.getSimpleName(), e.getMessage(), e);
            }
            deleteChat(chatEntry);
        });
        // Sending starts only after the wait above is registered, so an early SENT update for the
        // event cannot be missed.
        sendMessage(context,
                chatEntry, eventPayload, null).subscribe(new Subscriber<MessageEntry>() {
            @Override
            public void onCompleted() {

            }

            @Override
            public void onError(Throwable e) {
                com.quarano.vega.utils.logging.Log.e(MessengerServiceImpl.class.getSimpleName(), e.getMessage(), e);
            }

            @Override
            public void onNext(MessageEntry messageEntry) {
            }
        });
    }

    /**
     * Removes the chat's media files, then its messages and the chat row, and drops it from the
     * chat list.
     */
    @Override
    public void deleteChat(ChatEntry chat) {
        // Messages are read 1000 at a time, each page starting after the last id of the previous
        // one, until an empty page ends the loop. Example: 2500 messages are read as pages of
        // 1000, 1000 and 500, followed by one empty read.
        for (List<MessageEntry> selection = messageDbRepository.loadPortion(chat.getId(), (Long) null, 1000); !selection.isEmpty();
             selection = messageDbRepository.loadPortion(chat.getId(), selection.get(selection.size() - 1).getId(), 1000)) {
            for (MessageEntry entry : selection) {
                if (entry.getMetaInfo() != null) {
                    IOUtils.deleteFile((String) entry.getMetaInfo().get("previewFilePath"));
                    // The original media file is deleted only when isVegaFile accepts its path;
                    // preview, packed and encrypted copies are passed to deleteFile directly.
                    if (IOUtils.isVegaFile((String) entry.getMetaInfo().get("mediaFilePath"), context)) {
                        IOUtils.deleteFile((String) entry.getMetaInfo().get("mediaFilePath"));
                    }
                    IOUtils.deleteFile((String) entry.getMetaInfo().get("mediaPackedFilePath"));
                    IOUtils.deleteFile((String) entry.getMetaInfo().get("mediaCryptoFilePath"));
                }
            }
        }


        // Rows are deleted after the files, because the file paths are read from the rows' meta
        // info.
        messageDbRepository.deleteByChatId(chat.getId());
        chatDBRepository.delete(chat);

        // Removes the chat from the list shown to the UI.
        postUpdates(chat, true);
    }

    /**
     * Any configuration change re-syncs the whole room instead of applying single fields.
     */
    private void updateGroupChatConfigs(Message message, MUCLightElements.ConfigurationsChangeExtension extension) {
        com.quarano.vega.utils.logging.Log.d(MessengerServiceImpl.class.getSimpleName(), "updateGroupChatConfigs");
        try {
            persistMucChat(message.getFrom().asEntityBareJidIfPossible(),
                    connectionFactory.getOrOpenAuthenticatedConnection());
        } catch (Exception e) {
            com.quarano.vega.utils.logging.Log.e(MessengerServiceImpl.class.getSimpleName(), e.getMessage(), e);
        }
    }

    /**
     * Applies a read receipt to one sent message. Without an extended status the message is marked
     * read directly. In a group the reader is recorded and the message becomes read only once
     * isReadByAll holds; in a direct chat the read time is stored and the message is marked read.
     */
    private void messageReadByRecipient(String messageStanzaId, Message message) {
        MessageEntry updatedMessage = messageDbRepository.getByStanzaId(messageStanzaId);
        if (updatedMessage == null) {
            com.quarano.vega.utils.logging.Log.e(MessengerServiceImpl.class.getSimpleName(), "Failed to update the message ", new NullPointerException());
            return;
        }

        Consumer<MessageEntry> markAsReadOperation = new Consumer<MessageEntry>() {

            @Override
            public void accept(MessageEntry messageEntry) {

            }
        };

        MessageExtendedStatus messageExtendedStatus = messageExtendedStatusRepository.getByMessageId(updatedMessage.getId());
        if (messageExtendedStatus == null) {
            markMessageAsRead(updatedMessage);
            return;
        }

        switch (messageExtendedStatus.getChatType()) {
            case MUC -> {
                // The reader is the stanza sender's bare JID; the status is saved only when
                // readMuc reports a change.
                if (messageExtendedStatus.readMuc(message.getFrom().asEntityBareJidIfPossible().toString())) {
                    messageExtendedStatusRepository.saveOrUpdate(messageExtendedStatus);
                }
                if (messageExtendedStatus.isReadByAll()) {
                    markMessageAsRead(updatedMessage);
                }
            }
            case DIRECT -> {
                messageExtendedStatus.setReadOn(new Date());
                messageExtendedStatusRepository.saveOrUpdate(messageExtendedStatus);

                markMessageAsRead(updatedMessage);
            }
        }
    }

    /**
     * Marks a sent message SENDER_READ and, for timed messages, starts the self-destruct countdown
     * from now. One change event is published if either step applied.
     */
    private void markMessageAsRead(MessageEntry messageEntry) {
        boolean isStatusUpdated = false;

        if (messageDbRepository.updateMessageStatus(messageEntry.getId(), MessageDeliveryStatusEnum.SENDER_READ)) {
            messageEntry.setDeliveryStatus(MessageDeliveryStatusEnum.SENDER_READ);
            isStatusUpdated = true;
        }

        if (messageEntry.hasDestroyTimer()) {
            markMessageWithTimerAsRead(messageEntry);
            isStatusUpdated = true;
        }

        if(isStatusUpdated) {
            messageChanged(messageEntry);
        }
    }

    /**
     * Applies a delivery receipt the same way: direct chats record the delivery time, group
     * messages collect recipients and become DELIVERED once isSentToAll holds, and messages
     * without an extended status are marked DELIVERED straight away.
     */
    private void messageReceivedByRecipient(String messageStanzaId, Message message) {
        MessageEntry updatedMessage = messageDbRepository.getByStanzaId(messageStanzaId);
        if (updatedMessage == null) {
            com.quarano.vega.utils.logging.Log.e(MessengerServiceImpl.class.getSimpleName(), "Failed to update the message ", new NullPointerException());
            return;
        }
        MessageExtendedStatus messageExtendedStatus = messageExtendedStatusRepository.getByMessageId(updatedMessage.getId());
        if (messageExtendedStatus == null) {
            markMessageAsDelivered(updatedMessage);
            return;
        }
        switch (messageExtendedStatus.getChatType()) {
            case MUC -> {
                if (messageExtendedStatus.sentMuc(message.getFrom().asEntityBareJidIfPossible().toString())) {
                    messageExtendedStatusRepository.saveOrUpdate(messageExtendedStatus);
                }
                if (messageExtendedStatus.isSentToAll()) {
                    markMessageAsDelivered(updatedMessage);
                }
            }
            case DIRECT -> {
                messageExtendedStatus.setDeliveredOn(new Date());
                messageExtendedStatusRepository.saveOrUpdate(messageExtendedStatus);

                markMessageAsDelivered(updatedMessage);
            }
        }


    }

    /**
     * Publishes only when updateMessageStatus reports the change.
     */
    private void markMessageAsDelivered(MessageEntry updatedMessage) {
        if (messageDbRepository.updateMessageStatus(updatedMessage.getId(), MessageDeliveryStatusEnum.DELIVERED)) {
            updatedMessage.setDeliveryStatus(MessageDeliveryStatusEnum.DELIVERED);
            messageChanged(updatedMessage);
        }
    }

    /**
     * Stores a body-carrying stanza as a still-encrypted NEW_RECEIVED message and starts its
     * decryption. The chat is created and saved first if new. In a group the sender is the
     * resource part, in a direct chat the bare JID.
     */
    protected void processIncomingMessage(Message message) {
        Log.v(MessengerServiceImpl.class.getSimpleName(), "processIncomingMessage " + message);
        ChatEntry chat = startChat(message.getFrom().asEntityBareJidIfPossible());
        if (DBHelper.isNew(chat.getId())) {
            chat = chatDBRepository.saveOrUpdate(chat);
        }

        String senderJid = message.getType() == Message.Type.groupchat ?
                message.getFrom().getResourceOrEmpty().toString() :
                message.getFrom().asBareJid().toString();

        // A stanza id already stored recently is dropped, so a message delivered twice yields one
        // row.
        MessageEntry alreadyProcessedMessage = messageDbRepository.getByStanzaIdRecently(message.getStanzaId());
        if (alreadyProcessedMessage != null) {
            com.quarano.vega.utils.logging.Log.w(MessengerServiceImpl.class.getSimpleName(), "Duplicate incoming message received. Aborting the processing. ");
            Log.d(MessengerServiceImpl.class.getSimpleName(), "Message: " + message);
            Log.d(MessengerServiceImpl.class.getSimpleName(), "Persisted: " + alreadyProcessedMessage);
            return;
        }
        MessageEntry messageEntry = new MessageEntry(chat.getId(),
                getIncomingMessageTimestamp(message), message.getBody(),
                message.getStanzaId(), senderJid,
                MessageDeliveryStatusEnum.NEW_RECEIVED
        );

        messageDbRepository.saveOrUpdate(messageEntry);

        // Published while still encrypted; decryption publishes it again with the readable
        // payload.
        messageChanged(messageEntry);
        new PrepareDecryptionKeysAction().call(chat, messageEntry);
    }

    /**
     * Pulls offline messages in batches of eleven stamps. When the connection is not the factory's
     * authenticated one, a listener is attached for the pull and removed afterwards. Returns the
     * number of headers, or -1 for a null connection. Example: 25 headers give batches of 11, 11
     * and 3.
     */
    @Override
    public int processOfflineMessages(AbstractXMPPConnection connection)
            throws SmackException.NotConnectedException,
            XMPPException.XMPPErrorException,
            SmackException.NoResponseException,
            InterruptedException {
        if (connection == null) {
            com.quarano.vega.utils.logging.Log.e(MessengerServiceImpl.class.getSimpleName(), "Provided connection is null.", new NullPointerException());
            return -1;
        }
        StanzaListener stanzaListener = null;
        // If setupMessageListeners returns null because that stream was already set up, nothing is
        // removed at the end.
        if (connection != connectionFactory.getAuthenticatedConnection()) {
            stanzaListener = setupMessageListeners(connection);
        }

        OfflineMessageManager offlineManager = new VegaOfflineMessageManager(connection);
        List<OfflineMessageHeader> headers = offlineManager.getHeaders();
        Log.d(MessengerServiceImpl.class.getSimpleName(), "Offline messages received: " + headers.size());
        List<String> headerStamps = new ArrayList<>();
        for (OfflineMessageHeader header : headers) {
            headerStamps.add(header.getStamp());
            // The stamp is added before the check, so a batch is flushed at 11 stamps, not 10.
            if (headerStamps.size() > 10) {
                processOfflineMessages(offlineManager, headerStamps, false);
                headerStamps.clear();
            }
        }
        if (headerStamps.size() > 0) {
            processOfflineMessages(offlineManager, headerStamps, false);
            headerStamps.clear();
        }
        if (stanzaListener != null) {
            connection.removeSyncStanzaListener(stanzaListener);
        }
        return headers.size();
    }

    /**
     * Fetches the messages for a batch of stamps and then deletes them on the server. When
     * fetching or deleting fails with service_unavailable the same stamps are deleted again; other
     * failures are logged and leave the messages on the server.
     */
    private void processOfflineMessages(OfflineMessageManager offlineManager,
                                        List<String> headerStamps,
                                        boolean delete)
            throws SmackException.NoResponseException, XMPPException.XMPPErrorException, SmackException.NotConnectedException,
            InterruptedException {
        try {
            Log.d(MessengerServiceImpl.class.getSimpleName(), "processOfflineMessages " + headerStamps.size());
            List<Message> messages1 = offlineManager.getMessages(headerStamps);
            offlineManager.deleteMessages(headerStamps);

            for (Message message : messages1) {
                try {
                    if (delete) {
                        processMessage(message);
                    }
                } catch (Exception e) {
                    com.quarano.vega.utils.logging.Log.w(MessengerService.class.getSimpleName(), e.getMessage(), e);
                }
            }
        } catch (XMPPException.XMPPErrorException e) {
            com.quarano.vega.utils.logging.Log.e(MessengerServiceImpl.class.getSimpleName(), e.getMessage(), e);
            if (e.getXMPPError().getCondition() == StanzaError.Condition.service_unavailable) {
                offlineManager.deleteMessages(headerStamps);
            }
        } catch (Exception e) {
            com.quarano.vega.utils.logging.Log.e(MessengerServiceImpl.class.getSimpleName(), e.getMessage(), e);
        }
    }

    /**
     * Uses the delay stamp when the stanza was stored and forwarded, so the message keeps its send
     * time; otherwise the receive time.
     */
    public static Date getIncomingMessageTimestamp(Stanza message) {
        Date date = DelayInformationManager.getDelayTimestamp(message);
        if (date == null) {
            return new Date();
        } else {
            return date;
        }
    }

    /**
     * Sends every message waiting in NEW_PACKED, for one chat or for all chats when chat is null.
     */
    protected void processUndeliveredMessagesQueue(ChatEntry chat) {
        processMessagesQueue(MessageDeliveryStatusEnum.NEW_PACKED, chat, new SendPackedMessageAction());
    }

    /**
     * Retries key setup for outgoing messages still in NEW.
     */
    protected void processWaitingForKeysToEncryptMessagesQueue(ChatEntry chat) {
        processMessagesQueue(MessageDeliveryStatusEnum.NEW, chat, new PrepareEncryptionKeysAction());
    }

    /**
     * Retries decryption of messages still in NEW_RECEIVED, for example after a group key has
     * arrived.
     */
    protected void processWaitingForKeysToDecryptMessagesQueue(ChatEntry chat) {
        processMessagesQueue(MessageDeliveryStatusEnum.NEW_RECEIVED, chat, new PrepareDecryptionKeysAction());
    }

    /**
     * Sends delivery receipts for messages decrypted but not yet acknowledged.
     */
    protected void processWaitingReceivedACKSendingMessagesQueue(final ChatEntry chat) {
        processMessagesQueue(MessageDeliveryStatusEnum.RECEIVED, chat, new SendReceivedMessageStanzaAction());
    }

    /**
     * Sends read receipts for messages marked read locally but not yet acknowledged.
     */
    protected void processWaitingReadACKSendingMessagesQueue(final ChatEntry chat) {
        processMessagesQueue(MessageDeliveryStatusEnum.RECIPIENT_READ, chat, new SendReadMessageStanzaAction());
    }

    /**
     * Streams stored messages with the given status, for one chat or all, on the computation
     * scheduler and runs the action for each on that same thread. With a null chat each message's
     * chat is loaded by its chat id.
     */
    protected void processMessagesQueue(MessageDeliveryStatusEnum status, final ChatEntry chat, final Action2<ChatEntry, MessageEntry> action) {
        messageDbRepository.observeMessagesByStatus(status,
                chat != null ? chat.getId() : null)
                .subscribeOn(schedulerProvider.computation())
                .observeOn(Schedulers.immediate())
                .subscribe(new Observer<MessageEntry>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        com.quarano.vega.utils.logging.Log.e(MessengerServiceImpl.class.getSimpleName(), e.getMessage(), e);
                    }

                    @Override
                    public void onNext(MessageEntry messageEntry) {
                        ChatEntry currentChat = chat;
                        if (currentChat == null) {
                            currentChat = chatDBRepository.getById(messageEntry.getChatId());
                        }
                        action.call(currentChat, messageEntry);
                    }
                });
    }

    /**
     * Passes each chat's JID and name to RosterRepositoryImpl.feedName before returning the list.
     */
    @Override
    public List<ChatEntry> getChats() {
        List<ChatEntry> chatEntries = chatDBRepository.getAll();
        for (ChatEntry chatEntry : chatEntries) {
            RosterRepositoryImpl.feedName(chatEntry.getJid(), chatEntry.getName());
        }
        return chatEntries;
    }

    @Override
    public List<ChatEntry> getChatsByType(ChatEntry.ChatTypeEnum type) {
        List<ChatEntry> chatEntries = chatDBRepository.getChatsByType(type);
        for (ChatEntry chatEntry : chatEntries) {
            RosterRepositoryImpl.feedName(chatEntry.getJid(), chatEntry.getName());
        }
        return chatEntries;
    }

    /**
     * Replaces the chat list value with all chats for a null or empty query and with findByKey
     * matches otherwise; later postUpdates calls edit whichever list is current.
     */
    @Override
    public void findChatHistory(String charSequence) {
        if (mChatEntries == null) {
            getAllChatEntriesLive();
        }
        if (charSequence == null || charSequence.equals("")) {
            mChatEntries.postValue(chatDBRepository.getAll());
        } else {
            mChatEntries.postValue(chatDBRepository.findByKey(charSequence));
        }
    }

    private ChatEntry startChat(EntityBareJid bareJid) {
        if (bareJid == null) {
            return null;
        }
        return startChat(bareJid, null);
    }

    /**
     * Returns null for a JID on the room domain with no stored chat, so unknown rooms are not
     * created here; any other JID goes through startChat. A malformed JID becomes a
     * RuntimeException.
     */
    @Override
    public ChatEntry getChatOrStartDirect(String jid) {
        try {
            EntityBareJid bareJid = JidCreate.entityBareFrom(jid);

            if (chatDBRepository.getForUser(jid) == null && bareJid.getDomain().toString().
                    equals("muc.chat.example")) {
                return null;
            }

            return startChat(bareJid, null);
        } catch (XmppStringprepException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Returns the stored chat for the JID, or builds a new one. A new direct chat is returned
     * unsaved; processIncomingMessage saves it when DBHelper.isNew says so, and sendMessage when
     * its id is not positive. A room JID is persisted through persistMucChat; if that throws, the
     * unsaved entry is returned.
     */
    @Override
    public ChatEntry startChat(EntityJid jid, String name) {
        ChatEntry chat = chatDBRepository.getForUser(jid.asEntityBareJidString());
        if (chat != null) {
            return chat;
        }
        // A roster name and avatar override the name argument.
        PersistedRosterEntry rosterEntry = rosterDBRepository.getByJid(jid.asEntityBareJidString());
        chat = new ChatEntry();
        // New chats start EMPTY; decryptMessage moves EMPTY to CORRECT on the first pre-key
        // message.
        chat.setChatEncryptionState(ChatEncryptionStateEnum.EMPTY);
        chat.setName(name);
        chat.setJid(jid.asEntityBareJidString());
        chat.setUnreadMessages(0);
        chat.setPreview("");
        if (rosterEntry != null) {
            chat.setName(rosterEntry.getName());
            chat.setAvatar(rosterEntry.getAvatar());
        }

        // Room chats are recognised only by the room domain string.
        if (jid.getDomain().toString().equals("muc.chat.example")) {
            chat.setType(ChatEntry.ChatTypeEnum.MUC);
            if (name == null) {
                chat.setName("");
            }

            try {
                chat = persistMucChat(jid.asEntityBareJid(),
                        connectionFactory.getOrOpenAuthenticatedConnection());
            } catch (Exception e) {
                com.quarano.vega.utils.logging.Log.e(MessengerServiceImpl.class.getSimpleName(), e.getMessage(), e);
            }
        } else {
            chat.setType(ChatEntry.ChatTypeEnum.DIRECT);
            // With no name at all, a direct chat shows its local part formatted as a phone number.
            if (name == null && rosterEntry == null) {
                chat.setName(PhoneUtils.formatPhone(jid.getLocalpart().toString(), context));
            }
        }


        return chat;
    }

    /**
     * Runs the synchronous load on the computation scheduler when subscribed and emits one list; a
     * failure goes to onError.
     */
    @Override
    public Observable<List<MessageEntry>> observeLoadHistory(final ChatEntry chatEntry,
                                                             final Date startingMessage,
                                                             final HistoryDirectionEnum direction) {
        return Observable.create(new Observable.OnSubscribe<List<MessageEntry>>() {
            @Override
            public void call(Subscriber<? super List<MessageEntry>> subscriber) {
                try {
                    Observable.just(loadHistory(chatEntry, startingMessage, direction)).subscribe(subscriber);
                } catch (Exception e) {
                    subscriber.onError(e);
                }
            }
        })
                .subscribeOn(schedulerProvider.computation())
                .observeOn(schedulerProvider.computation());
    }

    @Override
    public List<MessageEntry> loadHistory(ChatEntry chat, Date startingMessage, HistoryDirectionEnum direction) {
        return loadHistory(chat.getId(), startingMessage, direction);
    }

    /**
     * In AROUND mode loads up to limit messages each way from the starting date, keeps a message
     * returned by both reads once and sorts ascending; other directions load one page. Example: a
     * limit of 50 returns at most 100 messages before filtering.
     */
    @Override
    public List<MessageEntry> loadHistory(long chatId, Date startingMessage, HistoryDirectionEnum direction, int limit) {
        List<MessageEntry> messages = null;
        if (direction == HistoryDirectionEnum.AROUND) {
            messages = new ArrayList<>();
            //load down
            messages.addAll(messageDbRepository.loadPortion(chatId, startingMessage, HistoryDirectionEnum.DOWN, limit));
            //load up
            for (MessageEntry messageEntry : messageDbRepository.loadPortion(chatId, startingMessage, HistoryDirectionEnum.UP, limit)) {
                if (!messages.contains(messageEntry)) {
                    messages.add(messageEntry);
                }
            }

            Collections.sort(messages, MESSAGE_COMPARATOR);
        } else {
            messages = messageDbRepository.loadPortion(chatId, startingMessage, direction, limit);
        }
        return filterMessages(messages, false);
    }

    /**
     * Same as the overload above, with MESSAGES_PORTION_SIZE as the limit.
     */
    @Override
    public List<MessageEntry> loadHistory(long chatId, Date startingMessage, HistoryDirectionEnum direction) {
        List<MessageEntry> messages = null;
        if (direction == HistoryDirectionEnum.AROUND) {
            messages = new ArrayList<>();
            //load down
            messages.addAll(messageDbRepository.loadPortion(chatId, startingMessage, HistoryDirectionEnum.DOWN, MESSAGES_PORTION_SIZE));
            //load up
            for (MessageEntry messageEntry : messageDbRepository.loadPortion(chatId, startingMessage, HistoryDirectionEnum.UP, MESSAGES_PORTION_SIZE)) {
                if (!messages.contains(messageEntry)) {
                    messages.add(messageEntry);
                }
            }

            Collections.sort(messages, MESSAGE_COMPARATOR);
        } else {
            messages = messageDbRepository.loadPortion(chatId, startingMessage, direction, MESSAGES_PORTION_SIZE);
        }
        return filterMessages(messages, false);
    }

    /**
     * Returns a copy without messages that should stay hidden. Expired self-destruct messages are
     * also deleted, and unexpired ones get a removal task on timebombTimer. In strict mode
     * GPS-locked messages, scheduled messages not yet due and unrevealed images are removed as
     * well; otherwise a scheduled message is removed only when its payload sets
     * hiddenUntilAppeared.
     */
    private List<MessageEntry> filterMessages(List<MessageEntry> messages, boolean strict) {
        List<MessageEntry> filteredMessages = new ArrayList<>();
        filteredMessages.addAll(messages);

        Date now = new Date();
        for (MessageEntry messageEntry : messages) {
            MessagePayload payload = messageEntry.getOrParseMessagePayload();

            if (messageEntry.hasDestroyTimer()) {
                if (messageEntry.isTimeBombExpired(now)) {
                    com.quarano.vega.utils.logging.Log.d(MessengerServiceImpl.class.getName(), "Message has exceeded the timer bomb. Removing it: " + messageEntry);
                    filteredMessages.remove(messageEntry);
                    removeMessage(messageEntry);
                } else {
                    observeTimerExpiration(messageEntry);

                }
            }

            if (strict && messageEntry.isGPSUnlockAwaitingMessage(connectionFactory.getUserJid())) {
                filteredMessages.remove(messageEntry);
            }

            // && binds tighter than ||, so this reads: awaiting and (hiddenUntilAppeared is true
            // or strict).
            if (messageEntry.isScheduleAwaitingMessage(now, connectionFactory.getUserJid()) &&
                    (payload.getHiddenUntilAppeared() != null && payload.getHiddenUntilAppeared() || strict)) {
                filteredMessages.remove(messageEntry);
            }

            // The cast relies on IMAGE messages carrying an ImagePayload.
            if (strict && MessagePayloadTypeEnum.IMAGE == messageEntry.getMessageType()) {
                ImagePayload imagePayload = (ImagePayload) messageEntry.getOrParseMessagePayload();
                if (!imagePayload.isImageRevealed(messageEntry)) {
                    filteredMessages.remove(messageEntry);
                }
            }
        }
        return filteredMessages;
    }

    /**
     * Loads at most 100 call entries matching the filter, starting from offset.
     */
    @Override
    public List<CallHistoryEntry> loadCallsHistory(CallsFilter callsFilter, Date offset) {
        return callHistoryRepository.loadCallsPortion(callsFilter, offset, 100);
    }

    /**
     * Saves the call and publishes it to call-history observers.
     */
    @Override
    public void saveOrUpdateCall(CallHistoryEntry call) {
        callHistoryRepository.saveOrUpdate(call);
        callsHistorySubscription.onNext(call);
    }

    @Override
    public void removeCallEntry(CallHistoryEntry callEntry) {
        callHistoryRepository.delete(callEntry);
    }

    /**
     * Schedules removeMessage for the message's self-destruct time. java.util.Timer runs a task
     * whose date has already passed at once, so a message that expired meanwhile is removed
     * immediately. Without an expiration date no task is made.
     */
    private void observeTimerExpiration(final MessageEntry messageEntry) {
        Date expirationTime = messageEntry.calculateTimebombExpiration();
        if (expirationTime == null) {
            return;
        }
        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                try {
                    removeMessage(messageEntry);
                } catch (Exception e) {
                    com.quarano.vega.utils.logging.Log.e(MessengerServiceImpl.class.getSimpleName(), e.getMessage(), e);
                }
            }
        };
        timebombTimer.schedule(timerTask, expirationTime);
    }

    /**
     * Schedules a one-off job for when a scheduled message falls due, with a two-second margin,
     * under a tag per message so rescheduling replaces the old job. Seconds truncate toward zero.
     * Example: due in 10.5 s gives 12 and a window of 12 to 13 s; due 2.5 s ago gives
     * (-2500+2000)/1000 = 0 and still runs now; at least 3 s overdue gives a negative and is
     * skipped.
     */
    private void observeScheduledMessage(MessageEntry messageEntry) {
        Date executionTime = messageEntry.getOrParseMessagePayload().getAppearDate();

        int timeInSeconds = (int) ((executionTime.getTime() - new Date().getTime() + 2000) / 1000);
        if (timeInSeconds < 0) {
            return;
        }
        Job myJob = dispatcher.newJobBuilder()
                .setService(ScheduledMessageProcessorService.class) // the JobService that will be called
                .setTag(ScheduledMessageProcessorService.createJobTag(messageEntry))        // uniquely identifies the job
                .setRecurring(false)
                .setReplaceCurrent(true)
                .setLifetime(1)
                .setExtras(new BundleBuilder().addLong("messageId", messageEntry.getId()).build())
                // one-off job
                .setTrigger(Trigger.executionWindow(
                        timeInSeconds,
                        timeInSeconds + 1))
                .build();

        // mustSchedule throws when the job cannot be scheduled.
        dispatcher.mustSchedule(myJob);

    }

    /**
     * Marks one received message read and, when that applies, sends the read receipt and refreshes
     * the chat's counts and notifications.
     */
    @Override
    public void readMessage(ChatEntry chat, long messageId) {
        MessageEntry messageEntry = messageDbRepository.getById(messageId);
        if (!markMessageRead(messageEntry)) {
            return;
        }

        //send ack
        new SendReadMessageStanzaAction().call(null, messageDbRepository.getById(messageId));

        // A null message makes updateChatLatestAction refresh counts without changing the preview,
        // and sets newMessage false for a quiet notification update.
        updateChatLatestAction(chat, null);
    }

    /**
     * Returns whether a read receipt should follow. Own messages, unparseable or already read ones
     * give false. A timed message starts its countdown even when it then returns false because a
     * pin, schedule or location still locks it. Past these checks it stores RECIPIENT_READ and
     * returns true even when the update reported no change.
     */
    protected boolean markMessageRead(MessageEntry message) {
        String currentJid = connectionFactory.getUserJid();
        if (message.isSentByUser(currentJid)) {
            return false;
        }

        if (!MessageDeliveryStatusEnum.canParsePayload(message.getDeliveryStatus()) ||
                message.getDeliveryStatus() == MessageDeliveryStatusEnum.RECIPIENT_READ ||
                message.getDeliveryStatus() == MessageDeliveryStatusEnum.RECIPIENT_READ_ACKED) {
            return false;
        }

        if (message.getOrParseMessagePayload().hasDestroyTimer()) {
            markMessageWithTimerAsRead(message);
        }

        if (message.isPinAwaitingMessage(currentJid)) {
            return false;
        }

        if (message.isScheduleAwaitingMessage(new Date(), currentJid)) {
            return false;
        }

        if (message.isGPSUnlockAwaitingMessage(currentJid)) {
            return false;
        }

        if (messageDbRepository.updateMessageStatus(message.getId(), MessageDeliveryStatusEnum.RECIPIENT_READ)) {
            message.setDeliveryStatus(MessageDeliveryStatusEnum.RECIPIENT_READ);
            messageChanged(message);
        }
        return true;
    }

    /**
     * Stamps firstTimeShown on the caller's copy and on a fresh stored copy, saves the stored copy
     * so its other fields are kept, and schedules removal from it.
     */
    private void markMessageWithTimerAsRead(MessageEntry message) {
        Date firstTimeShownOn = new Date();
        message.getMetaInfo().put("firstTimeShown", String.valueOf(DateUtils.formatDBDateTimeValue(firstTimeShownOn)));
        MessageEntry messageEntry = messageDbRepository.getById(message.getId());
        messageEntry.getMetaInfo().put("firstTimeShown", String.valueOf(DateUtils.formatDBDateTimeValue(firstTimeShownOn)));
        messageDbRepository.saveOrUpdate(messageEntry);

        observeTimerExpiration(messageEntry);
    }

    /**
     * Marks every RECEIVED and RECEIVED_ACKED message of the chat read, in two independent passes.
     * When a pass completes it sends the chat's queued read receipts and, if it marked anything,
     * refreshes the chat's counts and notifications.
     */
    @Override
    public void readChat(final ChatEntry chatEntry) {
        if (chatEntry == null) {
            throw new IllegalArgumentException("Chat cannot be null");
        }

        // Records whether this pass marked at least one message.
        final AtomicBoolean executeReceivedLastActionNeeded = new AtomicBoolean(false);
        messageDbRepository.observeMessagesByStatus(MessageDeliveryStatusEnum.RECEIVED, chatEntry.getId())
                .subscribeOn(schedulerProvider.computation())
                .observeOn(schedulerProvider.computation())
                .subscribe(new Observer<MessageEntry>() {
                    @Override
                    public void onCompleted() {
                        processWaitingReadACKSendingMessagesQueue(chatEntry);
                        if (executeReceivedLastActionNeeded.get()) {
                            updateChatLatestAction(chatEntry, null);
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        com.quarano.vega.utils.logging.Log.e(MessengerServiceImpl.class.getSimpleName(), e.getMessage(), e);
                    }

                    @Override
                    public void onNext(MessageEntry messageEntry) {
                        markMessageRead(messageEntry);
                        executeReceivedLastActionNeeded.set(true);
                    }
                });

        final AtomicBoolean executeLastActionNeeded = new AtomicBoolean(false);
        messageDbRepository.observeMessagesByStatus(MessageDeliveryStatusEnum.RECEIVED_ACKED, chatEntry.getId())
                .subscribeOn(schedulerProvider.computation())
                .observeOn(schedulerProvider.computation())
                .subscribe(new Observer<MessageEntry>() {
                    @Override
                    public void onCompleted() {
                        processWaitingReadACKSendingMessagesQueue(chatEntry);
                        if (executeLastActionNeeded.get()) {
                            updateChatLatestAction(chatEntry, null);
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        com.quarano.vega.utils.logging.Log.e(MessengerServiceImpl.class.getSimpleName(), e.getMessage(), e);
                    }

                    @Override
                    public void onNext(MessageEntry messageEntry) {
                        markMessageRead(messageEntry);
                        executeLastActionNeeded.set(true);
                    }
                });
    }

    /**
     * Sends a bare chat-state stanza straight to the chat's JID, with no body and no stored
     * message; failures are logged.
     */
    @Override
    public void sendTyping(ChatEntry chat, ChatState state) {
        Message message = new Message();
        message.setType(Message.Type.chat);
        ChatStateExtension extension = new ChatStateExtension(state);
        message.addExtension(extension);
        message.setTo(chat.getBareJid());

        try {
            connectionFactory.getOrOpenAuthenticatedConnection().sendStanza(message);
        } catch (Exception e) {
            com.quarano.vega.utils.logging.Log.e(MessengerService.class.getName(), "Possible loss of a message: " + e.getMessage(), e);
        }
    }

    /**
     * Returns a cold Observable: nothing is stored until it is subscribed. On subscription it
     * saves an unsaved chat, stores the payload as a NEW message with a fresh UUID stanza id plus
     * its extended status, updates the chat preview, emits the entry and then runs the NEW queue
     * for this chat, which starts encryption.
     */
    @Override
    public Observable<MessageEntry> sendMessage(
            final Context context,
            final ChatEntry chat,
            final MessagePayload payload,
            final Map<String, String> payloadMetaInfo) {
        // A null chat fails at call time, before any Observable exists.
        if (chat == null) {
            throw new NullPointerException();
        }
        return Observable.create(new Observable.OnSubscribe<MessageEntry>() {
            @Override
            public void call(Subscriber<? super MessageEntry> subscriber) {
                try {
                    if (chat.getId() <= 0) {
                        chat.setLatestAction(new Date());
                        saveChat(chat);
                    }
                    String messageStanzaId = UUID.randomUUID().toString();
                    // The id is set on the payload before toJson, so the stored JSON and the
                    // stanza sent later carry the same id.
                    payload.setId(messageStanzaId);
                    MessageEntry messageEntry = new MessageEntry(
                            chat.getId(),
                            new Date(),
                            payload.toJson(),
                            messageStanzaId,
                            connectionFactory.getUserJid(),
                            MessageDeliveryStatusEnum.NEW
                    );
                    messageEntry.setMessageType(payload.getType());
                    messageEntry.setMetaInfo(payloadMetaInfo);
                    messageEntry = messageDbRepository.saveOrUpdate(messageEntry);
                    MessageExtendedStatus messageExtendedStatus =
                            MessageExtendedStatus.create(chat, messageEntry);
                    messageExtendedStatusRepository.saveOrUpdate(messageExtendedStatus);

                    updateChatLatestAction(chat, messageEntry);

                    subscriber.onNext(messageEntry);

                    //update queue processing
                    processWaitingForKeysToEncryptMessagesQueue(chat);
                } catch (Exception e) {
                    subscriber.onError(e);
                }
            }
        })
                .subscribeOn(schedulerProvider.computation())
                .observeOn(schedulerProvider.computation());

    }

    /**
     * Builds a message asking the server, through AMP, to notify on direct and on stored delivery;
     * AMP elements that come back with a status are turned into SENT by processMessageMetaInfo.
     */
    public static Message offlineDeliveredMessage(Message.Type messageType) {
        Message message = new Message();
        message.setType(messageType);
        AMPExtension amp = new AMPExtension();

        AMPExtension.Rule rule = new AMPExtension.Rule(
                AMPExtension.Action.notify,
                new AMPDeliverCondition(AMPDeliverCondition.Value.direct)
        );
        amp.addRule(rule);
        rule = new AMPExtension.Rule(
                AMPExtension.Action.notify,
                new AMPDeliverCondition(AMPDeliverCondition.Value.stored)
        );
        amp.addRule(rule);

        message.addExtension(amp);
        return message;
    }

    /**
     * Handles a direct-chat message that cannot be decrypted: deletes the local row and tells the
     * sender which key is missing. Type 2 builds the createForRSA element and the shared-secret
     * flag a resend request; any other type throws after the row is already deleted. Group chats
     * only log.
     */
    private void requestMessageWithNewKey(ChatEntry chat, MessageEntry messageEntry,
                                          byte encryptionType, String keyId) {
        if (chat.getType() == ChatEntry.ChatTypeEnum.DIRECT) {
            com.quarano.vega.utils.logging.Log.d(MessengerServiceImpl.class.getSimpleName(),
                    "Message cannot be decrypted. Deleting it and requesting a new key.");
            messageDbRepository.delete(messageEntry);

            Message message = new Message();
            message.setType(Message.Type.chat);
            if (encryptionType == 2) {
                KeyLostExtension extension = KeyLostExtension.createForRSA(keyId);

                message.addExtension(extension);
            } else if (encryptionType == SharedSecretMessageEncryptionProvider.SHARED_SECRET_ENCRYPTION_FLAG) {
                KeyLostExtension extension = KeyLostExtension.createResendRequestForSharedKey(keyId);
                message.addExtension(extension);
            } else {
                throw new IllegalArgumentException("Unknown key type provided: " + encryptionType);
            }
            try {
                getOrCreateChat(chat).send(message);
            } catch (Exception e) {
                com.quarano.vega.utils.logging.Log.e(MessengerServiceImpl.class.getSimpleName(), e.getMessage(), e);
            }
        } else {
            com.quarano.vega.utils.logging.Log.e(MessengerServiceImpl.class.getSimpleName(), "requestMessageWithNewKey has nothing to do here.");
        }
    }

    /**
     * Builds the encrypted body. Pin-protected payloads are first encrypted with AES under the pin
     * and a fresh salt and wrapped in a TextPayload with the same id and type. The JSON text is
     * then encrypted for the chat JID and set as {id, encrypted}; with no type field, receivers
     * take the stream-format path in PrepareDecryptionKeysAction.
     */
    protected void encryptMessage(Message message, final ChatEntry chat, MessageEntry messageEntry) throws
            NoSuchPaddingException,
            SignatureException,
            NoSuchAlgorithmException,
            IOException,
            BadPaddingException,
            IllegalBlockSizeException,
            KeyStoreException,
            InvalidKeyException,
            KeyMissingException, JSONException, UntrustedIdentityException {
        String dataToEncrypt = messageEntry.getMessage();
        if (messageEntry.hasPinProtectedMetaData()) {
            MessagePayload orgPayload = messageEntry.parseMessagePayload();
            TextPayload encryptedMessage = new TextPayload();
            encryptedMessage.setId(orgPayload.getId());
            encryptedMessage.setType(orgPayload.getType());

            byte[] salt = AES256Provider.generateSalt();
            byte[] dataToEncryptBytes = orgPayload.toJson().getBytes("UTF-8");
            byte[] encryptedData = AES256Provider.encode(
                    (String) messageEntry.getMetaInfo().get("pinCode"),
                    salt,
                    dataToEncryptBytes
            );
            encryptedMessage.setProtectedData(Base64.encodeToString(encryptedData, Base64.NO_WRAP));
            encryptedMessage.setPincodeSalt(Base64.encodeToString(salt, Base64.NO_WRAP));

            dataToEncrypt = encryptedMessage.toJson();
        }
        // getBytes without a charset uses the platform default charset.
        final byte[] dataToEncryptRaw = dataToEncrypt.getBytes();
        ByteArrayOutputStream encryptedStream = new ByteArrayOutputStream();
        encryptData(chat.getJid(), new Supplier<InputStream>() {
            @Override
            public InputStream get() {
                return new ByteArrayInputStream(dataToEncryptRaw);
            }
        }, encryptedStream, null);
        // Base64 without line breaks keeps the value a single JSON string.
        dataToEncrypt = Base64.encodeToString(encryptedStream.toByteArray(), Base64.NO_WRAP);
        encryptedStream.close();


        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("id", message.getStanzaId());
            jsonObject.put("encrypted", dataToEncrypt);

            message.setBody(jsonObject.toString());
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }


    }


    /**
     * @param jid         recipient
     * @param dataSupply  supplier of data flow to be encrypted
     * @param destination destination stream where should the data be written
     */
    @Override
    @Deprecated
    public void publicEncryptData(String jid, final Supplier<InputStream> dataSupply, final OutputStream destination, final IoProgressListener progressListener) throws
            IOException,
            InvalidKeyException,
            NoSuchPaddingException,
            NoSuchAlgorithmException,
            BadPaddingException,
            IllegalBlockSizeException,
            SignatureException,
            KeyStoreException,
            KeyMissingException, InterruptedException, CertificateException, SmackException, CertificateExchangeException, XMPPException {
        // Makes sure a public key for the JID is present before its active id is requested.
        keyManager.ensurePublicKeySync(jid);

        InputStream dataToEncrypt = dataSupply.get();
        try {
            publicSecretMessageEncryptionProvider.encrypt(dataToEncrypt, destination, keyManager.getActivePublicKeyId(jid), progressListener);
        } finally {
            dataToEncrypt.close();
        }
    }

    @Override
    public void publicDecryptData(
            InputStream encryptedDataFlow,
            OutputStream destination,
            IoProgressListener progressListener) throws
            IOException,
            InvalidKeyException,
            NoSuchPaddingException,
            NoSuchAlgorithmException,
            BadPaddingException,
            IllegalBlockSizeException,
            SignatureException,
            KeyStoreException,
            KeyMissingException {
        // The first byte names the scheme; only 2 is decrypted here, and any other value writes
        // nothing and raises no error.
        int encryptionType = encryptedDataFlow.read();
        if (encryptionType == 2) {
            publicSecretMessageEncryptionProvider.decrypt(encryptedDataFlow, destination, progressListener);
        }
    }

    @Override
    public String encryptData(String jid, byte[] rawData) throws
            IOException,
            InvalidKeyException,
            NoSuchPaddingException,
            NoSuchAlgorithmException,
            BadPaddingException,
            IllegalBlockSizeException,
            SignatureException,
            KeyStoreException,
            KeyMissingException, UntrustedIdentityException, InterruptedException, CertificateException, SmackException, CertificateExchangeException, XMPPException, org.whispersystems.libsignal.InvalidKeyException {
        // Ensures the public key first; the stream overload still prefers an active shared key and
        // falls back to the public key only without one.
        keyManager.ensurePublicKeySync(jid);

        ByteArrayOutputStream destination = new ByteArrayOutputStream();

        encryptData(jid, new Supplier<InputStream>() {
            @Override
            public InputStream get() {
                return new ByteArrayInputStream(rawData);
            }
        }, destination, null);

        return Base64.encodeToString(destination.toByteArray(), Base64.NO_WRAP);
    }

    @Override
    public byte[] decryptData(String jid, String encryptedData) throws
            IOException,
            InvalidKeyException,
            NoSuchPaddingException,
            NoSuchAlgorithmException,
            BadPaddingException,
            IllegalBlockSizeException,
            SignatureException,
            KeyStoreException,
            KeyMissingException, UntrustedIdentityException, LegacyMessageException, InvalidMessageException, JSONException, DuplicateMessageException, NoSessionException, InvalidVersionException, org.whispersystems.libsignal.InvalidKeyException, InvalidKeyIdException, InterruptedException, CertificateException, SmackException, CertificateExchangeException, XMPPException {
        // A brace marks a JSON Signal envelope; anything else is Base64 of the stream format
        // handled by the stream overload. The peer is addressed as device 1.
        if (encryptedData.contains("{")) {
            SessionCipher cipher = new SessionCipher(signalProtocolStore,
                    curveProvider,
                    hashProvider,
                    new SignalProtocolAddress(jid, 1));
            JSONObject jsonEnc = new JSONObject(encryptedData);
            String type = jsonEnc.getString("type");
            if ("CipherMessage".equals(type)) {
                byte[] encrypted = Base64.decode(jsonEnc.getString("encrypted"), Base64.NO_WRAP);
                SignalMessage wrappedEnc = new SignalMessage(encrypted);
                return cipher.decrypt(wrappedEnc);
            } else if ("PreKeyMessage".equals(type)) {
                byte[] encrypted = Base64.decode(jsonEnc.getString("encrypted"), Base64.NO_WRAP);
                PreKeySignalMessage wrappedEnc = new PreKeySignalMessage(encrypted);
                return cipher.decrypt(wrappedEnc);
            } else {
                throw new IllegalStateException("Unknown message type: " + type);
            }
        }
        byte[] rawData = Base64.decode(encryptedData, Base64.NO_WRAP);

        keyManager.ensurePublicKeySync(jid);

        ByteArrayOutputStream destination = new ByteArrayOutputStream();

        decryptData(jid, new ByteArrayInputStream(rawData), destination, null);

        byte[] result = destination.toByteArray();
        return result;
    }

    @Override
    @Deprecated
    public void encryptData(String jid,
                            final Supplier<InputStream> dataSupply,
                            final OutputStream destination,
                            IoProgressListener progressListener)
            throws IOException,
            InvalidKeyException,
            NoSuchPaddingException,
            NoSuchAlgorithmException,
            BadPaddingException,
            IllegalBlockSizeException,
            SignatureException,
            KeyStoreException,
            KeyMissingException {
        // An active shared key for the JID selects the shared-secret provider; without one the
        // data is encrypted to the JID's active public key and the input stream is closed
        // afterwards.
        KeyDetailsEntry activeSecretKey = keyManager.getActiveSharedKeyId(jid);
        if (activeSecretKey == null) {
            InputStream inData = dataSupply.get();
            try {
                publicSecretMessageEncryptionProvider
                        .encrypt(inData, destination, keyManager.getActivePublicKeyId(jid), progressListener);
            } finally {
                inData.close();
            }
        } else {
            sharedSecretMessageEncryptionProvider
                    .encrypt(dataSupply, destination, jid, activeSecretKey.getKeyId(), progressListener);
        }
    }

    /**
     * Decrypts a stored NEW_RECEIVED message in place and routes its payload. Bodies without a
     * type use the stream format; PreKeyMessage and CipherMessage use the Signal session for the
     * chat JID, device 1. The readable payload is saved, downloads start unless it is
     * pin-protected, scheduled messages get a job, and group key payloads are consumed rather than
     * shown.
     */
    public void decryptMessage(ChatEntry chat, final MessageEntry messageEntry) throws
            JSONException, IOException, NoSuchAlgorithmException, KeyMissingException,
            InvalidKeyException, SignatureException, NoSuchPaddingException,
            BadPaddingException, KeyStoreException, IllegalBlockSizeException,
            LegacyMessageException, InvalidMessageException, DuplicateMessageException,
            NoSessionException, UntrustedIdentityException, InvalidVersionException,
            org.whispersystems.libsignal.InvalidKeyException, InvalidKeyIdException {
        //decrypt and update message
        JSONObject json = new JSONObject(messageEntry.getMessage());
        String encData = json.getString("encrypted");
        String type = null;
        if (json.has("type")) {
            type = json.getString("type");
        }

        byte[] encrypted = Base64.decode(encData, Base64.NO_WRAP);
        // No type field means the stream format written by encryptMessage: a scheme byte followed
        // by key ids and data.
        if (type == null) {
            ByteArrayOutputStream decryptedStream = new ByteArrayOutputStream();
            decryptData(
                    chat.getJid(),
                    new ByteArrayInputStream(encrypted),
                    decryptedStream,
                    null
            );
            messageEntry.setMessage(new String(decryptedStream.toByteArray()));
        } else {

            SessionCipher cipher = new SessionCipher(signalProtocolStore,
                    curveProvider,
                    hashProvider,
                    new SignalProtocolAddress(chat.getJid(), 1));
            byte[] decrypt = null;
            if ("PreKeyMessage".equals(type)) {
                PreKeySignalMessage wrappedEnc = new PreKeySignalMessage(encrypted);
                // The stored session for the peer's device 1 is read before decrypting; a fresh
                // record means no session existed yet.
                SessionRecord sessionRecord = signalProtocolStore.loadSession(
                        new SignalProtocolAddress(chat.getJid(), 1));
                // a new session is reported unless the stored one was built from the same base key
                boolean isRefreshNeeded = sessionRecord.isFresh()
                        || !Arrays.equals(wrappedEnc.getBaseKey().serialize(),
                        sessionRecord.getSessionState().getAliceBaseKey());

                // The refresh flag is computed before this call because decrypting a pre-key
                // message replaces the stored session record.
                decrypt = cipher.decrypt(wrappedEnc);
                if (isRefreshNeeded) {
                    onKeyExchanged(
                            chat.getJid(),
                            null,
                            "x3dh");
                }

                // A pre-key message upgrades a chat not yet in a correct state: unset or EMPTY
                // becomes CORRECT, any other state CORRECT_WARNING. The chat is read fresh before
                // the change.
                if (ChatEncryptionStateEnum.CORRECT != chat.getChatEncryptionState() &&
                        ChatEncryptionStateEnum.CORRECT_WARNING != chat.getChatEncryptionState() &&
                        ChatEncryptionStateEnum.CORRECT_CONFIRMED != chat.getChatEncryptionState()
                ) {
                    chat = chatDBRepository.getById(chat.getId());
                    if (chat.getChatEncryptionState() == null ||
                            chat.getChatEncryptionState() == ChatEncryptionStateEnum.EMPTY) {
                        chat.setChatEncryptionState(ChatEncryptionStateEnum.CORRECT);
                    } else {
                        chat.setChatEncryptionState(ChatEncryptionStateEnum.CORRECT_WARNING);
                    }
                    chatDBRepository.saveOrUpdate(chat);
                    chatChangesSubscription.onNext(chat);
                }
            } else if ("CipherMessage".equals(type)) {
                SignalMessage wrappedEnc = new SignalMessage(encrypted);
                decrypt = cipher.decrypt(wrappedEnc);
            } else {
                throw new InvalidMessageException("Wrong message type " + type);
            }
            // new String without a charset decodes with the platform default.
            messageEntry.setMessage(new String(decrypt));
        }

        MessagePayload payload = messageEntry.parseMessagePayload();

        messageEntry.setMessageType(payload.getType());

        // Combines the current status with RECEIVED through MessageDeliveryStatusEnum.max before
        // saving.
        MessageDeliveryStatusEnum deliveryStatus = MessageDeliveryStatusEnum
                .max(messageEntry.getDeliveryStatus(), MessageDeliveryStatusEnum.RECEIVED);
        messageEntry.setDeliveryStatus(deliveryStatus);
        messageDbRepository.saveOrUpdate(messageEntry);


        // Pin-protected payloads start their downloads only when decryptPinProtectedMessage
        // unlocks them.
        if (!payload.isPincodeProtected()) {
            checkDownloads(chatDBRepository.getById(messageEntry.getChatId()), messageEntry, payload);
        }

        //process scheduled messages
        if (messageEntry.isScheduleAwaitingMessage(new Date(), connectionFactory.getUserJid())) {
            observeScheduledMessage(messageEntry);
        }
        // A group key is stored and the room's waiting messages are retried; neither key payload
        // produces a preview, a change event or a receipt.
        if (payload instanceof GroupChatSecretPayload) {
            keyManager.persistGroupSharedSecret(payload);
            messageEntry.setDeliveryStatus(MessageDeliveryStatusEnum.RECEIVED_ACKED);
            processWaitingForKeysToDecryptMessagesQueue(getChatByJid(((GroupChatSecretPayload) payload).getJid()));
        } else if (payload instanceof GroupChatSecretRequestPayload) {
            // Answered with sendMUCEncryptionKey, using the stored sender as requester and the
            // room JID and secret id from the payload.
            String senderJid = messageEntry.getSenderJid();
            sendMUCEncryptionKey(senderJid, ((GroupChatSecretRequestPayload) payload).getJid(),
                    ((GroupChatSecretRequestPayload) payload).getSecretId());
            messageEntry.setDeliveryStatus(MessageDeliveryStatusEnum.RECEIVED_ACKED);
        } else {
            updateChatLatestAction(chat, messageEntry);

            messageChanged(messageEntry);

            //send ack
            new SendReceivedMessageStanzaAction().call(chat, messageEntry);
        }
    }

    /**
     * Recomputes a chat's preview, latest action and unread counts from the stored row and the
     * given message, saves them, and compares with the caller's copy to decide whether anything
     * changed. Only then are observers told and notifications scheduled; a missed call from
     * someone else also gets a call-history entry. Example: caller's copy holds 2 unread, the
     * database now counts 3, so a message notification is scheduled.
     */
    private void updateChatLatestAction(ChatEntry chat, MessageEntry messageEntry) {
        // A chat deleted in the meantime makes the whole update a no-op.
        ChatEntry chatEntry = chatDBRepository.getById(chat.getId());
        String currentJid = connectionFactory.getUserJid();
        if (chatEntry == null) {
            return;
        }
        if (messageEntry != null) {
            // shouldUpdateLastAction decides whether this message moves the chat's latest action.
            if (messageEntry.shouldUpdateLastAction()) {
                chatEntry.setLatestAction(messageEntry.getTimestamp());
            }

            String text = null;
            MessagePayload payload = messageEntry.parseMessagePayload();
            // Unlocked text becomes the preview; locked payloads show a locked or scheduled
            // placeholder; other types show a type label. A TEXT payload without text leaves the
            // preview unchanged.
            if (payload.getText() != null && !payload.hasAnyLock()) {
                text = payload.getText();
            } else if (payload.hasAnyLock()) {
                if (payload.isPincodeProtected() || payload.hasLocationRestrictions()) {
                    text = context.getString(R.string.locked_message_preview);
                } else {
                    text = context.getString(R.string.scheduled_message_preview);
                }
            } else {
                switch (payload.getType()) {
                    case TEXT:
                        break;
                    case IMAGE:
                        text = context.getString(R.string.image_message_preview);
                        break;
                    case VIDEO:
                        text = context.getString(R.string.video_message_preview);
                        break;
                    case LOCATION:
                        text = context.getString(R.string.location_message_preview);
                        break;
                    case AUDIO:
                        text = context.getString(R.string.audio_message_preview);
                        break;
                    case FILE:
                        text = context.getString(R.string.file_message_preview);
                        break;
                    case CONTACT:
                        text = context.getString(R.string.contact_message_preview);
                        break;
                    case MISSED_CALL:
                        int callMsg = ((MissedCallPayload) payload).getHadVideo() ?
                                R.string.missed_video_call : R.string.missed_voice_call;
                        text = context.getString(callMsg);
                }
            }
            if (text != null) {
                chatEntry.setPreview(text);
            }
        }

        // Unread counts always come from the database, not from the caller's copy.
        chatEntry.setUnreadMessages(messageDbRepository.countUnreadMessages(chat));
        chatEntry.setUnreadMissedCalls(messageDbRepository.countUnreadMissedCalls(chat));

        chatDBRepository.saveOrUpdate(chatEntry);

        // Compares the combined unread count and latest action of the caller's copy, which may be
        // stale, with the saved row.
        boolean updated = chat.getUnreadMsgAndCalls() != chatEntry.getUnreadMsgAndCalls();
        if (chat.getLatestAction() != null) {
            updated = updated | !chat.getLatestAction().equals(chatEntry.getLatestAction());
        } else {
            updated = updated | chatEntry.getLatestAction() != null;
        }

        if (updated) {
            chatChangesSubscription.onNext(chatEntry);
            postUpdates(chatEntry, false);

            // A missed call from someone else refreshes the call notification and writes an
            // incoming, unanswered, zero-length call entry; without a call type the call counts as
            // direct with the sender as its only participant.
            if (messageEntry != null && messageEntry.parseMessagePayload().getType() == MessagePayloadTypeEnum.MISSED_CALL &&
                    !messageEntry.isSentByUser(currentJid)) {
                showMissedCallNotification(context, chat, true);

                MissedCallPayload payload = (MissedCallPayload) messageEntry.getOrParseMessagePayload();

                CallHistoryEntry callHistoryEntry = new CallHistoryEntry();
                callHistoryEntry.setAnswered(false);
                callHistoryEntry.setDuration(0L);
                callHistoryEntry.setTimestamp(messageEntry.getTimestamp());
                callHistoryEntry.setVideo(payload.getHadVideo());
                callHistoryEntry.setIncoming(true);

                if (payload.getCallType() == null) {
                    callHistoryEntry.setParticipants(messageEntry.getSenderJid());
                    callHistoryEntry.setType(CallTypeEnum.DIRECT);
                    callHistoryEntry.setJid(messageEntry.getSenderJid());
                } else {
                    callHistoryEntry.setJid(messageEntry.getSenderJid());
                    callHistoryEntry.setType(CallTypeEnum.parse(payload.getCallType()));
                    for (MissedCallPayload.CallParticipant participant : payload.getParticipants()) {
                        callHistoryEntry.addParticipant(participant.getJid());
                    }
                }

                callHistoryRepository.saveOrUpdate(callHistoryEntry);
                callsHistorySubscription.onNext(callHistoryEntry);
            } else {
                // Otherwise a change in unread messages reschedules the message notification, and
                // an update without a message, as from readChat, also refreshes the missed-call
                // notification.
                if (chat.getUnreadMessages() != chatEntry.getUnreadMessages()) {
                    showNotification(context, chat, messageEntry != null);
                }
                if (messageEntry == null) {
                    // The flag is true when the stored missed-call count differs from the caller's
                    // copy.
                    showMissedCallNotification(context, chat, chat.getUnreadMissedCalls() == chatEntry.getUnreadMissedCalls() ? false : true);
                }
            }
        }
    }

    /**
     * For payloads with downloads: resets the download status, flags the message as needing
     * action, queues it on the download service and saves it. Returns whether a download was
     * queued.
     */
    private boolean checkDownloads(
            ChatEntry chat,
            MessageEntry messageEntry,
            MessagePayload payload) throws IOException, NoSuchAlgorithmException, InvalidKeyException, SignatureException, NoSuchPaddingException, BadPaddingException, KeyMissingException, KeyStoreException, IllegalBlockSizeException {
        if (payload.hasDownloads()) {
            MediaDownloadStatus mediaDownloadStatus = MediaDownloadStatus.cleanDownloadStatus();
            messageEntry.getMetaInfo().put("downloadStatus", mediaDownloadStatus.toJson());
            messageEntry.setActionRequired(true);

            //immediate mode
            downloadService.enqueueMessageDownload(messageEntry);

            messageDbRepository.saveOrUpdate(messageEntry);
            return true;
        }
        return false;
    }

    /**
     * Reads the scheme byte and hands the rest of the stream to the matching provider; an unknown
     * byte throws IllegalArgumentException.
     */
    @Override
    @Deprecated
    public void decryptData(String jid, InputStream encryptedDataFlow, OutputStream destination, IoProgressListener progressListener)
            throws IOException, NoSuchAlgorithmException, InvalidKeyException, SignatureException,
            NoSuchPaddingException, BadPaddingException, KeyMissingException, KeyStoreException,
            IllegalBlockSizeException {
        int encryptionType = encryptedDataFlow.read();
        if (encryptionType == 2) {
            publicSecretMessageEncryptionProvider.decrypt(encryptedDataFlow, destination, progressListener);
        } else if (encryptionType == SharedSecretMessageEncryptionProvider.SHARED_SECRET_ENCRYPTION_FLAG) {
            sharedSecretMessageEncryptionProvider.decryptData(encryptedDataFlow, destination, jid, progressListener);
        } else {
            throw new IllegalArgumentException("Unknown encryption mode provided: " + encryptionType);
        }
    }

    /**
     * First step for an outgoing message: requires NEW, waits until ensureEncryptionKey emits for
     * the chat, then moves the message on. Key errors are only logged and the message stays NEW
     * for the next queue run.
     */
    public class PrepareEncryptionKeysAction implements Action2<ChatEntry, MessageEntry> {
        @Override
        public void call(final ChatEntry chat, final MessageEntry messageEntry) {
            if (!MessageDeliveryStatusEnum.NEW.equals(messageEntry.getDeliveryStatus())) {
                throw new IllegalArgumentException("Wrong message status. Expected " +
                        MessageDeliveryStatusEnum.NEW.name() + ", Got " + messageEntry);
            }

            keyManager.ensureEncryptionKey(chat)
                    .subscribe(new Observer<String>() {
                        @Override
                        public void onCompleted() {

                        }

                        @Override
                        public void onError(Throwable e) {
                            com.quarano.vega.utils.logging.Log.e(MessengerServiceImpl.class.getSimpleName(), e.getMessage(), e);
                        }

                        @Override
                        public void onNext(String s) {
                            processEncryption(messageEntry, chat);
                        }
                    });
        }

        /**
         * Media goes to NEW_ENCRYPTION_READY and packing, anything else to NEW_PACKED and sending.
         * When the conditional status update fails the stored copy is reloaded, and the next
         * action checks its actual status.
         */
        private void processEncryption(MessageEntry messageEntry, ChatEntry chat) {
            if (messageEntry.getOrParseMessagePayload() instanceof HasMediaFile) {
                if (messageDbRepository.updateMessageStatus(messageEntry.getId(), MessageDeliveryStatusEnum.NEW_ENCRYPTION_READY)) {
                    messageEntry.setDeliveryStatus(MessageDeliveryStatusEnum.NEW_ENCRYPTION_READY);
                } else {
                    messageEntry = messageDbRepository.getById(messageEntry.getId());
                }

                new StartPackingMessageAction().call(chat, messageEntry);
            } else {
                if (messageDbRepository.updateMessageStatus(messageEntry.getId(), MessageDeliveryStatusEnum.NEW_PACKED)) {
                    messageEntry.setDeliveryStatus(MessageDeliveryStatusEnum.NEW_PACKED);
                } else {
                    messageEntry = messageDbRepository.getById(messageEntry.getId());
                }

                new SendPackedMessageAction().call(chat, messageEntry);
            }
        }
    }


    /**
     * Sends a NEW_PACKED message. The message is encrypted into an AMP-tagged stanza with a
     * delivery receipt request and an active chat state, and sent with a response callback matched
     * by stanza id. A response marks it SENT; an error puts it back to NEW_PACKED.
     */
    public class SendPackedMessageAction implements Action2<ChatEntry, MessageEntry> {
        @Override
        public void call(final ChatEntry chat, final MessageEntry messageEntry) {
            try {
                // Returns before the status check while offline, leaving the message for the
                // reconnect queue.
                if (!connectionFactory.isAuthenticatedConnectionOpen()) {
                    return;
                }
                // This check throws inside the try, so a wrong status is logged rather than
                // propagated.
                if (!MessageDeliveryStatusEnum.NEW_PACKED.equals(messageEntry.getDeliveryStatus())) {
                    throw new IllegalArgumentException("Wrong state of the message. Expected " + MessageDeliveryStatusEnum.NEW_PACKED.toString() +
                            ", got: " + messageEntry.toString());
                }

                // Check and add happen under one lock, so two triggers cannot both pass for the
                // same id.
                synchronized (sendingMessagesLock) {
                    if (sendingMessagesLock.contains(messageEntry.getId())) {
                        return;
                    }
                    sendingMessagesLock.add(messageEntry.getId());
                }
                Message newMessage = offlineDeliveredMessage(chat.getMessageType());
                newMessage.setTo(chat.getBareJid());
                encryptMessage(newMessage, chat, messageEntry);

                // The stored stanza id is reused, so receipts, AMP notices and room echoes find
                // the message by it.
                newMessage.setStanzaId(messageEntry.getStanzaId());
                // Asks the recipient for a delivery receipt; a returned DeliveryReceipt goes
                // through messageReceivedByRecipient.
                DeliveryReceiptRequest.addTo(newMessage);
                ChatStateExtension extension = new ChatStateExtension(ChatState.active);
                newMessage.addExtension(extension);
                // The listener fires for a stanza matching this stanza's id; when none arrives,
                // Smack calls the exception callback instead.
                connectionFactory.getOrOpenAuthenticatedConnection().sendStanzaWithResponseCallback(newMessage,
                        new StanzaIdFilter(newMessage), new StanzaListener() {
                            @Override
                            public void processStanza(Stanza packet) throws SmackException.NotConnectedException, InterruptedException {
                                // The status is written first and then the stored row is
                                // published, so observers see the persisted state.
                                if (messageDbRepository.updateMessageStatus(messageEntry.getId(),
                                        MessageDeliveryStatusEnum.SENT)) {

                                    messageChanged(messageDbRepository.getById(messageEntry.getId()));
                                }

                                sendingMessagesLock.remove(messageEntry.getId());
                            }
                        }, new ExceptionCallback() {
                            @Override
                            public void processException(Exception exception) {
                                com.quarano.vega.utils.logging.Log.d(MessengerServiceImpl.class.getSimpleName(), exception.getMessage(), exception);

                                MessageEntry persistedMessage = messageDbRepository.getById(messageEntry.getId());
                                // Restoring NEW_PACKED in the stored row lets the next
                                // undelivered-queue run try again.
                                persistedMessage.setDeliveryStatus(MessageDeliveryStatusEnum.NEW_PACKED);
                                messageDbRepository.saveOrUpdate(persistedMessage);
                                messageChanged(persistedMessage);
                                sendingMessagesLock.remove(messageEntry.getId());
                            }
                        });
            } catch (Exception e) {
                // A failure before the send, such as a missing key, frees the lock and leaves the
                // status NEW_PACKED for a later run.
                com.quarano.vega.utils.logging.Log.e(MessengerServiceImpl.class.getSimpleName(), e.getMessage(), e);
                sendingMessagesLock.remove(messageEntry.getId());
                //try next time
            }

        }
    }

    /**
     * Starts the upload of a media message in NEW_ENCRYPTION_READY: keeps an existing download
     * status or begins one at zero bytes, stores NEW_PACKING and hands the message to
     * UploadsHelper. A non-media message here is logged and then sent as NEW_PACKED.
     */
    public class StartPackingMessageAction implements Action2<ChatEntry, MessageEntry> {
        @Override
        public void call(final ChatEntry chat, MessageEntry persistedMessage) {
            if (!MessageDeliveryStatusEnum.NEW_ENCRYPTION_READY.equals(persistedMessage.getDeliveryStatus())) {
                throw new IllegalArgumentException("Wrong state of the message. Expected " + MessageDeliveryStatusEnum.NEW_ENCRYPTION_READY.toString() +
                        ", got: " + persistedMessage.toString());
            }

            MessagePayload payload = persistedMessage.parseMessagePayload();
            if (payload instanceof HasMediaFile) {
                // Progress from an earlier attempt is kept; the ERROR retry in deliverMessage
                // clears it first.
                MediaDownloadStatus mediaDownloadStatus = persistedMessage.getDownloadStatus();
                if (mediaDownloadStatus == null) {
                    mediaDownloadStatus = MediaDownloadStatus.uploadStartedStatus(0L);
                }

                // NEW_PACKING keeps the message out of the NEW_PACKED queue while the upload runs.
                persistedMessage.setDeliveryStatus(MessageDeliveryStatusEnum.NEW_PACKING);
                persistedMessage.setDownloadStatus(mediaDownloadStatus);

                saveOrUpdateMessage(persistedMessage);

                //immediate mode
                UploadsHelper.startUpload(context, persistedMessage);

            } else {
                Log.e(MessengerServiceImpl.class.getSimpleName(), "Normally, we should not be here. Message sending flow is not correct.", new Exception());
                if(messageDbRepository.updateMessageStatus(persistedMessage.getId(), MessageDeliveryStatusEnum.NEW_PACKED)) {
                    persistedMessage.setDeliveryStatus(MessageDeliveryStatusEnum.NEW_PACKED);
                } else {
                    persistedMessage = messageDbRepository.getById(persistedMessage.getId());
                }

                new SendPackedMessageAction().call(chat, persistedMessage);
            }
        }


    }

    /**
     * Decrypts an incoming NEW_RECEIVED message. A body without a type uses the stream format,
     * whose header names the needed key; a typed body goes to the Signal path. Identity or message
     * errors mark the chat BROKEN once and the message ERROR_ENCRYPTION_RECEIVED; other failures
     * are logged and leave the message NEW_RECEIVED for a later queue run.
     */
    public class PrepareDecryptionKeysAction implements Action2<ChatEntry, MessageEntry> {

        @Override
        public void call(final ChatEntry chat, final MessageEntry messageEntry) {
            // The status check sits outside the try, so a wrong status throws to the caller.
            if (!MessageDeliveryStatusEnum.NEW_RECEIVED.equals(messageEntry.getDeliveryStatus())) {
                throw new IllegalArgumentException("Wrong message status. Expected " +
                        MessageDeliveryStatusEnum.NEW_RECEIVED.name() + ", Got " + messageEntry);
            }

            try {
                // The body is JSON: encrypted holds Base64 data and type is present only for
                // Signal messages.
                JSONObject json = new JSONObject(messageEntry.getMessage());
                String encData = json.getString("encrypted");
                byte[] encrypted = Base64.decode(encData, Base64.NO_WRAP);

                String type = null;
                if (json.has("type")) {
                    type = json.getString("type");
                }

                if (type == null) {
                    callV1(chat, messageEntry, encrypted);

                } else {
                    decryptMessage(chat, messageEntry);
                }

            } catch (UntrustedIdentityException | InvalidMessageException e) {
                com.quarano.vega.utils.logging.Log.e(MessengerServiceImpl.class.getSimpleName(), e.getMessage(), e);
                // The chat is marked BROKEN and saved only once; later failures only mark their
                // own messages.
                if (chat.getChatEncryptionState() != ChatEncryptionStateEnum.BROKEN) {

                    chat.setChatEncryptionState(ChatEncryptionStateEnum.BROKEN);
                    chat.setLatestAction(new Date());
                    saveChat(chat);
                    chatChangesSubscription.onNext(chat);
                }

                // The exception class name is kept in meta info under error.
                messageEntry.setDeliveryStatus(MessageDeliveryStatusEnum.ERROR_ENCRYPTION_RECEIVED);
                messageEntry.getMetaInfo().put("error", e.getClass().getName());
                messageDbRepository.saveOrUpdate(messageEntry);
                messageChanged(messageEntry);
            } catch (Exception e) {
                com.quarano.vega.utils.logging.Log.e(MessengerServiceImpl.class.getSimpleName(), e.getMessage(), e);
            }
        }

        /**
         * Reads the stream header to find the key. For type 2 it holds a length byte and the
         * signer key id, then a length byte and the recipient key id: bytes 2,3,a,b,c,2,d,e give a
         * three-byte signer id and a two-byte recipient id. If the recipient id is this user's
         * own, the signer's public key is ensured and the message decrypted; otherwise a resend is
         * requested.
         */
        private void callV1(final ChatEntry chat, final MessageEntry messageEntry, byte[] encrypted) throws IOException, SmackException.NotConnectedException, NoSuchAlgorithmException, JSONException, InvalidKeyException, SignatureException, NoSuchPaddingException, BadPaddingException, KeyMissingException, KeyStoreException, IllegalBlockSizeException {
            ByteArrayInputStream decryptedStream = new ByteArrayInputStream(encrypted);

            byte encType = (byte) decryptedStream.read();
            if (encType == 2) {
                byte[] signerKeyIdBytes = new byte[decryptedStream.read()];
                decryptedStream.read(signerKeyIdBytes);
                String signerKeyId = KeyManagerImpl.mapKeyId(signerKeyIdBytes);
                byte[] recipientKeyIdBytes = new byte[decryptedStream.read()];
                decryptedStream.read(recipientKeyIdBytes);
                String recipientKeyId = KeyManagerImpl.mapKeyId(recipientKeyIdBytes);
                // myKeyIdEquals compares the header's recipient id with this user's key id.
                if (keyManager.getKeyProvider().myKeyIdEquals(recipientKeyId)) {

                    keyManager.ensureEncryptionPublicKey(chat.getJid(), signerKeyId)
                            .subscribe(new Observer<String>() {
                                @Override
                                public void onCompleted() {

                                }

                                @Override
                                public void onError(Throwable e) {
                                    com.quarano.vega.utils.logging.Log.e(MessengerServiceImpl.class.getSimpleName(), e.getMessage(), e);
                                }

                                @Override
                                public void onNext(String s) {
                                    try {
                                        decryptMessage(chat, messageEntry);
                                    } catch (Exception e) {
                                        com.quarano.vega.utils.logging.Log.e(MessengerServiceImpl.class.getSimpleName(), e.getMessage(), e);
                                    }
                                }
                            });
                } else {
                    requestMessageWithNewKey(
                            chat,
                            messageEntry,
                            (byte) 2,
                            recipientKeyId);
                }

            } else if (encType == SharedSecretMessageEncryptionProvider.SHARED_SECRET_ENCRYPTION_FLAG) {
                // Reads from the array, not the stream: byte 1 is the key id length and the id
                // starts at byte 2, so flag,4,k1,k2,k3,k4 gives the four-byte id k1..k4.
                int keyIdLength = encrypted[1];
                byte[] secretKeyIdBytes = new byte[keyIdLength];
                System.arraycopy(encrypted, 2, secretKeyIdBytes, 0, keyIdLength);
                String secretKeyId = KeyManagerImpl.mapKeyId(secretKeyIdBytes);

                fetchSharedKey(chat, messageEntry, secretKeyId);
            }
        }

        /**
         * Decrypts at once when ensureSharedKey returns true. A missing key is requested from the
         * group for rooms, or from the sender as a resend for direct chats; Signal errors are only
         * logged.
         */
        private void fetchSharedKey(final ChatEntry chat, final MessageEntry messageEntry, String secretKeyId) throws SmackException.NotConnectedException, IOException, NoSuchAlgorithmException, JSONException, InvalidKeyException, SignatureException, NoSuchPaddingException, BadPaddingException, KeyMissingException, KeyStoreException, IllegalBlockSizeException {
            try {
                //download shared key if not presented
                if (keyManager.ensureSharedKey(chat, secretKeyId)) {
                    decryptMessage(chat, messageEntry);
                }
            } catch (KeyMissingException e) {
                if (chat.getType() == ChatEntry.ChatTypeEnum.MUC) {
                    keyManager.requestMUCKey(chat, secretKeyId);
                } else {
                    requestMessageWithNewKey(
                            chat,
                            messageEntry,
                            SharedSecretMessageEncryptionProvider.SHARED_SECRET_ENCRYPTION_FLAG,
                            secretKeyId);
                }
            } catch (InvalidKeyIdException | LegacyMessageException | UntrustedIdentityException | InvalidMessageException | NoSessionException | InvalidVersionException | DuplicateMessageException | org.whispersystems.libsignal.InvalidKeyException e) {
                com.quarano.vega.utils.logging.Log.e(MessengerServiceImpl.class.getSimpleName(), e.getMessage(), e);
            }
        }
    }


    /**
     * Sends a delivery receipt for a RECEIVED message to its sender, reusing the message's stanza
     * id, then stores RECEIVED_ACKED and publishes. While offline it returns and the message waits
     * in the RECEIVED queue.
     */
    public class SendReceivedMessageStanzaAction implements Action2<ChatEntry, MessageEntry> {
        @Override
        public void call(ChatEntry chat, MessageEntry messageEntry) {

            if (messageEntry.getDeliveryStatus() != MessageDeliveryStatusEnum.RECEIVED) {
                throw new IllegalArgumentException("Wrong status of the message: " + messageEntry);
            }
            if (!connectionFactory.isAuthenticatedConnectionOpen()) {
                return;
            }
            try {
                String messageStanzaId = messageEntry.getStanzaId();
                if (StringUtils.isNullOrEmpty(messageStanzaId)) {
                    return;
                }
                // The receipt goes to the stored sender as a bare JID; for group messages that is
                // the member, not the room.
                Message message = new Message(JidCreate.entityBareFrom(messageEntry.getSenderJid()));
                message.setStanzaId(messageStanzaId);
                message.setType(Message.Type.chat);
                DeliveryReceipt deliveryReceipt = new DeliveryReceipt(messageStanzaId);
                message.addExtension(deliveryReceipt);

                // The status is stored only after the send returned; a failure keeps RECEIVED for
                // the next queue run.
                connectionFactory.getOrOpenAuthenticatedConnection().sendStanza(message);
                messageDbRepository.updateMessageStatus(messageEntry.getId(),
                        MessageDeliveryStatusEnum.RECEIVED_ACKED);
                // an open chat marks it read once it is acknowledged
                messageEntry.setDeliveryStatus(MessageDeliveryStatusEnum.RECEIVED_ACKED);
                messageChanged(messageEntry);
            } catch (Exception e) {
                com.quarano.vega.utils.logging.Log.e(MessengerService.class.getName(), "Possible loss of a message: " + e.getMessage(), e);
            }
        }
    }

    /**
     * Sends a read receipt with the current time for a RECIPIENT_READ message to its sender and
     * stores RECIPIENT_READ_ACKED. It does not check the connection first; a send failure is
     * logged and leaves the status for the next queue run.
     */
    public class SendReadMessageStanzaAction implements Action2<ChatEntry, MessageEntry> {
        @Override
        public void call(ChatEntry chat, MessageEntry messageEntry) {

            if (messageEntry.getDeliveryStatus() != MessageDeliveryStatusEnum.RECIPIENT_READ) {
                throw new IllegalArgumentException("Wrong status of the message: " + messageEntry);
            }

            try {
                String messageStanzaId = messageEntry.getStanzaId();
                if (StringUtils.isNullOrEmpty(messageStanzaId)) {
                    return;
                }
                Message message = new Message(JidCreate.entityBareFrom(messageEntry.getSenderJid()));
                message.setStanzaId(messageStanzaId);
                message.setType(Message.Type.chat);
                DeliveryReceiptRead deliveryReceipt = new DeliveryReceiptRead(messageStanzaId, new Date());
                message.addExtension(deliveryReceipt);

                connectionFactory.getOrOpenAuthenticatedConnection().sendStanza(message);
                messageDbRepository.updateMessageStatus(messageEntry.getId(),
                        MessageDeliveryStatusEnum.RECIPIENT_READ_ACKED);

                messageChanged(messageEntry);
            } catch (Exception e) {
                com.quarano.vega.utils.logging.Log.e(MessengerService.class.getName(), "Possible loss of a message: " + e.getMessage(), e);
            }
        }
    }

    /**
     * Uses Smack's ChatManager on the authenticated connection to get the chat for the bare JID.
     */
    @Override
    public Chat getOrCreateChat(ChatEntry chat) throws XMPPException, IOException, SmackException, InterruptedException {
        return ChatManager.getInstanceFor(connectionFactory.getOrOpenAuthenticatedConnection()).chatWith(chat.getBareJid());
    }

    /**
     * Stores the chat, publishes it to chat observers and updates the chat list.
     */
    @Override
    public void saveChat(ChatEntry chat) {
        chatDBRepository.saveOrUpdate(chat);

        chatDBRepository.saveOrUpdate(chat);

        chatChangesSubscription.onNext(chat);
        postUpdates(chat, false);
    }

    /**
     * Unlocks a pin-protected message. The protected data is decrypted with the pin and the stored
     * salt, and each key of the decrypted JSON overwrites the same key in the stored payload.
     * Protected data and salt are then cleared, the message saved, downloads started and the
     * change published. A failure while decrypting or parsing returns false before anything is
     * saved.
     */
    @Override
    public boolean decryptPinProtectedMessage(long messageId, String pinCode) {
        MessageEntry messageEntry = messageDbRepository.getById(messageId);

        if (messageEntry == null) {
            Log.w(MessengerServiceImpl.class.getSimpleName(), "Cannot decrypt message that is not present in DB " + messageId);
            return false;
        }

        MessagePayload parsedPayload = messageEntry.parseMessagePayload();
        try {
            // Both fields are Base64 without line breaks, as encryptMessage wrote them.
            byte[] encryptedData = Base64.decode(parsedPayload.getProtectedData(), Base64.NO_WRAP);
            byte[] secretKey = Base64.decode(parsedPayload.getPincodeSalt(), Base64.NO_WRAP);

            byte[] decryptedData = AES256Provider.decode(
                    pinCode,
                    secretKey,
                    encryptedData
            );
            String decryptedPayload = new String(decryptedData, "UTF-8");

            JSONObject decryptedObject = new JSONObject(decryptedPayload);
            JSONObject updatedPayload = new JSONObject(messageEntry.getMessage());

            // Keys from the decrypted JSON replace the wrapper's values, restoring the original
            // payload's fields.
            Iterator<String> keys = decryptedObject.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                updatedPayload.put(key, decryptedObject.get(key));
            }

            MessagePayload result = MessagePayload.fromJson(updatedPayload.toString());
            result.setProtectedData(null);
            result.setPincodeSalt(null);
            messageEntry.setMessage(result.toJson());

            messageDbRepository.saveOrUpdate(messageEntry);

            ChatEntry chat = chatDBRepository.getById(messageEntry.getChatId());
            // Media in the unlocked payload is queued now, since decryptMessage skipped downloads
            // for pin-protected payloads.
            checkDownloads(chat, messageEntry, messageEntry.parseMessagePayload());

            messageChanged(messageEntry);

        } catch (Exception e) {
            com.quarano.vega.utils.logging.Log.w(MessengerServiceImpl.class.getSimpleName(), e.getMessage(), e);
            return false;
        }

        return true;
    }

    /**
     * Removes the GPS lock fields from a freshly loaded copy of the payload, saves it and
     * publishes the change; returns false on any failure.
     */
    @Override
    public boolean unlockGPSProtectedMessage(MessageEntry messageEntry) {
        messageEntry = messageDbRepository.getById(messageEntry.getId());
        MessagePayload parsedPayload = messageEntry.parseMessagePayload();

        try {
            parsedPayload.setGpsLockRadius(null);
            parsedPayload.setGpsLockLatitude(null);
            parsedPayload.setGpsLockLongitude(null);
            messageEntry.setMessage(parsedPayload.toJson());

            messageDbRepository.saveOrUpdate(messageEntry);

            messageChanged(messageEntry);

        } catch (Exception e) {
            com.quarano.vega.utils.logging.Log.w(MessengerServiceImpl.class.getSimpleName(), e.getMessage(), e);
            return false;
        }

        return true;
    }

    @Override
    public ChatEntry getChat(long chatId) {
        return chatDBRepository.getById(chatId);
    }

    /**
     * Stores the mute end and publishes the chat through saveChat.
     */
    @Override
    public ChatEntry muteChat(long chatId, Date muteUntil) {
        ChatEntry chat = chatDBRepository.getById(chatId);
        chat.setMuteUntil(muteUntil);

        saveChat(chat);

        return chat;
    }

    /**
     * Saves and publishes only when the chat was muted.
     */
    @Override
    public ChatEntry unmuteChat(long chatId) {
        ChatEntry chat = chatDBRepository.getById(chatId);
        if (chat.getMuteUntil() != null) {
            chat.setMuteUntil(null);

            saveChat(chat);

        }

        return chat;
    }

    @Override
    public ChatEntry getChatByJid(String jid) {
        return chatDBRepository.getForUser(jid);
    }

    @Override
    public void saveOrUpdateMessage(MessageEntry message) {
        messageDbRepository.saveOrUpdate(message);
    }

    /**
     * Loads every room this user occupies once: a preference flag set after all rooms were
     * persisted skips later calls, while a failure leaves it unset so the next call retries.
     */
    @Override
    public void loadMUCInfo(Context context, XMPPConnection connection) {
        SharedPreferences sharedPreferences
                = PreferenceManager.getDefaultSharedPreferences(context);
        if (sharedPreferences.getBoolean("mucLoaded", false)) {
            return;
        }

        try {
            MultiUserChatLightManager manager =
                    MultiUserChatLightManager.getInstanceFor(connection);
            DomainBareJid mucService = JidCreate.domainBareFrom("muc.chat.example");
            List<Jid> rooms = manager.getOccupiedRooms(mucService);
            for (Jid room : rooms) {
                persistMucChat(room.asEntityBareJidIfPossible(), connection);
            }
            sharedPreferences.edit().putBoolean("mucLoaded", true).apply();
        } catch (Exception ex) {
            com.quarano.vega.utils.logging.Log.e(MessengerServiceImpl.class.getSimpleName(), ex.getMessage(), ex);
        }
    }

    /**
     * Each call returns a new chain that buffers up to 1000 changes for slow observers, dropping
     * the oldest with a warning, and delivers on the UI scheduler.
     */
    @Override
    public Observable<MessageEntry> getMessagesChangesSubscription() {
        return messagesChangesSubscription.onBackpressureBuffer(1000, new Action0() {
            @Override
            public void call() {
                Log.w(MessengerServiceImpl.class.getSimpleName(), "Too many messages to be processed");
            }
        }, BackpressureOverflow.ON_OVERFLOW_DROP_OLDEST)
                .observeOn(schedulerProvider.ui());
    }

    /**
     * Same buffering for call-history entries: up to 1000, oldest dropped first, delivered on the
     * UI scheduler.
     */
    @Override
    public Observable<CallHistoryEntry> getCallsSubscription() {
        return callsHistorySubscription.onBackpressureBuffer(1000, new Action0() {
            @Override
            public void call() {
                Log.w(MessengerServiceImpl.class.getSimpleName(), "Too many messages to be processed");
            }
        }, BackpressureOverflow.ON_OVERFLOW_DROP_OLDEST)
                .observeOn(schedulerProvider.ui());
    }

    @Override
    public PublishSubject<MessageEntry> getMessageRemovedSubscription() {
        return messageRemovedSubscription;
    }

    @Override
    public PublishSubject<ChatEntry> getChatChangesSubscription() {
        return chatChangesSubscription;
    }

    @Override
    public PublishSubject<ChatStateParameters> getChatComposingSubscription() {
        return chatComposingSubscription;
    }

    /**
     * Tells observers first, then deletes the row and the message's files; only files that
     * isVegaFile accepts are deleted.
     */
    @Override
    public void removeMessage(final MessageEntry messageEntry) {
        if (messageEntry == null) {
            return;
        }

        messageRemovedSubscription.onNext(messageEntry);

        messageDbRepository.delete(messageEntry);

        deleteMessageFile(messageEntry, "previewFilePath");
        deleteMessageFile(messageEntry, "mediaFilePath");
        deleteMessageFile(messageEntry, "mediaCryptoFilePath");
        deleteMessageFile(messageEntry, "mediaPackedFilePath");
    }

    /**
     * Sends a delete request for one of the user's messages and removes the local copy only when
     * the send did not throw. The peer applies it only if isMessageSentBy matches there.
     */
    @Override
    public void deleteBothMessage(MessageEntry myMessage) {
        //atm, can be done only when connection is online
        if (!connectionFactory.isAuthenticatedConnectionOpen()) {
            com.quarano.vega.utils.logging.Log.e(MessengerServiceImpl.class.getSimpleName(), "For the moment, can delete messages only with open connection");
            return;
        }
        ChatEntry chat = getChat(myMessage.getChatId());

        Message message = new Message();
        message.setType(Message.Type.chat);

        DeleteMessageReceipt deleteRegeipt = new DeleteMessageReceipt(myMessage.getStanzaId());
        message.addExtension(deleteRegeipt);
        message.setTo(chat.getBareJid());
        try {
            getOrCreateChat(chat).send(message);
            removeMessage(myMessage);
        } catch (Exception e) {
            com.quarano.vega.utils.logging.Log.e(MessengerServiceImpl.class.getSimpleName(), e.getMessage(), e);
        }
    }

    @Override
    public MessageEntry getMessageByStanzaId(String messageStanzaId) {
        return messageDbRepository.getByStanzaId(messageStanzaId);
    }


    @Override
    public void messageChanged(MessageEntry messageEntry) {
        messagesChangesSubscription.onNext(messageEntry);
    }

    /**
     * Adds a reply action with remote input key TEXT that starts NotificationReplyService for the
     * chat. Request codes are chat id times ten plus an offset, so each chat and notification kind
     * gets its own PendingIntent under FLAG_UPDATE_CURRENT. Example for chat 7: message
     * notifications use 72 for content, 71 for call back and 73 for reply; missed-call ones use 71
     * for content, 72 for call back and 74 for reply.
     */
    private void addReplyNotificationAction(Context context,
                                            NotificationCompat.Builder notificationBuilder,
                                            ChatEntry chat,
                                            String tag,
                                            Integer notificationId) {
        String replyLabel = context.getString(R.string.reply);
        RemoteInput remoteInput = new RemoteInput.Builder("TEXT")
                .setLabel(replyLabel)
                .build();

        PendingIntent replyPendingIntent = PendingIntent.getService(
                context,
                (int) (chat.getId() * 10 + (CALLS_NOTIFICATION_TAG.equals(tag) ? 4 : 3)),
                NotificationReplyService.createStartIntent(context, chat.getJid(), tag, notificationId),
                 PendingIntent.FLAG_UPDATE_CURRENT
        );

        NotificationCompat.Action action =
                new NotificationCompat.Action.Builder(R.drawable.ic_message_black_24dp,
                        context.getString(R.string.reply), replyPendingIntent)
                        .addRemoteInput(remoteInput)
                        .build();

        notificationBuilder.addAction(action);
    }

    /**
     * Notification text for one message: locked or scheduled placeholders first, otherwise the
     * text for TEXT and a label per media type; any other type gets the locked placeholder.
     */
    private String messageToNotificationText(MessagePayload payload) {
        String text = "";
        if (payload.hasAnyLock()) {
            if (payload.isPincodeProtected() || payload.hasLocationRestrictions()) {
                text = context.getString(R.string.locked_message_preview);
            } else {
                text = context.getString(R.string.scheduled_message_preview);
            }
        } else {
            switch (payload.getType()) {
                case TEXT:
                    text = payload.getText();
                    break;
                case IMAGE:
                    text = context.getString(R.string.image_message_preview);
                    break;
                case VIDEO:
                    text = context.getString(R.string.video_message_preview);
                    break;
                case LOCATION:
                    text = context.getString(R.string.location_message_preview);
                    break;
                case AUDIO:
                    text = context.getString(R.string.audio_message_preview);
                    break;
                case FILE:
                    text = context.getString(R.string.file_message_preview);
                    break;
                case CONTACT:
                    text = context.getString(R.string.contact_message_preview);
                    break;
                default:
                    text = context.getString(R.string.locked_message_preview);
                    break;
            }
        }

        return text;
    }

    /**
     * Builds and posts the message notification for one chat after the debounce delay. It reloads
     * the chat, cancels the notification when nothing is unread and skips muted chats. With
     * previews on it shows up to ten unread messages, skipping scheduled ones not yet due; before
     * Android O it also sets vibration, light and sound for new messages.
     */
    public class NotificationNewMessageTimerTask extends TimerTask {
        protected Timer timer;
        protected Context context;
        private boolean newMessage;

        private ChatEntry chatEntry;

        public NotificationNewMessageTimerTask(Context context, boolean newMessage, ChatEntry chatEntry) {
            this.context = context;
            this.newMessage = newMessage;
            this.chatEntry = chatEntry;
        }

        @Override
        public void run() {
            // Each task owns a single-use Timer; cancelling it lets that timer's thread end once
            // this run returns.
            timer.cancel();
            // Reloaded because counts or muting may have changed during the delay.
            chatEntry = chatDBRepository.getById(chatEntry.getId());

            // A chat deleted during the delay posts nothing.
            if (chatEntry == null) {
                return;
            }


            // Zero unread removes any notification already posted for the chat.
            if (chatEntry.getUnreadMessages() == 0) {
                mNotificationManager.cancel(NEW_MESSAGES_NOTIFICATION_TAG, (int) chatEntry.getId());
                return;
            }

            if (chatEntry.isMuted()) {
                return;
            }

            String title = chatEntry.getRenderName(context);

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.context);
            // Previews default to on; turned off, the notification shows only the unread count.
            boolean showPreview = prefs.getBoolean("pref_notifications_preview", true);
            NotificationCompat.Style notificationStyle;
            if (showPreview) {
                Person sender = new Person.Builder()
                        .setName(title)
                        .setImportant(true)
                        .setIcon(ImageUtils.createAvatarIcon(context, chatEntry))
                        .build();
                NotificationCompat.MessagingStyle style = new NotificationCompat.MessagingStyle(sender);
                // Any chat that is not direct gets group conversation styling.
                style.setGroupConversation(chatEntry.getType() != ChatEntry.ChatTypeEnum.DIRECT);
                List<MessageEntry> unreadMessages = messageDbRepository.getLastUnreadMessages(chatEntry, 10);
                Collections.reverse(unreadMessages);
                int counter = 0;
                for (MessageEntry messageEntry : unreadMessages) {
                    if (messageEntry.isScheduleAwaitingMessage(new Date(), connectionFactory.getUserJid())) {
                        continue;
                    }
                    try {
                        MessagePayload messagePayload = messageEntry.getOrParseMessagePayload();
                        String text = messageToNotificationText(messagePayload);
                        NotificationCompat.MessagingStyle.Message message = new NotificationCompat.MessagingStyle.Message(
                                text,
                                messageEntry.getTimestamp().getTime(),
                                sender);

                        // Images try to attach a preview URI with the MIME prefix image/.
                        if (messagePayload instanceof ImagePayload) {
                            Uri notificationImage = ImagePayload.extractUri(messageEntry, context);
                            if (notificationImage != null) {
                                message.setData("image/", notificationImage);
                            }
                        }

                        style.addMessage(message);
                    } catch (Exception e) {
                        com.quarano.vega.utils.logging.Log.e(MessengerServiceImpl.class.getSimpleName(), e.getMessage(), e);
                    }
                    counter++;
                }
                // When every unread message was skipped, nothing is posted or updated.
                if (counter == 0) {
                    return;
                }
                style.setConversationTitle(context.getString(R.string.unread_messages_notification_one_chat, chatEntry.getUnreadMessages()));
                notificationStyle = style;
            } else {
                NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle();
                style.bigText(context.getString(R.string.unread_messages_notification_one_chat, chatEntry.getUnreadMessages()));
                notificationStyle = style;
            }


            Intent intent = new Intent(this.context, ChatActivity.class);
            intent.putExtra("chatJid", chatEntry.getJid());

            Intent mainActivityIntent = new Intent(this.context, MainActivity.class);
            mainActivityIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            // The call-back action starts a call to the chat's JID through CallActivityUtils.
            Intent callIntent = CallActivityUtils.createStartCallIntent(context, false, chatEntry.getJid());

            NotificationCompat.Builder builder;
            // On O and later sound and vibration come from the channel; only older versions set
            // them on the builder.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel channel = mNotificationManager.getNotificationChannel(CHATS_NOTIFICATION_CHANEL_ID);
                if (channel == null) {
                    channel = initChannel();
                }

                builder = new NotificationCompat.Builder(this.context, channel.getId())
                        .setSmallIcon(R.drawable.notification_icon)
                        .setNumber(chatEntry.getUnreadMessages())
                        .setBadgeIconType(NotificationCompat.BADGE_ICON_SMALL)
                        .setContentTitle(context.getString(R.string.unread_messages_notification_one_chat, chatEntry.getUnreadMessages()))
                        .setContentText(title)
                        .setStyle(notificationStyle);
            } else {
                builder = new NotificationCompat.Builder(this.context, "chats_channel_id")
                        .setSmallIcon(R.drawable.notification_icon)
                        .setNumber(chatEntry.getUnreadMessages())
                        .setContentTitle(title)
                        .setStyle(notificationStyle);
                // Alerts only when a new message triggered this run; refreshes caused by reading
                // post without sound, light or vibration.
                if (newMessage) {
                    if (prefs.getBoolean("pref_notifications_vibrate", true)) {
                        builder.setVibrate(new long[]{0, 100, 100, 200});
                    }

                    if (prefs.getBoolean("pref_notifications_light", true)) {
                        builder.setLights(Color.RED, 3000, 3000);
                    }

                    Uri ringTone;
                    try {
                        // The default equals the key itself and marks no choice, which selects the
                        // system notification sound; an unparsable value also falls back to it.
                        String ringtoneText = prefs.getString("pref_notifications_ringtone", "pref_notifications_ringtone");
                        if ("pref_notifications_ringtone".equals(ringtoneText)) {
                            ringTone = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                        } else {
                            ringTone = Uri.parse(ringtoneText);
                        }
                    } catch (Exception e) {
                        ringTone = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                    }
                    builder.setSound(ringTone, AudioManager.STREAM_RING);
                }
            }
            // Opening the notification starts MainActivity with a cleared task and ChatActivity on
            // top of it.
            builder.setContentIntent(PendingIntent.getActivities(
                    this.context,
                    (int) (chatEntry.getId() * 10 + 2),
                    new Intent[]{mainActivityIntent, intent},
                    PendingIntent.FLAG_UPDATE_CURRENT));
            PendingIntent pendingIntent = PendingIntent.getActivity(this.context,
                    (int) (chatEntry.getId() * 10 + 1),
                    callIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT);
            builder.addAction(R.drawable.ic_call_black_24dp, context.getString(R.string.call_back), pendingIntent);

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                // Before O the large icon is set through ImageUtils on the main thread with the
                // same tag and id.
                handler.post(() -> {
                    ImageUtils.setNotificationLargeIcon(this.context, builder, NEW_MESSAGES_NOTIFICATION_TAG, (int) chatEntry.getId(),
                            chatEntry.getAvatar() != null ?
                                    chatEntry.getAvatar().getUrl() : null);
                });
            }
            addReplyNotificationAction(context, builder, chatEntry, NEW_MESSAGES_NOTIFICATION_TAG, (int) chatEntry.getId());


            Notification notif = builder.build();

            // Posting with the same tag and id replaces the chat's existing notification.
            mNotificationManager.notify(NEW_MESSAGES_NOTIFICATION_TAG, (int) chatEntry.getId(), notif);
        }

        /**
         * Creates the message channel with high importance; the three flags and the vibration
         * pattern are passed on to NotificationUtils.initChannel.
         */
        @TargetApi(26)
        private NotificationChannel initChannel() {
            NotificationChannel channel = NotificationUtils.initChannel(mNotificationManager,
                    CHATS_NOTIFICATION_CHANEL_ID,
                    context.getString(R.string.messages_channel_name),
                    NotificationManager.IMPORTANCE_HIGH,
                    context.getString(R.string.messages_channel_name_description),
                    true,
                    true,
                    true,
                    new long[]{0, 100, 100, 200}
            );
            return channel;
        }

    }

    /**
     * Posts the missed-call notification for one chat: reloads it, cancels when no missed calls
     * remain, skips muted chats and lists up to ten unread missed calls by time.
     */
    public class NotificationChannelMissedCallTimerTask extends TimerTask {
        protected Timer timer;
        protected Context context;

        protected ChatEntry chatEntry;

        public NotificationChannelMissedCallTimerTask(Context context, ChatEntry chatEntry) {
            this.context = context;
            this.chatEntry = chatEntry;
        }

        @Override
        public void run() {
            timer.cancel();
            chatEntry = chatDBRepository.getById(chatEntry.getId());

            if (chatEntry == null) {
                return;
            }

            // Zero or fewer missed calls cancel the posted notification.
            if (chatEntry.getUnreadMissedCalls() <= 0) {
                mNotificationManager.cancel(CALLS_NOTIFICATION_TAG, (int) chatEntry.getId());
                return;
            }

            if (chatEntry.isMuted()) {
                return;
            }


            String title = chatEntry.getRenderName(context);
            Intent intent = new Intent(this.context, ChatActivity.class);
            intent.putExtra("chatJid", chatEntry.getJid());

            Intent mainActivityIntent = new Intent(this.context, MainActivity.class);
            mainActivityIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            Intent callIntent = CallActivityUtils.createStartCallIntent(context, false, chatEntry.getJid());

            Person sender = new Person.Builder()
                    .setName(title)
                    .setImportant(true)
                    .setIcon(ImageUtils.createAvatarIcon(context, chatEntry))
                    .build();
            NotificationCompat.MessagingStyle style = new NotificationCompat.MessagingStyle(sender);
            List<MessageEntry> missedCalls = messageDbRepository.getLastUnreadMissedCalls(chatEntry, 10);
            for (MessageEntry mc : missedCalls) {

                // Each missed call appears as its formatted time.
                style.addMessage(
                        DateUtils.formatUITime(context, mc.getTimestamp()),
                        mc.getTimestamp().getTime(),
                        sender);
            }

            style.setConversationTitle(context.getString(R.string.missed_calls_notification_one_chat, chatEntry.getUnreadMissedCalls()));
            NotificationCompat.Builder builder;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel channel = mNotificationManager.getNotificationChannel(CALLS_NOTIFICATION_CHANEL_ID);
                if (channel == null) {
                    channel = NotificationUtils.initChannel(mNotificationManager,
                            CALLS_NOTIFICATION_CHANEL_ID,
                            context.getString(R.string.calls_channel_name),
                            NotificationManager.IMPORTANCE_HIGH,
                            context.getString(R.string.calls_channel_name_description),
                            true,
                            false,
                            true,
                            new long[]{}
                    );
                }

                builder = new NotificationCompat.Builder(context, CALLS_NOTIFICATION_CHANEL_ID)
                        .setSmallIcon(R.drawable.notification_icon)
                        .setChannelId(channel.getId())
                        .setContentTitle(context.getString(R.string.missed_calls_notification_one_chat, chatEntry.getUnreadMissedCalls()))
                        .setNumber(chatEntry.getUnreadMissedCalls())
                        .setStyle(style)
                        .setContentText(title);

            } else {
                builder = new NotificationCompat.Builder(context, CALLS_NOTIFICATION_CHANEL_ID)
                        .setSmallIcon(R.drawable.notification_icon)
                        .setContentTitle(context.getString(R.string.missed_calls_notification_one_chat, chatEntry.getUnreadMissedCalls()))
                        .setNumber(chatEntry.getUnreadMissedCalls())
                        .setStyle(style)
                        .setContentText(title);

            }

            PendingIntent pendingIntent = PendingIntent.getActivity(this.context,
                    (int) (chatEntry.getId() * 10 + 2),
                    callIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT);

            builder.setContentIntent(PendingIntent.getActivities(
                    this.context,
                    (int) (chatEntry.getId() * 10 + 1),
                    new Intent[]{mainActivityIntent, intent},
                    PendingIntent.FLAG_UPDATE_CURRENT));
            builder.addAction(R.drawable.ic_call_black_24dp, context.getString(R.string.call_back), pendingIntent);
            addReplyNotificationAction(context, builder, chatEntry, CALLS_NOTIFICATION_TAG, (int) chatEntry.getId());

            Notification notif = builder.build();
            mNotificationManager.notify(CALLS_NOTIFICATION_TAG, (int) chatEntry.getId(), notif);

            // Here the large icon is requested after notify, unlike the message task.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                handler.post(() -> {
                    ImageUtils.setNotificationLargeIcon(this.context, builder, CALLS_NOTIFICATION_TAG, (int) chatEntry.getId(),
                            chatEntry.getAvatar() != null ?
                                    chatEntry.getAvatar().getUrl() : null);
                });
            }
        }
    }

    /**
     * Debounces message notifications per chat: a pending task and its timer are cancelled and a
     * new task is scheduled 500 ms later. Example: three messages 200 ms apart produce one
     * notification 500 ms after the third. Synchronized, so map lookup and replacement happen one
     * call at a time.
     */
    @Override
    public synchronized void showNotification(final Context context, final ChatEntry chatEntry, final boolean newMessage) {

        NotificationNewMessageTimerTask timerTask = notificationChanelTimerTaskMap.get(chatEntry.getId());
        try {
            Timer timer = null;
            if (timerTask != null) {
                timer = timerTask.timer;
                timerTask.cancel();
            }
            if (timer != null) {
                timer.cancel();
            }
        } catch (Exception e) {
            //ignore
        }

        try {

            timerTask = new NotificationNewMessageTimerTask(context, newMessage, chatEntry);
            notificationChanelTimerTaskMap.put(chatEntry.getId(), timerTask);
            // A new Timer, and so a new thread, for every scheduled notification.
            timerTask.timer = new Timer();
            timerTask.timer.schedule(timerTask, 500);
        } catch (IllegalStateException e) {
            com.quarano.vega.utils.logging.Log.e(MessengerService.class.getSimpleName(), e.getMessage(), e);
        }
    }

    /**
     * Same 500 ms per-chat debounce for missed-call notifications; the newCalls flag is not passed
     * to the task.
     */
    @Override
    public synchronized void showMissedCallNotification(final Context context, final ChatEntry chatEntry, final boolean newCalls) {

        NotificationChannelMissedCallTimerTask timerTask = notificationChanelMissedCallTimerTaskMap.get(chatEntry.getId());

        try {
            Timer timer = null;
            if (timerTask != null) {
                timer = timerTask.timer;
                timerTask.cancel();
            }
            if (timer != null) {
                timer.cancel();
            }
        } catch (Exception e) {
            //ignore
        }

        try {
            timerTask = new NotificationChannelMissedCallTimerTask(context, chatEntry);
            notificationChanelMissedCallTimerTaskMap.put(chatEntry.getId(), timerTask);
            timerTask.timer = new Timer();
            timerTask.timer.schedule(timerTask, 500);
        } catch (IllegalStateException e) {
            com.quarano.vega.utils.logging.Log.e(MessengerService.class.getSimpleName(), e.getMessage(), e);
        }
    }

    /**
     * Deletes the file under the given meta key only when isVegaFile accepts the path;
     * deleteOnExit is registered too, so a failed delete is retried when the VM exits.
     */
    private void deleteMessageFile(MessageEntry messageEntry, String key) {
        if (messageEntry.getMetaInfo().containsKey(key)) {
            String path = (String) messageEntry.getMetaInfo().get(key);
            if (!IOUtils.isVegaFile(path, context)) {
                return;
            }
            File file = new File(path);
            file.deleteOnExit();
            file.delete();
        }
    }

    /**
     * Stores the step as a string in meta info and publishes the change.
     */
    private void revealImageLevelReceived(MessageEntry messageEntry, RevealPixellatedExtension extension) {
        messageEntry.getMetaInfo().put("imageRevealStep", String.valueOf(extension.getStep()));
        saveOrUpdateMessage(messageEntry);

        messageChanged(messageEntry);
    }

    /**
     * Advances the pixellation reveal of an image this user sent by one step, tells the recipient
     * and stores the new step. Example: stored step 2 sends and stores 3. Images already revealed
     * or not sent by this user are refused with a log entry.
     */
    @Override
    public void revealImageLevel(EntityBareJid to, long messageId)
            throws InterruptedException, XMPPException, SmackException, IOException {
        MessageEntry messageEntry = messageDbRepository.getById(messageId);
        // The cast assumes the id belongs to an image message.
        if (((ImagePayload) messageEntry.getOrParseMessagePayload()).isImageRevealed(messageEntry)) {
            com.quarano.vega.utils.logging.Log.e(MessengerServiceImpl.class.getSimpleName(), "Image is already revealed");
            return;
        }
        if (!messageEntry.isSentByUser(connectionFactory.getUserJid())) {
            com.quarano.vega.utils.logging.Log.e(MessengerServiceImpl.class.getSimpleName(), "Image is not sent by current User");
            return;
        }
        int imageRevealStep = ImagePayload.getRevealStep(messageEntry) + 1;

        Message message = new Message();
        message.setType(Message.Type.chat);

        RevealPixellatedExtension extension = new RevealPixellatedExtension(
                messageEntry.getStanzaId(),
                imageRevealStep
        );
        message.addExtension(extension);
        ChatManager.getInstanceFor(connectionFactory.getOrOpenAuthenticatedConnection())
                .chatWith(to).send(message);

        messageEntry.getMetaInfo().put("imageRevealStep", String.valueOf(imageRevealStep));
        saveOrUpdateMessage(messageEntry);

        messageChanged(messageEntry);
    }

    /**
     * Records a local key-exchange event in the chat as an already acknowledged message, so it
     * shows in history without any stanza. The stanza id is the secret id followed by the current
     * milliseconds; a null id gives the text null followed by the number.
     */
    @Override
    public void onKeyExchanged(String jid, String sharedSecretId, String secret_type) {
        try {
            KeyExchangePayload payload = new KeyExchangePayload();
            payload.setSecretType(secret_type);
            payload.setSecretId(sharedSecretId);
            ChatEntry chat = getChatOrStartDirect(jid);
            MessageEntry messageEntry = new MessageEntry(chat.getId(), new Date(),
                    payload.toJson(), sharedSecretId + (new Date()).getTime(), jid, MessageDeliveryStatusEnum.RECIPIENT_READ_ACKED);
            messageEntry.setMessageType(MessagePayloadTypeEnum.KEY_EXCHANGE_EVENT);
            messageDbRepository.saveOrUpdate(messageEntry);
            messageChanged(messageEntry);
        } catch (Exception ex) {
            com.quarano.vega.utils.logging.Log.e(MessengerServiceImpl.class.getSimpleName(), ex.getMessage(), ex);
        }
    }

    @Override
    public MessageExtendedStatus getMessageStatus(long messageId) {
        return messageExtendedStatusRepository.getByMessageId(messageId);
    }

    @Override
    public List<MUCOccupantEntry> getGroupsForJid(String senderJid) {
        return mucOccupantRepository.getByJid(senderJid);
    }

    /**
     * Loads up to 100 images and up to 100 videos in the UP direction from offset, merges them
     * newest first, keeps the first 100 and applies the strict filter, so fewer than 100 may come
     * back.
     */
    @Override
    public List<MessageEntry> getMediaMessages(ChatEntry chat, Date offset) {
        List<MessageEntry> mediaMessages =
                messageDbRepository.loadPortion(chat.getId(), offset, HistoryDirectionEnum.UP,
                        100,
                        MessagePayloadTypeEnum.IMAGE);
        mediaMessages.addAll(messageDbRepository.loadPortion(chat.getId(), offset, HistoryDirectionEnum.UP, 100,
                MessagePayloadTypeEnum.VIDEO));

        // Newest first, so the sublist keeps the 100 most recent of both types together.
        Collections.sort(mediaMessages, new Comparator<MessageEntry>() {
            @Override
            public int compare(MessageEntry lhs, MessageEntry rhs) {
                return rhs.getTimestamp().compareTo(lhs.getTimestamp());
            }
        });
        mediaMessages =
                mediaMessages.subList(0, Math.min(100, mediaMessages.size()));

        List<MessageEntry> entries = filterMessages(mediaMessages, true);
        return entries;
    }

    /**
     * Loads up to 100 files in the UP direction from offset and applies the strict filter.
     */
    @Override
    public List<MessageEntry> getMediaDocumentsMessages(ChatEntry chat, Date offset) {
        List<MessageEntry> filteredMessages = filterMessages(messageDbRepository.loadPortion(chat.getId(), offset, HistoryDirectionEnum.UP,
                100,
                MessagePayloadTypeEnum.FILE), true);
        return filteredMessages;
    }

    @Override
    public List<MessageEntry> getMessagesByStatus(MessageDeliveryStatusEnum newStatus, Long chatId) {
        return messageDbRepository.getMessagesByStatus(newStatus, chatId);
    }

    @Override
    public void consumeAllChatHistory(ChatEntry chatEntry, Action1<MessageEntry> messageConsumer) {
        messageDbRepository.consumeAllChatHistory(chatEntry, messageConsumer);
    }

    /**
     * Clears the pin time and publishes the chat through saveChat.
     */
    @Override
    public void unpinChat(long chatId) {
        ChatEntry chat = chatDBRepository.getById(chatId);
        chat.setPinnedOn(null);
        saveChat(chat);
    }

    /**
     * Pinning stores the current time and publishes the chat through saveChat.
     */
    @Override
    public void pinChat(long chatId) {
        ChatEntry chat = chatDBRepository.getById(chatId);
        chat.setPinnedOn(new Date());
        saveChat(chat);
    }


    @Override
    public void postRosterUpdates(ChatEntry chatEntry) {
        postUpdates(chatEntry, false);
    }

    /**
     * Ignores null and makes sure the chat list exists before queuing the update.
     */
    private void postUpdates(ChatEntry chatEntry, boolean remove) {
        if (chatEntry == null) {
            return;
        }
        if (mChatEntries == null) {
            getAllChatEntriesLive();
        }
        // applied on the main thread, in order: off it, getValue() lags behind a pending post and
        // an update built on it dropped the one posted before
        handler.post(() -> applyUpdates(chatEntry, remove));
    }

    /**
     * Replaces the chat matched by equals, appending it at the end, or only drops it on removal.
     * When the list has no value yet the update is skipped.
     */
    private void applyUpdates(ChatEntry chatEntry, boolean remove) {
        if (mChatEntries.getValue() != null) {
            ArrayList<ChatEntry> chats = new ArrayList<>();
            chats.addAll(mChatEntries.getValue());
            if (chats.contains(chatEntry)) {
                chats.remove(chatEntry);
            }
            if (!remove) {
                chats.add(chatEntry);
            }
            mChatEntries.setValue(chats);
        }
    }


    @Override
    public SignalProtocolStoreImpl getSignalProtocolStore() {
        // the store needs the account, which registration adds after the service started
        if (signalProtocolStore == null) {
            // Returns null while no account exists, since initSignalProtocol then builds nothing.
            initSignalProtocol();
        }
        return signalProtocolStore;
    }

    @Override
    public CurveProvider getCurveProvider() {
        // Non-null after the main constructor, because initSignalProtocol creates the providers
        // before it checks for an account.
        return curveProvider;
    }

    @Override
    public PublicSecretMessageEncryptionProvider getPublicSecretMessageEncryptionProvider() {
        return publicSecretMessageEncryptionProvider;
    }

    /**
     * A replacement is used exactly as given; only the constructor's provider was wired to the key
     * manager's key provider.
     */
    public void setPublicSecretMessageEncryptionProvider(PublicSecretMessageEncryptionProvider publicSecretMessageEncryptionProvider) {
        this.publicSecretMessageEncryptionProvider = publicSecretMessageEncryptionProvider;
    }

    public ConnectionFactory getConnectionFactory() {
        return connectionFactory;
    }

    /**
     * Replacing the factory does not move the subscriptions made in init, which stay on the old
     * factory's streams.
     */
    public void setConnectionFactory(ConnectionFactory connectionFactory) {
        this.connectionFactory = connectionFactory;
    }

    public ChatDBRepository getChatDBRepository() {
        return chatDBRepository;
    }

    public void setChatDBRepository(ChatDBRepository chatDBRepository) {
        this.chatDBRepository = chatDBRepository;
    }

    public MessageDbRepository getMessageDbRepository() {
        return messageDbRepository;
    }

    public void setMessageDbRepository(MessageDbRepository messageDbRepository) {
        this.messageDbRepository = messageDbRepository;
    }

    public RosterDBRepository getRosterDBRepository() {
        return rosterDBRepository;
    }

    public void setRosterDBRepository(RosterDBRepository rosterDBRepository) {
        this.rosterDBRepository = rosterDBRepository;
    }

    public BaseSchedulerProvider getSchedulerProvider() {
        return schedulerProvider;
    }

    public void setSchedulerProvider(BaseSchedulerProvider schedulerProvider) {
        this.schedulerProvider = schedulerProvider;
    }

    public KeyManager getKeyManager() {
        return keyManager;
    }

    /**
     * The shared-secret provider keeps the key manager given in the constructor; this setter
     * changes only this class's reference.
     */
    public void setKeyManager(KeyManager keyManager) {
        this.keyManager = keyManager;
    }

    public DownloadService getDownloadService() {
        return downloadService;
    }

    /**
     * Must be set before incoming media is decrypted, since checkDownloads calls it without a null
     * check; destroy clears it again.
     */
    public void setDownloadService(DownloadService downloadService) {
        this.downloadService = downloadService;
    }
}
