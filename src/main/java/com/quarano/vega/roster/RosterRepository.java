/*
 * Declares the contact service that screens and XMPP listeners share. It covers roster loading and
 * presence streams, phone-contact sync with progress events, persisted roster entries, avatars,
 * profile updates and blocking of contacts and group chats. Change notifications are exposed as Rx
 * subjects and observables, so each subscriber must unsubscribe itself, as
 * ContactsSelectionActivity does in onStop. Methods that reach the server declare Smack, IO and
 * interruption exceptions, which callers must handle.
 */
package com.quarano.vega.roster;

import android.arch.lifecycle.LiveData;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import com.quarano.vega.db.model.BlockedEntry;
import com.quarano.vega.db.model.ChatEntry;
import com.quarano.vega.db.model.Jid2PhoneSyncDetails;
import com.quarano.vega.db.model.PersistedRosterEntry;
import com.quarano.vega.db.model.RosterAvatarEntry;
import com.quarano.vega.db.model.chat.PhoneContactChattable;
import com.quarano.vega.ui.exceptions.ExceptionConsumer;

import java.io.IOException;
import java.util.List;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.roster.Roster;
import org.jxmpp.jid.EntityBareJid;

import rx.Observable;
import rx.subjects.BehaviorSubject;
import rx.subjects.PublishSubject;

public interface RosterRepository {
    Observable<Roster> rosterLoadObservable();
    void reloadContacts();
    Roster getRoster();
    /**
     * ContactsSelectionActivity subscribes on the computation scheduler, observes on the UI
     * scheduler and passes each Presence straight to its list adapter.
     */
    Observable<Presence> presenceObservable();

    Observable<PersistedRosterEntry> onContactAdded(Context context, ExceptionConsumer exceptionConsumer, Uri contactUri);

    /**
     * Emits SyncContactsProgress values built by that class's hide, finished and syncProgress
     * factories.
     */
    Observable<SyncContactsProgress> syncContactsProgressSubscription();
    Observable<PersistedRosterEntry> syncContactsObserved(Context context, ExceptionConsumer connectionErrorConsumer, boolean force);
    void syncContactsBackground(Context context, ExceptionConsumer connectionErrorConsumer, boolean forceNotification);
    boolean isSyncProgress();

    /**
     * A BehaviorSubject replays its latest list to every new subscriber, so a screen attaching
     * late still receives the current synced contacts.
     */
    BehaviorSubject<List<PhoneContactChattable>> getSyncContactDataSubscription();

    PublishSubject<PhoneContactChattable> phoneContactRemovedSubscription();

    /**
     * PublishSubjects deliver only events emitted after subscribing, so a screen must load the
     * current entries separately, as ContactsSelectionActivity does before listening for added and
     * updated entries.
     */
    PublishSubject<PersistedRosterEntry> entriesAddedSubscription();
    PublishSubject<PersistedRosterEntry> entriesUpdatedSubscription();
    PublishSubject<PersistedRosterEntry> entriesRemovedSubscription();
    LiveData<PersistedRosterEntry> entriesUpdatedSubscriptionLive();

    void updateMyAvatar(Context context, Uri uri) throws IOException, InterruptedException, XMPPException, SmackException;

    void updateMyProfile(SharedPreferences settings, String name, String avatar, String status) throws XMPPException, SmackException, InterruptedException, IOException;

    PersistedRosterEntry saveOrUpdate(PersistedRosterEntry entry);

    List<Jid2PhoneSyncDetails> getJidPhoneSyncDetails(Long rawContactId);

    List<Jid2PhoneSyncDetails> getJidPhoneSyncDetailsByJid(String jid);

    /**
     * Callers check getPersistedRosterEntry for null on the returned items, and
     * ContactsSelectionActivity calls this from a background thread.
     */
    List<PhoneContactChattable> getPhoneContactChattables();

    @Deprecated
    RosterAvatarEntry forceAvatarFetch(String jid) throws InterruptedException, XMPPException, SmackException, IOException;

    RosterAvatarEntry getAvatar(String jid);

    RosterAvatarEntry getAvatarWithCache(String jid);

    PersistedRosterEntry getPersistedEntryByJid(String jid);

    PersistedRosterEntry getItem(String entitiyBareJid);

    void addChatToRoster(String jid, String name) throws InterruptedException, XMPPException, SmackException, IOException;

    /**
     * RosterPushListener passes each pushed item's JID string with forceUpdate false; the declared
     * IOException must be handled by the caller.
     */
    RosterAvatarEntry updateContactAvatar(String from, String avatarHash, boolean forceUpdate) throws IOException;

    boolean isChatBlocked(ChatEntry chatEntry);

    boolean isContactBlocked(EntityBareJid entityBareJid);

    boolean isMucBlocked(EntityBareJid entityBareJid);

    void blockChat(ChatEntry chatEntry) throws InterruptedException, XMPPException, SmackException, IOException;

    void blockContact(EntityBareJid entityBareJid) throws InterruptedException, IOException, SmackException, XMPPException;

    void blockMUC(EntityBareJid entityBareJid) throws InterruptedException, IOException, SmackException, XMPPException;

    void unblockChat(ChatEntry chatEntry) throws InterruptedException, XMPPException, SmackException, IOException;

    void unBlockContact(EntityBareJid entityBareJid) throws InterruptedException, IOException, SmackException, XMPPException;

    void unBlockMUC(EntityBareJid entityBareJid) throws InterruptedException, IOException, SmackException, XMPPException;

    void fetchBlockingLists(XMPPConnection xmppConnection);

    List<BlockedEntry> getBlockLists();

    void setChatChangesSubscription(PublishSubject<ChatEntry> chatChangesSubscription);

    void deleteAvatar() throws InterruptedException, XMPPException, SmackException, IOException;
}
