/*
 * Keeps a Smack XMPP roster in step with local database tables for roster rows, avatars, blocked
 * items and phone-contact sync data, and announces changes through Rx subjects and one LiveData.
 * The constructor listens for authentication events. On the first online event it sets up a roster
 * push handler, a roster listener, a loaded listener and a RosterStore backed by the roster table,
 * so roster traffic from the server ends up in persist and deleteItem. Avatar writes go through
 * updateContactAvatar, which also drops the jid from the static avatarsMap cache. Contact sync is
 * tracked through the single syncContactsTask field, and a non-null value means a sync is running.
 */
package com.quarano.vega.roster;

import android.Manifest;
import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.MutableLiveData;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;

import com.quarano.vega.db.DBHelper;
import com.quarano.vega.db.chats.ChatDBRepository;
import com.quarano.vega.db.chats.ChatDBRepositoryImpl;
import com.quarano.vega.db.model.BlockedEntry;
import com.quarano.vega.db.model.ChatEntry;
import com.quarano.vega.db.model.Jid2PhoneSyncDetails;
import com.quarano.vega.db.model.PersistedRosterEntry;
import com.quarano.vega.db.model.PhoneContactEntry;
import com.quarano.vega.db.model.RosterAvatarEntry;
import com.quarano.vega.db.model.chat.PhoneContactChattable;
import com.quarano.vega.db.roster.BlockingListDBRepository;
import com.quarano.vega.db.roster.ContactSyncDetailsRepository;
import com.quarano.vega.db.roster.ContactSyncDetailsRepositoryImpl;
import com.quarano.vega.db.roster.Jid2PhoneSyncDetailsRepository;
import com.quarano.vega.db.roster.Jid2PhoneSyncDetailsRepositoryImpl;
import com.quarano.vega.db.roster.PhoneContactsRepository;
import com.quarano.vega.db.roster.PhoneContactsRepositoryImpl;
import com.quarano.vega.db.roster.RosterAvatarRepositoryImpl;
import com.quarano.vega.db.roster.RosterDBRepository;
import com.quarano.vega.encryption.KeyManager;
import com.quarano.vega.ui.exceptions.ExceptionConsumer;
import com.quarano.vega.utils.ImageUtils;
import com.quarano.vega.utils.NetworkUtils;
import com.quarano.vega.utils.PhoneUtils;
import com.quarano.vega.utils.logging.Log;
import com.quarano.vega.utils.rx.BaseSchedulerProvider;
import com.quarano.vega.utils.rx.Supplier;
import com.quarano.vega.xmpp.AuthenticationEvent;
import com.quarano.vega.xmpp.ConnectionFactoryImpl;
import com.quarano.vega.xmpp.avatar.AvatarIq;
import com.quarano.vega.xmpp.avatar.VegaRosterItem;
import com.quarano.vega.xmpp.stanzas.RosterIq;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jivesoftware.smack.AbstractXMPPConnection;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.StanzaCollector;
import org.jivesoftware.smack.StanzaListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.StanzaFilter;
import org.jivesoftware.smack.filter.StanzaIdFilter;
import org.jivesoftware.smack.iqrequest.IQRequestHandler;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smack.roster.Roster;
import org.jivesoftware.smack.roster.RosterEntry;
import org.jivesoftware.smack.roster.RosterListener;
import org.jivesoftware.smack.roster.packet.RosterPacket;
import org.jivesoftware.smack.roster.rosterstore.RosterStore;
import org.jivesoftware.smackx.avatar.MetadataInfo;
import org.jivesoftware.smackx.avatar.UserAvatarManager;
import org.jivesoftware.smackx.blocking.BlockingCommandManager;
import org.jivesoftware.smackx.muclight.MultiUserChatLightManager;
import org.jivesoftware.smackx.vcardtemp.VCardManager;
import org.jivesoftware.smackx.vcardtemp.packet.VCard;
import org.jxmpp.jid.EntityBareJid;
import org.jxmpp.jid.Jid;
import org.jxmpp.jid.impl.JidCreate;
import org.jxmpp.util.XmppStringUtils;

import rx.BackpressureOverflow;
import rx.Observable;
import rx.Subscriber;
import rx.functions.Action0;
import rx.subjects.BehaviorSubject;
import rx.subjects.PublishSubject;

public class RosterRepositoryImpl implements RosterRepository {
    public static final String TAG = "RosterRepositoryImpl";

    /**
     * Every network call in this class gets its connection through
     * getOrOpenAuthenticatedConnection, and reads the user's own jid from here.
     */
    private ConnectionFactoryImpl connectionFactory;
    /**
     * These repositories are all built in the constructor over the same DBHelper.
     */
    private RosterDBRepository rosterDBRepository;
    private ChatDBRepository chatDBRepository;
    private BaseSchedulerProvider schedulerProvider;
    private ContactSyncDetailsRepository contactSyncDetailsRepository;
    private Jid2PhoneSyncDetailsRepository jid2PhoneSyncDetailsRepository;
    private BlockingListDBRepository blockingListDBRepository;
    private final RosterAvatarRepositoryImpl rosterAvatarRepository;
    private PhoneContactsRepository phoneContactsRepository;

    /**
     * Static and shared by every instance. feedName only adds a jid that is not already present,
     * so the first non-null name recorded for a jid stays, even after persist later stores a new
     * name for it.
     */
    private static Map<String,NameContainer> namesMap = Collections.synchronizedMap(new HashMap<String,NameContainer>());
    /**
     * Cache read by getAvatarWithCache. Every avatar write in this class removes the jid's key, so
     * the next read goes back to the database.
     */
    public static Map<String,RosterAvatarEntry> avatarsMap = Collections.synchronizedMap(new HashMap<String,RosterAvatarEntry>());

