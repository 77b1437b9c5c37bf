/*
 * Synchronizes the device address book with the XMPP roster on a background thread. doInBackground
 * loads stored roster entries, phone contacts and per-number sync records into in-memory maps,
 * then compares raw-contact versions from ContactsContract with stored versions to find new,
 * changed and deleted contacts, and stops early when nothing changed. Otherwise it reads contact
 * names, then either every phone number or only the numbers of changed contacts, and collects
 * roster add, update and remove items in a RosterIq that is sent once an authenticated connection
 * exists. Sends run asynchronously: rosterIqCounter counts outstanding sends, persistAllContacts
 * polls it before saving results, and rosterProcessingFailed decides whether raw-contact versions
 * are saved. Results reach the UI through subjects on RosterRepositoryImpl, and the finish
 * callbacks clear the repository's reference to the task.
 */
package com.quarano.vega.roster;

import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;

import com.quarano.vega.db.DBHelper;
import com.quarano.vega.db.chats.ChatDBRepository;
import com.quarano.vega.db.model.ChatEntry;
import com.quarano.vega.db.model.Jid2PhoneSyncDetails;
import com.quarano.vega.db.model.PersistedRosterEntry;
import com.quarano.vega.db.model.PhoneContactEntry;
import com.quarano.vega.db.model.RawContactSyncDetails;
import com.quarano.vega.db.model.RosterAvatarEntry;
import com.quarano.vega.db.model.chat.PhoneContactChattable;
import com.quarano.vega.db.roster.ContactSyncDetailsRepository;
import com.quarano.vega.db.roster.Jid2PhoneSyncDetailsRepository;
import com.quarano.vega.db.roster.PhoneContactsRepository;
import com.quarano.vega.db.roster.RosterDBRepository;
import com.quarano.vega.ui.exceptions.ExceptionConsumer;
import com.quarano.vega.utils.PhoneUtils;
import com.quarano.vega.utils.logging.Log;
import com.quarano.vega.xmpp.ConnectionFactory;
import com.quarano.vega.xmpp.stanzas.RosterIq;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.jivesoftware.smack.ExceptionCallback;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.StanzaListener;
import org.jivesoftware.smack.filter.StanzaIdFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smack.roster.packet.RosterPacket;
import org.jivesoftware.smackx.avatar.MetadataInfo;
import org.jivesoftware.smackx.avatar.UserAvatarManager;
import org.jxmpp.jid.impl.JidCreate;
import org.jxmpp.stringprep.XmppStringprepException;

import rx.Subscriber;
import rx.Subscription;
import rx.functions.Action1;
import rx.subjects.PublishSubject;

/**
 * All sync state lives in instance fields that are filled during one run, and AsyncTask lets an
 * instance execute only once, so each sync needs a new instance.
 */
class SyncContactsTask extends AsyncTask<Void, Void, Void> {
    /**
     * Used only by the full-number pass: once the pending RosterIq holds more than this many
     * items, it is sent and a fresh batch is started.
     */
    public static final int ROSTER_IQ_ITEMS_SIZE = 2000;
    /**
     * Relays completion to the optional subscriber given to the constructor; the only event pushed
     * through it is onCompleted, from onPostExecute or one of the onCancelled callbacks.
     */
    protected PublishSubject subscriber = PublishSubject.create();

    private RosterRepositoryImpl rosterRepository;
    private ConnectionFactory connectionFactory;
    private PhoneContactsRepository phoneContactsRepository;
    private ContactSyncDetailsRepository contactSyncDetailsRepository;
    private Jid2PhoneSyncDetailsRepository jid2PhoneSyncDetailsRepository;
    private final RosterDBRepository rosterDBRepository;
    private final ChatDBRepository chatDBRepository;
    private final ContentResolver mContentResolver;
    private final SharedPreferences sharedPreferences;

    private Context context;

    /**
     * Columns read by fetchAllPhoneContacts for each aggregate contact: id, display name and
     * thumbnail URI.
     */
    String[] contactsProjection = new String[]{
            ContactsContract.Contacts._ID,
            ContactsContract.Contacts.DISPLAY_NAME,
            ContactsContract.Contacts.PHOTO_THUMBNAIL_URI
    };

    /**
     * Columns for the per-contact phone query in processPhoneContactNumbers; the data row id and
     * raw contact id identify a number record across syncs.
     */
    private String[] phonesProjection = new String[]{
            ContactsContract.CommonDataKinds.Phone._ID,
            ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
            ContactsContract.CommonDataKinds.Phone.NUMBER,
            ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID
    };


    /**
     * Aggregate contact ids whose raw contacts are new, changed or removed. Its size decides the
     * early exit in doInBackground and the choice between the delta and full pass, and it can hold
     * the same id more than once.
     */
    private List<Long> updatedPhoneContactIds = new ArrayList<>();
    /**
     * Contact ids whose PhoneContactEntry is deleted after the final roster IQ succeeds; filled
     * with stored contacts no longer returned by the provider, and with ids that have no entry in
     * processPhoneContactNumbers.
     */
    private List<Long> removedContactIds = new ArrayList<>();
    /**
     * Keyed by aggregate contact id; seeded from the database in initPersistedEntries and extended
     * with contacts first seen in fetchAllPhoneContacts.
     */
    private Map<Long, PhoneContactEntry> phoneContactEntryByContactIdMap = new HashMap<>();
    /**
     * Entries created or refreshed in fetchAllPhoneContacts, saved as one batch after
     * removeOutdatedContacts.
     */
    private List<PhoneContactEntry> updatedPhoneContacts = new ArrayList<>();
    /**
     * Raw contacts that are new or have a new version. They are saved only when no roster send
     * failed, so a failed run detects the same changes again next time.
     */
    private List<RawContactSyncDetails> updatedRawContactSyncDetails = new ArrayList<>();
    /**
     * Stored raw-contact records keyed by raw contact id, plus the ones first seen this run; its
     * size is stored as "syncRawContactsCount" and compared on the next run.
     */
    private Map<Long, RawContactSyncDetails> rawContactSyncDetailsMap = new HashMap<>();

