/*
 * Declares what a messenger implementation must provide: loading XMPP group info and pushing
 * roster updates, storing and looking up chats, messages and calls, publishing changes through Rx
 * subjects, observables and LiveData, managing groups over a Smack connection, and encrypting
 * payloads with Signal-protocol and stream ciphers. ScheduledMessageProcessorService reaches it
 * through VegaService.getMessengerService(). It loads a message with getMessageById, reports it
 * with messageChanged, then fetches its chat with getChat and passes that chat to
 * showNotification. Methods that talk to the server declare Smack, XMPP and IO exceptions, while
 * the storage and lookup methods declare no checked exceptions. Three of the four stream-based
 * cipher methods are marked deprecated.
 */
package com.quarano.vega.messenger;

import android.arch.lifecycle.LiveData;
import android.content.Context;
import android.net.Uri;

import com.quarano.vega.chat.ChatStateParameters;
import com.quarano.vega.db.HistoryDirectionEnum;
import com.quarano.vega.db.model.CallHistoryEntry;
import com.quarano.vega.db.model.ChatEntry;
import com.quarano.vega.db.model.MUCOccupantEntry;
import com.quarano.vega.db.model.MessageDeliveryStatusEnum;
import com.quarano.vega.db.model.MessageEntry;
import com.quarano.vega.db.model.MessageExtendedStatus;
import com.quarano.vega.encryption.PublicSecretMessageEncryptionProvider;
import com.quarano.vega.encryption.libsignal.SignalProtocolStoreImpl;
import com.quarano.vega.exceptions.CertificateExchangeException;
import com.quarano.vega.exceptions.KeyMissingException;
import com.quarano.vega.fragment.calls.CallsFilter;
import com.quarano.vega.messenger.payloads.MessagePayload;
import com.quarano.vega.utils.IoProgressListener;
import com.quarano.vega.utils.rx.Supplier;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidKeyException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SignatureException;
import java.security.cert.CertificateException;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.jivesoftware.smack.AbstractXMPPConnection;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.chat2.Chat;
import org.jivesoftware.smackx.chatstates.ChatState;
import org.jivesoftware.smackx.muclight.MUCLightAffiliation;
import org.json.JSONException;
import org.jxmpp.jid.EntityBareJid;
import org.jxmpp.jid.EntityJid;
import org.jxmpp.jid.Jid;
import org.whispersystems.libsignal.DuplicateMessageException;
import org.whispersystems.libsignal.InvalidKeyIdException;
import org.whispersystems.libsignal.InvalidMessageException;
import org.whispersystems.libsignal.InvalidVersionException;
import org.whispersystems.libsignal.LegacyMessageException;
import org.whispersystems.libsignal.NoSessionException;
import org.whispersystems.libsignal.UntrustedIdentityException;
import org.whispersystems.libsignal.ecc.CurveProvider;

import rx.Observable;
import rx.functions.Action1;
import rx.subjects.PublishSubject;

/**
 * Messenger service is an interface of class to manage chats and messages.
 *
 */

public interface MessengerService {

    /****************
     * XMPP
     ****************/

    void loadMUCInfo(Context context, XMPPConnection connection);

    void postRosterUpdates(ChatEntry chatEntry);

    /****************
     * Chats & Messages
     ****************/

    void destroy();

    /**
     * Returned as a PublishSubject rather than a plain Observable, so whoever holds it can both
     * subscribe to chat changes and emit new ones with onNext.
     */
    PublishSubject<ChatEntry> getChatChangesSubscription();

    /**
     * Same PublishSubject shape as the chat-change stream, typed to the MessageEntry that was
     * removed.
     */
    PublishSubject<MessageEntry> getMessageRemovedSubscription();

    /**
     * Two lookups yield the same ChatEntry type: this one keys on the JID string, and getChat keys
     * on the numeric chat id.
     */
    ChatEntry getChatByJid(String jid);

    ChatEntry getChat(long chatId);

    List<ChatEntry> getChats();

    List<ChatEntry> getChatsByType(ChatEntry.ChatTypeEnum type);

    /**
     * LiveData counterpart of getChats, for observers tied to an Android lifecycle instead of a
     * one-time list.
     */
    LiveData<List<ChatEntry>> getAllChatEntriesLive();

    void saveChat(ChatEntry chatEntry);

    /**
     * One entry point covers both insert and update of a message; saveOrUpdateCall follows the
     * same pattern for call history entries.
     */
    void saveOrUpdateMessage(MessageEntry messageEntry);

    void saveOrUpdateCall(CallHistoryEntry chatEntry);

    /**
     * Muting takes an end date while unmuting takes only the id; both return a ChatEntry.
     */
    ChatEntry muteChat(long chatId, Date untilDate);

    ChatEntry unmuteChat(long chatId);