    /**
     * Mirrors the avatar and roster updates sent on entriesUpdatedSubscription. postValue is used
     * because the writers run on background threads. persist itself emits only on the subject, not
     * here.
     */
    private MutableLiveData<PersistedRosterEntry> mEntriesUpdatedSubscriptionLive;

    /**
     * Used by negotiateSharedKey and by persist, which negotiates a key for each jid it inserts
     * for the first time.
     */
    private final KeyManager mKeyManager;

    /**
     * The app's default preferences. RosterStoreImpl keeps the roster version here under
     * "roster_version".
     */
    private final SharedPreferences sharedPreferences;

    /**
     * The string must parse as an entity bare jid. If it does not, JidCreate throws before any key
     * work starts.
     */
    public void negotiateSharedKey(String jid) throws IOException, InterruptedException, XMPPException, SmackException {
        mKeyManager.negotiateSharedKey(JidCreate.entityBareFrom(jid));
    }

    /**
     * A null name is ignored, and an existing entry is never replaced. For example, feedName(j,
     * "A") followed by feedName(j, "B") leaves "A".
     */
    public static void feedName(String jid, String name){
        if ((name != null) && !namesMap.containsKey(jid)){
            namesMap.put(jid, new NameContainer(name));
        }
    }

    /**
     * Returns the cached name if there is one. Otherwise it takes the jid's local part, the text
     * before '@', and formats it as an E.164 phone number.
     */
    @Deprecated
    public static String renderJidName(String jid){
        if (namesMap.containsKey(jid)){
            return namesMap.get(jid).getName();
        }

        return PhoneUtils.formatPhoneE164(XmppStringUtils.parseLocalpart(jid));
    }

    /**
     * Skips namesMap entirely. deleteItem uses it to give a chat a phone-number name once its
     * roster contact is gone.
     */
    public static String jidToPhone(String jid){
        return PhoneUtils.formatPhoneE164(XmppStringUtils.parseLocalpart(jid));
    }

    /**
     * Same lookup as the deprecated overload, but a cache miss is formatted with
     * PhoneUtils.formatPhone using the given context instead of E.164.
     */
    public static String renderJidName(String jid, Context context){
        if (namesMap.containsKey(jid)){
            return namesMap.get(jid).getName();
        }

        return PhoneUtils.formatPhone(XmppStringUtils.parseLocalpart(jid), context);
    }

    @Override
    public RosterAvatarEntry updateContactAvatar(String jid, String url, boolean deleteAllowed) throws IOException {
        RosterAvatarEntry avatar = rosterAvatarRepository.getByJid(jid);

        // An empty URL is handled like a missing one, so an empty avatar field counts as "no
        // avatar".
        if ("".equals(url)) {
            url = null;
        }

        if (url == null && avatar == null) {
            return avatar;
        }

        // The row is kept with a null URL rather than deleted, so later reads find a row without
        // an avatar.
        if (url == null && avatar != null) {
            if (deleteAllowed) {
                Log.d(RosterRepositoryImpl.class.getSimpleName(), "Updating avatar deleting: " + jid + " " +  url);
                avatar.setUrl(null);
                rosterAvatarRepository.saveOrUpdate(avatar);
                avatarsMap.remove(jid);
                // The value emitted is the jid's roster row. It is null when the jid has no roster
                // row, for example the user's own jid.
                entriesUpdatedSubscription.onNext(rosterDBRepository.getByJid(jid));
                mEntriesUpdatedSubscriptionLive.postValue(rosterDBRepository.getByJid(jid));
                return null;
            } else {
                return avatar;
            }
        }

        // url is non-null here, because every null-url case has already returned above.
        boolean equalUrl = avatar != null && url.equals(avatar.getUrl());
        if (equalUrl) {
            return avatar;
        }

        return updateRosterEntry(jid, url);
    }

    /**
     * Reads the avatar row again and creates one for the jid if none exists, then saves the new
     * URL. It clears the cache entry and emits the roster row on both the subject and the
     * LiveData.
     */
    private RosterAvatarEntry updateRosterEntry(String jid, String url){
        RosterAvatarEntry avatar = rosterAvatarRepository.getByJid(jid);
        if (avatar == null) {
            avatar = new RosterAvatarEntry();
            avatar.setJid(jid);
        }

        avatar.setUrl(url);
        rosterAvatarRepository.saveOrUpdate(avatar);
        avatarsMap.remove(jid);
        entriesUpdatedSubscription.onNext(rosterDBRepository.getByJid(jid));
        mEntriesUpdatedSubscriptionLive.postValue(rosterDBRepository.getByJid(jid));
        return avatar;
    }

    @Override
    public void deleteAvatar() throws InterruptedException, XMPPException, SmackException, IOException {
        RosterAvatarEntry avatar = getAvatar(connectionFactory.getUserJid());

        AvatarIq deleteRequest = AvatarIq.deleteRequest();

        StanzaCollector result = connectionFactory.getOrOpenAuthenticatedConnection()
                .createStanzaCollectorAndSend(deleteRequest);

        result.nextResultOrThrow();

        if (avatar != null) {
            avatar.setUrl(null);
            rosterAvatarRepository.saveOrUpdate(avatar);
            avatarsMap.remove(connectionFactory.getUserJid());
            entriesUpdatedSubscription.onNext(rosterDBRepository.getByJid(connectionFactory.getUserJid()));
            mEntriesUpdatedSubscriptionLive.postValue(rosterDBRepository.getByJid(connectionFactory.getUserJid()));
        }
    }

