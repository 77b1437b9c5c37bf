/*
 * Backs a RecyclerView of chat history whose rows are message entries and starting-date markers.
 * Each row gets a layout and holder chosen from its delivery status, lock state, payload type and
 * whether the current user sent it. Changes arrive as bundles that replace one entry, remove one
 * entry or merge a list of items. The bundles wait in a lock-guarded deque and run one at a time.
 * The head bundle builds a new list on a single background thread and diffs it against a snapshot;
 * the main thread then swaps the list, dispatches the diff and starts the next bundle. A
 * generation counter lets clearQue discard queued and in-flight work, and init must run before any
 * update commits because the diff callback and layout manager come from it.
 */
package com.quarano.vega.chat.history;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.util.DiffUtil;
import android.support.v7.util.ListUpdateCallback;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.quarano.vega.R;
import com.quarano.vega.adapter.BaseCommonMessageAdapter;
import com.quarano.vega.adapter.diffcallbacs.ChatThreadDiffCallback;
import com.quarano.vega.chat.ChatActivity;
import com.quarano.vega.chat.GPSLockClickListener;
import com.quarano.vega.db.HistoryDirectionEnum;
import com.quarano.vega.db.model.ChatEntry;
import com.quarano.vega.db.model.MessageDeliveryStatusEnum;
import com.quarano.vega.db.model.MessageEntry;
import com.quarano.vega.messenger.DownloadService;
import com.quarano.vega.messenger.MessageActionEnum;
import com.quarano.vega.messenger.MessengerService;
import com.quarano.vega.messenger.payloads.MessagePayload;
import com.quarano.vega.messenger.payloads.MessagePayloadTypeEnum;
import com.quarano.vega.service.AudioMessagePlaybackService;
import com.quarano.vega.ui.SafeLinearLayoutManager;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Every row lookup reads items by position. The whole list is replaced only in applyDiffResult on
 * the main thread, though insertAndReplace can overwrite single entries from the worker thread.
 */
public class ChatHistoryListAdapter extends BaseCommonMessageAdapter {

    /**
     * Row kinds returned by getItemViewType and switched on in onCreateViewHolder, bindView and
     * onViewDetachedFromWindow, so each value must stay distinct. In every _OTHER/_MY pair the _MY
     * value is picked when isSentByUser(currentUserJid) is true.
     */
    public static final int CALL_MESSAGE_VIEW_TYPE = 1;
    public static final int GROUP_EVENT_VIEW_TYPE = 2;
    public static final int TEXT_VIEW_TYPE_OTHER = 31;
    public static final int TEXT_VIEW_TYPE_MY = 32;
    public static final int OG_TAGS_TEXT_VIEW_TYPE_OTHER = 35;
    public static final int OG_TAGS_TEXT_VIEW_TYPE_MY = 36;
    public static final int AUDIO_VIEW_TYPE_OTHER = 41;
    public static final int AUDIO_VIEW_TYPE_MY = 42;
    public static final int IMAGE_VIEW_TYPE_OTHER = 53;
    public static final int IMAGE_VIEW_TYPE_MY = 54;
    public static final int LOCATION_VIEW_TYPE_OTHER = 71;
    public static final int LOCATION_VIEW_TYPE_MY = 72;
    public static final int CONTACT_VIEW_TYPE_OTHER = 81;
    public static final int CONTACT_VIEW_TYPE_MY = 82;
    public static final int FILE_VIEW_TYPE_OTHER = 91;
    public static final int FILE_VIEW_TYPE_MY = 92;

    /**
     * These kinds are decided before the payload is parsed. Schedule-locked, PIN-locked and
     * not-decrypted rows share one layout and holder class; GPS-locked rows have their own.
     */
    public static final int SCHEDULE_LOCKED_MESSAGE_VIEW_TYPE = 50;
    public static final int NOT_DECRYPTED_MESSAGE_VIEW_TYPE = 40;
    public static final int PINCODE_LOCKED_MESSAGE_VIEW_TYPE = 52;
    public static final int GPS_LOCKED_VIEW_TYPE = 51;
    public static final int KEY_EXCHANGED_VIEW_TYPE = 200;

    /**
     * Kind for StartingDateData items, the only non-message objects getItemViewType accepts.
     */
    public static final int STARTING_DATE_VIEW_TYPE = 100;

    /**
     * Fallback kinds for any payload type that getItemViewType does not match, split by sender.
     */
    public static final int UNKNOWN_MESSAGE_VIEW_TYPE_OTHER = 101;
    public static final int UNKNOWN_MESSAGE_VIEW_TYPE_MY = 102;

    /**
     * Read on the main thread during layout and on the worker thread while new data is built,
     * hence synchronized. Single calls are atomic, but a contains followed by indexOf is not
     * locked as one step.
     */
    private List<Object> items = Collections.synchronizedList(new ArrayList<>());
    /**
     * Holds the activity given to the constructor; used for string resources and handed to holders
     * when binding.
     */
    private Context applicationContext;
    private DownloadService downloadService;
    private MessengerService messengerService;
    private String currentUserJid;
    private ChatEntry chatEntry;
    private ChatActivity parentActivity;
    private GPSLockClickListener listener;
    private AudioMessagePlaybackService mPlaybackService;
    private SafeLinearLayoutManager mLayoutManager;