    //contacts phone number sync details, grouped by contact
    private Map<Long, List<Jid2PhoneSyncDetails>> jid2PhoneSyncDetailsMapByContactId = new HashMap<>();
    //contacts phone number sync details, grouped by roster item jid
    private Map<String, List<Jid2PhoneSyncDetails>> jid2PhoneSyncDetailsMapByJid = new HashMap<>();
    /**
     * Number records created or touched in this run, saved in one batch at the end of
     * persistAllContacts.
     */
    private List<Jid2PhoneSyncDetails> updatedJid2PhoneSyncDetailsList = new ArrayList<>();
    /**
     * Number records whose phone number disappeared; they drive roster renames or removals and are
     * deleted only after the final roster IQ succeeds.
     */
    private ArrayList<Jid2PhoneSyncDetails> jidItemsToRemove = new ArrayList<>();
    /**
     * Stored raw-contact records not returned by the provider, or returned as deleted; assigned at
     * the end of initRawContacts.
     */
    private List<RawContactSyncDetails> removedRawContacts;
    /**
     * Synchronized because persistRosterIq writes it from send callbacks and a separate avatar
     * task reads it, which may run on threads other than the sync thread.
     */
    private Map<String, PersistedRosterEntry> rosterEntriesMap = Collections.synchronizedMap(new HashMap<String, PersistedRosterEntry>());

    /**
     * The batch currently being filled; created in doInBackground before persistAllContacts,
     * swapped for a fresh one by sendRosterIq, and sent one last time by removeOutdatedContacts.
     */
    private RosterIq rosterIq;
    private String currentUser;
    /**
     * Each send increments this before dispatch and decrements it once on its success or failure
     * path; persistAllContacts waits for it to reach zero.
     */
    private AtomicInteger rosterIqCounter = new AtomicInteger(0);
    /**
     * Set by any failed send or response handling; when true, raw-contact versions are not saved.
     */
    private AtomicBoolean rosterProcessingFailed = new AtomicBoolean(false);
    private String userCountry;
    /**
     * True when more than 50 contacts changed. It turns off the connection timeouts in the wait
     * loop and makes postPhoneEntries publish every contact.
     */
    private boolean processingAllPhoneNumbers = false;

    /**
     * Pending waits for authentication, kept so the 120 second timeout in persistAllContacts can
     * unsubscribe them.
     */
    private List<Subscription> subscriptions = new ArrayList<>();
    /**
     * Analytics event that records a "type" of load, full or delta and the elapsed "time".
     */
    private CustomEvent customEvent = new CustomEvent("syncContacts");
    private long startTime;