    @Override
    @Deprecated
    public RosterAvatarEntry forceAvatarFetch(String jid) throws InterruptedException, XMPPException, SmackException, IOException {

        AvatarIq avatarRequest = AvatarIq.fetchRequest(jid);

        try {
            AvatarIq avatarIq = (AvatarIq) connectionFactory.getOrOpenAuthenticatedConnection()
                    .createStanzaCollectorAndSend(avatarRequest)
                    .nextResultOrThrow();

            if (avatarIq == null) {
                return updateContactAvatar(jid, null, true);
            }

            return updateContactAvatar(jid, avatarIq.getUrl(), true);
        } catch (XMPPException.XMPPErrorException error) {
            Log.d(TAG, error.getMessage(), error );
            return updateContactAvatar(jid, null, true);
        }
    }

    /**
     * An inner, non-static listener, so it can reach the repository's subjects and persist. The
     * constructor registers it on the first online authentication.
     */
    public class RosterLoadedListener implements org.jivesoftware.smack.roster.RosterLoadedListener {

        @Override
        public void onRosterLoadingFailed(Exception e) {
            // Only logged. rosterLoadObservable receives nothing for a failed load.
            Log.e(TAG, e.getMessage(), e);
        }

        @Override
        public void onRosterLoaded(Roster roster) {
            // Subscribers get the Roster before its entries are written to the database and before
            // the presence events.
            rosterLoadObservable.onNext(roster);

            Log.d(RosterRepositoryImpl.class.getSimpleName(), "Roster loaded.");

            for (RosterEntry rosterEntry : roster.getEntries()) {
                persist(rosterEntry.getJid().asEntityBareJidIfPossible(), rosterEntry.getName(),
                        rosterEntry.getType());

                // Sends the presence known at load time, so presence subscribers start from the
                // current state instead of waiting for the next change.
                Presence presence = roster.getPresence(rosterEntry.getJid());

                if (presence != null) {
                    presenceSubscription.onNext(presence);
                }
            }
        }
    }

    @Override
    public Observable<Presence> presenceObservable(){
        return presenceSubscription.onBackpressureBuffer(100, new Action0() {
            @Override
            public void call() {

            }
        }, BackpressureOverflow.ON_OVERFLOW_DROP_OLDEST);
    }

    @Override
    public Observable<Roster> rosterLoadObservable(){
        return rosterLoadObservable;
    }

    @Override
    public PublishSubject<PersistedRosterEntry> entriesAddedSubscription() {
        return entriesAddedSubscription;
    }

    @Override
    public PublishSubject<PersistedRosterEntry> entriesUpdatedSubscription() {
        return entriesUpdatedSubscription;
    }

    @Override
    public LiveData<PersistedRosterEntry> entriesUpdatedSubscriptionLive() {
        return mEntriesUpdatedSubscriptionLive;
    }

    @Override
    public PublishSubject<PersistedRosterEntry> entriesRemovedSubscription() {
        return entriesRemovedSubscription;
    }

    @Override
    public PublishSubject<PhoneContactChattable> phoneContactRemovedSubscription() {
        return phoneContactRemovedSubscription;
    }

    /**
     * The PublishSubjects below deliver only to subscribers present at the moment of emission.
     * Nothing is replayed.
     */
    private PublishSubject<Presence> presenceSubscription = PublishSubject.create();
    private PublishSubject<Roster> rosterLoadObservable = PublishSubject.create();
    protected PublishSubject<PersistedRosterEntry> entriesAddedSubscription = PublishSubject.create();
    protected PublishSubject<PersistedRosterEntry> entriesUpdatedSubscription = PublishSubject.create();
    private PublishSubject<PersistedRosterEntry> entriesRemovedSubscription = PublishSubject.create();
    protected PublishSubject<PhoneContactChattable> phoneContactRemovedSubscription = PublishSubject.create();
    protected PublishSubject<SyncContactsProgress> syncContactsProgressSubscription = PublishSubject.create();
    /**
     * A BehaviorSubject, so each new subscriber immediately receives the latest contact list.
     */
    protected BehaviorSubject<List<PhoneContactChattable>> syncContactDataSubscription = BehaviorSubject.create();

    @Override
    public List<PhoneContactChattable> getPhoneContactChattables() {
        List<PersistedRosterEntry> allRosterEntry = rosterDBRepository.getAll();

        Map<String, PersistedRosterEntry> jidToRosterEntryMap = new HashMap<>();

        for (PersistedRosterEntry entry : allRosterEntry) {
            jidToRosterEntryMap.put(entry.getJid(), entry);
        }

        List<PhoneContactEntry> all = phoneContactsRepository.getAll();
        List<PhoneContactChattable> phoneContactChattables = new ArrayList<PhoneContactChattable>();

        for (PhoneContactEntry phoneContactEntry : all) {
            PhoneContactChattable contactChattable = mapPhoneContactChattable(phoneContactEntry);

            for (String phoneContactJid : contactChattable.getJids()) {
                PersistedRosterEntry persistedRosterEntry = jidToRosterEntryMap.get(phoneContactJid);

                if (persistedRosterEntry != null) {
                    contactChattable.setPersistedRosterEntry(persistedRosterEntry);

                    // roster stays null until the first online authentication, so before that,
                    // matched contacts get a roster row but no presence.
                    Roster roster = getRoster();
                    if (roster != null) {
                        contactChattable.setPresence(roster.getPresence(persistedRosterEntry.getBareJid()));
                    }
                }
            }

            phoneContactChattables.add(contactChattable);
        }

        return phoneContactChattables;
    }

    /**
     * Numbers and jids come from parsing the stored contact entry. No roster data is attached
     * here.
     */
    public PhoneContactChattable mapPhoneContactChattable(PhoneContactEntry phoneContactEntry) {
        PhoneContactChattable contactChattable = new PhoneContactChattable();
        contactChattable.setName(phoneContactEntry.getName());
        contactChattable.setPhoto(phoneContactEntry.getPhotoUrl());
        contactChattable.setPhoneContactEntry(phoneContactEntry);
        contactChattable.setNumbers(phoneContactEntry.parsePhones());
        contactChattable.setJids(phoneContactEntry.parseJids());
        return contactChattable;
    }