    /**
     * Single thread, so at most one update task runs at a time. clearQue swaps in a fresh one.
     */
    private ExecutorService mExecutorService;
    /**
     * Guards mPendingUpdates, mQueueGeneration and every commit. It must be reentrant because
     * applyDiffResult runs while holding it and then calls moveQue, which locks it again.
     */
    private ReentrantLock mPendingUpdatesLock = new ReentrantLock();
    /**
     * FIFO of update bundles. The head is the bundle being processed and stays in the deque until
     * its result is committed or skipped, so a size of 1 right after an add means nothing else was
     * running.
     */
    private Deque<HashMap<String, Object>> mPendingUpdates = new ArrayDeque<>();
    /**
     * Raised by clearQue. Work started under an older value neither commits nor advances the queue.
     */
    private int mQueueGeneration = 0;
    /**
     * Built in init; forwards every diff dispatch to this adapter's notify methods.
     */
    private ListUpdateCallback mListUpdateCallback;

    /**
     * Receives true each time an update is queued and false when moveQue finds the queue drained.
     */
    public interface PageLoadingListener {
        void loadingStatusChanged(boolean active);
    }

    /**
     * Creates the first worker executor. The same activity fills both applicationContext and
     * parentActivity.
     */
    public ChatHistoryListAdapter(ChatActivity context) {
        super(context);
        this.applicationContext = context;
        this.parentActivity = context;
        mExecutorService = Executors.newSingleThreadExecutor();
    }

    /**
     * When true, the Info menu item is offered for every message, whatever its action permissions
     * or sender.
     */
    private boolean developmentMode = false;

    /**
     * Must run before rows are created and before the first update commits. It sets the jid, chat
     * entry and listeners the holders receive, and builds the diff callback that applyDiffResult
     * dispatches to.
     */
    public void init(SafeLinearLayoutManager layoutManager, DownloadService downloadService, MessengerService messengerService
            , String currentUserJid, ChatEntry chatEntry, GPSLockClickListener listener, OnContextMenuListener contextMenuListener) {
        this.downloadService = downloadService;
        this.messengerService = messengerService;
        this.currentUserJid = currentUserJid;
        this.chatEntry = chatEntry;
        this.listener = listener;
        this.contextMenuListener = contextMenuListener;
        this.mLayoutManager = layoutManager;

        mListUpdateCallback = new ListUpdateCallback() {
            @Override
            public void onInserted(int position, int count) {
                // Notifies before checking the scroll position. Example: with the first visible
                // position at 2 the list jumps to 0; with it at 4 the list stays where it is.
                ChatHistoryListAdapter.this.notifyItemRangeInserted(position, count);
                // keep the list pinned to the newest items when the user is near the top
                if (mLayoutManager.findFirstVisibleItemPosition() <= 3) {
                    mLayoutManager.scrollToPosition(0);
                }
            }

            @Override
            public void onRemoved(int position, int count) {
                ChatHistoryListAdapter.this.notifyItemRangeRemoved(position, count);
            }

            @Override
            public void onMoved(int fromPosition, int toPosition) {
                ChatHistoryListAdapter.this.notifyItemMoved(fromPosition, toPosition);
            }

            @Override
            public void onChanged(int position, int count, Object payload) {
                ChatHistoryListAdapter.this.notifyItemRangeChanged(position, count, payload);
            }
        };
    }

    public AudioMessagePlaybackService getPlaybackService() {
        return mPlaybackService;
    }

    /**
     * Read only when audio holders are created, so it should be set before audio rows appear.
     */
    public void setPlaybackService(AudioMessagePlaybackService playbackService) {
        this.mPlaybackService = playbackService;
    }

