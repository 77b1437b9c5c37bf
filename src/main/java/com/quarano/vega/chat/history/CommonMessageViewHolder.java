/*
 * Binds one chat message row in a RecyclerView. bind() stores the message, then fills in the time,
 * sender name, avatar, bubble background, delivery mark, reply preview, self-destruct countdown
 * and scheduled-appearance note. Each step is skipped when its view is absent from the row layout
 * that a subclass supplies. The holder keeps the last bound MessageEntry, so reply taps and the
 * sender-name popup menu act on whatever message is currently shown. The reply preview is inflated
 * from a ViewStub on first need, and the replied-to message is fetched through the service, then
 * cached on the entry for later binds.
 */
package com.quarano.vega.chat.history;

import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.os.CountDownTimer;
import android.support.annotation.DrawableRes;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.TextView;

import com.quarano.vega.R;
import com.quarano.vega.VegaActivity;
import com.quarano.vega.VegaService;
import com.quarano.vega.adapter.BaseCommonMessageAdapter;
import com.quarano.vega.calls.CallActivityUtils;
import com.quarano.vega.chat.ChatActivityUtils;
import com.quarano.vega.db.model.ChatEntry;
import com.quarano.vega.db.model.MessageEntry;
import com.quarano.vega.db.model.RosterAvatarEntry;
import com.quarano.vega.messenger.payloads.LocationPayload;
import com.quarano.vega.messenger.payloads.MessagePayload;
import com.quarano.vega.messenger.payloads.MessagePayloadTypeEnum;
import com.quarano.vega.roster.RosterRepositoryImpl;
import com.quarano.vega.utils.DateUtils;
import com.quarano.vega.utils.ImageUtils;
import com.quarano.vega.utils.logging.Log;

import java.util.Date;
import java.util.Map;

/**
 * Also serves as the popup menu listener for the sender name, so menu actions read this holder's
 * current messageEntry rather than capturing one at click-setup time.
 */