    @Override
    public PersistedRosterEntry getPersistedEntryByJid(String bareJid) {
        return rosterDBRepository.getByJid(bareJid);
    }

    @Override
    public void reloadContacts() {
        Roster roster = getRoster();

        if (roster != null) {
            try {
                getRoster().reload();
            } catch (Exception error) {
                Log.e(TAG, error.getMessage(), error );
            }
        }
    }

    @Override
    public RosterAvatarEntry getAvatar(String jid) {
        return rosterAvatarRepository.getByJid(jid);
    }

    @Override
    public RosterAvatarEntry getAvatarWithCache(String jid) {
        if (jid == null){
            return null;
        }
        // containsKey is used instead of a null check, so a jid with no avatar row is cached as
        // null. It is not re-queried until an avatar update or deletion removes it.
        if (avatarsMap.containsKey(jid)){
            return avatarsMap.get(jid);
        } else {
            RosterAvatarEntry rosterAvatarEntry = getAvatar(jid);
            avatarsMap.put(jid, rosterAvatarEntry);
            return rosterAvatarEntry;
        }
    }

    /**
     * A null row is ignored, which covers deletions for jids that have no local row. The order is:
     * rename the chat, delete the avatar, delete the roster row, then emit the removed entry
     * object.
     */
    protected void deleteItem(PersistedRosterEntry persistedRosterEntry) {
        if (persistedRosterEntry == null) {
            return;
        }

        ChatEntry chatEntry = chatDBRepository.getForUser(persistedRosterEntry.getJid());
        if (chatEntry != null) {
            // The chat keeps a phone-number name derived from the jid's local part. feedName does
            // not replace a name already cached for that jid.
            chatEntry.setName(jidToPhone(persistedRosterEntry.getJid()));
            feedName(chatEntry.getJid(), chatEntry.getName());
            chatDBRepository.saveOrUpdate(chatEntry);

            // chatChangesSubscription is assigned only through setChatChangesSubscription, which
            // must be called before any roster deletion that hits an existing chat.
            chatChangesSubscription.onNext(chatEntry);
        }
        rosterAvatarRepository.delete(rosterAvatarRepository.getByJid(persistedRosterEntry.getJid()));
        rosterDBRepository.delete(persistedRosterEntry);

        entriesRemovedSubscription.onNext(persistedRosterEntry);
    }

    @Override
    public void syncContactsBackground(Context context, ExceptionConsumer exceptionConsumer, boolean removePersistedEntriesWithoutContacts) {
        if (syncContactsTask == null) {
            syncContactsTask = new SyncContactsTask(this, connectionFactory, phoneContactsRepository,
                    contactSyncDetailsRepository, jid2PhoneSyncDetailsRepository, rosterDBRepository,
                    chatDBRepository, context, exceptionConsumer, null, removePersistedEntriesWithoutContacts);

            // THREAD_POOL_EXECUTOR lets the sync run alongside other AsyncTasks instead of queuing
            // behind them on the serial default executor.
            syncContactsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            Log.w(TAG, "syncContactsBackground, Sync is already in progress. Aborting request.");
        }
    }

    @Override
    public Observable<PersistedRosterEntry> syncContactsObserved(final Context context, final ExceptionConsumer exceptionConsumer, final boolean removePersistedEntriesWithoutContacts) {
        return Observable.create(new Observable.OnSubscribe<PersistedRosterEntry>() {
            @Override
            public void call(Subscriber<? super PersistedRosterEntry> r) {
                if (syncContactsTask != null) {
                    syncContactsTask.subscriber.subscribe(r);
                } else {
                    syncContactsTask = new SyncContactsTask(RosterRepositoryImpl.this, connectionFactory,
                            phoneContactsRepository, contactSyncDetailsRepository, jid2PhoneSyncDetailsRepository,
                            rosterDBRepository, chatDBRepository, context, exceptionConsumer, r, removePersistedEntriesWithoutContacts);

                    syncContactsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            }
        }).subscribeOn(schedulerProvider.computation()).observeOn(schedulerProvider.ui());
    }

    @Override
    public Observable<PersistedRosterEntry> onContactAdded(final Context context, final ExceptionConsumer exceptionConsumer, Uri uri) {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
            return Observable.empty();
        }

        return Observable.create(new Observable.OnSubscribe<PersistedRosterEntry>() {
            @Override
            public void call(Subscriber<? super PersistedRosterEntry> r) {
                SyncContactsTask syncContactsTask = new SyncContactsTask(RosterRepositoryImpl.this, connectionFactory,
                        phoneContactsRepository, contactSyncDetailsRepository, jid2PhoneSyncDetailsRepository,
                        rosterDBRepository, chatDBRepository, context, exceptionConsumer, r, true);

                // Both task steps are called directly on the computation thread. This bypasses the
                // AsyncTask executor, so onPostExecute does not run on the main thread here.
                syncContactsTask.doInBackground();
                syncContactsTask.onPostExecute(null);
            }
        }).subscribeOn(schedulerProvider.computation()).observeOn(schedulerProvider.computation());
    }

    @Override
    public void blockChat(ChatEntry item) throws InterruptedException, XMPPException, SmackException, IOException {
        if (item.getType() == ChatEntry.ChatTypeEnum.DIRECT) {
            blockContact(item.getBareJid());
        } else if (item.getType() == ChatEntry.ChatTypeEnum.MUC){
            blockMUC(item.getBareJid());
        }
    }