    /**
     * Inflates a layout for the kind and wraps it in the matching holder. Text, OG-tag text,
     * audio, image, location and locked holders receive replyClickListener at creation; the other
     * holders do not.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        switch (viewType) {
            case CALL_MESSAGE_VIEW_TYPE: {
                View fromNotAuthItem = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.message_history_call_item, parent, false);
                return new CallHistoryViewHolder(fromNotAuthItem, currentUserJid);
            }

            case GROUP_EVENT_VIEW_TYPE: {
                View fromNotAuthItem = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.message_history_group_event_item, parent, false);
                return new GroupChatEventViewHolder(fromNotAuthItem, currentUserJid);
            }

            // Image and location rows share the image layouts, with the side chosen by the _OTHER
            // value; only the holder class differs.
            case IMAGE_VIEW_TYPE_MY:
            case IMAGE_VIEW_TYPE_OTHER:
                //no break here
            case LOCATION_VIEW_TYPE_MY:
            case LOCATION_VIEW_TYPE_OTHER:
                //no break here
            {
                View fromNotAuthItem = LayoutInflater.from(parent.getContext())
                        .inflate(viewType == IMAGE_VIEW_TYPE_OTHER || viewType == LOCATION_VIEW_TYPE_OTHER
                                ? R.layout.message_history_image_item_other
                                : R.layout.message_history_image_item_my, parent, false);
                if (viewType == IMAGE_VIEW_TYPE_OTHER || viewType == IMAGE_VIEW_TYPE_MY) {
                    return new ImageMessageViewHolder(fromNotAuthItem, currentUserJid, chatEntry).setParentReplyClickListener(replyClickListener);
                } else {
                    return new LocationMessageViewHolder(fromNotAuthItem, currentUserJid, chatEntry).setParentReplyClickListener(replyClickListener);
                }
            }

            case TEXT_VIEW_TYPE_OTHER:
            case TEXT_VIEW_TYPE_MY: {
                View fromNotAuthItem = LayoutInflater.from(parent.getContext())
                        .inflate(viewType == TEXT_VIEW_TYPE_OTHER ? R.layout.message_history_text_item_other
                                : R.layout.message_history_text_item_my, parent, false);
                return new TextMessageViewHolder(fromNotAuthItem, currentUserJid, chatEntry)
                        .setParentReplyClickListener(replyClickListener);
            }

            case OG_TAGS_TEXT_VIEW_TYPE_OTHER:
            case OG_TAGS_TEXT_VIEW_TYPE_MY: {
                View fromNotAuthItem = LayoutInflater.from(parent.getContext())
                        .inflate(viewType == OG_TAGS_TEXT_VIEW_TYPE_OTHER ? R.layout.message_history_og_tags_text_item_other
                                : R.layout.message_history_og_tags_text_item_my, parent, false);
                return new OGTagTextMessageViewHolder(fromNotAuthItem, currentUserJid, chatEntry)
                        .setParentReplyClickListener(replyClickListener);
            }

            case AUDIO_VIEW_TYPE_OTHER:
            case AUDIO_VIEW_TYPE_MY: {
                View fromNotAuthItem = LayoutInflater.from(parent.getContext())
                        .inflate(viewType == AUDIO_VIEW_TYPE_OTHER ? R.layout.message_history_audio_item_other : R.layout.message_history_audio_item_my, parent, false);
                // Audio holders receive mPlaybackService as it stands at creation time.
                return new AudioMessageViewHolder(fromNotAuthItem, currentUserJid, chatEntry, mPlaybackService).setParentReplyClickListener(replyClickListener);
            }

            case FILE_VIEW_TYPE_MY:
            case FILE_VIEW_TYPE_OTHER: {
                View fromNotAuthItem = LayoutInflater.from(parent.getContext())
                        .inflate(viewType == FILE_VIEW_TYPE_OTHER ? R.layout.message_history_file_item_other
                                : R.layout.message_history_file_item_my, parent, false);
                // File and contact holders get the parent activity instead of a reply listener.
                return new FileMessageViewHolder(fromNotAuthItem, currentUserJid, chatEntry, parentActivity);
            }
            // All three kinds share one layout and holder; bindView also gives the holder
            // messengerService.
            case SCHEDULE_LOCKED_MESSAGE_VIEW_TYPE:
            case PINCODE_LOCKED_MESSAGE_VIEW_TYPE:
            case NOT_DECRYPTED_MESSAGE_VIEW_TYPE: {
                View fromNotAuthItem = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.message_history_locked_item, parent, false);
                return new LockedMessageViewHolder(fromNotAuthItem, currentUserJid, chatEntry).setParentReplyClickListener(replyClickListener);
            }
            // GPS-locked holders get their click listener at bind time rather than here.
            case GPS_LOCKED_VIEW_TYPE: {
                View fromNotAuthItem = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.message_history_gps_locked_item, parent, false);
                return new GPSLockedMessageViewHolder(fromNotAuthItem, currentUserJid, chatEntry);
            }

            case CONTACT_VIEW_TYPE_OTHER:
            case CONTACT_VIEW_TYPE_MY: {
                View fromNotAuthItem = LayoutInflater.from(parent.getContext())
                        .inflate(viewType == CONTACT_VIEW_TYPE_OTHER ? R.layout.message_history_contact_item_other
                                : R.layout.message_history_contact_item_my, parent, false);
                return new ContactMessageViewHolder(fromNotAuthItem, currentUserJid, chatEntry, parentActivity);
            }

            case STARTING_DATE_VIEW_TYPE: {
                View fromNotAuthItem = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.message_history_starting_date_item, parent, false);
                return new StartingDateViewHolder(fromNotAuthItem);
            }
            case KEY_EXCHANGED_VIEW_TYPE: {
                View fromNotAuthItem = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.message_history_key_exchanged_item, parent, false);
                return new KeyExchangeViewHolder(fromNotAuthItem);
            }
            case UNKNOWN_MESSAGE_VIEW_TYPE_MY:
            case UNKNOWN_MESSAGE_VIEW_TYPE_OTHER: {
                View fromNotAuthItem = LayoutInflater.from(parent.getContext())
                        .inflate(viewType == UNKNOWN_MESSAGE_VIEW_TYPE_OTHER
                                ? R.layout.message_history_unknown_item_other : R.layout.message_history_unknown_item_my, parent, false);
                return new UnknownMessageViewHolder(fromNotAuthItem, currentUserJid, chatEntry);
            }

            // Reached only if getItemViewType returns a value not handled above.
            default:
                throw new RuntimeException("Not implemented. Unsupported type: " + viewType);
        }
    }


    /**
     * Dispatches on the item's class. Messages get a computed kind, date markers a fixed one, and
     * any other object throws, so items may hold only these two types.
     */
    @Override
    public int getItemViewType(int position) {
        Object item = getItem(position);
        if (item instanceof MessageEntry) {
            return getItemViewType((MessageEntry) item);
        } else
        if (item instanceof StartingDateData) {
            return STARTING_DATE_VIEW_TYPE;
        } else {
            throw new RuntimeException("Unknonw object provided: " + item);
        }
    }