    /**
     * The group-administration calls from here on declare InterruptedException, so they can wait
     * on the server and be interrupted; callers must also handle XMPP, Smack and IO failures.
     */
    ChatEntry updateMUCAvatar(ChatEntry chatRoom, Uri imageUri, Context context) throws InterruptedException, XMPPException, SmackException, IOException;

    void updateMUCName(ChatEntry chatEntry, String newName) throws InterruptedException, XMPPException, SmackException, IOException;

    void removeMUCParticipant(ChatEntry chatEntry, EntityBareJid entity) throws InterruptedException, XMPPException, SmackException, IOException;

    /**
     * The only method here declaring a bare Exception, so callers must catch broadly; the image is
     * passed as a String here but as a Uri plus Context to updateMUCAvatar.
     */
    ChatEntry createGroup(String editTextGroupName, String imageUri, List<Jid> jids) throws Exception;

    void leaveGroup(ChatEntry chatEntry)
            throws InterruptedException, XMPPException, SmackException, IOException;

    void deleteGroup(ChatEntry chatEntry)
            throws InterruptedException, XMPPException, SmackException, IOException;

    void updateMUCParticipant(ChatEntry chatEntry, EntityBareJid entity, MUCLightAffiliation affiliation) throws InterruptedException, XMPPException, SmackException, IOException;

    /**
     * Like readMessage, it points at a message through its chat and a sentDate value rather than a
     * message id.
     */
    void revealImageLevel(EntityBareJid chatEntry, long sentDate) throws InterruptedException, XMPPException, SmackException, IOException;

    List<MessageEntry> getMediaDocumentsMessages(ChatEntry chat, Date createdDate);

    List<MessageEntry> getMediaMessages(ChatEntry chat, Date createdDate);

    /**
     * Messages can be fetched by the local numeric id or, below, by the XMPP stanza id string.
     */
    MessageEntry getMessageById(long id);

    MessageEntry getMessageByStanzaId(String stanzaId);

    /**
     * ScheduledMessageProcessorService calls this with a message it has just loaded by id once
     * that message no longer awaits its schedule, right before showing a notification for its
     * chat.
     */
    void messageChanged(MessageEntry messageEntry);


    /**
     * Four history loaders share a start Date and a HistoryDirectionEnum: one by ChatEntry, one
     * Observable wrapper, one by chat id, and one by chat id with an explicit limit.
     */
    List<MessageEntry> loadHistory(ChatEntry chatEntry, Date fromDate, HistoryDirectionEnum direction);

    Observable<List<MessageEntry>> observeLoadHistory(ChatEntry chat, Date beforeDate, HistoryDirectionEnum outgoing);

    List<MessageEntry> loadHistory(long chatId, Date fromDate, HistoryDirectionEnum direction);

    public List<MessageEntry> loadHistory(long chatId, Date fromDate, HistoryDirectionEnum direction, int limit);

    List<CallHistoryEntry> loadCallsHistory(CallsFilter filter, Date fromDate);

    /**
     * Exposed as a plain Observable, unlike the chat-change and removal streams, so callers can
     * only subscribe to message changes.
     */
    Observable<MessageEntry> getMessagesChangesSubscription();

    Observable<CallHistoryEntry> getCallsSubscription();

    /**
     * A PublishSubject like the chat-change stream, carrying ChatStateParameters values.
     */
    PublishSubject<ChatStateParameters> getChatComposingSubscription();

    /**
     * receivedExtendedState is a boxed Long, so null is a legal argument here.
     */
    List<MessageEntry> getMessagesByStatus(MessageDeliveryStatusEnum deliveryStatus, Long receivedExtendedState);

    MessageExtendedStatus getMessageStatus(long messageId);

    void deliverMessage(ChatEntry chatEntry, MessageEntry messageEntry);

    ChatEntry startChat(EntityJid jid, String threadId);

    /**
     * The result comes back as an Observable of MessageEntry instead of a direct return value;
     * parameters is a free-form string map passed beside the payload.
     */
    Observable<MessageEntry> sendMessage(Context context, ChatEntry chatEntry, MessagePayload payload, Map<String, String> parameters);

    /**
     * ScheduledMessageProcessorService passes true for customNamespace along with the chat of a
     * scheduled message.
     */
    void showNotification(Context context, ChatEntry chatEntry, boolean customNamespace);

    void showMissedCallNotification(Context applicationContext, ChatEntry chatEntry, boolean notExist);

    /**
     * Returns a Smack chat2 Chat for a stored ChatEntry and declares the same four failure types
     * as the group calls.
     */
    Chat getOrCreateChat(ChatEntry chatEntry)
            throws XMPPException, IOException, SmackException, InterruptedException;

    void findChatHistory(String state);

    List<MUCOccupantEntry> getMucMembers(ChatEntry chatEntry);

    void readChat(ChatEntry chatEntry);