    @Override
    public void unblockChat(ChatEntry item) throws InterruptedException, XMPPException, SmackException, IOException {
        if (item.getType() == ChatEntry.ChatTypeEnum.DIRECT) {
            unBlockContact(item.getBareJid());
        } else if (item.getType() == ChatEntry.ChatTypeEnum.MUC){
            unBlockMUC(item.getBareJid());
        }
    }

    @Override
    public boolean isChatBlocked(ChatEntry item) {
        if (item.getType() == ChatEntry.ChatTypeEnum.DIRECT) {
            return isContactBlocked(item.getBareJid());
        } else if (item.getType() == ChatEntry.ChatTypeEnum.MUC) {
            return isMucBlocked(item.getBareJid());
        }

        return true;
    }

    @Override
    public void setChatChangesSubscription(PublishSubject<ChatEntry> chatChangesSubscription) {
        this.chatChangesSubscription = chatChangesSubscription;
    }

    @Override
    public List<Jid2PhoneSyncDetails> getJidPhoneSyncDetails(Long phoneId) {
        return jid2PhoneSyncDetailsRepository.getByContactId(phoneId);
    }

    @Override
    public boolean isSyncProgress() {
        return syncContactsTask != null;
    }

    @Override
    public Observable<SyncContactsProgress> syncContactsProgressSubscription() {
        return syncContactsProgressSubscription;
    }

    protected PublishSubject<ChatEntry> chatChangesSubscription;

    /**
     * Smack calls this listener for roster changes. It reads the roster field, which is assigned
     * before the listener is registered.
     */
    private RosterListener rosterListener  = new RosterListener() {
        @Override
        public void entriesAdded(Collection<Jid> addresses) {
            Log.d(RosterRepositoryImpl.class.getSimpleName(), "Roster entries added: " + addresses.toString());
            for (Jid address : addresses) {
                // The entry is looked up by bare jid, and persist decides whether this is an
                // insert or an update.
                RosterEntry entry = roster.getEntry(address.asBareJid());
                persist(entry.getJid().asEntityBareJidIfPossible(), entry.getName(), entry.getType());
            }
        }

        @Override
        public void entriesUpdated(Collection<Jid> addresses) {
            Log.d(RosterRepositoryImpl.class.getSimpleName(), "Roster entries updated: " + addresses.toString());
            for (Jid address : addresses) {
                // persist already emits the row on entriesUpdatedSubscription, so each address
                // leads to two emissions there, plus one LiveData post.
                RosterEntry entry = roster.getEntry(address.asEntityBareJidIfPossible());
                persist(entry.getJid().asEntityBareJidIfPossible(), entry.getName(), entry.getType());
                entriesUpdatedSubscription.onNext(rosterDBRepository.getByJid(address.toString()));
                mEntriesUpdatedSubscriptionLive.postValue(rosterDBRepository.getByJid(address.toString()));
            }
        }

        @Override
        public void entriesDeleted(Collection<Jid> addresses) {
            Log.d(RosterRepositoryImpl.class.getSimpleName(), "Roster entries deleted: " + addresses.toString());
            for (Jid address : addresses) {
                // The row is looked up by the address string. If no row exists, deleteItem returns
                // without doing anything.
                PersistedRosterEntry persistedRosterEntry = rosterDBRepository.getByJid(address.toString());
                deleteItem(persistedRosterEntry);
            }
        }

        @Override
        public void presenceChanged(Presence presence) {
            Log.d(TAG, "presenceChanged: " + presence);
            // Forwarded as is. presenceObservable applies the 100-item buffer for slow
            // subscribers.
            presenceSubscription.onNext(presence);
        }
    };

    @Override
    public boolean isContactBlocked(EntityBareJid jid) {
        BlockedEntry byJidAndType = blockingListDBRepository.getByJidAndType(jid.toString(), BlockedEntry.BlockingType.CONTACT);
        return byJidAndType != null;
    }

    @Override
    public boolean isMucBlocked(EntityBareJid jid) {
        BlockedEntry byJidAndType = blockingListDBRepository.getByJidAndType(jid.toString(), BlockedEntry.BlockingType.MUC);
        return byJidAndType != null;
    }

    @Override
    public void blockContact(EntityBareJid jid) throws InterruptedException, IOException, SmackException, XMPPException {
        List<Jid> jidList = new ArrayList<Jid>();
        jidList.add(jid);

        BlockingCommandManager manager = BlockingCommandManager.getInstanceFor(connectionFactory.getOrOpenAuthenticatedConnection());
        manager.blockContacts(jidList);
        BlockedEntry blockedEntry = blockingListDBRepository.getByJidAndType(jid.toString(), BlockedEntry.BlockingType.CONTACT);
        if (blockedEntry == null) {
            blockedEntry = new BlockedEntry();
        }

        blockedEntry.setType(BlockedEntry.BlockingType.CONTACT);
        blockedEntry.setJid(jid.toString());
        blockingListDBRepository.saveOrUpdate(blockedEntry);
    }

    @Override
    public void blockMUC(EntityBareJid jid) throws InterruptedException, IOException, SmackException, XMPPException {

        MultiUserChatLightManager manager = MultiUserChatLightManager.getInstanceFor(connectionFactory.getOrOpenAuthenticatedConnection());
        manager.blockRoom(JidCreate.domainBareFrom("muc.chat.example"), jid);

        BlockedEntry blockedEntry = blockingListDBRepository.getByJidAndType(jid.toString(), BlockedEntry.BlockingType.MUC);
        if (blockedEntry == null) {
            blockedEntry = new BlockedEntry();
        }
        blockedEntry.setType(BlockedEntry.BlockingType.MUC);
        blockedEntry.setJid(jid.toString());
        blockingListDBRepository.saveOrUpdate(blockedEntry);
    }