    /**
     * Order matters. Delivery status is checked first, then the schedule, GPS and PIN locks, and
     * only then is the payload parsed, so a locked or undecrypted message never has its payload
     * read here. The schedule check uses the current time, so the same entry can map to a
     * different kind on a later call.
     */
    public int getItemViewType(MessageEntry messageEntry) {
        MessagePayload messagePayload;
        MessagePayloadTypeEnum messageType = null;

        // Example: a received message still in NEW_RECEIVED returns
        // NOT_DECRYPTED_MESSAGE_VIEW_TYPE without any lock check.
        if (messageEntry.getDeliveryStatus() == MessageDeliveryStatusEnum.NEW_RECEIVED
                || (messageEntry.getDeliveryStatus() == MessageDeliveryStatusEnum.ERROR_ENCRYPTION_RECEIVED)) {
            return NOT_DECRYPTED_MESSAGE_VIEW_TYPE;
        } else {
            if (messageEntry.isScheduleAwaitingMessage(new Date(), this.currentUserJid)) {
                return SCHEDULE_LOCKED_MESSAGE_VIEW_TYPE;
            } else if (messageEntry.isGPSUnlockAwaitingMessage(this.currentUserJid)) {
                return GPS_LOCKED_VIEW_TYPE;
            } else if (messageEntry.isPinAwaitingMessage(this.currentUserJid)) {
                return PINCODE_LOCKED_MESSAGE_VIEW_TYPE;
            } else {
                messagePayload = messageEntry.getOrParseMessagePayload();
                messageType = messagePayload.getType();
            }
        }

        // Comparing with the constant first tolerates a null payload type; a null type falls
        // through to the unknown kinds.
        if (MessagePayloadTypeEnum.TEXT.equals(messageType)) {
            if (messageEntry.isSentByUser(currentUserJid)) {
                return messagePayload.hasOgTags() ? OG_TAGS_TEXT_VIEW_TYPE_MY : TEXT_VIEW_TYPE_MY;
            } else {
                return messagePayload.hasOgTags() ? OG_TAGS_TEXT_VIEW_TYPE_OTHER : TEXT_VIEW_TYPE_OTHER;
            }
        } else if (MessagePayloadTypeEnum.MISSED_CALL.equals(messageType)) {
            // Missed calls and regular calls share one kind, with no split by sender.
            return CALL_MESSAGE_VIEW_TYPE;
        } else if (MessagePayloadTypeEnum.GROUP_CHAT_EVENT.equals(messageType)) {
            return GROUP_EVENT_VIEW_TYPE;
        } else if (MessagePayloadTypeEnum.AUDIO.equals(messageType)) {
            if (messageEntry.isSentByUser(currentUserJid)) {
                return AUDIO_VIEW_TYPE_MY;
            } else {
                return AUDIO_VIEW_TYPE_OTHER;
            }
        } else if (MessagePayloadTypeEnum.IMAGE.equals(messageType) || MessagePayloadTypeEnum.VIDEO.equals(messageType)) {
            if (messageEntry.isSentByUser(currentUserJid)) {
                return IMAGE_VIEW_TYPE_MY;
            } else {
                return IMAGE_VIEW_TYPE_OTHER;
            }
        } else if (MessagePayloadTypeEnum.LOCATION.equals(messageType)) {
            if (messageEntry.isSentByUser(currentUserJid)) {
                return LOCATION_VIEW_TYPE_MY;
            } else {
                return LOCATION_VIEW_TYPE_OTHER;
            }
        } else if (MessagePayloadTypeEnum.CONTACT.equals(messageType)) {
            if (messageEntry.isSentByUser(currentUserJid)) {
                return CONTACT_VIEW_TYPE_MY;
            } else {
                return CONTACT_VIEW_TYPE_OTHER;
            }
        } else if (MessagePayloadTypeEnum.FILE.equals(messageType)) {
            if (messageEntry.isSentByUser(currentUserJid)) {
                return FILE_VIEW_TYPE_MY;
            } else {
                return FILE_VIEW_TYPE_OTHER;
            }
        } else if (MessagePayloadTypeEnum.KEY_EXCHANGE_EVENT.equals(messageType)) {
            return KEY_EXCHANGED_VIEW_TYPE;
        } else if (MessagePayloadTypeEnum.CALL.equals(messageType)) {
            return CALL_MESSAGE_VIEW_TYPE;
        } else {
            // Any payload type not listed above lands here, split by sender.
            if (messageEntry.isSentByUser(currentUserJid)) {
                return UNKNOWN_MESSAGE_VIEW_TYPE_MY;
            } else {
                return UNKNOWN_MESSAGE_VIEW_TYPE_OTHER;
            }
        }
    }


