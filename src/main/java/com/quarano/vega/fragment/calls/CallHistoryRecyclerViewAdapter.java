/*
 * Shows call-history entries in a RecyclerView, one row per entry with its time, answered or
 * missed state, duration, audio or video icon, and the other party's name and avatar. Rows are
 * created from one layout and filled by ViewHolder.bind, which reaches the VegaService through a
 * supplier so that a service set later is still seen. The list can be changed one item at a time
 * through insert, update and remove, or replaced whole through update(List), which diffs it
 * against the old one and dispatches the changes. Clicks and context-menu choices go to the two
 * listeners given to the constructor.
 */
package com.quarano.vega.fragment.calls;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v7.util.DiffUtil;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.view.ContextMenu;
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
import com.quarano.vega.adapter.diffcallbacs.CallHistoryDiffCallback;
import com.quarano.vega.calls.CallActivityUtils;
import com.quarano.vega.calls.CallTypeEnum;
import com.quarano.vega.chat.ChatActivityUtils;
import com.quarano.vega.db.model.CallHistoryEntry;
import com.quarano.vega.db.model.ChatEntry;
import com.quarano.vega.db.model.RosterAvatarEntry;
import com.quarano.vega.fragment.roster.ContactInfoDialog;
import com.quarano.vega.roster.RosterRepositoryImpl;
import com.quarano.vega.utils.ImageUtils;
import com.quarano.vega.utils.rx.Supplier;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jivesoftware.smack.util.StringUtils;

public class CallHistoryRecyclerViewAdapter extends RecyclerView.Adapter<CallHistoryRecyclerViewAdapter.ViewHolder> {
    /**
     * Synchronized, so single calls from other threads see a consistent list; compound steps such
     * as the clear and addAll in update(List) are not atomic together.
     */
    private List<CallHistoryEntry> list = Collections.synchronizedList(new ArrayList<>());
    private OnItemClickListener onItemClickListener;
    private OnContextMenuListener onContextMenuListener;
    /**
     * Refreshed from the parent's context each time a row is created, and read when a context menu
     * opens to decide whether to add the info item.
     */
    private SharedPreferences sharedPreferences;
    private VegaService vegaService;
    /**
     * Passed to each row so a group call without a stored JID can pick a participant other than
     * the current user.
     */
    private String currentUserJid;

    /**
     * Reused for every diff; update(List) sets its old and new lists before each calculation.
     */
    private final CallHistoryDiffCallback mCallback;

    public interface OnItemClickListener {
        void onItemClick(int pos);
    }

    public interface OnContextMenuListener {
        boolean onContextMenuClick(CallHistoryEntry entry, MenuItem menuItem);
    }

    public CallHistoryRecyclerViewAdapter(OnItemClickListener onItemClickListener, OnContextMenuListener onContextMenuListener) {
        this.onItemClickListener = onItemClickListener;
        this.onContextMenuListener = onContextMenuListener;
        mCallback = new CallHistoryDiffCallback();
    }