    @Override
    public void unBlockContact(EntityBareJid jid) throws InterruptedException, IOException, SmackException, XMPPException {
        List<Jid> jidList = new ArrayList<Jid>();
        jidList.add(jid);

        BlockingCommandManager manager = BlockingCommandManager.getInstanceFor(connectionFactory.getOrOpenAuthenticatedConnection());
        manager.unblockContacts(jidList);

        BlockedEntry blockedEntry = blockingListDBRepository.getByJidAndType(jid.toString(), BlockedEntry.BlockingType.CONTACT);
        if (blockedEntry != null) {
            blockingListDBRepository.delete(blockedEntry);
        }
    }

    @Override
    public void unBlockMUC(EntityBareJid jid) throws InterruptedException, IOException, SmackException, XMPPException {
        MultiUserChatLightManager manager =
                MultiUserChatLightManager.getInstanceFor(connectionFactory.getOrOpenAuthenticatedConnection());

        manager.unblockRoom(JidCreate.domainBareFrom("muc.chat.example"), jid);

        BlockedEntry blockedEntry = blockingListDBRepository.getByJidAndType(jid.toString(), BlockedEntry.BlockingType.MUC);
        if (blockedEntry != null) {
            blockingListDBRepository.delete(blockedEntry);
        }
    }

    @Override
    public void fetchBlockingLists(XMPPConnection connection) {
        try {
            BlockingCommandManager manager = BlockingCommandManager.getInstanceFor(connection);
            List<Jid> blockList = manager.getBlockList();
            persistBlockedEntries(blockList, BlockedEntry.BlockingType.CONTACT);

            MultiUserChatLightManager multiUserChatLightManager = MultiUserChatLightManager.getInstanceFor(connection);

            List<Jid> roomsBlockedList = multiUserChatLightManager.getRoomsBlocked(JidCreate.domainBareFrom("muc.chat.example"));
            persistBlockedEntries(roomsBlockedList, BlockedEntry.BlockingType.MUC);

            List<Jid> usersBlockedList = multiUserChatLightManager.getUsersBlocked(JidCreate.domainBareFrom("muc.chat.example"));
            persistBlockedEntries(usersBlockedList, BlockedEntry.BlockingType.MUC_CONTACT);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }
    }

    /**
     * An upsert for each jid, keyed by the jid string and blocking type, so repeating the same
     * list leaves one row per pair.
     */
    private void persistBlockedEntries(List<Jid> jidList, BlockedEntry.BlockingType blockingType) {
        for (Jid jid : jidList) {
            BlockedEntry blockedEntry = blockingListDBRepository.getByJidAndType(jid.toString(), blockingType);
            if (blockedEntry == null) {
                blockedEntry = new BlockedEntry();
            }
            blockedEntry.setJid(jid.toString());
            blockedEntry.setType(blockingType);

            blockingListDBRepository.saveOrUpdate(blockedEntry);
        }
    }

    /**
     * Smack's persistent roster store. Entries come from the roster table and the version comes
     * from "roster_version", so Smack can ask the server for roster changes since the stored
     * version. Writes go through persist and deleteItem, so they raise the same events as live
     * roster changes.
     */
    private class RosterStoreImpl implements RosterStore {

        @Override
        public List<RosterPacket.Item> getEntries() {
            List<PersistedRosterEntry> entries = rosterDBRepository.getAll();
            List<RosterPacket.Item> persistedEntries = new ArrayList<>(entries.size());

            for (PersistedRosterEntry persistedEntry : entries) {
                persistedEntries.add(mapRosterItem(persistedEntry));
            }

            return persistedEntries;
        }

        /**
         * The stored type is read back with valueOf, so the string in the row must be exactly an
         * ItemType constant name.
         */
        private RosterPacket.Item mapRosterItem(PersistedRosterEntry persistedRosterEntry) {
            if (persistedRosterEntry == null) {
                return null;
            }

            RosterPacket.Item item = new RosterPacket.Item(persistedRosterEntry.getBareJid(), persistedRosterEntry.getName());
            item.setItemType(RosterPacket.ItemType.valueOf(persistedRosterEntry.getType()));

            return item;
        }

        @Override
        public RosterPacket.Item getEntry(Jid jid) {
            return mapRosterItem(rosterDBRepository.getByJid(jid.toString()));
        }

        @Override
        public String getRosterVersion() {
            return sharedPreferences.getString("roster_version", "");
        }

        @Override
        public boolean addEntry(RosterPacket.Item item, String s) {
            persist(item.getJid().asEntityBareJidIfPossible(), item.getName(), item.getItemType());
            sharedPreferences.edit().putString("roster_version", s).apply();

            return true;
        }

        @Override
        public boolean resetEntries(Collection<RosterPacket.Item> collection, String s) {

            // The given items are written. Rows absent from the collection are removed.
            Set<String> jids = new HashSet<>();
            for (RosterPacket.Item item : collection) {
                persist(item.getJid().asEntityBareJidIfPossible(), item.getName(), item.getItemType());
                jids.add(item.getJid().asEntityBareJidIfPossible().toString());
            }

            for (PersistedRosterEntry entry : rosterDBRepository.getAll()) {
                if (!jids.contains(entry.getJid())) {
                    deleteItem(entry);
                }
            }

            sharedPreferences.edit().putString("roster_version", s).apply();

            return false;
        }

        @Override
        public boolean removeEntry(Jid jid, String s) {
            PersistedRosterEntry persistedRosterEntry = rosterDBRepository.getByJid(jid.asEntityBareJidIfPossible().toString());
            if (persistedRosterEntry == null) {
                sharedPreferences.edit().putString("roster_version", s).apply();
                return false;
            }

            deleteItem(persistedRosterEntry);

            sharedPreferences.edit().putString("roster_version", s).apply();

            return true;
        }

