/*
 * Shows the members of a group chat with name, avatar, presence text and an admin label for
 * owners. Two lists are kept: list is the source that addItem and updatePresence change, and
 * filterList is what the RecyclerView displays; initList rebuilds both from a fresh copy and
 * redraws. sortListTask debounces sorting through a Handler, and the finished sort runs initList,
 * which is when additions reach the display. Tapping a row reports its adapter position to the
 * listener, while tapping the avatar opens a contact dialog offering chat, calls and info for that
 * member.
 */
package com.quarano.vega.adapter;

import android.content.Context;
import android.os.Handler;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.quarano.vega.R;
import com.quarano.vega.VegaActivity;
import com.quarano.vega.calls.CallActivityUtils;
import com.quarano.vega.chat.ChatActivityUtils;
import com.quarano.vega.db.model.ChatEntry;
import com.quarano.vega.db.model.MUCOccupantEntry;
import com.quarano.vega.fragment.roster.ContactInfoDialog;
import com.quarano.vega.roster.RosterRepositoryImpl;
import com.quarano.vega.utils.ImageUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smackx.muclight.MUCLightAffiliation;

public class GroupMembersListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private OnContactListClick listener;
    private List<MUCOccupantEntry> list = new ArrayList<>();
    private List<MUCOccupantEntry> filterList = new ArrayList<>();
    private final VegaActivity vegaActivity;
    /**
     * Recreated by each sortListTask; kept so the sort still pending on the previous instance can
     * be cancelled.
     */
    private Handler sortHandler;
    private Context context;
    /**
     * Posted with a delay so a burst of sort requests ends in a single sortList.
     */
    private Runnable sortRunnable = new Runnable() {
        @Override
        public void run() {
            sortList();
        }
    };

    /**
     * The given list is copied, so later changes to it do not reach the adapter.
     */
    public GroupMembersListAdapter(List<MUCOccupantEntry> list, OnContactListClick listener, Context context, VegaActivity vegaActivity) {
        this.listener = listener;
        this.context = context;
        this.vegaActivity = vegaActivity;

        initList(list);
    }

    /**
     * Swaps in a new source list holding the given elements, refills filterList with the same
     * element references, then redraws every row. The argument must not be the current source
     * list, because that list is cleared before copying and the copy would come out empty. A
     * reference obtained earlier from getSourceList stops tracking the adapter after the swap.
     */
    public void initList(List<MUCOccupantEntry> list) {
        this.list.clear();

        this.filterList.clear();
        final List<MUCOccupantEntry> copy = new ArrayList<>();
        copy.addAll(list);
        this.list = copy;
        for (final MUCOccupantEntry room : copy) {
            this.filterList.add(room);
        }
        notifyDataSetChanged();
    }

    /**
     * Replaces the entry with the same jid in place or appends it when none matches; entries with
     * a null jid never match. Only the source list changes and nothing is notified, so the row
     * shows up once initList runs, for example after sortListTask.
     */
    public void addItem(MUCOccupantEntry chatEntry) {
        int pos = -1;
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).getJid() != null) {
                if (list.get(i).getJid().equals(chatEntry.getJid())) {
                    pos = i;
                    break;
                }
            }
        }
        if (pos == -1) {
            list.add(chatEntry);
        } else {
            list.remove(pos);
            list.add(pos, chatEntry);
        }
    }

    /**
     * Cancels any pending sort, then posts a new one 50 ms ahead; three calls 20 ms apart yield a
     * single sort about 50 ms after the last. The no-argument Handler binds to the calling
     * thread's Looper, so this must be called from a thread that has one, such as the main thread.
     */
    public void sortListTask() {
        if (sortHandler != null) {
            sortHandler.removeCallbacks(sortRunnable);
        }
        sortHandler = new Handler();
        sortHandler.postDelayed(sortRunnable, 50);
    }

    /**
     * Sorts a copy by name, ignoring case. Entries without a name follow, ordered by jid, with null
     * jids last. initList then rebuilds both lists and notifies.
     */
    private void sortList() {
        List<MUCOccupantEntry> newList = new ArrayList<>();
        newList.addAll(list);
        Collections.sort(newList, new Comparator<MUCOccupantEntry>() {
            @Override
            public int compare(MUCOccupantEntry o1, MUCOccupantEntry o2) {
                if (o1.getName() != null && o2.getName() != null) {
                    return o1.getName().compareToIgnoreCase(o2.getName());
                } else if (o1.getName() != null || o2.getName() != null) {
                    return o1.getName() != null ? -1 : 1;
                } else if (o1.getJid() == null || o2.getJid() == null) {
                    return o1.getJid() == null ? (o2.getJid() == null ? 0 : 1) : -1;
                } else {
                    return o1.getJid().compareToIgnoreCase(o2.getJid());
                }
            }
        });
        // Rebuilding through initList drops any narrowing of filterList, so after a sort the
        // displayed rows equal the sorted source.
        initList(newList);
    }

    /**
     * Removes the first entry whose non-null jid equals the given one from each list on its own.
     * Breaking right after remove keeps the for-each iterator from advancing over the changed
     * list. Only a removal from filterList triggers a redraw.
     */
    public void removeItem(MUCOccupantEntry chatEntry) {
        for (MUCOccupantEntry mucOccupantEntry: list) {
            if (mucOccupantEntry.getJid() != null && mucOccupantEntry.getJid().equals(chatEntry.getJid())) {
                list.remove(mucOccupantEntry);
                break;
            }
        }
        for (MUCOccupantEntry mucOccupantEntry: filterList) {
            if (mucOccupantEntry.getJid() != null && mucOccupantEntry.getJid().equals(chatEntry.getJid())) {
                filterList.remove(mucOccupantEntry);
                notifyDataSetChanged();
                break;
            }
        }
    }

    /**
     * Matches members by the sender's bare jid, so a presence from any resource of that account
     * applies. After initList both lists hold the same entry objects, so setPresence may run twice
     * on one object; only the displayed row's position is notified.
     */
    public void updatePresence(Presence presence) {
        String from = presence.getFrom().asBareJid().toString();
        for (MUCOccupantEntry mucOccupantEntry: list) {
            if (mucOccupantEntry.getJid() != null && mucOccupantEntry.getJid().equals(from)) {
                mucOccupantEntry.setPresence(presence);
                break;
            }
        }
        for (MUCOccupantEntry mucOccupantEntry: filterList) {
            if (mucOccupantEntry.getJid() != null && mucOccupantEntry.getJid().equals(from)) {
                mucOccupantEntry.setPresence(presence);
                notifyItemChanged(filterList.indexOf(mucOccupantEntry));
                break;
            }
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_group_member, parent, false);
        return new VegaContactViewHolder(v);
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        final MUCOccupantEntry occupantEntry = getItem(position);
        VegaContactViewHolder h = (VegaContactViewHolder) holder;

        // The shown name is rendered from the jid, while getName is passed only to setAvatarImage.
        h.mName.setText(RosterRepositoryImpl.renderJidName(occupantEntry.getJid(), context));

        ImageUtils.setAvatarImage(h.mAvatar, h.mInitials, occupantEntry.getAvatar(), occupantEntry.getJid(), occupantEntry.getName());

        h.mAvatar.postInvalidate();

        h.mAvatar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showContactInfoDialog(occupantEntry);
            }
        });

        ContactsListAdapter.setPresenceText(h.mStatus, occupantEntry.getPresence(), null, context);

        // Only the owner affiliation gets the admin label; otherwise the text is cleared so a
        // recycled row does not keep a previous label.
        if (occupantEntry.getAffiliation() != null && occupantEntry.getAffiliation().equals(MUCLightAffiliation.owner)) {
            h.affiliation.setText(context.getString(R.string.admin));
        } else {
            h.affiliation.setText("");
        }

        h.mRoot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    // The position is read from the holder at click time rather than captured at
                    // bind time, so it follows moves made since binding; it can be
                    // RecyclerView.NO_POSITION (-1) while an adapter update is pending.
                    listener.onVegaContactClick(holder.getAdapterPosition());
                }
            }
        });
    }

    /**
     * Shows the dialog first, then sets its callback, name, call buttons and avatar through
     * chained setters. Call, video call and info each get or start a direct chat for the member's
     * jid through the messenger service; the boolean passed to startChatCall selects video.
     */
    private void showContactInfoDialog(final MUCOccupantEntry mucOccupantEntry) {
        final ContactInfoDialog contactInfoDialog = new ContactInfoDialog(context);

        contactInfoDialog.show();

        contactInfoDialog
                .setCallback(new ContactInfoDialog.Callback() {
                    @Override
                    public void onViewChat() {
                        context.startActivity(ChatActivityUtils.createChatIntent(context, mucOccupantEntry.getJid()));
                    }

                    @Override
                    public void onCall() {
                        ChatEntry chatEntry = vegaActivity.getVegaService().getMessengerService().getChatOrStartDirect(mucOccupantEntry.getJid());
                        CallActivityUtils.startChatCall(context, false, chatEntry);
                    }

                    @Override
                    public void onVideoCall() {
                        ChatEntry chatEntry = vegaActivity.getVegaService().getMessengerService().getChatOrStartDirect(mucOccupantEntry.getJid());
                        CallActivityUtils.startChatCall(context, true, chatEntry);
                    }

                    @Override
                    public void onInfo() {
                        ChatEntry chatEntry = vegaActivity.getVegaService().getMessengerService().getChatOrStartDirect(mucOccupantEntry.getJid());
                        context.startActivity(ChatActivityUtils.createChatInfoIntent(context, chatEntry));
                    }
                })
                .setName(RosterRepositoryImpl.renderJidName(mucOccupantEntry.getJid(), context))
                .showCalls(true)
                .setAvatar(mucOccupantEntry.getAvatar() != null ? mucOccupantEntry.getAvatar().getUrl() : null, mucOccupantEntry.getJid())

        ;

    }

    @Override
    public int getItemCount() {
        return filterList.size();
    }

    public MUCOccupantEntry getItem(int position) {
        return filterList.get(position);
    }

    /**
     * Returns the live displayed list, not a copy.
     */
    public List<MUCOccupantEntry> getList() {
        return filterList;
    }

    /**
     * Returns the current source list object, which initList replaces on every rebuild.
     */
    public List<MUCOccupantEntry> getSourceList() {
        return list;
    }

    public static class VegaContactViewHolder extends RecyclerView.ViewHolder {
        public View mRoot;
        public ImageView mAvatar;
        public TextView mName, mStatus, affiliation, mInitials;

        public VegaContactViewHolder(View itemView) {
            super(itemView);

            mRoot = itemView.findViewById(R.id.root);

            mAvatar = (ImageView) itemView.findViewById(R.id.contact_avatar);
            mInitials = (TextView) itemView.findViewById(R.id.initials);
            mName = (TextView) itemView.findViewById(R.id.contact_name);
            mStatus = (TextView) itemView.findViewById(R.id.contact_status);
            affiliation = (TextView) itemView.findViewById(R.id.contact_affiliation);

        }
    }

    /**
     * Receives the clicked row's adapter position.
     */
    public interface OnContactListClick {
        void onVegaContactClick(int position);
    }

}
