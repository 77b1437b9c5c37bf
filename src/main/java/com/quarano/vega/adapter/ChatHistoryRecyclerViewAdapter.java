package com.quarano.vega.adapter;

import android.support.v7.util.DiffUtil;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.quarano.vega.R;
import com.quarano.vega.VegaService;
import com.quarano.vega.adapter.diffcallbacs.ChatHistoryDiffCallback;
import com.quarano.vega.calls.CallActivityUtils;
import com.quarano.vega.chat.ChatActivityUtils;
import com.quarano.vega.db.model.ChatEntry;
import com.quarano.vega.fragment.roster.ContactInfoDialog;
import com.quarano.vega.utils.ImageUtils;
import com.quarano.vega.utils.rx.Supplier;

import de.hdodenhof.circleimageview.CircleImageView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public class ChatHistoryRecyclerViewAdapter extends RecyclerView.Adapter<ChatHistoryRecyclerViewAdapter.ViewHolder> {

    private static final String TAG = "ChatHistoryRecyclerViewAdapter";
    private List<ChatEntry> list = Collections.synchronizedList(new ArrayList<>());
    private OnContextMenuListener onContextMenuListener;
    private OnItemClickListener onItemClickListener;
    private VegaService vegaService;

    private Supplier<VegaService> vegaSupplier = new Supplier<VegaService>() {
        @Override
        public VegaService get() {
            return vegaService;
        }
    };

    public ChatHistoryRecyclerViewAdapter(OnItemClickListener onItemClickListener,
                                          OnContextMenuListener onContextMenuListener) {
        this.onItemClickListener = onItemClickListener;
        this.onContextMenuListener = onContextMenuListener;
    }

    public ChatEntry getItem(int index) {
        return this.list.get(index);
    }

    public List<ChatEntry> getList() {
        return this.list;
    }

    public void addAll(List<ChatEntry> chatEntries) {
        this.list.addAll(chatEntries);
    }

    public void sort(Comparator<ChatEntry> comparator) {
        Collections.sort(this.list, comparator);
    }

    public int indexOf(ChatEntry chatEntry) {
        return this.list.indexOf(chatEntry);
    }

    public void remove(int i) {
        this.list.remove(i);
    }

    public void insert(ChatEntry chatEntry, int i) {
        this.list.add(i, chatEntry);
    }

    public void add(ChatEntry chatEntry) {
        this.list.add(chatEntry);
    }

    public void clear() {
        this.list.clear();
    }

    public boolean isEmpty() {
        return this.list.isEmpty();
    }

    public void dispatchUpdates(List<ChatEntry> newChatEntries) {
        DiffUtil.DiffResult diffResult = DiffUtil.calculateDiff(new ChatHistoryDiffCallback(
                new ArrayList<>(this.list), newChatEntries), true);

        this.list.clear();
        this.list.addAll(newChatEntries);

        diffResult.dispatchUpdatesTo(this);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_chats_list, parent, false);
        ButterKnife.bind(this, view);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position, List<Object> payloads) {
        final boolean fullRefreshOverride = payloads.size() > 0 && ((int) payloads.get(0) == 1);
        bindHolder(fullRefreshOverride, holder, position);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        bindHolder(false, holder, position);
    }

    private void bindHolder(boolean mFullRefreshOverride, ViewHolder holder, int position) {

        final ChatEntry entry = this.list.get(position);
        holder.bind(mFullRefreshOverride, vegaSupplier, entry, onItemClickListener, (menu, v, menuInfo) -> {

            if (this.vegaService == null)
                return;

            boolean isBlocked = this.vegaService.getRosterRepository().isChatBlocked(entry);

            MenuItem.OnMenuItemClickListener onMenuItemClick = item -> {
                return this.onContextMenuListener.onContextMenuClick(entry, item);
            };
            menu.add(Menu.NONE, 1000, 0, v.getContext().getResources().getString(R.string.info))
                    .setOnMenuItemClickListener(onMenuItemClick);

            if (CallActivityUtils.canCallChat(entry)) {
                menu.add(Menu.NONE, 1004, 1, v.getContext().getResources().getString(R.string.audio_call))
                        .setOnMenuItemClickListener(onMenuItemClick);
                menu.add(Menu.NONE, 1005, 2, v.getContext().getResources().getString(R.string.video_call))
                        .setOnMenuItemClickListener(onMenuItemClick);
            }

            if (entry.isMuted()) {
                menu.add(Menu.NONE, 1006, 3, v.getContext().getResources().getString(R.string.unmute))
                        .setOnMenuItemClickListener(onMenuItemClick);
            } else {
                menu.add(Menu.NONE, 1007, 3, v.getContext().getResources().getString(R.string.mute))
                        .setOnMenuItemClickListener(onMenuItemClick);
            }

            if (entry.isPinned()) {
                menu.add(Menu.NONE, 1008, 6, v.getContext().getResources().getString(R.string.unpin))
                        .setOnMenuItemClickListener(onMenuItemClick);
            } else {
                menu.add(Menu.NONE, 1009, 6, v.getContext().getResources().getString(R.string.pin))
                        .setOnMenuItemClickListener(onMenuItemClick);
            }

            if (isBlocked) {
                menu.add(Menu.NONE, 1003, 4, v.getContext().getResources().getString(R.string.unblock))
                        .setOnMenuItemClickListener(onMenuItemClick);
            } else {
                menu.add(Menu.NONE, 1002, 4, v.getContext().getResources().getString(R.string.block))
                        .setOnMenuItemClickListener(onMenuItemClick);
            }

            menu.add(Menu.NONE, 1001, 5, v.getContext().getResources().getString(R.string.delete))
                    .setOnMenuItemClickListener(onMenuItemClick);

        });
    }

    @Override
    public int getItemCount() {
        return this.list.size();
    }

    public void setVegaService(VegaService service) {
        this.vegaService = service;
    }

    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    public interface OnContextMenuListener {
        boolean onContextMenuClick(ChatEntry entry, MenuItem menuItem);
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {

        @BindView(R.id.contact_avatar)
        CircleImageView contact_avatar;

        @BindView(R.id.chat_timestamp)
        TextView chat_timestamp;

        @BindView(R.id.contact_name)
        TextView contact_name;

        @BindView(R.id.chat_preview)
        TextView chat_preview;

        @BindView(R.id.avatar_initials)
        TextView mInitials;

        @BindView(R.id.unread_messages_label)
        TextView unread_messages_label;

        @BindView(R.id.muted)
        ImageView mMuted;

        @BindView(R.id.pinned)
        ImageView mPinned;

        View itemView;

        public ViewHolder(View itemView) {
            super(itemView);
            this.itemView = itemView;
            ButterKnife.bind(this, itemView);
        }

        public void bind(boolean mFullRefreshOverride, Supplier<VegaService> supplier, ChatEntry chatEntry, OnItemClickListener listener, View.OnCreateContextMenuListener contextMenuListener) {
            itemView.setOnCreateContextMenuListener(contextMenuListener);
            if (contact_avatar.getDrawable() == null || mFullRefreshOverride) {
                contact_avatar.setTag("");
            }

            ImageUtils.setAvatarImage(contact_avatar, mInitials, chatEntry.getAvatar(), chatEntry.getJid(), chatEntry.getRenderName(itemView.getContext()));

            contact_avatar.setOnClickListener(v -> {
                ContactInfoDialog contactInfoDialog = new ContactInfoDialog(itemView.getContext());
                contactInfoDialog.show();
                contactInfoDialog.setName(contact_name.getText().toString());

                contactInfoDialog.setAvatar(chatEntry.getAvatar() != null ? chatEntry.getAvatar().getUrl() : null, chatEntry.getJid());
                contactInfoDialog.showCalls(CallActivityUtils.canCallChat(chatEntry));

                contactInfoDialog.setCallback(new ContactInfoDialog.Callback() {
                    @Override
                    public void onViewChat() {
                        itemView.getContext().startActivity(ChatActivityUtils.createChatIntent(itemView.getContext(), chatEntry.getJid()));
                    }

                    @Override
                    public void onCall() {
                        CallActivityUtils.startChatCall(itemView.getContext(), false, chatEntry);
                    }

                    @Override
                    public void onVideoCall() {
                        CallActivityUtils.startChatCall(itemView.getContext(), true, chatEntry);
                    }

                    @Override
                    public void onInfo() {
                        VegaService service = supplier.get();

                        if (service == null)
                            return;

                        if (chatEntry.getType() == ChatEntry.ChatTypeEnum.DIRECT) {
                            itemView.getContext().startActivity(ChatActivityUtils.createChatInfoIntent(itemView.getContext(), chatEntry));
                        } else {
                            itemView.getContext().startActivity(ChatActivityUtils.createMUCInfoIntent(itemView.getContext(), chatEntry));
                        }
                    }
                });
            });

            if (chatEntry.getLatestAction() != null) {
                Calendar yesterday = Calendar.getInstance();
                yesterday.add(Calendar.DAY_OF_YEAR, -1);

                Calendar lastActiveCal = Calendar.getInstance();
                lastActiveCal.setTime(chatEntry.getLatestAction());

                Calendar c = Calendar.getInstance();
                if (yesterday.get(Calendar.YEAR) == lastActiveCal.get(Calendar.YEAR)
                        && yesterday.get(Calendar.DAY_OF_YEAR) == lastActiveCal.get(Calendar.DAY_OF_YEAR)) {
                    chat_timestamp.setText(R.string.yesterday);
                } else if (c.get(Calendar.YEAR) == lastActiveCal.get(Calendar.YEAR)
                        && c.get(Calendar.DAY_OF_YEAR) == lastActiveCal.get(Calendar.DAY_OF_YEAR)) {

                    CharSequence dateTime = DateUtils.getRelativeDateTimeString(itemView.getContext(),
                            chatEntry.getLatestAction().getTime(),
                            DateUtils.SECOND_IN_MILLIS,
                            DateUtils.DAY_IN_MILLIS,
                            DateUtils.FORMAT_ABBREV_ALL);
                    chat_timestamp.setText(dateTime);
                } else {
                    SimpleDateFormat dateFormatter = new SimpleDateFormat("MMM dd", Locale.getDefault());
                    chat_timestamp.setText(dateFormatter.format(chatEntry.getLatestAction()));
                }
            } else {
                chat_timestamp.setText("");
            }

            contact_name.setText(chatEntry.getName());
            chat_preview.setText(chatEntry.getPreview());

            if (chatEntry.getUnreadMsgAndCalls() <= 0) {
                unread_messages_label.setVisibility(View.GONE);
            } else {
                if (chatEntry.getUnreadMessages() > 999) {
                    unread_messages_label.setText("\u221E");
                } else {
                    unread_messages_label.setText(String.valueOf(chatEntry.getUnreadMsgAndCalls()));
                }

                unread_messages_label.setVisibility(View.VISIBLE);
            }

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onItemClick(ViewHolder.this.getLayoutPosition());
                }
            });

            if (chatEntry.isMuted()) {
                if (mMuted.getVisibility() != View.VISIBLE) {
                    mMuted.setVisibility(View.VISIBLE);
                }
            } else if (mMuted.getVisibility() != View.GONE) {
                mMuted.setVisibility(View.GONE);
            }

            if (chatEntry.isPinned()) {
                if (mPinned.getVisibility() != View.VISIBLE) {
                    mPinned.setVisibility(View.VISIBLE);
                }
            } else if (mPinned.getVisibility() != View.GONE) {
                mPinned.setVisibility(View.GONE);
            }
        }
    }
}