        @Override
        public void resetStore() {
            sharedPreferences.edit().putString("roster_version", "").apply();
            rosterDBRepository.deleteAll();
        }
    }

    /**
     * Null until the first online authentication event has been handled in the constructor's
     * subscriber. getRoster can therefore return null.
     */
    private Roster roster;
    protected SyncContactsTask syncContactsTask;

    /**
     * Builds every repository over one DBHelper, then subscribes to authentication events, which
     * are handled on the computation scheduler.
     */
    public RosterRepositoryImpl(BaseSchedulerProvider schedulerProvider,
                                ConnectionFactoryImpl connectionFactory, DBHelper dbHelper,
                                KeyManager keyManager, Context context) {
        this.connectionFactory = connectionFactory;
        rosterDBRepository = new RosterDBRepository(dbHelper);
        chatDBRepository = new ChatDBRepositoryImpl(dbHelper);
        contactSyncDetailsRepository = new ContactSyncDetailsRepositoryImpl(dbHelper);
        jid2PhoneSyncDetailsRepository = new Jid2PhoneSyncDetailsRepositoryImpl(dbHelper);
        blockingListDBRepository = new BlockingListDBRepository(dbHelper);
        rosterAvatarRepository = new RosterAvatarRepositoryImpl(dbHelper);
        phoneContactsRepository = new PhoneContactsRepositoryImpl(dbHelper);

        this.schedulerProvider = schedulerProvider;
        this.mKeyManager = keyManager;

        // Created before the subscription below, because the listeners that subscription installs
        // post to it.
        this.mEntriesUpdatedSubscriptionLive = new MutableLiveData<>();

        this.sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);