    /**
     * Binds that carry a payload, such as the diff's change notifications, go straight to the
     * superclass.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position, List<Object> payloads) {
        super.onBindViewHolder(holder, position, payloads);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
        int viewType = viewHolder.getItemViewType();
        Object item = getItem(viewHolder.getAdapterPosition());
        final ChatHistoryListAdapter parentAdapter = ChatHistoryListAdapter.this;

        // Every menu item shares this listener, which hands the bound item and the clicked
        // MenuItem to contextMenuListener. The numeric ids set below travel on that MenuItem.
        MenuItem.OnMenuItemClickListener onMenuItemClickListener = (MenuItem menuItem) -> parentAdapter.contextMenuListener.onContextMenuClick(item, menuItem);

        // The menu is rebuilt each time it opens, so the permission checks read the entry's state
        // at that moment.
        viewHolder.itemView.setOnCreateContextMenuListener((contextMenu, view, contextMenuInfo) -> {
            // Date markers get an empty menu.
            if (!(item instanceof MessageEntry)) return;
            MessageEntry messageEntry = (MessageEntry) item;


            if (messageEntry.canReply()) {
                contextMenu.add(Menu.NONE, 8007, Menu.NONE, parentAdapter.applicationContext.getResources().getString(R.string.reply)).setOnMenuItemClickListener(onMenuItemClickListener);
            }
            if (messageEntry.canCopy(currentUserJid)) {
                contextMenu.add(Menu.NONE, 8004, Menu.NONE, parentAdapter.applicationContext.getResources().getString(R.string.copy)).setOnMenuItemClickListener(onMenuItemClickListener);
            }

            if (messageEntry.canForward(currentUserJid)) {
                contextMenu.add(Menu.NONE, 8003, Menu.NONE, parentAdapter.applicationContext.getResources().getString(R.string.forward)).setOnMenuItemClickListener(onMenuItemClickListener);
            }
            if (messageEntry.canShare(currentUserJid)) {
                contextMenu.add(Menu.NONE, 8006, Menu.NONE, parentAdapter.applicationContext.getResources().getString(R.string.share)).setOnMenuItemClickListener(onMenuItemClickListener);
            }

            // Info appears in development mode, or for the user's own messages whose INFO action
            // is allowed.
            if (parentAdapter.developmentMode
                    || (messageEntry.isActionAllowed(MessageActionEnum.INFO) && messageEntry.isSentByUser(parentAdapter.currentUserJid))) {
                contextMenu.add(Menu.NONE, 8002, Menu.NONE, parentAdapter.applicationContext.getResources().getString(R.string.info)).setOnMenuItemClickListener(onMenuItemClickListener);
            }

            if (messageEntry.canDelete()) {
                contextMenu.add(Menu.NONE, 8001, Menu.NONE, parentAdapter.applicationContext.getResources().getString(R.string.delete)).setOnMenuItemClickListener(onMenuItemClickListener);
            }

            // Delete-for-both is offered only in direct chats.
            if (messageEntry.canDeleteBoth(currentUserJid) &&
                    parentAdapter.chatEntry.getType() == ChatEntry.ChatTypeEnum.DIRECT) {
                contextMenu.add(Menu.NONE, 8005, Menu.NONE, parentAdapter.applicationContext.getResources().getString(R.string.delete_both)).setOnMenuItemClickListener(onMenuItemClickListener);
            }
            // In group chats, messages from other members add chat, call and video-call entries.
            if (parentAdapter.chatEntry.getType() == ChatEntry.ChatTypeEnum.MUC && !messageEntry.isSentByUser(currentUserJid)) {
                contextMenu.add(Menu.NONE, 8008, Menu.NONE, parentAdapter.applicationContext.getResources().getString(R.string.chat)).setOnMenuItemClickListener(onMenuItemClickListener);
                contextMenu.add(Menu.NONE, 8009, Menu.NONE, parentAdapter.applicationContext.getResources().getString(R.string.call)).setOnMenuItemClickListener(onMenuItemClickListener);
                contextMenu.add(Menu.NONE, 8010, Menu.NONE, parentAdapter.applicationContext.getResources().getString(R.string.video_call)).setOnMenuItemClickListener(onMenuItemClickListener);
            }
        });


        // Passes the adapter position, which most message holders receive in bind.
        bindView(viewHolder, viewType, item, viewHolder.getAdapterPosition());
    }


    /**
     * Casts the holder by kind, so the kind must be the one the holder was created for or the cast
     * fails. Most message holders also receive this adapter and the position.
     */
    public void bindView(RecyclerView.ViewHolder holder, int viewType, Object item, int position) {
        switch (viewType) {
            case CALL_MESSAGE_VIEW_TYPE: {
                CallHistoryViewHolder callHistoryViewHolder = (CallHistoryViewHolder) holder;
                callHistoryViewHolder.bind(applicationContext, (MessageEntry) item);
                break;
            }
            case GROUP_EVENT_VIEW_TYPE: {
                GroupChatEventViewHolder callHistoryViewHolder = (GroupChatEventViewHolder) holder;
                callHistoryViewHolder.bind(applicationContext, (MessageEntry) item);
                break;
            }
            // Location holders also get the parent activity.
            case LOCATION_VIEW_TYPE_MY:
            case LOCATION_VIEW_TYPE_OTHER:
                //no break here
            {
                LocationMessageViewHolder locationMessageViewHolder = (LocationMessageViewHolder) holder;
                locationMessageViewHolder.bind(this, applicationContext, (MessageEntry) item, parentActivity, position);
                break;
            }
            case TEXT_VIEW_TYPE_MY:
            case TEXT_VIEW_TYPE_OTHER: {
                TextMessageViewHolder textMessageViewHolder = (TextMessageViewHolder) holder;
                textMessageViewHolder.bind(this, applicationContext, (MessageEntry) item, position);
                break;
            }
            case OG_TAGS_TEXT_VIEW_TYPE_MY:
            case OG_TAGS_TEXT_VIEW_TYPE_OTHER: {
                OGTagTextMessageViewHolder textMessageViewHolder = (OGTagTextMessageViewHolder) holder;
                textMessageViewHolder.bind(this, applicationContext, (MessageEntry) item, position);
                break;
            }
            case AUDIO_VIEW_TYPE_MY:
            case AUDIO_VIEW_TYPE_OTHER: {
                AudioMessageViewHolder audioMessageViewHolder = (AudioMessageViewHolder) holder;
                audioMessageViewHolder.bind(this, applicationContext, (MessageEntry) item, position);
                break;
            }
            // Image and video rows get both the download and messenger services.
            case IMAGE_VIEW_TYPE_MY:
            case IMAGE_VIEW_TYPE_OTHER: {
                ImageMessageViewHolder imageMessageViewHolder = (ImageMessageViewHolder) holder;
                imageMessageViewHolder.bind(this, applicationContext, (MessageEntry) item, downloadService, messengerService, position);
                break;
            }

            case FILE_VIEW_TYPE_MY:
            case FILE_VIEW_TYPE_OTHER: {
                FileMessageViewHolder contactMessageViewHolder = (FileMessageViewHolder) holder;
                contactMessageViewHolder.bind(this, applicationContext, (MessageEntry) item, position, downloadService);
                break;
            }

            // All lock kinds bind through the same holder with messengerService.
            case NOT_DECRYPTED_MESSAGE_VIEW_TYPE:
            case PINCODE_LOCKED_MESSAGE_VIEW_TYPE:
            case SCHEDULE_LOCKED_MESSAGE_VIEW_TYPE: {
                LockedMessageViewHolder lockedMessageViewHolder = (LockedMessageViewHolder) holder;
                lockedMessageViewHolder.bind(this, applicationContext, (MessageEntry) item, messengerService, position);
                break;
            }
            // GPS-locked rows receive the GPS lock listener given to init.
            case GPS_LOCKED_VIEW_TYPE: {
                GPSLockedMessageViewHolder gpsLockedMessageViewHolder = (GPSLockedMessageViewHolder) holder;
                gpsLockedMessageViewHolder.bind(this, applicationContext, (MessageEntry) item, parentActivity, listener, position);
                break;
            }
            case CONTACT_VIEW_TYPE_MY:
            case CONTACT_VIEW_TYPE_OTHER: {
                ContactMessageViewHolder contactMessageViewHolder = (ContactMessageViewHolder) holder;
                contactMessageViewHolder.bind(this, applicationContext, (MessageEntry) item, position);
                break;
            }
            case STARTING_DATE_VIEW_TYPE: {
                StartingDateViewHolder startingDateViewHolder = (StartingDateViewHolder) holder;
                startingDateViewHolder.bind(applicationContext, (StartingDateData) item);
                break;
            }
            case KEY_EXCHANGED_VIEW_TYPE: {
                KeyExchangeViewHolder keyExchangeViewHolder = (KeyExchangeViewHolder) holder;
                keyExchangeViewHolder.bind(applicationContext, (MessageEntry) item);
                break;
            }
            // Unknown rows bind through the common holder base type.
            case UNKNOWN_MESSAGE_VIEW_TYPE_MY:
            case UNKNOWN_MESSAGE_VIEW_TYPE_OTHER: {
                ((CommonMessageViewHolder) holder).bind(this, applicationContext, (MessageEntry) item, position);
                break;
            }
            default: {
                throw new RuntimeException("Not implemented. Unsupported type: " + holder.getItemViewType() + " " + holder);
            }
        }
    }

