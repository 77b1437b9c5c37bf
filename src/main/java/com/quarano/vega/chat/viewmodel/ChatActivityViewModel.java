/*
 * Prepares chat history pages for a chat screen on a background executor and hands them to a
 * UiActionListener through a main-thread Handler. init must run first: it sets the service, chat,
 * context and listener, and creates a single-thread executor, so loads and removals run one at a
 * time in order. fetchPage loads messages relative to an anchor message or a date. prepareNewPage
 * then filters them, sets the firstInGroup/lastInGroup flags and sender name and avatar in each
 * message's UI meta map, and inserts StartingDateData day separators. Incoming messages go through
 * the same preparation as a one-item page. Deletions recompute the flags of the neighbouring
 * messages.
 */
package com.quarano.vega.chat.viewmodel;

import android.arch.lifecycle.ViewModel;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.quarano.vega.R;
import com.quarano.vega.VegaService;
import com.quarano.vega.chat.history.StartingDateData;
import com.quarano.vega.db.DBHelper;
import com.quarano.vega.db.HistoryDirectionEnum;
import com.quarano.vega.db.model.ChatEntry;
import com.quarano.vega.db.model.MessageDeliveryStatusEnum;
import com.quarano.vega.db.model.MessageEntry;
import com.quarano.vega.db.model.RosterAvatarEntry;
import com.quarano.vega.messenger.payloads.MessagePayload;
import com.quarano.vega.messenger.payloads.MessagePayloadTypeEnum;
import com.quarano.vega.roster.RosterRepositoryImpl;
import com.quarano.vega.utils.DateUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ChatActivityViewModel extends ViewModel {
    private VegaService mVegaService;
    /**
     * Volatile because stopExecuting replaces it from a worker task while other methods read it
     * from other threads.
     */
    private volatile ExecutorService mExecutorService;
    private ChatEntry mChatEntry;
    private Context mContext;
    /**
     * Every listener callback is posted through this main-looper handler, so the UI is touched
     * only on the main thread.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());
    private UiActionListener mUiActionListener;
    private HistoryDirectionEnum mLastDirection;
    /**
     * Ids of messages that already played a sound. It is read and written only inside main-thread
     * posts and is emptied by init.
     */
    private List<Long> playSoundMultipleTimesFix = new ArrayList<>();
    private MessageEntry mRepliedMessage;

    /**
     * Calling init again interrupts the previous executor's running task and drops its queued
     * tasks, then starts a fresh executor.
     */
    public void init(Context context, VegaService vegaService, ChatEntry chatEntry, UiActionListener uiActionListener) {
        this.mVegaService = vegaService;
        this.mChatEntry = chatEntry;
        this.mContext = context;
        this.mUiActionListener = uiActionListener;

        if (mExecutorService != null) {
            mExecutorService.shutdownNow();
        }
        mExecutorService = Executors.newSingleThreadExecutor();
        playSoundMultipleTimesFix.clear();
    }

    /**
     * The new executor is installed before the old one is shut down, so a later execute never
     * lands on a shut-down executor. shutdownNow drops every task still queued on the old one.
     */
    public synchronized void stopExecuting() {
        ExecutorService oldExecutor = mExecutorService;
        mExecutorService = Executors.newSingleThreadExecutor();
        oldExecutor.shutdownNow();
    }

    /**
     * No replacement executor is made here, so any later load would be rejected by the shut-down
     * executor.
     */
    @Override
    protected synchronized void onCleared() {
        super.onCleared();
        if (mExecutorService != null) {
            mExecutorService.shutdownNow();
        }
    }

    public synchronized void updateItemsAfterRemoval(MessageEntry itemToDelete, Runnable removeItem) {
        mExecutorService.execute(new Thread(() -> {
            // after the pages loaded before the removal, so none of them shows the item again
            mHandler.post(removeItem);
            // The code treats index 0 of each two-item result as the message next to the deleted
            // one, and index 1 as the one beyond it.
            List<MessageEntry> historyBeforeDeletedItem = mVegaService.getMessengerService()
                    .loadHistory(mChatEntry.getId(), itemToDelete.getTimestamp(), HistoryDirectionEnum.UP, 2);
            List<MessageEntry> historyAfterDeletedItem = mVegaService.getMessengerService()
                    .loadHistory(mChatEntry.getId(), itemToDelete.getTimestamp(), HistoryDirectionEnum.DOWN, 2);

            MessageEntry lastItemBeforeDeletedItem = null;
            // Example: earlier messages A1, A2 from the same sender. The nearer one is not
            // firstInGroup, because its predecessor has the same sender. With only one earlier
            // message, that message starts its group.
            if (historyBeforeDeletedItem.size() == 2) {
                lastItemBeforeDeletedItem = historyBeforeDeletedItem.get(0);
                lastItemBeforeDeletedItem.getUiMetaInfo().put("firstInGroup", compareJid(historyBeforeDeletedItem.get(1), historyBeforeDeletedItem.get(0)));
            } else if (historyBeforeDeletedItem.size() > 0) {
                lastItemBeforeDeletedItem = historyBeforeDeletedItem.get(0);
                lastItemBeforeDeletedItem.getUiMetaInfo().put("firstInGroup", true);
            }

            MessageEntry firstItemAfterDeletedItem = null;
            if (historyAfterDeletedItem.size() > 0) {
                firstItemAfterDeletedItem = historyAfterDeletedItem.get(0);
                // The following message ends its group when no later message exists or the next
                // one is from another sender.
                firstItemAfterDeletedItem.getUiMetaInfo().put("lastInGroup", historyAfterDeletedItem.size() == 1 || compareJid(firstItemAfterDeletedItem, historyAfterDeletedItem.get(1)));
                if (lastItemBeforeDeletedItem != null) {
                    // Both neighbours take the same result. For A, [deleted B], A, both flags are
                    // false, so the two A messages merge into one group.
                    lastItemBeforeDeletedItem.getUiMetaInfo().put("lastInGroup", compareJid(lastItemBeforeDeletedItem, firstItemAfterDeletedItem));
                    firstItemAfterDeletedItem.getUiMetaInfo().put("firstInGroup", compareJid(lastItemBeforeDeletedItem, firstItemAfterDeletedItem));
                } else {
                    firstItemAfterDeletedItem.getUiMetaInfo().put("firstInGroup", true);
                }
            } else if (lastItemBeforeDeletedItem != null) {
                lastItemBeforeDeletedItem.getUiMetaInfo().put("lastInGroup", true);
            }

            if (lastItemBeforeDeletedItem != null) {
                setUserAvatarAndName(lastItemBeforeDeletedItem);
                // The copy into a final local is needed because the lambda cannot capture the
                // reassigned variable.
                MessageEntry itemToUpdate = lastItemBeforeDeletedItem;
                mHandler.post(() -> mUiActionListener.updateItem(itemToUpdate));
            }

            if (firstItemAfterDeletedItem != null) {
                setUserAvatarAndName(firstItemAfterDeletedItem);
                MessageEntry itemToUpdate = firstItemAfterDeletedItem;
                mHandler.post(() -> mUiActionListener.updateItem(itemToUpdate));
            }
        }));
    }

    public void loadNewPage(HistoryDirectionEnum direction, Object anchor) {
        // A chat whose id is still new is first replaced by the chat getChatOrStartDirect returns
        // for its JID, so history is loaded under that chat's id.
        if (DBHelper.isNew(mChatEntry.getId())) {
            mChatEntry = mVegaService.getMessengerService().getChatOrStartDirect(mChatEntry.getJid());
        }
        if (anchor != null) {
            if (anchor instanceof MessageEntry) {
                fetchPage(direction, (MessageEntry) anchor, ((MessageEntry) anchor).getTimestamp());
            } else {
                fetchPage(direction, null, ((StartingDateData) anchor).getDate());
            }
        } else {
            // With neither anchor nor date, fetchPage later asks the listener to scroll to the
            // bottom.
            fetchPage(direction, null, null);
        }
    }

    public void onMessageReceivedSubscription(MessageEntry receivedMessage, Integer sentMessageIndex, Object anchor) {
        // These three early returns apply the same filters as prepareNewPage, so a live message is
        // dropped in the same cases as one from history.
        if (receivedMessage.getChatId() != mChatEntry.getId()) {
            return;
        }

        if (receivedMessage.getDeliveryStatus() == MessageDeliveryStatusEnum.NEW_RECEIVED) {
            return;
        }

        if (receivedMessage.getMessageType() == MessagePayloadTypeEnum.GROUP_CHAT_SECRET ||
                receivedMessage.getMessageType() == MessagePayloadTypeEnum.GROUP_CHAT_SECRET_REQUEST) {
            return;
        }

        // A non-null index means the row already exists, so it is only redrawn. The index value
        // itself is not read.
        if (sentMessageIndex != null) {
            mHandler.post(() -> {
                mUiActionListener.updateItem(receivedMessage);
            });
        } else {
            MessagePayload payload = receivedMessage.getOrParseMessagePayload();

            if (receivedMessage.isScheduleAwaitingMessage(new Date(), mVegaService.getCurrentUserJid()) &&
                    payload.getHiddenUntilAppeared() != null && payload.getHiddenUntilAppeared()) {
                return;
            }

            Date scrollTo = null;
            if (anchor != null) {
                if (anchor instanceof MessageEntry) {
                    scrollTo = ((MessageEntry) anchor).getTimestamp();
                } else {
                    // Unlike loadNewPage, a non-message anchor here must be a Date.
                    scrollTo = (Date) anchor;
                }
            }

            // The message is wrapped in a mutable ArrayList because prepareNewPage removes
            // filtered entries from the list it receives.
            List<Object> data = prepareNewPage(new ArrayList(Collections.singleton(receivedMessage)),
                    anchor instanceof MessageEntry ? (MessageEntry) anchor : null, scrollTo, HistoryDirectionEnum.DOWN);

            mHandler.post(() -> {
                mUiActionListener.onPagePrepared(data, HistoryDirectionEnum.DOWN, false);
                // Checking the id list plays the sound at most once per message id, even if the
                // same message is delivered again during this session.
                if (!playSoundMultipleTimesFix.contains(receivedMessage.getId())) {
                    playSoundMultipleTimesFix.add(receivedMessage.getId());
                    mUiActionListener.playSound();
                }
            });
        }

        // This runs after both branches above. An incoming message whose status is RECEIVED_ACKED
        // is reported as read for the current chat.
        if (!receivedMessage.isSentByUser(mVegaService.getConnectionFactory().getUserJid()) &&
                receivedMessage.getDeliveryStatus() == MessageDeliveryStatusEnum.RECEIVED_ACKED &&
                (receivedMessage.getDeliveryStatus() != MessageDeliveryStatusEnum.RECIPIENT_READ &&
                        receivedMessage.getDeliveryStatus() != MessageDeliveryStatusEnum.RECIPIENT_READ_ACKED)) {
            mVegaService.getMessengerService().readMessage(mChatEntry, receivedMessage.getId());
        }
    }

    private synchronized void fetchPage(HistoryDirectionEnum direction, MessageEntry anchor, Date scrollTo) {
        mExecutorService.execute(new Thread(() -> {
            List<MessageEntry> messagesHistory;

            if (anchor != null) {
                messagesHistory = mVegaService.getMessengerService().loadHistory(mChatEntry.getId(),
                        anchor.getTimestamp(), direction); //with anchor
                // If the anchor is missing from the result, the tasks queued behind this one are
                // dropped through stopExecuting, while this task goes on to post its page.
                if (!messagesHistory.contains(anchor)) { //removed
                    stopExecuting();
                }
                // UP and DOWN pages drop the anchor, which the caller passed in as an existing
                // row. AROUND pages keep it as part of the page.
                if (direction != HistoryDirectionEnum.AROUND) {
                    messagesHistory.remove(anchor); //except anchor
                }
            } else {
                messagesHistory = mVegaService.getMessengerService().loadHistory(mChatEntry.getId(),
                        scrollTo, direction); //without anchor
            }
            mLastDirection = direction;

            List<Object> data = prepareNewPage(messagesHistory, anchor, scrollTo, direction);

            mHandler.post(() -> {
                // scrollToBottom is true only for a load with neither an anchor nor a date.
                mUiActionListener.onPagePrepared(data, direction, anchor == null && scrollTo == null);
            });
        }));
    }

    /**
     * Walks the messages in list order, with previousItem starting at the anchor (or null for
     * AROUND). It skips NEW_RECEIVED messages, group secret types and repeats of the previous id.
     * For other directions it links each message to the one before it; for UP it mirrors those
     * flags. The input list is changed in place, and the result mixes MessageEntry rows with
     * StartingDateData separators.
     */
    private List<Object> prepareNewPage(List<MessageEntry> messagesHistory, MessageEntry anchor, Date scrollTo, HistoryDirectionEnum direction) {
        List<Object> data = new ArrayList<>();
        List<MessageEntry> toRemove = new ArrayList<>();
        MessageEntry previousItem = anchor;

        if (direction == HistoryDirectionEnum.AROUND) {
            previousItem = null;
        }

        for (MessageEntry currentItem : messagesHistory) {
            if (currentItem.getDeliveryStatus() == MessageDeliveryStatusEnum.NEW_RECEIVED) {
                toRemove.add(currentItem);
                continue;
            }

            if (currentItem.getMessageType() == MessagePayloadTypeEnum.GROUP_CHAT_SECRET ||
                    currentItem.getMessageType() == MessagePayloadTypeEnum.GROUP_CHAT_SECRET_REQUEST) {
                toRemove.add(currentItem);
                continue;
            }

            if (previousItem != null && previousItem.getId() == currentItem.getId()) {
                toRemove.add(currentItem);
                continue;
            }

            // The separator date must be computed before previousItem moves on to the current
            // message.
            Date startingDate = addDateData(previousItem, scrollTo, currentItem, direction);

            if (direction != HistoryDirectionEnum.UP) {
                currentItem.getUiMetaInfo().put("firstInGroup", compareJid(previousItem, currentItem));
                if (previousItem != null) {
                    // For a non-UP page, the first listed message always closes the anchor's
                    // group. For example, a DOWN page after anchor A whose first message is also
                    // from A still marks A as lastInGroup.
                    previousItem.getUiMetaInfo().put("lastInGroup", isLastInGroup(previousItem, currentItem, direction, messagesHistory.indexOf(currentItem) == 0));
                }
                // A one-item page, such as a single live message, has no later item that could set
                // its lastInGroup, so it is set here.
                if (messagesHistory.size() == 1) { //single item page
                    currentItem.getUiMetaInfo().put("lastInGroup", true);
                }
            } else {
                currentItem.getUiMetaInfo().put("lastInGroup", isLastInGroup(previousItem, currentItem, direction, messagesHistory.indexOf(currentItem) == 0));
                if (previousItem != null) {
                    previousItem.getUiMetaInfo().put("firstInGroup", compareJid(previousItem, currentItem));
                }
            }

            setUserAvatarAndName(currentItem);

            if (currentItem.getRepliedMessage() != null) {
                if (currentItem.getRepliedMessage().isSentByUser(mVegaService.getCurrentUserJid())) {
                    currentItem.getRepliedMessage().getUiMetaInfo().put("userName", mContext.getString(R.string.you));
                } else {
                    currentItem.getRepliedMessage().getUiMetaInfo().put("userName", renderJidName(currentItem.getRepliedMessage().getSenderJid()));
                }
            }

            if (currentItem.hasPendingQuestion() && !currentItem.isSentByUser(mVegaService.getCurrentUserJid())) {
                // These posts go into the handler queue before fetchPage posts the page, so
                // question callbacks reach the listener ahead of onPagePrepared.
                mHandler.post(() -> mUiActionListener.onQuestionReceived(currentItem));
            }

            if (startingDate != null) {
                data.add(new StartingDateData(startingDate));
            }

            data.add(currentItem);
            previousItem = currentItem;
        }

        // Removing the filtered entries makes the size checks below count only messages that were
        // actually added.
        messagesHistory.removeAll(toRemove);

        if (direction != HistoryDirectionEnum.UP) {
            // After reversing, a separator inserted before a message ends up after it in the list.
            Collections.reverse(data);
        }

        // Worked cases: an empty UP page with a date yields only that date's separator. One to 99
        // messages with no date get a trailing separator at the last message's timestamp. A lone
        // separator becomes an empty page.
        if (messagesHistory.size() == 0 && scrollTo != null && direction == HistoryDirectionEnum.UP) {
            data = new ArrayList<Object>();
            data.add(new StartingDateData(scrollTo));
        } else if (messagesHistory.size() > 0 && messagesHistory.size() < 100 && scrollTo == null) {
            MessageEntry lastItem = messagesHistory.get(messagesHistory.size() - 1);
            data.add(new StartingDateData(lastItem.getTimestamp()));
        } else if (data.size() == 1 && data.get(0) instanceof StartingDateData) { //only starting date - no content
            data = new ArrayList<>();
        } else if (anchor != null && messagesHistory.indexOf(anchor) + 1 < messagesHistory.size()) {
            updateLastValue(anchor, messagesHistory.get(messagesHistory.indexOf(anchor) + 1));
        }

        return data;
    }

    private void setUserAvatarAndName(MessageEntry currentItem) {
        if (currentItem.isSentByUser(mVegaService.getCurrentUserJid())) {
            // Own messages carry no avatar, and their name is the "you" string.
            currentItem.getUiMetaInfo().put("userAvatar", null);
            currentItem.getUiMetaInfo().put("userName", mContext.getString(R.string.you));
        } else {
            currentItem.getUiMetaInfo().put("userAvatar", renderJidAvatar(currentItem.getSenderJid()));
            currentItem.getUiMetaInfo().put("userName", renderJidName(currentItem.getSenderJid()));
        }
    }

    private void updateLastValue(MessageEntry anchor, MessageEntry previousItem) {
        // Reloads one record from the anchor's timestamp downward. That record gets the anchor's
        // group flags and is posted for redraw.
        List<MessageEntry> anchorHistory = mVegaService.getMessengerService().loadHistory(mChatEntry.getId(),
                anchor.getTimestamp(), HistoryDirectionEnum.DOWN, 1);

        if (anchorHistory.size() > 0) { //page size limit is 1, so at most one record is loaded
            // The null direction skips the first-item rule in isLastInGroup, so only the sender
            // comparison decides.
            anchorHistory.get(0).getUiMetaInfo().put("lastInGroup", isLastInGroup(previousItem, anchor, null, false));
            if (anchor.getUiMetaInfo().get("firstInGroup") != null) {
                anchorHistory.get(0).getUiMetaInfo().put("firstInGroup",
                        anchor.getUiMetaInfo().get("firstInGroup"));
            }

            setUserAvatarAndName(anchorHistory.get(0));
            mHandler.post(() -> mUiActionListener.updateItem(anchorHistory.get(0)));
        }
    }

    /**
     * Returns the date for a day separator to put before currentItem, or null. Example: on a DOWN
     * page with the previous message on one day and the current one on the next, the current
     * timestamp is returned. On an UP page the previous message's timestamp is returned instead.
     */
    private Date addDateData(MessageEntry previousItem, Date scrollTo, MessageEntry currentItem, HistoryDirectionEnum direction) {
        if (previousItem != null) {
            if (!DateUtils.isSameDay(previousItem.getTimestamp(), currentItem.getTimestamp())) {
                return direction == HistoryDirectionEnum.UP ? previousItem.getTimestamp() : currentItem.getTimestamp();
            }
        } else if (scrollTo != null) {
            if (!DateUtils.isSameDay(scrollTo, currentItem.getTimestamp())) {
                return direction != HistoryDirectionEnum.UP ? currentItem.getTimestamp() : scrollTo;
            }
        }
        return null;
    }

    /**
     * True when there is no previous message, or on a non-UP page for its first listed message.
     * Otherwise true when the two senders differ.
     */
    private boolean isLastInGroup(MessageEntry previousItem, MessageEntry messageItem, HistoryDirectionEnum direction, boolean isFirst) {
        if (previousItem == null) {
            return true;
        }
        if (direction != null && direction != HistoryDirectionEnum.UP && isFirst) {
            return true;
        }
        return compareJid(previousItem, messageItem);
    }

    /**
     * True means a group boundary: there is no previous message, or the two sender JIDs differ.
     */
    private boolean compareJid(MessageEntry previousItem, MessageEntry messageItem) {
        if (previousItem != null) {
            return !(previousItem.getSenderJid().equals(messageItem.getSenderJid()));
        } else {
            return true;
        }
    }

    /**
     * The current user's JID is rendered as "you" and the chat's own JID as the chat's name. Any
     * other JID is looked up through the roster.
     */
    private String renderJidName(String jid) {
        if (jid.equals(mVegaService.getCurrentUserJid())) {
            return mContext.getString(R.string.you);
        } else if (mChatEntry != null && mChatEntry.getJid().equals(jid)) {
            return mChatEntry.getRenderName(mContext);
        } else {
            return RosterRepositoryImpl.renderJidName(jid, mContext);
        }
    }

    /**
     * The current user has no avatar. The chat partner's avatar comes from the chat entry, and any
     * other JID's from the cached roster lookup.
     */
    private RosterAvatarEntry renderJidAvatar(String jid) {
        if (jid.equals(mVegaService.getCurrentUserJid())) {
            return null;
        } else if (mChatEntry.getJid().equals(jid)) {
            return mChatEntry.getAvatar();
        } else {
            return mVegaService.getRosterRepository().getAvatarWithCache(jid);
        }
    }

    public HistoryDirectionEnum getLastDirection() {
        return mLastDirection;
    }

    public ChatEntry getChatEntry() {
        return mChatEntry;
    }

    public void setRepliedMessage(MessageEntry repliedMessage) {
        this.mRepliedMessage = repliedMessage;
    }

    public MessageEntry getRepliedMessage() {
        return mRepliedMessage;
    }

    /**
     * The view model calls every method of this listener through the main-thread handler.
     */
    public interface UiActionListener {
        void onPagePrepared(List<Object> data, HistoryDirectionEnum direction, boolean scrollToBottom);

        void updateItem(MessageEntry currentItem);

        void playSound();

        void onQuestionReceived(MessageEntry currentItem);
    }
}