        connectionFactory.authenticationSubscription()
                .observeOn(schedulerProvider.computation())
                .subscribe(new Subscriber<AuthenticationEvent>() {
                    @Override
                    public void onCompleted() {
                        unsubscribe();
                    }

                    @Override
                    public void onError(Throwable e) {
                        Log.e(TAG, e.getMessage(), e);
                    }

                    @Override
                    public void onNext(AuthenticationEvent authenticationEvent) {
                        // Stays null if opening the connection throws. The online block below has
                        // its own try, so a failure there is logged too.
                        AbstractXMPPConnection connection = null;
                        try {

                            connection = connectionFactory.getOrOpenAuthenticatedConnection();

                            // Every RosterPacket, whether a result or a push, triggers an avatar
                            // refresh from each item's avatar field. The cast assumes items are
                            // parsed as VegaRosterItem. Each handled authentication event adds
                            // another listener on the connection.
                            connection.addAsyncStanzaListener(new StanzaListener() {
                                @Override
                                public void processStanza(Stanza stanza) throws SmackException.NotConnectedException, InterruptedException {

                                    try {
                                        Thread.sleep(200); // short delay before updating avatars
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }

                                    Log.d(RosterRepositoryImpl.class.getSimpleName(), "Updating contact avatars.");

                                    for (RosterPacket.Item item : ((RosterPacket) stanza).getRosterItems()) {
                                        try {
                                            // deleteAllowed is true, so an item with no avatar
                                            // clears the stored one. Exceptions are caught per
                                            // item, so one bad item does not stop the rest.
                                            updateContactAvatar(item.getJid().asEntityBareJidIfPossible().toString(),
                                                    ( (VegaRosterItem) item).getAvatar(), true);
                                        } catch (Exception e) {
                                            Log.d(RosterRepositoryImpl.class.getSimpleName(), e.getMessage(), e);
                                        }
                                    }
                                }
                            }, new StanzaFilter() {
                                @Override
                                public boolean accept(Stanza stanza) {
                                    if (stanza instanceof RosterPacket) {
                                        return true;
                                    }

                                    return false;
                                }
                            });

                            // Called only so that the MUC Light manager exists for this
                            // connection. The returned instance is not kept.
                            MultiUserChatLightManager.getInstanceFor(connectionFactory.getOrOpenAuthenticatedConnection());
                        } catch (Exception e) {
                            Log.e(RosterRepositoryImpl.class.getSimpleName(), e.getMessage(), e);
                        }

                        // Offline events skip roster setup, so roster stays null until an online
                        // event arrives.
                        if (!authenticationEvent.isOfflineConnection) {
                            try {
                                roster = Roster.getInstanceFor(connection);

                                // Removes Smack's handler for roster-set IQs and wraps it in a
                                // RosterPushListener that keeps the original handler. If the
                                // removed handler is already one, it is registered again
                                // unchanged, so handlers are never wrapped twice.
                                IQRequestHandler handler = connection.unregisterIQRequestHandler(RosterPacket.ELEMENT, RosterPacket.NAMESPACE, IQ.Type.set);
                                if (!(handler instanceof RosterPushListener)) {
                                    connection.registerIQRequestHandler(new RosterPushListener(handler, RosterRepositoryImpl.this));
                                } else {
                                    connection.registerIQRequestHandler(handler);
                                }

                                // Both listeners are added before the store is set, so changes
                                // loaded through the store reach rosterListener and
                                // RosterLoadedListener.
                                roster.addRosterLoadedListener(new RosterLoadedListener());
                                roster.addRosterListener(rosterListener);

                                roster.setRosterStore(new RosterStoreImpl());
                            } catch (Exception error) {
                                Log.e(TAG, error.getMessage(), error);
                            }
                        }
                        // Events are handled until the first online authentication. After it the
                        // subscriber unsubscribes, so listeners, the roster store and the push
                        // handler are wired once for the lifetime of this repository.
                        if (!authenticationEvent.isOfflineConnection) {
                            this.unsubscribe();
                        }
                    }


                });
    }

    protected PersistedRosterEntry persist(EntityBareJid jid, String name, RosterPacket.ItemType itemType){
        // An upsert keyed by the jid string. For a new jid it writes the name and type, negotiates
        // a shared key (failures are logged, and the entry still counts as added), then emits on
        // the added subject. For an existing row, the name and type are overwritten even when
        // null, and the row is emitted as updated. Key negotiation runs on the caller's thread.
        String jidString = jid.toString();

        PersistedRosterEntry persistedRosterEntry = rosterDBRepository.getByJid(jidString);
        if (persistedRosterEntry == null){
            persistedRosterEntry = new PersistedRosterEntry();
            persistedRosterEntry.setJid(jidString);
            persistedRosterEntry.setName(name);
            persistedRosterEntry.setType(itemType != null? itemType.toString() : null);
            persistedRosterEntry = rosterDBRepository.saveOrUpdate(persistedRosterEntry);

            try {
                mKeyManager.negotiateSharedKey(jid);
            } catch (Exception e){
                Log.e(TAG, e.getMessage(), e);
            }

            entriesAddedSubscription.onNext(persistedRosterEntry);
        } else {
            persistedRosterEntry.setName(name);
            persistedRosterEntry.setType(itemType != null? itemType.toString() : null);
            persistedRosterEntry = rosterDBRepository.saveOrUpdate(persistedRosterEntry);

            entriesUpdatedSubscription.onNext(persistedRosterEntry);
        }

        feedName(jidString, name);

        return persistedRosterEntry;
    }

    @Override
    public List<BlockedEntry> getBlockLists() {
        return blockingListDBRepository.getAll();
    }

    @Override
    public BehaviorSubject<List<PhoneContactChattable>> getSyncContactDataSubscription() {
        return syncContactDataSubscription;
    }

    @Override
    public void addChatToRoster(final String jid, String name) throws InterruptedException, XMPPException, SmackException, IOException {
        RosterIq rosterIq = new RosterIq();
        rosterIq.setType(IQ.Type.set);
        if (!jid.equals(connectionFactory.getUserJid())) {
            rosterIq.addContactToAdd(name, jid);
        }
        connectionFactory.getOrOpenAuthenticatedConnection()
                .sendStanzaWithResponseCallback(rosterIq, new StanzaIdFilter(rosterIq), new StanzaListener() {
                    @Override
                    public void processStanza(Stanza packet) throws SmackException.NotConnectedException, InterruptedException {
                        RosterIq iq = (RosterIq) packet;

                        for (RosterIq.Item item : iq.getRosterItems()) {
                            try {
                                // Items of type none or remove are skipped. All others are
                                // persisted and then get their avatar refreshed.
                                if (item.getItemType() != RosterPacket.ItemType.none &&
                                        item.getItemType() != RosterPacket.ItemType.remove) {

                                    persist(JidCreate.entityBareFrom(item.getJid()), item.getName(), item.getItemType());
                                    // The URL from the user avatar metadata wins. The avatar field
                                    // of the roster item is used only when no metadata comes back.
                                    MetadataInfo info = UserAvatarManager.fetchMetadataInfo(connectionFactory.getOrOpenAuthenticatedConnection(), JidCreate.bareFrom(item.getJid()));
                                    if(info != null) {
                                        updateContactAvatar(item.getJid().toString(), info.getUrl(), true);
                                    }
                                    else{
                                        updateContactAvatar(item.getJid().toString(), item.getAvatar(), true);
                                    }
                                }
                            } catch (Exception e) {
                                Log.e(TAG, e.getMessage(), e);
                            }
                        }
                    }
                });
    }

    @Override
    public Roster getRoster() {
        return roster;
    }

    @Override
    public List<Jid2PhoneSyncDetails> getJidPhoneSyncDetailsByJid(String jid) {
        return jid2PhoneSyncDetailsRepository.getByJid(jid);
    }

    @Override
    public PersistedRosterEntry saveOrUpdate(PersistedRosterEntry rosterEntry) {
        return rosterDBRepository.saveOrUpdate(rosterEntry);
    }

    @Override
    public PersistedRosterEntry getItem(String userJid) {
        if (userJid == null) {
            return null;
        }

        return rosterDBRepository.getByJid(userJid);
    }

    @Override
    public void updateMyProfile(SharedPreferences sharedPreferences, String firstName, String lastName, String industry) throws XMPPException, SmackException, InterruptedException, IOException {
        VCardManager vCardManager = VCardManager.getInstanceFor(connectionFactory.getOrOpenAuthenticatedConnection());
        VCard vCard = vCardManager.loadVCard();
        vCard.setFirstName(firstName);
        vCard.setLastName(lastName);
        vCard.setField("X-VEGA-INDUSTRY", industry);

        vCardManager.saveVCard(vCard);

        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("myFirstName", firstName);
        editor.putString("myLastName", lastName);
        editor.putString("myIndustry", industry);
        editor.commit();
    }

    @Override
    public void updateMyAvatar(Context context, Uri avatarUri) throws IOException, InterruptedException, XMPPException, SmackException {
        final File scaled = ImageUtils.scaleImage(context, avatarUri, 640, 640);
        scaled.deleteOnExit();

        AvatarIq upload = NetworkUtils.uploadS3Avatar(context, connectionFactory.getOrOpenAuthenticatedConnection(), scaled.getName(), new Supplier<InputStream>() {
            @Override
            public InputStream get() {
                try {
                    return new FileInputStream(scaled);
                } catch (FileNotFoundException e) {
                    Log.e(TAG, e.getMessage(), e);
                    return null;
                }
            }
        });
        updateContactAvatar(connectionFactory.getUserJid(), upload.getUrl(), true);
        UserAvatarManager.getInstanceFor(connectionFactory.getOrOpenAuthenticatedConnection()).publishHTTPAvatarMetadata("avatar", "avatar", upload.getUrl(), scaled.length(), "image/jpg");
    }
}