    /**
     * Only image and file holders get their own detach callback; every other kind gets just the
     * superclass handling.
     */
    @Override
    public void onViewDetachedFromWindow(RecyclerView.ViewHolder holder) {
        super.onViewDetachedFromWindow(holder);
        switch (holder.getItemViewType()) {
            case IMAGE_VIEW_TYPE_MY:
            case IMAGE_VIEW_TYPE_OTHER: {
                ImageMessageViewHolder messageViewHolder = (ImageMessageViewHolder) holder;
                messageViewHolder.onViewDetachedFromWindow();
                break;
            }

            case FILE_VIEW_TYPE_MY:
            case FILE_VIEW_TYPE_OTHER: {
                FileMessageViewHolder messageViewHolder = (FileMessageViewHolder) holder;
                messageViewHolder.onViewDetachedFromWindow();
                break;
            }
        }
    }

    /**
     * Holding the lock keeps addToQueAndExecute and moveQue from seeing a half-reset state.
     * shutdownNow interrupts a running task but cannot recall a main-thread post that task already
     * made. The generation bump makes such posts, and any later end of that task, skip both the
     * commit and moveQue. The items list itself is left unchanged.
     */
    public void clearQue() {
        mPendingUpdatesLock.lock();
        try {
            mExecutorService.shutdownNow();
            mPendingUpdates.clear();
            mQueueGeneration++;
            // A shut-down executor rejects new tasks, so later updates need this fresh one.
            mExecutorService = Executors.newSingleThreadExecutor();
        } finally {
            mPendingUpdatesLock.unlock();
        }
    }