    /**
     * Derives the ContentResolver and the default SharedPreferences from context; a non-null
     * subscriber is subscribed to the subject so it receives onCompleted when the task ends.
     */
    public SyncContactsTask(final RosterRepositoryImpl rosterRepository, ConnectionFactory connectionFactory,
                            PhoneContactsRepository phoneContactsRepository,
                            ContactSyncDetailsRepository contactSyncDetailsRepository,
                            Jid2PhoneSyncDetailsRepository jid2PhoneSyncDetailsRepository,
                            RosterDBRepository rosterDBRepository,
                            ChatDBRepository chatDBRepository,
                            Context context,
                            ExceptionConsumer userUiThreadExceptionConsumer,
                            Subscriber subscriber,
                            boolean silent) {

        this.rosterRepository = rosterRepository;
        this.connectionFactory = connectionFactory;
        this.phoneContactsRepository = phoneContactsRepository;
        this.contactSyncDetailsRepository = contactSyncDetailsRepository;
        this.jid2PhoneSyncDetailsRepository = jid2PhoneSyncDetailsRepository;
        this.rosterDBRepository = rosterDBRepository;
        this.chatDBRepository = chatDBRepository;
        this.context = context;
        this.mContentResolver = context.getContentResolver();
        if (subscriber != null) {
            this.subscriber.subscribe(subscriber);
        }

        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * Runs the steps in a fixed order; any exception is logged and swallowed, so onPostExecute
     * still runs and reports the sync as finished.
     */
    @Override
    protected Void doInBackground(Void... voids) {

        try {
            startTime = System.currentTimeMillis();
            Log.d(SyncContactsTask.class.getSimpleName(), "Starting contacts sync");


            // The user's own JID; numbers that map to it are kept out of roster additions.
            currentUser = connectionFactory.getUserJid();

            // The country code derived from the user's JID is passed to jidFromPhoneNumber so
            // numbers without an international prefix map to JIDs.
            userCountry = PhoneUtils.parseCountryISOCodeFromPrefix(currentUser, context);
            // Order matters: initPersistedEntries must fill the contact map and the number-record
            // maps before initRawContacts and fetchAllPhoneContacts compare against them.
            initPersistedEntries();
            Log.d("SyncContactsTask", "Init persisted items finished");
            initRawContacts();
            Log.d("SyncContactsTask", "Initialized RawContacts. Updated contacts: " + updatedPhoneContactIds.size());
            // Exits early only when the stored count equals the current raw-contact count and no
            // contact id was flagged. A new raw contact both grows the map and flags its contact,
            // so it always forces a sync. Example: stored 312, map 312, no flagged ids gives a
            // "load" result; the -1 default can never equal a map size, so the first run always
            // syncs.
            if (sharedPreferences.getInt("syncRawContactsCount", -1) == rawContactSyncDetailsMap.entrySet().size() && updatedPhoneContactIds.size() == 0) {
                Log.d(SyncContactsTask.class.getSimpleName(), "Contacts are up to date. Aborting");
                customEvent.putCustomAttribute("type", "load");
                Log.v(SyncContactsTask.class.getSimpleName(), "SyncContacts finished in " + (System.currentTimeMillis() - startTime));
                customEvent.putCustomAttribute("time", System.currentTimeMillis() - startTime);
                Answers.getInstance().logCustom(customEvent);
                return null;
            }


            // The progress indicator is shown only once a real sync starts, not for the early
            // exit.
            rosterRepository.syncContactsProgressSubscription.onNext(SyncContactsProgress.syncProgress());
            // Type set asks the server to apply the roster items in the batch.
            rosterIq = new RosterIq();
            rosterIq.setType(IQ.Type.set);

            persistAllContacts();
            // commit() writes synchronously, which is acceptable on this background thread.
            sharedPreferences.edit().putInt("syncRawContactsCount", rawContactSyncDetailsMap.entrySet().size()).commit();
            Log.v(SyncContactsTask.class.getSimpleName(), "SyncContacts finished in " + (System.currentTimeMillis() - startTime));
            customEvent.putCustomAttribute("time", System.currentTimeMillis() - startTime);
            Answers.getInstance().logCustom(customEvent);

        } catch (Exception e) {
            Log.w("SyncContactsTask", e.getMessage(), e);
        }

        return null;
    }


    /**
     * Delta path for one contact: queries its numbers, maps each to a JID, matches them against
     * stored records by JID and data row id, queues roster additions or renames, and queues
     * records of numbers that vanished for removal.
     */
    private void processPhoneContactNumbers(Long contactId, RosterIq rosterIq) {
        Log.d("SyncContactsTask", "processPhoneContactNumbers " + contactId);

        // A null entry means the id was flagged but the contact is not known, so it goes to the
        // removal list in the else branch.
        PhoneContactEntry phoneContactEntry = phoneContactEntryByContactIdMap.get(contactId);
        if (phoneContactEntry != null) {
            List<Jid2PhoneSyncDetails> processedJids = new ArrayList<>();
            phoneContactEntry.resetPhonesIfNeeded();

            // Records stored for this contact. When the contact has none, a local list is used
            // that is not put into jid2PhoneSyncDetailsMapByContactId.
            List<Jid2PhoneSyncDetails> processes = jid2PhoneSyncDetailsMapByContactId.get(contactId);
            if (processes == null) {
                processes = new ArrayList<>();
            }
            // Selects only the phone rows of this contact, with the id passed as a bound argument.
            final Cursor phones = mContentResolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                    phonesProjection,
                    ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?", new String[]{String.valueOf(contactId)}, null);
            try {
                while (phones.moveToNext()) {
                    Long dataId = phones.getLong(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone._ID));
                    Long contactIdPhone = phones.getLong(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.CONTACT_ID));
                    Long rawContactId = phones.getLong(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID));
                    String number = phones.getString(phones
                            .getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                    String jid = PhoneUtils.jidFromPhoneNumber(number, userCountry);
                    if (number == null) {
                        continue;
                    }

                    // Every number row reaching this point is added to the entry, including the
                    // user's own number, before the own-number check below.
                    phoneContactEntry.addPhone(number, PhoneUtils.jidFromPhoneNumber(number, userCountry));

                    // The user's own number gets no record and no roster item.
                    if (jid.equals(currentUser)) {
                        continue;
                    }

                    //check in process changes
                    Jid2PhoneSyncDetails jidChanges = null;
                    // A record matches only when both JID and data row id match, and the last
                    // match wins. Example: the same number stored under data ids 7 and 9; the row
                    // with id 9 matches only that record.
                    for (Jid2PhoneSyncDetails change : processes) {
                        if (change.getJid().equals(jid) && dataId.equals(change.getDataId())) {
                            jidChanges = change;
                        }
                    }

                    // A new record is saved at once and indexed by JID, so removeOutdatedContacts
                    // sees that JID as still referenced.
                    if (jidChanges == null) {
                        jidChanges = new Jid2PhoneSyncDetails();
                        jidChanges.setJid(jid);
                        jidChanges.setDataId(dataId);
                        jidChanges.setRawContactId(rawContactId);
                        jidChanges.setContactId(contactIdPhone);
                        jid2PhoneSyncDetailsRepository.saveOrUpdate(jidChanges);
                        processes.add(jidChanges);
                        addJid2PhoneSyncDetailsByJid(jidChanges);
                    }
                    // Both new and matched records are queued for the batch save and marked as
                    // seen for the removal delta below.
                    updatedJid2PhoneSyncDetailsList.add(jidChanges);
                    processedJids.add(jidChanges);
                    // For a JID already in the roster, a differing or missing name triggers a
                    // rename: name cache, roster row, chat entry, a roster update item carrying
                    // the avatar URL and subscription type both, and an update event.
                    PersistedRosterEntry persisted = rosterEntriesMap.get(jid);
                    if (persisted != null) {
                        if (persisted.getName() == null || !persisted.getName().equals(phoneContactEntry.getName())) {
                            persisted.setName(phoneContactEntry.getName());
                            RosterRepositoryImpl.feedName(jid, persisted.getName());
                            rosterDBRepository.saveOrUpdate(persisted);

                            ChatEntry entry = chatDBRepository.getForUser(jid);
                            // The chat entry is saved and published only when its name actually
                            // differs.
                            if(entry != null && !phoneContactEntry.getName().equals(entry.getName())){
                                entry.setName(phoneContactEntry.getName());
                                chatDBRepository.saveOrUpdate(entry);
                                rosterRepository.chatChangesSubscription.onNext(entry);
                            }

                            rosterIq.addContactToUpdate(phoneContactEntry.getName(), jid,
                                    persisted.getAvatar()!=null?
                                            persisted.getAvatar().getUrl():null,
                                    RosterPacket.ItemType.both);
                            rosterRepository.entriesUpdatedSubscription.onNext(persisted);
                        }
                    } else if (!jid.equals(currentUser)) {
                        rosterIq.addContactToAdd(phoneContactEntry.getName(), jid);
                    }
                }

                // Only contacts already stored can have stale records: whatever was stored but not
                // seen in this query is a number that disappeared. Example: stored {A, B}, query
                // returns only A, so B is queued for removal.
                if (!DBHelper.isNew(phoneContactEntry.getId())) {
                    List<Jid2PhoneSyncDetails> deltaRemove = new ArrayList<>();
                    deltaRemove.addAll(processes);
                    deltaRemove.removeAll(processedJids);
                    jidItemsToRemove.addAll(deltaRemove);
                }

                // Saves the entry with the numbers rebuilt from this query.
                phoneContactsRepository.saveOrUpdate(phoneContactEntry);
            } finally {
                Log.d("SyncContactsTask", "processPhoneContactNumbers.finished " + contactId);
                // Closing in finally releases the cursor even when processing throws.
                phones.close();
            }
        } else {
            Log.w("SyncContactsTask", "Attempt to process Phone Contact that is not existing. Removing it: " + contactId);
            removedContactIds.add(contactId);
        }
    }

    /**
     * Gathers the records to drop, decides for each JID whether any contact still refers to it,
     * queues roster renames or removals, then sends the last batch and deletes local data only
     * after that send succeeds.
     */
    private void removeOutdatedContacts() {
        // Every record of a contact that disappeared is dropped.
        for (Long contactId : removedContactIds) {
            List<Jid2PhoneSyncDetails> list = jid2PhoneSyncDetailsMapByContactId.get(contactId);
            if (list != null) {
                jidItemsToRemove.addAll(list);
            }
        }


        // Records of removed raw contacts are looked up in the repository by raw contact id.
        for (RawContactSyncDetails rawContact : removedRawContacts) {
            jidItemsToRemove.addAll(jid2PhoneSyncDetailsRepository.getByRawContactId(rawContact.getRawContactId()));
        }

        // For each dropped record the JID's list in the map is stripped of all dropped records,
        // changing the map's list itself. Example: JID X has records from contacts 5 and 8;
        // deleting contact 5 leaves one record, so X is untouched; deleting both empties the list.
        for (Jid2PhoneSyncDetails jid2PhoneSyncDetails : jidItemsToRemove) {
            List<Jid2PhoneSyncDetails> jid2PhoneSyncDetailsList = jid2PhoneSyncDetailsMapByJid.get(jid2PhoneSyncDetails.getJid());
            if (jid2PhoneSyncDetailsList == null) {
                jid2PhoneSyncDetailsList = new ArrayList<>();
            }
            jid2PhoneSyncDetailsList.removeAll(jidItemsToRemove);
            if (jid2PhoneSyncDetailsList.isEmpty()) {
                // An unreferenced JID that still has a chat keeps its roster entry but is renamed
                // to its formatted number; one without a chat is removed from the server roster.
                ChatEntry entry = chatDBRepository.getForUser(jid2PhoneSyncDetails.getJid());
                if(entry!=null && !entry.isEmpty()){
                    // The fallback name is the formatted local part of the chat's bare JID.
                    String name = PhoneUtils.formatPhone(entry.getBareJid().getLocalpart().toString(), context);
                    PersistedRosterEntry persisted = rosterEntriesMap.get(entry.getJid());
                    if(persisted!=null) {
                        persisted.setName(name);
                        rosterIq.addContactToUpdate(name, jid2PhoneSyncDetails.getJid(),
                                persisted.getAvatar()!=null?
                                        persisted.getAvatar().getUrl():null,
                                RosterPacket.ItemType.both);
                    }
                    entry.setName(name);
                    chatDBRepository.saveOrUpdate(entry);
                    rosterRepository.chatChangesSubscription.onNext(entry);
                }else {
                    //contact is old, not existing in local chats. Remove it from server roster.
                    rosterIq.addContactToRemove(jid2PhoneSyncDetails.getJid());
                }
            }
        }

        // Incremented before the action is run or deferred, so the wait loop sees pending work
        // even while authentication is awaited.
        rosterIqCounter.addAndGet(1);

        // Sends the batch and waits for the reply with nextResultOrThrow, persists the reply, then
        // deletes number records, raw-contact records and contact entries. An exception stops the
        // remaining steps, so later deletions are skipped and the failure flag is set.
        final Action1<Object> action1 = new Action1<Object>() {
            @Override
            public void call(Object v) {
                try {
                    // An empty batch skips the network round trip, but the local deletions below
                    // still run.
                    if (!rosterIq.getRosterItems().isEmpty()) {
                        RosterIq result = (RosterIq) connectionFactory.getOrOpenAuthenticatedConnection()
                                .createStanzaCollectorAndSend(rosterIq).nextResultOrThrow();
                        persistRosterIq(result);
                    }
                    for (Jid2PhoneSyncDetails details : jidItemsToRemove) {
                        jid2PhoneSyncDetailsRepository.delete(details);
                    }

                    // Number records are queried again per removed raw contact, so any left after
                    // the loop above are also deleted before the raw-contact record itself.
                    for (RawContactSyncDetails details : removedRawContacts) {
                        for (Jid2PhoneSyncDetails jid2PhoneSyncDetails : jid2PhoneSyncDetailsRepository.getByRawContactId(details.getRawContactId())) {
                            jid2PhoneSyncDetailsRepository.delete(jid2PhoneSyncDetails);
                        }
                        contactSyncDetailsRepository.delete(details);
                    }

                    // Removing the entry from the map keeps postPhoneEntries from publishing it;
                    // when this runs before the batch save in persistAllContacts, removing it from
                    // updatedPhoneContacts keeps it from being saved again.
                    for (Long contactId : removedContactIds) {
                        PhoneContactEntry entry = phoneContactEntryByContactIdMap.get(contactId);
                        if (entry != null) {
                            phoneContactsRepository.delete(entry);
                            phoneContactEntryByContactIdMap.remove(entry.getContactId());
                            updatedPhoneContacts.remove(entry);
                            rosterRepository.phoneContactRemovedSubscription.onNext(
                                    rosterRepository.mapPhoneContactChattable(entry));
                        } else {
                            // Reached for ids flagged by processPhoneContactNumbers that never had
                            // an entry.
                            Log.e("SyncContactsTask", "Attempt to remove not existing contact");
                        }
                    }

                    // Success and failure paths each decrement once, balancing the increment
                    // above.
                    rosterIqCounter.addAndGet(-1);
                } catch (Exception e) {
                    Log.e("SyncContactsTask", e.getMessage(), e);
                    rosterIqCounter.addAndGet(-1);
                    rosterProcessingFailed.set(true);
                }
            }
        };
        // With an open connection the action runs synchronously on the sync thread; otherwise it
        // runs on the first authentication event, on whatever thread emits it.
        if (connectionFactory.isAuthenticatedConnectionOpen()) {
            action1.call(null);
        } else {
            Subscription subscription = connectionFactory.authenticationSubscription().subscribe(new Subscriber() {
                @Override
                public void onCompleted() {
                    unsubscribe();
                }

                @Override
                public void onError(Throwable e) {
                    Log.e("SyncContactsTask",e.getMessage(),e);
                    unsubscribe();
                    rosterIqCounter.addAndGet(-1);
                    rosterProcessingFailed.set(true);
                }

                @Override
                public void onNext(Object o) {
                    action1.call(null);
                    unsubscribe();
                }
            });
            // Kept so the timeout in persistAllContacts can cancel this wait.
            subscriptions.add(subscription);
        }
    }

    /**
     * Processes numbers, removals and the final send, then waits for all sends before publishing
     * contacts and saving records.
     */
    private void persistAllContacts() {


        fetchAllPhoneContacts();

        // More than 50 changed contacts means one query over all phone rows is used instead of one
        // query per contact. Example: 51 ids gives the full pass, 50 gives 50 per-contact queries.
        if (updatedPhoneContactIds.size() > 50) {
            processingAllPhoneNumbers = true;
            customEvent.putCustomAttribute("type", "full");
            fetchAllPhoneNumbers();
        } else {
            processingAllPhoneNumbers = false;
            customEvent.putCustomAttribute("type", "delta");
            Log.d("SyncContactsTask", "Fetching only changed contact numbers");
            for (Long contactId : updatedPhoneContactIds) {
                processPhoneContactNumbers(contactId, rosterIq);
            }
        }

        // Runs after number processing because it relies on jid2PhoneSyncDetailsMapByJid including
        // records created during that processing.
        removeOutdatedContacts();


        Log.d("SyncContactsTask", "Saving phoneContacts");
        // Batch-saves new and refreshed contact entries.
        phoneContactsRepository.saveOrUpdate(updatedPhoneContacts);

        try {
            Log.d("SyncContactsTask", "Waiting for sync Stanzas response");
            final long now = System.currentTimeMillis();
            // Polls every 200 ms. The timeouts apply only in delta mode while no authenticated
            // connection is open: after 30 s progress is hidden, after 120 s pending waits are
            // cancelled and the method returns. In full mode the loop ends only when the counter
            // reaches zero.
            while (rosterIqCounter.get() > 0) {
                Thread.sleep(200);
                if (!processingAllPhoneNumbers && System.currentTimeMillis() - now > 1000 * 30 && !connectionFactory.isAuthenticatedConnectionOpen()) {
                    rosterRepository.syncContactsProgressSubscription.onNext(SyncContactsProgress.hide());
                }
                if (!processingAllPhoneNumbers && System.currentTimeMillis() - now > 1000 * 120 && !connectionFactory.isAuthenticatedConnectionOpen()) {
                    Log.e("SyncContactsTask", "Timeout processing contacts. Aborting all.");
                    for (Subscription subscription : subscriptions) {
                        if (!subscription.isUnsubscribed()) {
                            subscription.unsubscribe();
                        }
                    }
                    // Returning here skips publishing and saving, so raw-contact versions stay old
                    // and the same changes are found next run.
                    return;
                }
            }

            // Publishes contacts only after all sends, so UI elements carry the roster entries
            // created from the replies.
            postPhoneEntries();

            // Raw-contact versions are withheld after any failure, while number records are saved
            // either way.
            if (rosterProcessingFailed.get()) {
                Log.w("SyncContactsTask", "There was an error while processing Roster IQ. Not saving Raw Contact versions in order to update them next time.");
            } else {
                Log.d("SyncContactsTask", "Saving rawContacts");
                contactSyncDetailsRepository.saveOrUpdate(updatedRawContactSyncDetails);
            }
            Log.d("SyncContactsTask", "Saving phone numbers");
            jid2PhoneSyncDetailsRepository.saveOrUpdate(updatedJid2PhoneSyncDetailsList);
            Log.d("SyncContactsTask", "Reloading roster");
            // Asks the repository to reload contacts from the data just saved.
            rosterRepository.reloadContacts();

        } catch (Exception e) {
            Log.e("SyncContactsTask", e.getMessage(), e);
        }
    }

    /**
     * Full path: one query over every phone row, matched per contact by JID only; records whose
     * data or raw contact id moved are updated, and the batch is flushed whenever it grows past
     * ROSTER_IQ_ITEMS_SIZE.
     */
    private void fetchAllPhoneNumbers() {
        Log.d("SyncContactsTask", "fetchAllPhoneNumbers");
        final String[] projection = new String[]{
                ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
                ContactsContract.CommonDataKinds.Phone.NUMBER,
                ContactsContract.CommonDataKinds.Phone._ID,
                ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID
        };

        final Cursor phones = mContentResolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                projection,
                null, null, null);
        try {
            while (phones.moveToNext()) {
                long contactId = phones.getLong(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.CONTACT_ID));
                String number = phones.getString(phones
                        .getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                long dataId = phones.getLong(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone._ID));
                long rawContactId = phones.getLong(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID));
                // A row whose contact is not in the map is skipped; the new Exception only
                // supplies a stack trace for the log.
                PhoneContactEntry phoneContactEntry = phoneContactEntryByContactIdMap.get(contactId);
                if (phoneContactEntry == null) {
                    Log.e("SyncContactsTask", "Phone number without a contact detected", new Exception());
                    continue;
                }
                phoneContactEntry.resetPhonesIfNeeded();
                // Unlike the delta path, the user's own number also gets a record here; it is only
                // kept out of roster additions.
                String jid = PhoneUtils.jidFromPhoneNumber(number, userCountry);

                phoneContactEntry.addPhone(number, jid);
                // A contact without records gets a new list registered in the map, so later rows
                // of the same contact find records created earlier in this pass. Example: two rows
                // of contact 4 with the same number; the second matches the first record, and no
                // second addition is queued.
                List<Jid2PhoneSyncDetails> changesList = jid2PhoneSyncDetailsMapByContactId.get(contactId);
                Jid2PhoneSyncDetails jidChanges = null;
                if (changesList != null) {
                    // Matching is by JID alone and the last match wins.
                    for (Jid2PhoneSyncDetails change : changesList) {
                        if (change.getJid().equals(jid)) {
                            jidChanges = change;
                        }
                    }
                } else {
                    changesList = new ArrayList<>();
                    jid2PhoneSyncDetailsMapByContactId.put(contactId, changesList);
                }
                if (jidChanges == null) {
                    jidChanges = new Jid2PhoneSyncDetails();
                    jidChanges.setJid(jid);
                    jidChanges.setContactId(contactId);
                    jidChanges.setDataId(dataId);
                    jidChanges.setRawContactId(rawContactId);
                    changesList.add(jidChanges);
                    addJid2PhoneSyncDetailsByJid(jidChanges);
                    // New record: a JID not in the roster is queued as an addition, and one whose
                    // roster name differs is renamed locally, in its chat and on the server.
                    PersistedRosterEntry persisted = rosterEntriesMap.get(jid);
                    if (persisted == null) {
                        if (!jid.equals(currentUser))
                            rosterIq.addContactToAdd(phoneContactEntry.getName(), jid);
                    } else if (persisted.getName() == null || !persisted.getName().equals(phoneContactEntry.getName())) { //If was changed locally
                        persisted.setName(phoneContactEntry.getName());

                        ChatEntry entry = chatDBRepository.getForUser(jid);
                        if(entry!=null){
                            entry.setName(persisted.getName());
                            chatDBRepository.saveOrUpdate(entry);
                            rosterRepository.chatChangesSubscription.onNext(entry);
                        }
                        rosterIq.addContactToUpdate(phoneContactEntry.getName(), jid,
                                persisted.getAvatar()!=null?
                                        persisted.getAvatar().getUrl():null,
                                RosterPacket.ItemType.both);
                    }

                    updatedJid2PhoneSyncDetailsList.add(jidChanges);
                } else {
                    // Existing record: when the number now lives in a different data row or raw
                    // contact, its ids are updated and it is queued for saving; unchanged records
                    // are not saved again.
                    if (jidChanges.getDataId() != dataId || jidChanges.getRawContactId() != rawContactId) {
                        jidChanges.setDataId(dataId);
                        jidChanges.setRawContactId(rawContactId);
                        updatedJid2PhoneSyncDetailsList.add(jidChanges);
                    }

                    // A roster name that differs from the contact name is overwritten, as in the
                    // new-record branch.
                    PersistedRosterEntry persisted = rosterEntriesMap.get(jid);
                    if (persisted != null && (persisted.getName() == null || !persisted.getName().equals(phoneContactEntry.getName()))) { //If was changed locally
                        persisted.setName(phoneContactEntry.getName());

                        ChatEntry entry = chatDBRepository.getForUser(jid);
                        if(entry!=null){
                            entry.setName(persisted.getName());
                            chatDBRepository.saveOrUpdate(entry);
                            rosterRepository.chatChangesSubscription.onNext(entry);
                        }
                        rosterIq.addContactToUpdate(phoneContactEntry.getName(), jid,
                                persisted.getAvatar()!=null?
                                        persisted.getAvatar().getUrl():null,
                                RosterPacket.ItemType.both);
                    }
                }

                // Flushing keeps each stanza bounded; the send continues asynchronously while the
                // cursor loop goes on.
                if (rosterIq.getRosterItems().size() > ROSTER_IQ_ITEMS_SIZE) {
                    sendRosterIq();
                }
            }
        } finally {
            phones.close();
            Log.d("SyncContactsTask", "fetchAllPhoneNumbers.Finished");

        }
    }

    /**
     * Appends a record to its JID's list, creating the list on first use; duplicates are not
     * checked.
     */
    private void addJid2PhoneSyncDetailsByJid(Jid2PhoneSyncDetails jidChanges) {
        List<Jid2PhoneSyncDetails> jid2PhoneSyncDetailsList = jid2PhoneSyncDetailsMapByJid.get(jidChanges.getJid());
        if (jid2PhoneSyncDetailsList == null) {
            jid2PhoneSyncDetailsList = new ArrayList<>();
            jid2PhoneSyncDetailsMapByJid.put(jidChanges.getJid(), jid2PhoneSyncDetailsList);
        }
        jid2PhoneSyncDetailsList.add(jidChanges);
    }

    /**
     * Detaches the filled batch, so items added afterwards go to a new IQ, and sends it
     * asynchronously; the reply is handled in a callback that persists it and decrements the
     * counter.
     */
    private void sendRosterIq() {
        // Captured in a final local because the field is replaced before the send happens.
        final RosterIq currentRoster = rosterIq;
        rosterIq = new RosterIq();
        rosterIq.setType(IQ.Type.set);

        rosterIqCounter.addAndGet(1);

        final Action1<Object> action = new Action1<Object>() {
            @Override
            public void call(Object v) {
                try {
                    // StanzaIdFilter matches the reply by the request's stanza id; the finally
                    // block decrements the counter whether persisting succeeds or not.
                    connectionFactory.getOrOpenAuthenticatedConnection().sendStanzaWithResponseCallback(currentRoster, new StanzaIdFilter(currentRoster), new StanzaListener() {
                        @Override
                        public void processStanza(Stanza packet) throws SmackException.NotConnectedException, InterruptedException {
                            try {
                                RosterIq iq = (RosterIq) packet;

                                persistRosterIq(iq);
                            } catch (Exception e) {
                                Log.e("SyncContactsTask", e.getMessage(), e);
                                rosterProcessingFailed.set(true);
                            } finally {
                                rosterIqCounter.addAndGet(-1);
                            }
                        }
                    }, new ExceptionCallback() {
                        // Error replies or a missing reply arrive here and count as a failed send.
                        @Override
                        public void processException(Exception exception) {
                            Log.e("SyncContactsTask", exception.getMessage(), exception);
                            rosterIqCounter.addAndGet(-1);
                            rosterProcessingFailed.set(true);
                        }
                    });
                } catch (Exception e) {
                    // Covers failures to open the connection or hand the stanza over for sending.
                    Log.e("SyncContactsTask", e.getMessage(), e);
                    rosterIqCounter.addAndGet(-1);
                    rosterProcessingFailed.set(true);
                }
            }
        };

        // Same deferral as in removeOutdatedContacts, except the subscriber unsubscribes before
        // running the action.
        if (connectionFactory.isAuthenticatedConnectionOpen()) {
            action.call(null);
        } else {
            Subscription subscription = connectionFactory.authenticationSubscription().subscribe(new Subscriber() {
                @Override
                public void onCompleted() {
                    unsubscribe();
                }

                @Override
                public void onError(Throwable e) {
                    unsubscribe();
                    Log.e("SyncContactsTask", e.getMessage(), e);
                    rosterIqCounter.addAndGet(-1);
                    rosterProcessingFailed.set(true);
                }

                @Override
                public void onNext(Object o) {
                    unsubscribe();
                    action.call(null);
                }
            });
            subscriptions.add(subscription);
        }
    }

    /**
     * Applies a roster reply locally: items of type none or remove delete the local entry, all
     * others create or update it. New entries get their avatars fetched on a separate task.
     */
    private void persistRosterIq(RosterIq result) throws XmppStringprepException {
        Log.d("SyncContactsTask", "persistRosterIq");
        PersistedRosterEntry persisted;

        List<RosterIq.Item> newItems = new ArrayList<>();
        for (RosterIq.Item item : result.getRosterItems()) {
            if (item.getItemType() != RosterPacket.ItemType.none
                    && item.getItemType() != RosterPacket.ItemType.remove) {

                // The map is keyed by JID string, the same key used when the entries were loaded.
                persisted = rosterEntriesMap.get(item.getJid());
                // A new entry is saved, cached, announced as added and tracked for the avatar
                // fetch.
                if (persisted == null) {
                    persisted = new PersistedRosterEntry();
                    persisted.setJid(item.getJid());
                    persisted.setName(item.getName());
                    persisted.setType(item.getItemType().toString());
                    persisted = rosterDBRepository.saveOrUpdate(persisted);
                    rosterEntriesMap.put(persisted.getJid(), persisted);
                    newItems.add(item);
                    rosterRepository.entriesAddedSubscription.onNext(persisted);
                    RosterRepositoryImpl.feedName(item.getJid(), item.getName());
                } else {
                    // An existing entry takes name and type from the server reply.
                    persisted.setName(item.getName());
                    persisted.setType(item.getItemType().toString());
                    rosterDBRepository.saveOrUpdate(persisted);
                }
                RosterRepositoryImpl.feedName(item.getJid(), item.getName());
            } else {
                // The entry is deleted through the repository and dropped from the cache.
                PersistedRosterEntry entry = rosterEntriesMap.get(item.getJid());
                rosterRepository.deleteItem(entry);
                rosterEntriesMap.remove(item.getJid());
            }


        }

        // Avatar lookups run on the shared thread pool so this method returns without waiting on
        // the network. Each item prefers the URL from avatar metadata, falling back to the avatar
        // in the roster item, then stores it on the cached entry and starts key negotiation; a
        // failure for one item is logged and the loop continues.
        if (newItems.size() > 0) {
            new AsyncTask<RosterIq.Item, Void, Void>() {
                @Override
                protected Void doInBackground(RosterIq.Item... items) {
                    for (final RosterIq.Item item : items) {
                        try {
                            final MetadataInfo metadataInfo = UserAvatarManager.fetchMetadataInfo(
                                    connectionFactory.getOrOpenAuthenticatedConnection(), JidCreate.bareFrom(item.getJid()));
                            RosterAvatarEntry avatar;
                            if (metadataInfo != null) {
                                avatar = rosterRepository.updateContactAvatar(item.getJid(), metadataInfo.getUrl(), true);
                            } else {
                                avatar = rosterRepository.updateContactAvatar(item.getJid(), item.getAvatar(), true);
                            }
                            rosterEntriesMap.get(item.getJid()).setAvatar(avatar);
                            rosterRepository.negotiateSharedKey(item.getJid());
                        } catch (Exception e) {
                            Log.e("SyncContactsTask", e.getMessage(), e);
                        }
                    }
                    return null;
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, newItems.toArray(new RosterIq.Item[newItems.size()]));
        }
        Log.d("SyncContactsTask", "persistRosterIq.finished");

    }

    /**
     * Reads every aggregate contact. Unknown ids get new entries and are flagged as updated; known
     * ones are refreshed only when already flagged; stored ids no longer returned are queued for
     * removal.
     */
    private void fetchAllPhoneContacts() {
        Log.d("SyncContactsTask", "fetchAllPhoneContacts");
        final Cursor phones = mContentResolver.query(ContactsContract.Contacts.CONTENT_URI, contactsProjection, null, null,
                null);
        List<PhoneContactEntry> batchContacts = new ArrayList<>();
        List<Long> oldContacts = new ArrayList<>();
        // Starts as every known contact id; each id returned by the query is struck off, and
        // whatever remains has disappeared from the device.
        oldContacts.addAll(phoneContactEntryByContactIdMap.keySet());
        try {
            while (phones.moveToNext()) {
                long id = phones.getLong(phones.getColumnIndex(ContactsContract.Contacts._ID));
                String name = phones.getString(phones.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
                String photo = phones.getString(phones.getColumnIndex(ContactsContract.Contacts.PHOTO_THUMBNAIL_URI));
                // id is a primitive long, which cannot widen to int, so this boxes it and calls
                // remove(Object) rather than remove by index.
                oldContacts.remove(id);

                PhoneContactEntry entry = phoneContactEntryByContactIdMap.get(id);
                // A contact first seen now gets an entry and is flagged so its numbers are
                // processed.
                if (entry == null) {
                    entry = new PhoneContactEntry();


                    entry.setContactId(id);
                    phoneContactEntryByContactIdMap.put(id, entry);
                    entry.setName(name);
                    entry.setPhotoUrl(photo);
                    batchContacts.add(entry);

                    updatedPhoneContacts.add(entry);
                    if (!updatedPhoneContactIds.contains(id)) updatedPhoneContactIds.add(id);
                } else if (updatedPhoneContactIds.contains(entry.getContactId())) {
                    entry.setName(name);
                    entry.setPhotoUrl(photo);
                    batchContacts.add(entry);

                    updatedPhoneContacts.add(entry);
                    if (!updatedPhoneContactIds.contains(id)) updatedPhoneContactIds.add(id);
                }
            }

            if (oldContacts.size() > 0) {
                Log.d("SyncContactsTask", "Contact entries were outdated and need to be removed: " + oldContacts.size());
                removedContactIds.addAll(oldContacts);
            }
        } finally {
            phones.close();
            Log.d("SyncContactsTask", "fetchAllPhoneContacts.Finished");
        }
    }

    /**
     * Compares raw contacts from the provider with stored versions. Example: stored raw 10 at
     * version 3 now at 4 is updated and its contact flagged; an unseen raw 11 gets a new record;
     * stored raw 12 not returned ends in removedRawContacts and its contact is flagged.
     */
    private void initRawContacts() {
        Log.d("SyncContactsTask", "Checking changes");
        String[] projection = new String[]{
                ContactsContract.RawContacts._ID,
                ContactsContract.RawContacts.CONTACT_ID,
                ContactsContract.RawContacts.VERSION,
                ContactsContract.RawContacts.DELETED
        };
        final Cursor cursor = mContentResolver.query(ContactsContract.RawContacts.CONTENT_URI,
                projection, null, null, null);

        // This list is whittled down in the loop; what is left are stored raw contacts the
        // provider no longer returns.
        List<RawContactSyncDetails> existingRawContactSyncDetails = contactSyncDetailsRepository.getAll();


        for (RawContactSyncDetails rawContactSyncDetails : existingRawContactSyncDetails) {
            rawContactSyncDetailsMap.put(rawContactSyncDetails.getRawContactId(), rawContactSyncDetails);
        }
        try {
            while (cursor.moveToNext()) {
                // contactId holds the raw contact id; contactIdReal below holds the aggregate
                // contact id.
                long contactId = cursor.getLong(cursor.getColumnIndex(ContactsContract.RawContacts._ID));
                int deleted = cursor.getInt(cursor.getColumnIndex(ContactsContract.RawContacts.DELETED));
                // Deleted raw contacts are skipped, so their stored records stay in the list and
                // are treated as removed.
                if (deleted == 1) {
                    continue;
                }
                long contactIdReal = cursor.getLong(cursor.getColumnIndex(ContactsContract.RawContacts.CONTACT_ID));
                int version = cursor.getInt(cursor.getColumnIndex(ContactsContract.RawContacts.VERSION));
                RawContactSyncDetails rawContactSyncDetails = rawContactSyncDetailsMap.get(contactId);
                // A new raw contact enters the map, which changes the count compared for the early
                // exit.
                if (rawContactSyncDetails == null) {
                    rawContactSyncDetails = new RawContactSyncDetails();
                    rawContactSyncDetails.setContactId(contactIdReal);
                    rawContactSyncDetails.setRawContactId(contactId);
                    rawContactSyncDetails.setVersion(version);
                    updatedRawContactSyncDetails.add(rawContactSyncDetails);

                    rawContactSyncDetailsMap.put(contactId, rawContactSyncDetails);
                    if(!updatedPhoneContactIds.contains(contactIdReal)){
                        updatedPhoneContactIds.add(contactIdReal);
                    }
                } else if (rawContactSyncDetails.getVersion() == null || version != rawContactSyncDetails.getVersion()) {
                    rawContactSyncDetails.setVersion(version);
                    updatedRawContactSyncDetails.add(rawContactSyncDetails);
                    updatedPhoneContactIds.add(contactIdReal);
                    existingRawContactSyncDetails.remove(rawContactSyncDetails);
                } else {
                    existingRawContactSyncDetails.remove(rawContactSyncDetails);
                }
            }
            // Leftovers become removals and are dropped from the save list, so their records are
            // not saved again.
            removedRawContacts = existingRawContactSyncDetails;
            updatedRawContactSyncDetails.removeAll(removedRawContacts);
            // Flags the contacts of removed raw contacts, so a contact merged from several raw
            // contacts has its remaining numbers processed again.
            for (RawContactSyncDetails details : existingRawContactSyncDetails) {
                updatedPhoneContactIds.add(details.getContactId());
            }
        } finally {
            cursor.close();
        }
    }

    /**
     * Publishes UI elements for flagged contacts, or every contact in full mode; when several JIDs
     * of one contact are in the roster, the last one found is attached.
     */
    private void postPhoneEntries() {
        List<PhoneContactChattable> phoneEntryUiElements = new ArrayList<>();
        for (PhoneContactEntry item : phoneContactEntryByContactIdMap.values()) {

            if (processingAllPhoneNumbers ||  updatedPhoneContactIds.contains(item.getContactId())) {
                PhoneContactChattable element = rosterRepository.mapPhoneContactChattable(item);
                phoneEntryUiElements.add(element);
                for (String jid : element.getJids()) {
                    PersistedRosterEntry persistedRosterEntry = rosterEntriesMap.get(jid);
                    if (persistedRosterEntry != null) {
                        element.setPersistedRosterEntry(persistedRosterEntry);
                    }
                }
            }

        }
        // Published even when the list is empty.
        rosterRepository.syncContactDataSubscription.onNext(phoneEntryUiElements);
    }

    /**
     * Loads the roster and phone contacts into the maps, publishes the stored contacts at once so
     * the UI shows cached data during the sync, and indexes number records by contact id and by
     * JID.
     */
    private void initPersistedEntries() {
        List<PersistedRosterEntry> entries = rosterDBRepository.getAll();
        for (PersistedRosterEntry entry : entries) {
            rosterEntriesMap.put(entry.getJid(), entry);
        }

        List<PhoneContactEntry> phoneEntries = phoneContactsRepository.getAll();
        List<PhoneContactChattable> phoneEntryUiElements = new ArrayList<>();
        for (PhoneContactEntry item : phoneEntries) {
            phoneContactEntryByContactIdMap.put(item.getContactId(), item);
            PhoneContactChattable element = rosterRepository.mapPhoneContactChattable(item);
            phoneEntryUiElements.add(element);

            for (String jid : element.getJids()) {
                PersistedRosterEntry persistedRosterEntry = rosterEntriesMap.get(jid);
                if (persistedRosterEntry != null) {
                    element.setPersistedRosterEntry(persistedRosterEntry);
                }
            }
        }

        // Cached contacts are published only when some exist.
        if (phoneEntryUiElements.size() > 0) {
            rosterRepository.syncContactDataSubscription.onNext(phoneEntryUiElements);
        }

        // Each record goes into both indexes; the contact index drives matching, the JID index
        // drives removal decisions.
        List<Jid2PhoneSyncDetails> allJid2PhoneSyncDetails = jid2PhoneSyncDetailsRepository.getAll();
        for (Jid2PhoneSyncDetails details : allJid2PhoneSyncDetails) {
            List<Jid2PhoneSyncDetails> jid2PhoneSyncDetailsList = jid2PhoneSyncDetailsMapByContactId.get(details.getContactId());
            if (jid2PhoneSyncDetailsList == null) {
                jid2PhoneSyncDetailsList = new ArrayList<>();
                jid2PhoneSyncDetailsMapByContactId.put(details.getContactId(), jid2PhoneSyncDetailsList);
            }
            jid2PhoneSyncDetailsList.add(details);

            jid2PhoneSyncDetailsList = jid2PhoneSyncDetailsMapByJid.get(details.getJid());
            if (jid2PhoneSyncDetailsList == null) {
                jid2PhoneSyncDetailsList = new ArrayList<>();
                jid2PhoneSyncDetailsMapByJid.put(details.getJid(), jid2PhoneSyncDetailsList);
            }
            jid2PhoneSyncDetailsList.add(details);
        }

    }

    /**
     * Runs on the main thread. Clearing the repository's reference lets a new sync start, then
     * progress is reported finished and the subject completes.
     */
    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
        rosterRepository.syncContactsTask = null;
        rosterRepository.syncContactsProgressSubscription.onNext(SyncContactsProgress.finished());
        if (subscriber != null) {
            subscriber.onCompleted();
        }
    }


    /**
     * AsyncTask calls this after cancel() once doInBackground returns; it does not call super,
     * whose default would call onCancelled(), so the cleanup runs once.
     */
    @Override
    protected void onCancelled(Void aVoid) {
        rosterRepository.syncContactsTask = null;
        rosterRepository.syncContactsProgressSubscription.onNext(SyncContactsProgress.finished());
        if (subscriber != null) {
            subscriber.onCompleted();
        }
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        rosterRepository.syncContactsTask = null;
        rosterRepository.syncContactsProgressSubscription.onNext(SyncContactsProgress.finished());
        if (subscriber != null) {
            subscriber.onCompleted();
        }
    }


}