public abstract class CommonMessageViewHolder extends RecyclerView.ViewHolder
        implements PopupMenu.OnMenuItemClickListener {
    /**
     * Assigned only on the first bind and kept afterwards; setMessageWidgetBackground reads its
     * drawable cache, so bind must run before any background is set.
     */
    protected BaseCommonMessageAdapter adapter;
    protected final String currentUserJid;
    protected final ChatEntry chatEntry;
    /**
     * A layout may provide the stub, the already-present reply group, or neither; once the stub is
     * inflated, replyLayout holds the result and the stub is not used again.
     */
    protected ViewStub replyViewStub;
    protected View replyLayout;
    protected ImageView mAvatar;
    private ImageView mDeliveryStatus;
    protected TextView mInitials;
    protected View mMessageWidget;
    private TextView mSenderName, mMessageTime;
    private TextView mTimerNote;
    private TextView mScheduleNote;
    private boolean mIsMine;
    private boolean mCanReply;
    /**
     * At most one countdown is kept per holder; bindTimerNote cancels the previous one before
     * creating another, so the old timer stops writing into the shared note.
     */
    private CountDownTimer countDownTimer;
    private MessageEntry messageEntry;
    private ReplyClickListener parentReplyClickListener;
    private TextView repliedMessageUserName;
    private ImageView replyImagePreview;
    private TextView replyType;
    /**
     * Created once per holder and attached once; it reads messageEntry and
     * parentReplyClickListener at tap time, so it reports whichever message was bound last.
     */
    private View.OnClickListener replyClickListener;


    /**
     * Every child is looked up once here; ids missing from a particular row layout leave the field
     * null, which bind checks for most views before using them.
     */
    public CommonMessageViewHolder(View v, String currentUserJid, ChatEntry chatEntry) {
        super(v);
        mAvatar = (ImageView) v.findViewById(R.id.avatar);
        mInitials = (TextView) v.findViewById(R.id.letter_avatar);
        mMessageWidget = v.findViewById(R.id.message_widget);
        mSenderName = (TextView) v.findViewById(R.id.sender_name);
        mMessageTime = (TextView) v.findViewById(R.id.message_time);
        mDeliveryStatus = (ImageView) v.findViewById(R.id.message_delivery_status);
        mTimerNote = (TextView) v.findViewById(R.id.timer_note);
        mScheduleNote = (TextView) v.findViewById(R.id.schedule_note);
        replyViewStub = (ViewStub) v.findViewById(R.id.reply_view_stub);
        replyLayout = v.findViewById(R.id.reply_group);
        this.currentUserJid = currentUserJid;
        this.chatEntry = chatEntry;
    }

    /**
     * messageEntry must be stored first because every bind helper reads the field instead of
     * taking a parameter. mIsMine and mCanReply are snapshots of this bind, exposed through isMine
     * and isCanReply.
     */
    protected void bind(BaseCommonMessageAdapter adapter,
                        Context context, MessageEntry messageEntry, int position) {
        this.messageEntry = messageEntry;
        this.mCanReply = messageEntry.canReply();
        this.mIsMine = messageEntry.getSenderJid().equals(currentUserJid);
        // Only the first adapter passed in is kept; later binds with a different adapter do not
        // replace it.
        if (this.adapter == null) {
            this.adapter = adapter;
        }

        //Show time
        if (mMessageTime != null) {
            bindMessageTime(context);
        }

        //Show user name
        if (mSenderName != null) {
            bindSenderName();
        }

        //Show avatar
        if (mAvatar != null) {
            bindAvatar();
        }

        // Own messages get the outgoing bubble and a visible delivery mark; all others get the
        // incoming bubble and the mark hidden, so a recycled row never shows a stale mark.
        if (messageEntry.isSentByUser(currentUserJid)) {
            switchMyMessageStyle(context, messageEntry);
            bindDeliveryStatus();
        } else {
            switchOtherMessageStyle(context);
            mDeliveryStatus.setVisibility(View.GONE);
        }

        // Called on every bind, even for messages without a reply, so a recycled row hides the
        // reply block left over from its previous message.
        showReplyLayout(context);

        if (mTimerNote != null) {
            bindTimerNote();
        }
        if (mScheduleNote != null) {
            bindScheduleNote(context);
        }

    }

    /**
     * Shows a preview of the message being replied to. The context must be a VegaActivity, because
     * it is cast to reach the service. If the service is not available yet, the reply is hidden
     * and the method returns early, leaving the replied message unresolved so the next bind tries
     * again.
     */
    protected void showReplyLayout(final Context context) {
        //Show reply data if it's exists
        final MessagePayload messagePayload = this.messageEntry.getOrParseMessagePayload();
        // A reply exists only when the payload carries a non-empty replied id; in every other case
        // the else branch hides any existing reply layout.
        if (messagePayload != null && !TextUtils.isEmpty(messagePayload.getRepliedId())) {
            if (replyLayout == null && replyViewStub != null) {
                replyLayout = replyViewStub.inflate();
            }
            if (replyLayout != null) {
                // The listener is attached only once, so the layout, whether inflated or already
                // present, keeps a single handler across rebinds.
                if (replyClickListener == null) {
                    replyClickListener = new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if(parentReplyClickListener != null) {
                                parentReplyClickListener.onReplyClick(v, CommonMessageViewHolder.this, messageEntry);
                            }
                        }
                    };
                    replyLayout.setOnClickListener(replyClickListener);
                }
                //do lazy load of replied message
                if(messageEntry.getRepliedMessage() == null) {
                    // The lookup runs only while getRepliedMessage() is null, so a found target is
                    // fetched once and reused on later binds of the same entry.
                    String repliedStanzaId = messagePayload.getRepliedId();
                    VegaService vegaService = ((VegaActivity) context).getVegaService();
                    if(vegaService == null) {
                        replyLayout.setVisibility(View.GONE);
                        return;
                    }
                    MessageEntry targetMessage = vegaService.getMessengerService().getMessageByStanzaId(repliedStanzaId);

                    //save reference
                    messageEntry.setRepliedMessage(targetMessage);

                    if (targetMessage != null) {
                        //Save some meta info (user name)
                        String userName;
                        // The sender label is the localized "you" string for the current user's
                        // own messages and the roster-rendered name for anyone else; it is cached
                        // in the target's uiMetaInfo under "userName", where
                        // showRepliedMessageInfo reads it.
                        if (targetMessage.isSentByUser(vegaService.getCurrentUserJid())) {
                            userName = vegaService.getApplicationContext().getString(R.string.you);
                        } else {
                            userName = RosterRepositoryImpl.renderJidName(targetMessage.getSenderJid(), vegaService.getApplicationContext());
                        }

                        //pack important parts in uiMetaInfo
                        targetMessage.getUiMetaInfo().put("userName", userName);

                        showRepliedMessageInfo(targetMessage);
                    } else {
                        //Hide the reply
                        replyLayout.setVisibility(View.GONE);
                    }
                } else {
                    //replied message already loaded; show it
                    showRepliedMessageInfo(messageEntry.getRepliedMessage());
                }
            }


        } else {
            // No reply data: hide the block, but only if it has already been inflated, so the stub
            // is never inflated just to be hidden.
            if (replyLayout != null) {
                replyLayout.setVisibility(View.GONE);
            }
        }
    }


    /**
     * Returns without touching visibility when the target payload cannot be parsed or no reply
     * layout exists. The label and preview views are found lazily from itemView and cached in
     * fields after the first lookup.
     */
    private void showRepliedMessageInfo(MessageEntry targetMessage) {
        MessagePayload targetMessagePayload = targetMessage.getOrParseMessagePayload();
        if (targetMessagePayload == null) {
            return;
        }
        if(replyLayout == null) {
            return;
        }
        // Reads the name cached by showReplyLayout; if that key was never set, the label is set to
        // null text.
        String userName = (String) targetMessage.getUiMetaInfo().get("userName");
        if (repliedMessageUserName == null) {
            repliedMessageUserName = (TextView) this.itemView.findViewById(R.id.user_name);
        }
        repliedMessageUserName.setText(userName);
        //Set image preview
        if (replyImagePreview == null) {
            replyImagePreview = (ImageView) this.itemView.findViewById(R.id.imagePreview);
        }
        if (replyType == null) {
            replyType = (TextView) this.itemView.findViewById(R.id.reply_type);
        }
        setupReplyView(targetMessage, targetMessagePayload, replyLayout.getContext(),
                currentUserJid, replyType, replyImagePreview);
        replyLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Static, and driven only by its arguments: writes a one-line summary of a message into the
     * given label and thumbnail. Locked messages from others show only a lock note and a
     * timestamp. Media types show an icon, a label and, for video, image and location, a
     * thumbnail. Text shows the payload text, and any other type hides both views.
     */
    public static void setupReplyView(MessageEntry message, MessagePayload payload, Context context,
                                      String currentUserJid,
                                      TextView replyType, ImageView replyImagePreview) {
        Resources r = context.getResources();
        replyType.setVisibility(View.VISIBLE);
        // The lock check applies only to other people's messages; a locked message the current
        // user sent still falls through to the normal per-type preview.
        if (payload.hasAnyLock() && !message.isSentByUser(currentUserJid)) {
            replyType.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
            replyType.setText(r.getText(R.string.locked_message) + "; "
                    + DateUtils.formatUIDateTime(context, message.getTimestamp()));
            replyImagePreview.setVisibility(View.GONE);
        } else {
            if (MessagePayloadTypeEnum.VIDEO.equals(message.getMessageType())) {
                replyType.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_videocam_grey30_12dp, 0, 0, 0);
                replyImagePreview.setVisibility(View.VISIBLE);
                // The leading space separates the label from the compound drawable placed on its
                // left.
                replyType.setText(" " + r.getString(R.string.video));
                ImageUtils.showImageRes(message, replyImagePreview, false);
                // setClipToOutline exists only from Lollipop (API 21); on older devices the
                // thumbnail is shown unclipped.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    replyImagePreview.setClipToOutline(true);
                }
            } else if (MessagePayloadTypeEnum.IMAGE.equals(message.getMessageType())) {
                replyImagePreview.setVisibility(View.VISIBLE);
                replyType.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_photo_camera_grey30_12dp, 0, 0, 0);
                replyType.setText(" " + r.getString(R.string.photo));
                ImageUtils.showImageRes(message, replyImagePreview, false);
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    replyImagePreview.setClipToOutline(true);
                }
            } else if (MessagePayloadTypeEnum.LOCATION.equals(message.getMessageType())) {
                replyType.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_location_on_grey30_12dp, 0, 0, 0);
                replyType.setText(" " + r.getString(R.string.location));
                replyImagePreview.setVisibility(View.VISIBLE);
                // Expects a LOCATION message to carry a LocationPayload, because the payload is
                // cast before its map image is drawn.
                ImageUtils.showLocationImage((LocationPayload) payload, replyImagePreview);
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    replyImagePreview.setClipToOutline(true);
                }
            } else if (MessagePayloadTypeEnum.FILE.equals(message.getMessageType())) {
                replyType.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_insert_drive_file_grey30_12dp, 0, 0, 0);
                replyType.setText(" " + r.getString(R.string.file));
                replyImagePreview.setVisibility(View.GONE);
            } else if (MessagePayloadTypeEnum.CONTACT.equals(message.getMessageType())) {
                replyType.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_perm_contact_calendar_grey30_12dp, 0, 0, 0);
                replyType.setText(" " + r.getString(R.string.contact));
                replyImagePreview.setVisibility(View.GONE);
            } else if (MessagePayloadTypeEnum.AUDIO.equals(message.getMessageType())) {
                replyType.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_mic_black_grey30_12dp, 0, 0, 0);
                replyType.setText(" " + r.getString(R.string.audio));
                replyImagePreview.setVisibility(View.GONE);
            } else if (MessagePayloadTypeEnum.TEXT.equals(message.getMessageType())) {
                replyType.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                replyType.setText(payload.getText());
                replyImagePreview.setVisibility(View.GONE);
            } else {
                // Unknown types hide both the label and the thumbnail instead of leaving text from
                // a previous bind.
                replyType.setVisibility(View.GONE);
                replyImagePreview.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Assumes that hasAppearDateRestrictions implies a parsed payload with a non-null appear date.
     * A date after the current time uses the future wording, and anything else uses the past
     * wording. For example, a date one hour ahead shows the future note, while one minute ago
     * shows the past note.
     */
    private void bindScheduleNote(Context context) {
        if (this.messageEntry.hasAppearDateRestrictions()) {
            mScheduleNote.setVisibility(View.VISIBLE);
            java.util.Date appearDate = this.messageEntry
                    .getOrParseMessagePayload().getAppearDate();
            if (appearDate.after(new Date())) {
                mScheduleNote.setText(
                        context.getString(R.string.appearDateNoteFuture,
                                DateUtils.formatDateTimeValue(context, appearDate)));
            } else {
                mScheduleNote.setText(
                        context.getString(R.string.appearDateNotePast,
                                DateUtils.formatDateTimeValue(context, appearDate)));
            }
        } else {
            mScheduleNote.setVisibility(View.GONE);
        }
    }

    /**
     * Before the message has first been shown, the note shows a static "timer set for" duration.
     * After that, a one-second CountDownTimer runs for the remaining time. For example, with
     * destroyAfter = 60 s and firstTimeShown 15 s ago, timerDurationMs = 60000 - 15000 = 45000 ms.
     */
    private void bindTimerNote() {
        if (this.messageEntry.hasDestroyTimer()) {
            this.mTimerNote.setVisibility(View.VISIBLE);
            int destroyAfterInSec = this.messageEntry.getOrParseMessagePayload()
                    .getDestroyAfter();
            Date firstTimeShown = null;
            try {
                Map<String, String> metaInfo = this.messageEntry
                        .getMetaInfo();

                // The first-display time is stored as a string of a long in metaInfo; a missing
                // key or a parse failure leaves firstTimeShown null, so the message is treated as
                // not yet shown.
                String firstTimeShownValue = metaInfo.get("firstTimeShown");
                if (firstTimeShownValue != null) {
                    firstTimeShown = DateUtils.getDBDateTimeValue(Long.valueOf(firstTimeShownValue));
                }
            } catch (Exception ex) {
                Log.e(CommonMessageViewHolder.class.getSimpleName(), ex.getMessage(), ex);
            }
            if (firstTimeShown == null) {
                // Cancelled here as well, so a countdown from this holder's previous message stops
                // before the static note is written.
                if (countDownTimer != null) {
                    countDownTimer.cancel();
                }
                String delay = DateUtils.formatDurationShort(this.mTimerNote.getContext(),
                        destroyAfterInSec * 1000L);
                this.mTimerNote.setText(this.mTimerNote.getContext()
                        .getString(R.string.timer_set_for, delay));
            } else {
                // The remaining time equals the total lifetime minus the time elapsed since the
                // first display; both terms are in milliseconds.
                long timerDurationMs = destroyAfterInSec * 1000L - (System.currentTimeMillis() - firstTimeShown.getTime());
                if (countDownTimer != null) {
                    countDownTimer.cancel();
                }
                // Ticks every 1000 ms, and each tick rewrites the note with the remaining time
                // formatted in short form.
                countDownTimer = new CountDownTimer(timerDurationMs, 1000) {
                    @Override
                    public void onTick(long millisUntilFinished) {
                        if(mTimerNote == null) {
                            return;
                        }
                        String delay = DateUtils.formatDurationShort(mTimerNote.getContext(),
                                millisUntilFinished);
                        if (mTimerNote.getText().equals(delay)) {
                            return;
                        }
                        mTimerNote.setText(mTimerNote.getContext()
                                .getString(R.string.willBeDeletedAfter, delay));
                    }

                    @Override
                    public void onFinish() {
                    }
                }.start();
            }
        } else {
            this.mTimerNote.setVisibility(View.GONE);
        }
    }

    /**
     * Chooses the incoming bubble from the chat's other-messages color. In a mirrored
     * (right-to-left) layout the outgoing drawable set is used instead, so the bubble shape
     * follows the flipped side while the color setting stays the same.
     */
    protected void switchOtherMessageStyle(Context context) {
        if (!isRtlDirection(context)) {
            setMessageWidgetBackground(otherMessageColorToResource(this.chatEntry.getOtherMessagesColor()));
        } else {
            setMessageWidgetBackground(myMessageColorToResource(this.chatEntry.getOtherMessagesColor()));
        }
    }

    private boolean isRtlDirection(Context context) {
        // Reads a per-configuration integer resource; any positive value means the layout is
        // mirrored.
        return context.getResources().getInteger(R.integer.locale_mirror_flip) > 0;
    }

    /**
     * Mirror image of switchOtherMessageStyle, using the chat's my-messages color; the
     * messageEntry parameter is not read.
     */
    protected void switchMyMessageStyle(Context context, MessageEntry messageEntry) {
        if (!isRtlDirection(context)) {
            setMessageWidgetBackground(myMessageColorToResource(this.chatEntry.getMyMessagesColor()));
        } else {
            setMessageWidgetBackground(otherMessageColorToResource(this.chatEntry.getMyMessagesColor()));
        }
    }

    protected void setMessageWidgetBackground(@DrawableRes int drawable) {
        // Requires adapter to be set, which bind guarantees, because drawables are shared through
        // the adapter's cache instead of being loaded for each row.
        mMessageWidget.setBackground(adapter.getCachedDrawable(drawable));
    }

    private void bindDeliveryStatus() {
        // Every status other than SENT, DELIVERED and SENDER_READ falls to the not-sent mark, so a
        // status added later would still show an icon.
        switch (messageEntry.getDeliveryStatus()) {
            case SENT:
                mDeliveryStatus.setImageResource(R.drawable.mark_message_gray_sent);
                break;
            case DELIVERED:
                mDeliveryStatus.setImageResource(R.drawable.mark_message_gray_delivered);
                break;
            case SENDER_READ:
                mDeliveryStatus.setImageResource(R.drawable.mark_message_read);
                break;
            default:
                mDeliveryStatus.setImageResource(R.drawable.mark_message_grey_not_sent);
                break;
        }
        mDeliveryStatus.setVisibility(View.VISIBLE);
    }

    /**
     * Only the last message of a consecutive run from someone else shows an avatar. Other rows use
     * INVISIBLE rather than GONE, so the avatar's space stays reserved and bubbles stay aligned.
     * Any exception, such as a failed cast of the cached "userAvatar", "userName" or "lastInGroup"
     * values, takes the same hide path and is logged.
     */
    private void bindAvatar() {
        try {
            if (messageEntry.getUiMetaInfo().containsKey("lastInGroup")
                    && ((Boolean) messageEntry.getUiMetaInfo().get("lastInGroup")) && !messageEntry.isSentByUser(currentUserJid)) {
                Object imagePreviewObj = messageEntry.getUiMetaInfo().get("userAvatar");
                // The drawable and tag are cleared before setAvatarImage, so the image and tag
                // from the row's previous sender are not carried over.
                mAvatar.setImageDrawable(null);
                mAvatar.setTag("");
                ImageUtils.setAvatarImage(mAvatar, mInitials,
                        (RosterAvatarEntry) imagePreviewObj,
                        messageEntry.getSenderJid(), (String) messageEntry.getUiMetaInfo().get("userName"));
                mAvatar.setVisibility(View.VISIBLE);
            } else {
                mAvatar.setImageBitmap(null);
                mAvatar.setVisibility(View.INVISIBLE);
                mInitials.setVisibility(View.INVISIBLE);
            }
        } catch (Exception ex) {
            mAvatar.setImageBitmap(null);
            mAvatar.setVisibility(View.INVISIBLE);
            mInitials.setVisibility(View.INVISIBLE);
            Log.e(CommonMessageViewHolder.class.getSimpleName(), ex.getMessage(), ex);
        }
    }

    private void bindMessageTime(Context context) {
        mMessageTime.setText(DateUtils.formatUITime(context, messageEntry.getTimestamp()));
    }

    private void bindSenderName() {
        // Direct chats never show the sender name. Group (MUC) chats show it only on the first
        // message of a run from someone else, and other chat types leave its visibility as it was.
        if (chatEntry.getType() == ChatEntry.ChatTypeEnum.DIRECT) {
            mSenderName.setVisibility(View.GONE);
        } else if (chatEntry.getType() == ChatEntry.ChatTypeEnum.MUC) {
            if (messageEntry.getUiMetaInfo().containsKey("firstInGroup")
                    && (Boolean) messageEntry.getUiMetaInfo().get("firstInGroup") && !messageEntry.isSentByUser(currentUserJid)) {
                mSenderName.setVisibility(View.VISIBLE);
                mSenderName.setText((String) messageEntry.getUiMetaInfo().get("userName"));
            } else {
                mSenderName.setVisibility(View.GONE);
            }
        }

        //Activate context menu on the sender name
        mSenderName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The popup offers call, video call and message actions; clicks are routed to this
                // holder's onMenuItemClick.
                PopupMenu popup = new PopupMenu(v.getContext(), v);
                popup.getMenuInflater().inflate(R.menu.menu_group_item_actions,
                        popup.getMenu());
                popup.setOnMenuItemClickListener(CommonMessageViewHolder.this);
                popup.show();
            }
        });
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        // Call and video both start a direct call to the bound message's sender; the boolean
        // chooses video. Message tries to finish the hosting activity through the adapter, which
        // must then be a ChatHistoryListAdapter, logs any failure, and opens a direct chat with
        // the sender either way.
        switch (item.getItemId()) {
            case R.id.call:
                CallActivityUtils.startDirectCall(mSenderName.getContext(), false, this.messageEntry.getSenderJid());
                return true;
            case R.id.video:
                CallActivityUtils.startDirectCall(mSenderName.getContext(), true, this.messageEntry.getSenderJid());
                return true;
            case R.id.message:
                try {
                    ((ChatHistoryListAdapter) adapter).getParentActivity().finish();
                } catch (Exception ex) {
                    Log.e(CommonMessageViewHolder.class.getSimpleName(), ex.getMessage(), ex);
                }
                this.itemView.getContext().startActivity(ChatActivityUtils.createChatIntent(
                        this.itemView.getContext(), this.messageEntry.getSenderJid()));
                return true;
        }
        return false;
    }

    public CommonMessageViewHolder.ReplyClickListener getParentReplyClickListener() {
        return parentReplyClickListener;
    }

    /**
     * Returns this, so the adapter can chain the call right after creating the holder.
     */
    public CommonMessageViewHolder setParentReplyClickListener(CommonMessageViewHolder.ReplyClickListener parentReplyClickListener) {
        this.parentReplyClickListener = parentReplyClickListener;
        return this;
    }

    public boolean isCanReply() {
        return mCanReply;
    }

    public boolean isMine() {
        return mIsMine;
    }

    public MessageEntry getMessageEntry() {
        return messageEntry;
    }

    /**
     * Maps a stored color value to an outgoing bubble drawable by exact match; for example,
     * -804680 gives bubble_out_2. Any unmatched value, including zero, falls to bubble_out_1.
     */
    @DrawableRes
    public static int myMessageColorToResource(int color) {
        switch (color) {
            case -804680:
                return R.drawable.bubble_out_2;
            case -4265987:
                return R.drawable.bubble_out_3;
            case -1012685:
                return R.drawable.bubble_out_4;
            case -9910509:
                return R.drawable.bubble_out_5;
            case -1491149:
                return R.drawable.bubble_out_6;
            case -12344364:
                return R.drawable.bubble_out_7;
            case -328966:
                return R.drawable.bubble_out_8;
        }
        return R.drawable.bubble_out_1;
    }

    /**
     * Same exact-match lookup for incoming bubbles. Two different values both map to bubble_in_1,
     * and any unmatched value falls to bubble_in_8, so the two lookups use different defaults.
     */
    @DrawableRes
    public static int otherMessageColorToResource(int color) {
        switch (color) {
            case -2295609:
                return R.drawable.bubble_in_1;
            case -804680:
                return R.drawable.bubble_in_2;
            case -4265987:
                return R.drawable.bubble_in_3;
            case -1012685:
                return R.drawable.bubble_in_4;
            case -9910509:
                return R.drawable.bubble_in_5;
            case -1491149:
                return R.drawable.bubble_in_6;
            case -12344364:
                return R.drawable.bubble_in_7;
            case -1703987:
                return R.drawable.bubble_in_1;
        }
        return R.drawable.bubble_in_8;
    }

    /**
     * Receives the tapped reply view, the holder and the message that contains the reply, which is
     * not the replied-to target.
     */
    public interface ReplyClickListener {
        void onReplyClick(View view, RecyclerView.ViewHolder holder, MessageEntry messageEntry);
    }
}