    /**
     * Queued like every other update, so a removal waits behind earlier work. An entry not found
     * in items when its turn comes is skipped.
     */
    public void removeItem(MessageEntry item) {
        if (mPageLoadingListener != null) {
            mPageLoadingListener.loadingStatusChanged(true);
        }
        addToQueAndExecute(createUpdateBundle(item, true));
    }

    /**
     * Matches by equals. The replacement keeps the old entry's UI meta info when its own is empty.
     */
    public void updateItem(MessageEntry item) {
        if (mPageLoadingListener != null) {
            mPageLoadingListener.loadingStatusChanged(true);
        }
        addToQueAndExecute(createUpdateBundle(item, false));
    }

    /**
     * A clean update or the AROUND direction replaces the whole list; otherwise insertAndReplace
     * merges by direction.
     */
    public void updateItems(List<Object> newItems, HistoryDirectionEnum direction, boolean cleanUpdate) {
        if (mPageLoadingListener != null) {
            mPageLoadingListener.loadingStatusChanged(true);
        }
        addToQueAndExecute(createUpdateBundle(direction, newItems, cleanUpdate));
    }

    /**
     * Example: three quick calls add bundles A, B and C. A makes the size 1 and starts at once; B
     * and C wait until moveQue pops A and later B.
     */
    private void addToQueAndExecute(HashMap<String, Object> bundle) {
        mPendingUpdatesLock.lock();
        try {
            mPendingUpdates.add(bundle);
            if (mPendingUpdates.size() == 1) {
                updateItemsInternal(bundle);
            }
        } finally {
            mPendingUpdatesLock.unlock();
        }
    }

    /**
     * Pops the finished head and starts the next bundle. Callers reach it only under a matching
     * generation, so the popped element is always the bundle that just ran.
     */
    private void moveQue() {
        mPendingUpdatesLock.lock();
        try {
            mPendingUpdates.remove();
            if (mPendingUpdates.size() > 0) {
                updateItemsInternal(mPendingUpdates.peek());
            } else {
                // Queue drained: report that loading has finished.
                if (mPageLoadingListener != null) {
                    mPageLoadingListener.loadingStatusChanged(false);
                }
            }
        } finally {
            mPendingUpdatesLock.unlock();
        }
    }

    /**
     * The baseline is a copy captured before the task runs, as the task may replace entries of items
     * in place. Because updates run one at a time, this is the list the diff is later applied against.
     */
    private void updateItemsInternal(HashMap<String, Object> bundle) {
        List<Object> oldItems = new ArrayList<>(items);
        // Captured now so that a clearQue during the task marks its result as stale.
        final int generation = mQueueGeneration;

        final ChatHistoryListAdapter parentAdapter = ChatHistoryListAdapter.this;

        // The Thread object serves only as a Runnable; the executor's own thread runs it.
        mExecutorService.execute(new Thread(() -> {

            // Notify calls and the list swap are posted to the main looper so they run on the UI
            // thread.
            Handler handler = new Handler(Looper.getMainLooper());
            List<Object> newData = null;

            // A single update whose entry is not in items yields no new data, and the queue simply
            // advances.
            if (bundle.get("UPDATE_SINGLE_ITEM") != null
                    && items.contains(bundle.get("UPDATE_SINGLE_ITEM"))) {
                newData = new ArrayList<>(items);
                MessageEntry messageEntry = (MessageEntry) bundle.get("UPDATE_SINGLE_ITEM");

                // Example: an incoming entry with an empty meta-info map takes the existing
                // entry's map before the swap.
                if (messageEntry.getUiMetaInfo().size() == 0) {
                    MessageEntry existingEntry = (MessageEntry) items.get(items.indexOf(messageEntry));
                    messageEntry.setUiMetaInfo(existingEntry.getUiMetaInfo());
                }
                // The index is found in items and applied to the copy, which matches because the
                // copy was just made from items.
                newData.set(items.indexOf(messageEntry), messageEntry);
            } else if (bundle.get("REMOVE_ITEM") != null
                    && items.contains(bundle.get("REMOVE_ITEM"))) {
                newData = new ArrayList<>(items);
                // remove(Object) drops the first element equal to the entry.
                newData.remove(bundle.get("REMOVE_ITEM"));
            } else if (bundle.get("UPDATE_LIST") != null) {
                List<Object> incomingList = (List<Object>) bundle.get("UPDATE_LIST");
                HistoryDirectionEnum direction = (HistoryDirectionEnum) bundle.get("UPDATE_DIRECTION");
                boolean cleanUpdate = (boolean) bundle.get("CLEAN_UPDATE");
                // May overwrite single entries of items in place; see the note above this method.
                newData = parentAdapter.insertAndReplace(incomingList, direction, cleanUpdate);
            }

            if (newData != null) {
                // Diffing runs here, off the main thread, against the snapshot taken before the
                // task, with move detection on.
                DiffUtil.DiffResult diffResult = DiffUtil.calculateDiff(new ChatThreadDiffCallback(oldItems, newData), true);
                List<Object> itemsToCommit = newData;
                // The commit runs on the main thread under the lock, and only if no clearQue has
                // run since the task started.
                handler.post(() -> {
                    mPendingUpdatesLock.lock();
                    try {
                        if (generation == mQueueGeneration) {
                            applyDiffResult(itemsToCommit, diffResult);
                        }
                    } finally {
                        mPendingUpdatesLock.unlock();
                    }
                });
            } else {
                // Nothing changed, so the queue advances from the worker thread directly, still
                // behind the generation check.
                mPendingUpdatesLock.lock();
                try {
                    if (generation == mQueueGeneration) {
                        moveQue();
                    }
                } finally {
                    mPendingUpdatesLock.unlock();
                }
            }
        }));
    }