    /**
     * Reads the field at call time, so dialog actions see a service set with setVegaService after
     * the row was bound, and null before it is set.
     */
    private Supplier<VegaService> vegaSupplier = new Supplier<VegaService>() {
        @Override
        public VegaService get() {
            return vegaService;
        }
    };

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.item_calls_history, parent, false);
        ViewHolder viewHolder = new ViewHolder(view);
        ButterKnife.bind(viewHolder, view);
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        final CallHistoryEntry item = list.get(position);
        // Direct calls get a context menu with chat, audio call, video call and delete; other call
        // types get the same items without chat. Both add info only while the developerOptions
        // preference is on.
        if (item.getType() == CallTypeEnum.DIRECT) {
            holder.bind(vegaSupplier, item, onItemClickListener, new View.OnCreateContextMenuListener() {
                @Override
                public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                    MenuItem.OnMenuItemClickListener onMenuItemClickListener = new MenuItem.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem menuItem) {
                            // Every menu item forwards the captured entry to the constructor's
                            // listener, which tells the actions apart by item id.
                            return onContextMenuListener.onContextMenuClick(item, menuItem);
                        }
                    };

                    // The third argument fixes the display order; the second is the id the
                    // listener receives.
                    menu.add(Menu.NONE, 70003, 0, v.getContext().getResources().getString(R.string.chat))
                            .setOnMenuItemClickListener(onMenuItemClickListener);
                    menu.add(Menu.NONE, 70004, 1, v.getContext().getResources().getString(R.string.audio_call))
                            .setOnMenuItemClickListener(onMenuItemClickListener);
                    menu.add(Menu.NONE, 70005, 2, v.getContext().getResources().getString(R.string.video_call))
                            .setOnMenuItemClickListener(onMenuItemClickListener);
                    menu.add(Menu.NONE, 70002, 3, v.getContext().getResources().getString(R.string.delete))
                            .setOnMenuItemClickListener(onMenuItemClickListener);
                    if (sharedPreferences.getBoolean("developerOptions", false)) {
                        menu.add(Menu.NONE, 70001, 4, v.getContext().getResources().getString(R.string.info))
                                .setOnMenuItemClickListener(onMenuItemClickListener);
                    }
                }
            }, currentUserJid);
        } else {
            holder.bind(vegaSupplier, item, onItemClickListener, new View.OnCreateContextMenuListener() {
                @Override
                public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                    MenuItem.OnMenuItemClickListener onMenuItemClickListener = new MenuItem.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem menuItem) {
                            return onContextMenuListener.onContextMenuClick(item, menuItem);
                        }
                    };
                    menu.add(Menu.NONE, 70004, 1, v.getContext().getResources().getString(R.string.audio_call))
                            .setOnMenuItemClickListener(onMenuItemClickListener);
                    menu.add(Menu.NONE, 70005, 2, v.getContext().getResources().getString(R.string.video_call))
                            .setOnMenuItemClickListener(onMenuItemClickListener);
                    menu.add(Menu.NONE, 70002, 3, v.getContext().getResources().getString(R.string.delete))
                            .setOnMenuItemClickListener(onMenuItemClickListener);
                    if (sharedPreferences.getBoolean("developerOptions", false)) {
                        menu.add(Menu.NONE, 70001, 4, v.getContext().getResources().getString(R.string.info))
                                .setOnMenuItemClickListener(onMenuItemClickListener);
                    }
                }
            }, currentUserJid);
        }
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    public CallHistoryEntry getItem(int x) {
        return list.get(x);
    }

    public boolean isEmpty() {
        return list.isEmpty();
    }

    public int indexOf(CallHistoryEntry entry) {
        return list.indexOf(entry);
    }

    /**
     * Changes only the backing list and notifies nothing, as do the single-item update and remove;
     * the caller has to notify the adapter itself so the RecyclerView stays in step.
     */
    public void insert(CallHistoryEntry entry, int index) {
        list.add(index, entry);
    }

    public void update(int index, CallHistoryEntry entry) {
        list.set(index, entry);
    }

    /**
     * Order matters: the callback is given this.list, which the clear and addAll below then
     * change, so the diff has to be computed first. Dispatching afterwards makes the RecyclerView
     * apply the inserts, removes, moves and changes against the new contents.
     */
    public void update(List<CallHistoryEntry> newList) {
        mCallback.setOldList(this.list);
        mCallback.setNewList(newList);
        final DiffUtil.DiffResult diffResult = DiffUtil.calculateDiff(mCallback);

        this.list.clear();
        this.list.addAll(newList);

        diffResult.dispatchUpdatesTo(this);
    }

    public boolean remove(CallHistoryEntry entry) {
        return list.remove(entry);
    }

    public VegaService getVegaService() {
        return vegaService;
    }

    public void setVegaService(VegaService vegaService) {
        this.vegaService = vegaService;
    }

    public String getCurrentUserJid() {
        return currentUserJid;
    }

    public void setCurrentUserJid(String currentUserJid) {
        this.currentUserJid = currentUserJid;
    }

    /**
     * Holds one row's views, which ButterKnife.bind fills in onCreateViewHolder.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        View itemView;

        @BindView(R.id.contact_avatar)
        ImageView mAvatar;

        @BindView(R.id.contact_name)
        TextView mName;

        @BindView(R.id.contact_initials)
        TextView mInitials;

        @BindView(R.id.timestamp)
        TextView mTimestamp;

        @BindView(R.id.time)
        TextView mTime;

        @BindView(R.id.type)
        ImageView mType;

        public ViewHolder(View view) {
            super(view);
            this.itemView = view;
        }

        /**
         * Sets every view and every listener for this entry, since a recycled holder still carries
         * the state of the row it last showed.
         */
        public void bind(
                Supplier<VegaService> vegaServiceSupplier,
                CallHistoryEntry entry,
                OnItemClickListener listener,
                View.OnCreateContextMenuListener contextMenuListener,
                String currentUserJid
        ) {
            // Reads the layout position at click time rather than capturing it at bind time, so
            // later inserts or removals do not shift the index; it is NO_POSITION (-1) while the
            // holder is not laid out.
            itemView.setOnClickListener(view -> {
                int pos = getLayoutPosition();
                listener.onItemClick(pos);
            });

            // Renders the call time relative to now with seconds as the finest unit, and as an
            // absolute date for calls older than a week.
            mTimestamp.setText(DateUtils.getRelativeDateTimeString(itemView.getContext(), entry.getTimestamp().getTime(), DateUtils.SECOND_IN_MILLIS, DateUtils.WEEK_IN_MILLIS, 0));
            // Answered calls show an incoming or outgoing icon plus the duration; unanswered ones
            // hide the duration with GONE, so it takes no space, and show the missed-call icon.
            if (entry.getAnswered()) {
                if (entry.getIncoming()) {
                    mTimestamp.setCompoundDrawablesWithIntrinsicBounds(R.drawable.incoming_icon, 0, 0, 0);
                } else {
                    mTimestamp.setCompoundDrawablesWithIntrinsicBounds(R.drawable.outgoing_icon, 0, 0, 0);
                }
                mTime.setVisibility(View.VISIBLE);
                mTime.setText(com.quarano.vega.utils.DateUtils.formatCallTime(entry.getDuration()));
            } else {
                mTime.setVisibility(View.GONE);
                mTimestamp.setCompoundDrawablesWithIntrinsicBounds(R.drawable.missed_call_icon, 0, 0, 0);
            }

            if (entry.getVideo()) {
                mType.setImageResource(R.drawable.video_call);
            } else {
                mType.setImageResource(R.drawable.audio_call);
            }
            ArrayList<String> participantsList = entry.getParticipantsList();
            // For a group call without a stored JID, this is the first participant other than the
            // current user.
            final String jid = getUniqueJid(entry, participantsList, currentUserJid);

            // Direct calls, and any call with exactly two participants, are shown as one contact
            // whose avatar opens the contact dialog; larger groups list all names, and their
            // avatar is not clickable.
            if ((CallTypeEnum.DIRECT == entry.getType()) || (2 == participantsList.size())) {
                mName.setText(RosterRepositoryImpl.renderJidName(jid, itemView.getContext()));
                ImageUtils.setAvatarImage(mAvatar, mInitials,
                        RosterRepositoryImpl.avatarsMap.get(jid), RosterRepositoryImpl.renderJidName(jid, mAvatar.getContext()), mName.getText().toString());
                itemView.setOnCreateContextMenuListener(contextMenuListener);

                // The avatar entry is looked up again at click time, so an avatar loaded after
                // binding is still used in the dialog.
                mAvatar.setOnClickListener(view -> {
                    ContactInfoDialog contactInfoDialog = new ContactInfoDialog(itemView.getContext());
                    contactInfoDialog.show();
                    RosterAvatarEntry rae = RosterRepositoryImpl.avatarsMap.get(jid);
                    contactInfoDialog.setCallback(new ContactInfoDialog.Callback() {
                        @Override
                        public void onViewChat() {
                            itemView.getContext().startActivity(ChatActivityUtils.createChatIntent(itemView.getContext(), jid));
                        }

                        @Override
                        public void onCall() {
                            // Each call or info action needs the service to find or start the
                            // direct chat with jid, and does nothing while the service is unset.
                            VegaService vegaService = vegaServiceSupplier.get();
                            if(vegaService == null) {
                                return;
                            }

                            ChatEntry chatEntry = vegaService.getMessengerService().getChatOrStartDirect(jid);
                            // The flag is false here and true in onVideoCall; that flag is the
                            // only difference between the two actions.
                            CallActivityUtils.startChatCall(itemView.getContext(), false, chatEntry);
                        }

                        @Override
                        public void onVideoCall() {
                            VegaService vegaService = vegaServiceSupplier.get();
                            if(vegaService == null) {
                                return;
                            }

                            ChatEntry chatEntry = vegaService.getMessengerService().getChatOrStartDirect(jid);
                            CallActivityUtils.startChatCall(itemView.getContext(), true, chatEntry);
                        }

                        @Override
                        public void onInfo() {
                            VegaService vegaService = vegaServiceSupplier.get();
                            if(vegaService == null) {
                                return;
                            }

                            ChatEntry chatEntry = vegaService.getMessengerService().getChatOrStartDirect(jid);
                            itemView.getContext().startActivity(ChatActivityUtils.createChatInfoIntent(itemView.getContext(), chatEntry));
                        }
                    })
                    .setName(mName.getText().toString())
                            .showCalls(true)
                    .setAvatar(rae != null ? rae.getUrl() : null, jid);
                });
            } else {
                // Uses the same context menu as the single-contact branch, but removes any avatar
                // click left by a previously bound row.
                itemView.setOnCreateContextMenuListener(contextMenuListener);
                mAvatar.setOnClickListener(null);
                mAvatar.setClickable(false);
                // Joins every participant's name with commas, with the current user included if
                // listed; for example, three participants give "A, B, C".
                StringBuilder names = new StringBuilder();
                boolean first = true;
                for (String participantJid : participantsList) {
                    if (first) {
                        first = false;
                    } else {
                        names.append(", ");
                    }
                    names.append(RosterRepositoryImpl.renderJidName(participantJid, itemView.getContext()));
                }
                mName.setText(names.toString());
                ImageUtils.setAvatarImage(mAvatar, mInitials,
                    RosterRepositoryImpl.avatarsMap.get(jid), jid, mName.getText().toString());
            }
        }

            /**
             * Returns the stored JID when it is set. For a P2P group call without one, it returns
             * the first participant not equal to currentUserJid, so participants [a, b, c] with
             * current user a give b. Otherwise it returns the stored value unchanged, which is
             * then null or empty.
             */
            private String getUniqueJid(CallHistoryEntry entry, List<String> participantsList, String currentUserJid) {
                String jid = entry.getJid();
                if (!StringUtils.isNullOrEmpty(jid)) {
                    return jid;
                }

                if (CallTypeEnum.P2P_GROUP == entry.getType()) {
                    for (String p : participantsList) {
                        if (!p.equals(currentUserJid)) {
                            return p;
                        }
                    }
                }

                return entry.getJid();
            }
    }
}