    void readMessage(ChatEntry chatEntry, long sentDate);

    void removeMessage(MessageEntry message);

    List<MUCOccupantEntry> getGroupsForJid(String entity);

    MUCOccupantEntry getMucMember(ChatEntry chatEntry, String entity);

    /**
     * Returns an int and declares the narrower Smack and XMPP exception subtypes rather than their
     * parent types.
     */
    int processOfflineMessages(AbstractXMPPConnection xmppConnection) throws SmackException.NotConnectedException, XMPPException.XMPPErrorException, SmackException.NoResponseException, InterruptedException;

    void deleteBothMessage(MessageEntry messageEntry);

    void sendTyping(ChatEntry chatEntry, ChatState resume);

    void pinChat(long id);

    void unpinChat(long id);

    void removeCallEntry(CallHistoryEntry callHistoryEntry);

    /**
     * Hands history to an Action1 callback one MessageEntry at a time instead of returning a list.
     */
    void consumeAllChatHistory(ChatEntry chatEntry, Action1<MessageEntry> callback);

    void deleteChat(ChatEntry chatEntry);

    /*****************
     * Encoding
     ******************/

    @Deprecated
    void encryptData(String receiverJid, Supplier<InputStream> is, OutputStream os, IoProgressListener progressListener) throws IOException, InvalidKeyException, NoSuchPaddingException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, SignatureException, KeyStoreException, KeyMissingException;

    /**
     * Encryption takes a Supplier so the input stream is obtained on request, while decryption
     * takes the stream itself; both report through an IoProgressListener.
     */
    @Deprecated
    void decryptData(String receiverJid, InputStream is, OutputStream os, IoProgressListener progressListener) throws IOException, NoSuchAlgorithmException, InvalidKeyException, SignatureException, NoSuchPaddingException, BadPaddingException, KeyMissingException, KeyStoreException, IllegalBlockSizeException;

    @Deprecated
    void publicEncryptData(String chatName, Supplier<InputStream> is, OutputStream os, IoProgressListener progressListener) throws IOException, InvalidKeyException, NoSuchPaddingException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, SignatureException, KeyStoreException, KeyMissingException, InterruptedException, CertificateException, SmackException, CertificateExchangeException, XMPPException;

    /**
     * The only stream-based cipher method not marked deprecated, and the only one that takes
     * neither a JID nor a chat name.
     */
    void publicDecryptData(InputStream is, OutputStream os, IoProgressListener progressListener) throws IOException, InvalidKeyException, NoSuchPaddingException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, SignatureException, KeyStoreException, KeyMissingException;

    /**
     * Bytes for one receiver JID become a String; the fully qualified libsignal
     * InvalidKeyException sits beside the imported java.security one because the two simple names
     * collide.
     */
    String encryptData(String receiverJid, byte[] data) throws IOException, InvalidKeyException, NoSuchPaddingException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, SignatureException, KeyStoreException, KeyMissingException, UntrustedIdentityException, InterruptedException, CertificateException, SmackException, CertificateExchangeException, XMPPException, org.whispersystems.libsignal.InvalidKeyException;

    /**
     * Beyond the javax.crypto failures, this also declares DuplicateMessageException,
     * NoSessionException, InvalidKeyIdException and JSONException, so a repeated, session-less or
     * malformed input surfaces as a checked error.
     */
    byte[] decryptData(String senderJid, String message) throws IOException, InvalidKeyException, NoSuchPaddingException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, SignatureException, KeyStoreException, KeyMissingException, UntrustedIdentityException, LegacyMessageException, InvalidMessageException, JSONException, DuplicateMessageException, NoSessionException, InvalidVersionException, org.whispersystems.libsignal.InvalidKeyException, InvalidKeyIdException, InterruptedException, CertificateException, SmackException, CertificateExchangeException, XMPPException;

    CurveProvider getCurveProvider();

    SignalProtocolStoreImpl getSignalProtocolStore();

    void initSignalProtocol();

    PublicSecretMessageEncryptionProvider getPublicSecretMessageEncryptionProvider();

    void onKeyExchanged(String username, String deviceId, String identityKey);

    /**
     * Both unlock methods report success as a boolean; this one takes a message id and a pin, the
     * next one the whole MessageEntry.
     */
    boolean decryptPinProtectedMessage(long id, String pin);

    boolean unlockGPSProtectedMessage(MessageEntry messageEntry);

    ChatEntry getChatOrStartDirect(String jid);

    /**
     * Declares only crypto, keystore and IO exceptions, none of the Smack or XMPP ones the other
     * group calls declare.
     */
    void requestOrCreateMUCKey(ChatEntry chatEntry) throws NoSuchPaddingException, NoSuchAlgorithmException, IOException, BadPaddingException, SignatureException, KeyStoreException, InvalidKeyException, IllegalBlockSizeException;


}