    /**
     * Swaps the contents before dispatching so the notify callbacks see the new list, then starts
     * the next bundle, whose snapshot will be this list. Runs on the main thread with the lock
     * already held.
     */
    private void applyDiffResult(List<Object> newItems, DiffUtil.DiffResult diffResult) {
        items.clear();
        items.addAll(newItems);
        diffResult.dispatchUpdatesTo(mListUpdateCallback);
        moveQue();
    }

    /**
     * The keys are read in updateItemsInternal. cleanUpdate is boxed here and unboxed there.
     */
    private HashMap<String, Object> createUpdateBundle(HistoryDirectionEnum direction, List<Object> newItems, boolean cleanUpdate) {

        HashMap<String, Object> bundle = new HashMap<>();
        bundle.put("UPDATE_DIRECTION", direction);
        bundle.put("UPDATE_LIST", newItems);
        bundle.put("CLEAN_UPDATE", cleanUpdate);
        return bundle;
    }

    /**
     * The single key, chosen by isDelete, selects the branch taken in updateItemsInternal.
     */
    private HashMap<String, Object> createUpdateBundle(MessageEntry newItem, boolean isDelete) {
        HashMap<String, Object> bundle = new HashMap<>();
        bundle.put(isDelete ? "REMOVE_ITEM" : "UPDATE_SINGLE_ITEM", newItem);
        return bundle;
    }

    /**
     * Builds the full new list by reusing and changing the caller's newItems list. Example with
     * items [A, B]: incoming [C] gives [A, B, C] for UP and [C, A, B] for any other non-AROUND
     * direction. Incoming [B] replaces B inside items and yields [A, B].
     */
    private List<Object> insertAndReplace(List<Object> newItems, HistoryDirectionEnum direction, boolean cleanUpdate) {
        // The incoming list becomes the whole content, and everything currently shown is dropped.
        if (direction == HistoryDirectionEnum.AROUND || cleanUpdate) {
            return newItems;
        }

        // Duplicates are removed only when every incoming item is already present. With items
        // empty this step is skipped and the incoming list comes back with nothing added.
        if (items.size() > 0 && items.containsAll(newItems)) {
            List<Object> duplicates = new ArrayList<>();
            for (Object object : newItems) {
                int existingPosition = items.indexOf(object);
                if (existingPosition >= 0) {
                    // Writes the newer object into items in place from the worker thread; the
                    // snapshot taken before the task keeps the old object.
                    items.set(existingPosition, object);
                    duplicates.add(object);
                }
            }
            for (Object duplicate : duplicates) {
                newItems.remove(duplicate);
            }
        }

        // UP places the existing rows before the incoming ones; any other direction places them
        // after.
        if (direction == HistoryDirectionEnum.UP) {
            newItems.addAll(0, items);
        } else {
            newItems.addAll(items);
        }
        return newItems;
    }

    /**
     * Throws IndexOutOfBoundsException for a position outside the list.
     */
    public Object getItem(int position) {
        return items.get(position);
    }

    /**
     * Returns the first index of an equal entry, or null when it is absent, so callers must check
     * for null before unboxing.
     */
    public Integer getItemPosition(MessageEntry messageEntry) {
        if (items.contains(messageEntry)) {
            return items.indexOf(messageEntry);
        }
        return null;
    }


    /**
     * Set in init and called from every context menu item.
     */
    private OnContextMenuListener contextMenuListener;

    @Override
    public int getItemCount() {
        return items.size();
    }

    public boolean isEmpty() {
        return items.isEmpty();
    }

    public void setDevelopmentMode(boolean developmentMode) {
        this.developmentMode = developmentMode;
    }

    /**
     * Read when text, OG-tag, audio, image, location and locked holders are created.
     */
    private CommonMessageViewHolder.ReplyClickListener replyClickListener;

    public CommonMessageViewHolder.ReplyClickListener getReplyClickListener() {
        return replyClickListener;
    }

    public void setReplyClickListener(CommonMessageViewHolder.ReplyClickListener replyClickListener) {
        this.replyClickListener = replyClickListener;
    }

    public ChatActivity getParentActivity() {
        return parentActivity;
    }

    /**
     * Changes only the activity passed to holders, not applicationContext.
     */
    public void setParentActivity(ChatActivity parentActivity) {
        this.parentActivity = parentActivity;
    }

    @FunctionalInterface
    public interface OnContextMenuListener {
        /**
         * The return value becomes the menu item's click result.
         */
        boolean onContextMenuClick(Object object, MenuItem menuItem);
    }

    private PageLoadingListener mPageLoadingListener;

    /**
     * Notified on every enqueue and whenever the queue drains.
     */
    public void setPageLoadingListener(PageLoadingListener pageLoadingListener) {
        this.mPageLoadingListener = pageLoadingListener;
    }
}
