/*
 * Backs a RecyclerView list of chattable entries for picking a contact. Entries are added,
 * replaced, removed and sorted under the lock of a synchronized list, while getItem and
 * getItemCount read it through that list's own per-call locking. Each entry's view type id picks
 * one of three binders that all fill the same row layout, and each binder wires a row click to the
 * matching callback of the listener given at construction. addItemToList, sort and removeItem do
 * not notify the RecyclerView, so callers must do that themselves; only clear notifies.
 */
package com.quarano.vega.adapter;

import android.content.Context;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.quarano.vega.R;
import com.quarano.vega.VegaActivity;
import com.quarano.vega.db.model.ChatEntry;
import com.quarano.vega.db.model.chat.Chattable;
import com.quarano.vega.db.model.chat.OpenChatChattable;
import com.quarano.vega.db.model.chat.PhoneContactChattable;
import com.quarano.vega.utils.ImageUtils;
import com.quarano.vega.utils.logging.Log;
import com.crashlytics.android.Crashlytics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.jivesoftware.smack.packet.Presence;

public class ContactsSelectionListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private OnContactListClick listener;
    /**
     * Compound steps lock on this list itself; the iteration in addItemToList runs inside
     * synchronized(list), as iterating a synchronizedList requires.
     */
    private List<Chattable> list = Collections.synchronizedList(new ArrayList<>());
    /**
     * Passed to getRenderName when an open chat row is bound.
     */
    private VegaActivity vegaActivity;

    public ContactsSelectionListAdapter(OnContactListClick listener, VegaActivity vegaActivity) {
        this.listener = listener;
        this.vegaActivity = vegaActivity;
    }

    /**
     * Replaces the first entry that isSame matches, keeping its position, or inserts the item at
     * the top when none matches, and returns the resulting position. For example, a match at index
     * 3 returns 3; a new item returns 0 and shifts every other entry down by one.
     */
    public int addItemToList(Chattable item) {
        synchronized (list) {
            int index = -1;
            for (Chattable chattable: list) {
                if (chattable.isSame(item)) {
                    index = list.indexOf(chattable);
                    break;
                }
            }
            if (index == -1) {
                list.add(0, item);
                return 0;
            } else {
                list.set(index, item);
                return index;
            }
        }
    }

    /**
     * Reorders in place under the list lock; the RecyclerView is not notified here.
     */
    public void sort() {
        synchronized (list) {
            sortList(list);
        }
    }

    private void sortList(List<Chattable> list) {
        Collections.sort(list, new Comparator<Chattable>() {
            @Override
            public int compare(Chattable o1, Chattable o2) {
                // Entries of different types order by priority, higher first: priority 5 against 2
                // gives 2 - 5 = -3, so the priority-5 entry comes first. Equal priorities across
                // types compare as 0 and keep their relative order, since Collections.sort is
                // stable. Entries of the same type use their own compareTo.
                if (o1.getTypeEnum() != o2.getTypeEnum()) {
                    return o2.getPriority() - o1.getPriority();
                } else {
                    return o1.compareTo(o2);
                }
            }
        });
    }

    /**
     * Returns the index the entry had before removal, or -1 when it was absent, in which case the
     * list is unchanged. Lookup and removal both use equals, and only the first equal element is
     * removed.
     */
    public int removeItem(Chattable chatEntry) {
        synchronized (list) {
            int index = list.indexOf(chatEntry);
            list.remove(chatEntry);
            return index;
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        switch (viewType) {
            case 2:
            case 3:
            case 4: {
                View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_contact_selection, parent, false);
                return new VegaContactViewHolder(v);
            }

            default: {
                Log.e("ContactsSelectionListAdapter", "onCreateViewHolder view type is not known: " + viewType, new Exception());
                return null;
            }
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        try {
            final Chattable entry = getItem(position);
            switch (holder.getItemViewType()) {
                case 2: {
                    bindVegaContact((VegaContactViewHolder) holder, (PhoneContactChattable) entry);
                }
                break;

                case 3: {
                    bindPhoneContactView((VegaContactViewHolder) holder, (PhoneContactChattable) entry);
                }
                break;

                case 4: {
                    bindVegaChatView((VegaContactViewHolder) holder, (OpenChatChattable) entry, position);
                }
                break;

                default: {
                    Log.e("ContactsSelectionListAdapter", "onBindViewHolder view type is not known: " + holder.getItemViewType() + " " + holder + " for " + entry, new Exception());
                }
            }
        } catch (Exception e) {
            Log.e("ContactsSelectionListAdapter", e.getMessage(), e);
            Crashlytics.logException(e);
        }
    }

    /**
     * Takes avatar and jid from the persisted roster entry and leaves the choice between image and
     * initials to ImageUtils.
     */
    private void bindVegaContact(VegaContactViewHolder holder, final PhoneContactChattable rosterEntry) {
        holder.mName.setText(rosterEntry.getName());

        ImageUtils.setAvatarImage(holder.mAvatar, holder.initialsView, rosterEntry.getPersistedRosterEntry().getAvatar(), rosterEntry.getPersistedRosterEntry().getJid(), rosterEntry.getName());

        holder.mRoot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onVegaContactClick(rosterEntry);
                }
            }
        });
    }

    private void bindVegaChatView(VegaContactViewHolder holder, final OpenChatChattable rosterEntry, int position) {
        holder.mName.setText(rosterEntry.getChatEntry().getRenderName(vegaActivity));

        // Tags the avatar view with the position it is bound to.
        holder.mAvatar.setTag(position);

        ImageUtils.setAvatarImage(holder.mAvatar, holder.initialsView, rosterEntry.getChatEntry().getAvatar(), rosterEntry.getChatEntry().getJid(), rosterEntry.getChatEntry().getName());

        holder.mRoot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onOpenChatClick(rosterEntry);
                }
            }
        });
    }

    /**
     * Available shows the online string, unavailable the offline string, and any other presence
     * type its enum name. Without a presence, a direct chat reads as offline and anything else,
     * including a null chat, clears the text.
     */
    public static void setPresenceText(TextView textView, Presence presence, ChatEntry chat, Context context) {
        if (presence != null) {
            switch (presence.getType()) {
                case available: {
                    textView.setText(context.getString(R.string.online));
                } break;
                case unavailable: {
                    textView.setText(context.getString(R.string.offline));
                } break;
                default:
                    textView.setText(presence.getType().name());
            }
        } else {
            if (chat != null && chat.getType() == ChatEntry.ChatTypeEnum.DIRECT) {
                textView.setText(context.getString(R.string.offline));
            } else {
                textView.setText("");
            }
        }
    }

    private void bindPhoneContactView(VegaContactViewHolder holder, final PhoneContactChattable rosterEntry) {
        holder.mName.setText(rosterEntry.getName());

        // Phone contacts always use the image view, so the initials view is hidden; a non-empty
        // photo string is parsed as a URI, anything else falls back to the default contact icon.
        holder.initialsView.setVisibility(View.GONE);

        if (rosterEntry.getPhoto() != null && !rosterEntry.getPhoto().isEmpty()) {
            holder.mAvatar.setImageURI(Uri.parse(rosterEntry.getPhoto()));
        } else {
            holder.mAvatar.setImageResource(R.drawable.contact_list_icon);
        }

        holder.mRoot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onPhoneContactClick(rosterEntry);
                }
            }
        });
    }

    @Override
    public int getItemViewType(int position) {
        return getItem(position).getViewTypeId();
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    public Chattable getItem(int position) {
        return list.get(position);
    }


    /**
     * Clears under the lock, then signals a full change outside it.
     */
    public void clear() {
        synchronized (list) {
            list.clear();
        }
        notifyDataSetChanged();
    }

    /**
     * Looks up the row views once at creation so binding does not search the layout again.
     */
    public static class VegaContactViewHolder extends RecyclerView.ViewHolder {

        public View mRoot;
        public ImageView mAvatar;
        public TextView mName;
        public TextView initialsView;

        public VegaContactViewHolder(View itemView) {
            super(itemView);

            mRoot = itemView.findViewById(R.id.root);
            mAvatar = (ImageView) itemView.findViewById(R.id.contact_avatar);
            mName = (TextView) itemView.findViewById(R.id.contact_name);
            initialsView = (TextView) itemView.findViewById(R.id.initials);
        }
    }

    /**
     * One callback per binder: roster contacts, open chats and plain phone contacts.
     */
    public interface OnContactListClick {
        void onVegaContactClick(PhoneContactChattable chattable);
        void onOpenChatClick(OpenChatChattable chattable);
        void onPhoneContactClick(PhoneContactChattable chattable);
    }

}
