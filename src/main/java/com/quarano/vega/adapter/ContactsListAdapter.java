/*
 * Feeds a RecyclerView with contact, open-chat and header rows. It keeps a full list of Chattable
 * items and a filtered list, and the view shows only the filtered one. Items come in through
 * addItemToList and sort, filterListByKey narrows them, and the roster, avatar and presence update
 * methods change matching items in both lists and post adapter notifications to the UI thread.
 * After clear the filtered list is the same object as the full list, which is why most mutators
 * test filterList != list before touching list on its own. Binding picks a holder per view type,
 * wires click and context-menu actions, and in multiselect mode records checked rows as jids in
 * the participants list.
 */
package com.quarano.vega.adapter;

import android.content.Context;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.quarano.vega.R;
import com.quarano.vega.VegaActivity;
import com.quarano.vega.calls.CallActivityUtils;
import com.quarano.vega.chat.ChatActivityUtils;
import com.quarano.vega.chat.history.ChatHistoryListAdapter;
import com.quarano.vega.db.model.ChatEntry;
import com.quarano.vega.db.model.ChattableEntryTypeEnum;
import com.quarano.vega.db.model.PersistedRosterEntry;
import com.quarano.vega.db.model.chat.Chattable;
import com.quarano.vega.db.model.chat.ChattableHeaderItem;
import com.quarano.vega.db.model.chat.OpenChatChattable;
import com.quarano.vega.db.model.chat.PhoneContactChattable;
import com.quarano.vega.fragment.roster.ContactInfoDialog;
import com.quarano.vega.utils.ImageUtils;
import com.quarano.vega.utils.logging.Log;
import com.crashlytics.android.Crashlytics;
import com.l4digital.fastscroll.FastScroller;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.jivesoftware.smack.packet.Presence;

/**
 * As a FastScroller.SectionIndexer it also supplies the letter shown in the fast-scroll bubble,
 * through getSectionText.
 */
public class ContactsListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements FastScroller.SectionIndexer {
    /**
     * View type ids that onCreateViewHolder and onBindViewHolder switch on. getItemViewType
     * returns each item's getViewTypeId, so those ids must match these constants, or the row is
     * logged as unknown.
     */
    public static final int HEADER_GROUP_VIEW_TYPE = 1;
    public static final int HEADER_VIEW_TYPE = 0;
    public static final int VEGA_CHAT_VIEW_TYPE = 4;
    public static final int VEGA_CONTACT_VIEW_TYPE = 2;
    public static final int PHONE_CONTACT_VIEW_TYPE = 3;
    /**
     * Header row for the phone-contact group. It is created once and reused by every later clear,
     * so the same object stays in the list across resets.
     */
    private Chattable headerPhone;

    /**
     * Full set of items, headers included. Each method that iterates or changes it does so while
     * holding its monitor.
     */
    private List<Chattable> list = Collections.synchronizedList(new ArrayList<Chattable>());
    /**
     * Rows the RecyclerView shows, so every position passed to getItem and the notify calls
     * indexes this list. clear points it at list itself, and filterListByKey replaces it with a
     * new list.
     */
    private List<Chattable> filterList = Collections.synchronizedList(new ArrayList<Chattable>());

    /**
     * Default menu handler. setupContextMenu adds the items 1001 to 1004 only for
     * PhoneContactChattable entries that have a roster entry, so the casts and getJid calls below
     * hold for menus built there: 1001 starts an audio call, 1002 a video call, 1003 opens the
     * chat and 1004 opens direct-chat info. Any other item id returns false, so the menu click is
     * left unhandled.
     */
    private ChatHistoryListAdapter.OnContextMenuListener contextMenuListener = new ChatHistoryListAdapter.OnContextMenuListener() {
        @Override
        public boolean onContextMenuClick(Object data, MenuItem item) {
            if (item.getItemId() == 1001) {
                CallActivityUtils.startDirectCall(vegaActivity, false,
                        ((PhoneContactChattable) data).getPersistedRosterEntry().getJid());
                return true;
            } else if (item.getItemId() == 1002) {
                CallActivityUtils.startDirectCall(vegaActivity, true,
                        ((PhoneContactChattable) data).getPersistedRosterEntry().getJid());
                return true;
            } else if (item.getItemId() == 1003) {
                vegaActivity.startActivity(ChatActivityUtils.createChatIntent(vegaActivity, ((PhoneContactChattable) data).getPersistedRosterEntry().getJid()));
                return true;
            } else if (item.getItemId() == 1004) {
                vegaActivity.startActivity(ChatActivityUtils.createDirectChatInfoIntent(vegaActivity,
                        ((PhoneContactChattable) data).getPersistedRosterEntry().getJid()));
                return true;
            } else {
                return false;
            }
        }
    };


    /**
     * Last key passed to filterListByKey. It starts as the empty string, so filtering with an
     * empty key before any other key returns early and keeps filterList aliased to list.
     */
    private String searchKey = "";

    private OnContactListClick listener;

    private VegaActivity vegaActivity;
    private boolean showPhoneContacts, showOpenChats, showHeaders, multiselect, showContextMenu;
    /**
     * Jids of the selected rows in multiselect mode. The constructor keeps the caller's list
     * rather than a copy, so the toggles in the click handlers change that caller's list directly.
     */
    ArrayList<String> participants;

    /**
     * The flags decide which kinds of item addItemToList accepts, whether header rows are added,
     * whether rows get checkboxes and whether context menus are attached. A null participants list
     * is replaced with an empty one. clear runs last to seed the header rows and alias filterList
     * to list.
     */
    public ContactsListAdapter(OnContactListClick listener, VegaActivity vegaActivity, boolean showPhoneContacts, boolean showOpenChats, boolean showHeaders, boolean multiselect, boolean showContextMenu, ArrayList<String> participants) {
        this.listener = listener;
        this.vegaActivity = vegaActivity;
        this.showPhoneContacts = showPhoneContacts;
        this.showOpenChats = showOpenChats;
        this.showHeaders = showHeaders;
        this.showContextMenu = showContextMenu;
        this.multiselect = multiselect;
        if (participants != null) {
            this.participants = participants;
        } else {
            this.participants = new ArrayList<>();
        }
        clear();
    }

    /**
     * Returns the first character of the row's name for the fast-scroll bubble. Header rows and
     * other kinds give an empty string.
     */
    @Override
    public String getSectionText(int position) {
        Chattable chattable = getItem(position);
        String name = "";
        // A null or empty name makes getName or substring(0, 1) throw. The exception is logged and
        // the empty string is returned, so scrolling keeps working.
        try {
            if (chattable instanceof OpenChatChattable) {
                name = ((OpenChatChattable) chattable).getChatEntry().getName().substring(0, 1);
            } else if (chattable instanceof PhoneContactChattable) {
                name = ((PhoneContactChattable) chattable).getName().substring(0, 1);
            }
        } catch (Exception e) {
            Log.e("ContactsListAdapter", e.getMessage(), e);
        }
        return name;
    }

    /**
     * Adds a chattable, or replaces the one that isSame reports as matching. It changes only list,
     * and it neither sorts nor notifies, so a caller calls sort and refreshes the view afterwards.
     */
    public void addItemToList(Chattable chattable) {
        synchronized (list) {
            boolean isFound = false;
            int index = -1;
            Chattable currentChattable = null;

            // Linear scan for an existing match. indexOf then finds the match's position by
            // equals, which is the slot that list.set overwrites.
            for (Chattable item : list) {
                if (item.isSame(chattable)) {
                    currentChattable = item;
                    index = list.indexOf(item);
                    isFound = true;
                    break;
                }
            }

            // Vega contacts are always accepted. Plain phone contacts are accepted only when
            // showPhoneContacts is set, and open chats only when showOpenChats is set. Any other
            // new chattable is dropped.
            if (!isFound) {
                if (chattable instanceof PhoneContactChattable && ((PhoneContactChattable) chattable).isVegaContact()) {
                    list.add(chattable);
                } else if (chattable instanceof PhoneContactChattable && !((PhoneContactChattable) chattable).isVegaContact() && showPhoneContacts) {
                    list.add(chattable);
                } else if (chattable instanceof OpenChatChattable && showOpenChats) {
                    list.add(chattable);
                }
            } else {
                // The incoming item wins when its type priority is equal or higher. For example,
                // an existing priority of 2 is replaced by an incoming 2 or 3 but kept against an
                // incoming 1.
                if (currentChattable.getTypeEnum().getPriority() <= chattable.getTypeEnum().getPriority()) {
                    list.set(index, chattable);
                }
            }
        }
    }

    /**
     * Orders list, and also filterList when a filter has made it a separate list. While the two
     * are aliased, one sort covers both. No notification is sent.
     */
    public void sort() {
        synchronized (list) {
            sortList(list);
        }
        if (filterList != list) {
            synchronized (filterList) {
                sortList(filterList);
            }
        }
    }

    /**
     * Items of different types are ordered by descending getPriority. For example, with lhs at 2
     * and rhs at 5 the comparator returns 3, so the priority-5 item comes first. Items of the same
     * type fall back to their own compareTo.
     */
    private void sortList(List<Chattable> list) {
        Collections.sort(list, new Comparator<Chattable>() {
            @Override
            public int compare(Chattable lhs, Chattable rhs) {
                if (lhs.getTypeEnum() != rhs.getTypeEnum()) {
                    return rhs.getPriority() - lhs.getPriority();
                } else {
                    return lhs.compareTo(rhs);
                }
            }
        });
    }

    /**
     * Rebuilds filterList as a new list holding every header row plus each item whose containsKey
     * matches the key. This breaks the alias with list until the next clear. A repeated key
     * returns early without rebuilding.
     */
    public void filterListByKey(String searchKey) {
        if (this.searchKey.equals(searchKey)) {
            return;
        }
        this.searchKey = searchKey;
        filterList = Collections.synchronizedList(new ArrayList<Chattable>());
        synchronized (list) {
            for (Chattable chattable : list) {
                if (chattable instanceof ChattableHeaderItem) {
                    filterList.add(chattable);
                } else if (chattable.containsKey(this.searchKey)) {
                    filterList.add(chattable);
                }
            }
        }
        // The rebuild may run off the main thread, so the refresh is posted to the UI thread,
        // where adapter notifications belong.
        vegaActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                notifyDataSetChanged();
            }
        });
    }

    /**
     * When the lists are aliased, the single remove on filterList also takes the item out of list.
     */
    public void removeItem(Chattable chattable) {
        if (filterList != list) {
            synchronized (list) {
                list.remove(chattable);
            }
        }
        synchronized (filterList) {
            // The index is taken before removal because indexOf cannot find the item afterwards.
            // notifyItemRangeChanged then rebinds every row from that index to the end. An item
            // the filter hides has no row, so nothing is notified.
            final int index = filterList.indexOf(chattable);
            filterList.remove(chattable);

            if (index >= 0) {
                vegaActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        notifyItemRemoved(index);
                        notifyItemRangeChanged(index, filterList.size());
                    }
                });
            }
        }
    }

    /**
     * Clears the roster entry of the first phone contact whose jids contain the entry's jid. The
     * loop stops at that first match in each list.
     */
    public void removeRosterItem(PersistedRosterEntry persistedRosterEntry) {
        String jid = persistedRosterEntry.getJid();
        if (filterList != list) {
            synchronized (list) {
                for (Chattable chattable : list) {
                    if (chattable instanceof PhoneContactChattable && ((PhoneContactChattable) chattable).getJids().contains(jid)) {
                        ((PhoneContactChattable) chattable).setPersistedRosterEntry(null);
                        break;
                    }
                }
            }
        }
        synchronized (filterList) {
            for (Chattable chattable : filterList) {
                if (chattable instanceof PhoneContactChattable && ((PhoneContactChattable) chattable).getJids().contains(jid)) {
                    ((PhoneContactChattable) chattable).setPersistedRosterEntry(null);
                    // filterList is re-sorted in place before the full refresh. When it is aliased
                    // to list, this also reorders list.
                    sortList(filterList);
                    break;
                }
            }

            // The full refresh is posted even when no item matched.
            vegaActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    notifyDataSetChanged();
                }
            });
        }
    }

    /**
     * Attaches the roster entry to every phone contact listing its jid.
     */
    public void updateRosterItem(final PersistedRosterEntry persistedRosterEntry) {
        String jid = persistedRosterEntry.getJid();
        if (filterList != list) {
            synchronized (list) {
                for (Chattable chattable : list) {
                    if (chattable instanceof PhoneContactChattable && ((PhoneContactChattable) chattable).getJids().contains(jid)) {
                        ((PhoneContactChattable) chattable).setPersistedRosterEntry(persistedRosterEntry);
                    }
                }
            }
        }
        synchronized (filterList) {
            // A copy is walked, because the re-sort below reorders filterList itself.
            for (Chattable chattable : new ArrayList<>(filterList)) {
                if (chattable instanceof PhoneContactChattable && ((PhoneContactChattable) chattable).getJids().contains(jid)) {
                    // The position is taken before any re-sort, because notifyItemChanged below
                    // uses this index.
                    final int index = filterList.indexOf(chattable);
                    // An item that had no roster entry may change place in the order, so
                    // filterList is re-sorted and the whole list refreshed. An item that already
                    // had one is updated in place, and only its row is rebound.
                    if (((PhoneContactChattable) chattable).getPersistedRosterEntry() == null) {
                        ((PhoneContactChattable) chattable).setPersistedRosterEntry(persistedRosterEntry);
                        sortList(filterList);
                        vegaActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                notifyDataSetChanged();
                            }
                        });
                    } else {
                        ((PhoneContactChattable) chattable).setPersistedRosterEntry(persistedRosterEntry);
                        vegaActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                notifyItemChanged(index);
                            }
                        });
                    }
                }
            }
        }
    }

    /**
     * Stores the new roster entry on every matching phone contact. A visible row is rebound only
     * when the item already had an entry, the new avatar is non-null and it differs by equals from
     * the old one, which spares rows whose avatar did not change.
     */
    public void updateRosterItemAvatar(PersistedRosterEntry persistedRosterEntry) {
        String jid = persistedRosterEntry.getJid();
        if (filterList != list) {
            synchronized (list) {
                for (Chattable chattable : list) {
                    if (chattable instanceof PhoneContactChattable && ((PhoneContactChattable) chattable).getJids().contains(jid)) {
                        ((PhoneContactChattable) chattable).setPersistedRosterEntry(persistedRosterEntry);
                    }
                }
            }
        }
        synchronized (filterList) {
            for (Chattable chattable : filterList) {
                if (chattable instanceof PhoneContactChattable && ((PhoneContactChattable) chattable).getJids().contains(jid)) {
                    final int index = filterList.indexOf(chattable);
                    if (((PhoneContactChattable) chattable).getPersistedRosterEntry() != null && persistedRosterEntry.getAvatar() != null && !persistedRosterEntry.getAvatar().equals(((PhoneContactChattable) chattable).getPersistedRosterEntry().getAvatar())) {
                        ((PhoneContactChattable) chattable).setPersistedRosterEntry(persistedRosterEntry);
                        vegaActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                notifyItemChanged(index);
                            }
                        });
                    }
                    ((PhoneContactChattable) chattable).setPersistedRosterEntry(persistedRosterEntry);
                }
            }
        }
    }

    /**
     * Uses the sender's bare jid, so a presence from any resource of an account matches. Phone
     * contacts match when their jid set contains it, and open chats when their chat entry's jid
     * equals it.
     */
    public void updatePresence(Presence presence) {
        String jid = presence.getFrom().asBareJid().toString();
        if (filterList != list) {
            synchronized (list) {
                for (Chattable chattable : list) {
                    if (chattable instanceof PhoneContactChattable && ((PhoneContactChattable) chattable).getJids().contains(jid)) {
                        ((PhoneContactChattable) chattable).setPresence(presence);
                    }
                    if (chattable instanceof OpenChatChattable && jid.equals(((OpenChatChattable) chattable).getChatEntry().getJid())) {
                        ((OpenChatChattable) chattable).setPresence(presence);
                    }
                }
            }
        }
        // Each match posts a notifyItemChanged for its own position in filterList.
        synchronized (filterList) {
            for (Chattable chattable : filterList) {
                if (chattable instanceof PhoneContactChattable && ((PhoneContactChattable) chattable).getJids().contains(jid)) {
                    ((PhoneContactChattable) chattable).setPresence(presence);
                    final int index = filterList.indexOf(chattable);
                    vegaActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            notifyItemChanged(index);
                        }
                    });
                }
                if (chattable instanceof OpenChatChattable && jid.equals(((OpenChatChattable) chattable).getChatEntry().getJid())) {
                    ((OpenChatChattable) chattable).setPresence(presence);
                    final int index = filterList.indexOf(chattable);
                    vegaActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            notifyItemChanged(index);
                        }
                    });
                }
            }
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        switch (viewType) {
            case VEGA_CHAT_VIEW_TYPE:
                View chatView = LayoutInflater.from(parent.getContext()).inflate(multiselect ? R.layout.item_selectable_vega_contact : R.layout.item_vega_contact,
                        parent, false);
                return new OpenChatViewHolder(chatView, multiselect);
            case VEGA_CONTACT_VIEW_TYPE:
                View view = LayoutInflater.from(parent.getContext()).inflate(multiselect ? R.layout.item_selectable_vega_contact : R.layout.item_vega_contact,
                        parent, false);
                return new VegaContactViewHolder(view, multiselect);
            case PHONE_CONTACT_VIEW_TYPE:
                View phoneContact = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_phone_contact, parent, false);
                return new PhoneContactViewHolder(phoneContact);
            case HEADER_VIEW_TYPE:
                View headerView = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_header_contacts, parent, false);
                return new HeaderViewHolder(headerView);
            case HEADER_GROUP_VIEW_TYPE:
                View headerGroup = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_group_contact_header, parent, false);
                return new GroupHeaderViewHolder(headerGroup);
        }
        Log.e("ContactsListAdapter", "onCreateViewHolder view type is not known: " + viewType, new Exception());
        return null;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        try {
            final Chattable rosterEntry = getItem(position);
            // The menu listener is attached to every row, but setupContextMenu adds items only for
            // phone contacts with a roster entry. Passing null to setContextMenuListener turns
            // menus off for rows bound afterwards.
            if (contextMenuListener != null && showContextMenu) {
                setupContextMenu(holder, rosterEntry);
            }
            switch (holder.getItemViewType()) {
                case HEADER_VIEW_TYPE:
                    ((HeaderViewHolder) holder).mRoot.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (listener != null) {
                                listener.onHeaderClick(((ChattableHeaderItem) rosterEntry));
                            }
                        }
                    });
                    break;
                case HEADER_GROUP_VIEW_TYPE:
                    GroupHeaderViewHolder groupHolder = (GroupHeaderViewHolder) holder;
                    // The group header's title comes from its type: HEADER_GROUP_VEGA shows the
                    // vega-contacts string, and any other group type shows the phone-contacts
                    // string.
                    if (rosterEntry.getTypeEnum() == ChattableEntryTypeEnum.HEADER_GROUP_VEGA) {
                        groupHolder.mName.setText(vegaActivity.getString(R.string.vega_contacts));
                    } else {
                        groupHolder.mName.setText(vegaActivity.getString(R.string.phone_contacts));
                    }
                    break;
                case VEGA_CONTACT_VIEW_TYPE:
                    bindVegaContact((VegaContactViewHolder) holder, (PhoneContactChattable) rosterEntry);
                    break;
                case PHONE_CONTACT_VIEW_TYPE:
                    bindPhoneContactView((PhoneContactViewHolder) holder, (PhoneContactChattable) rosterEntry);
                    break;
                case VEGA_CHAT_VIEW_TYPE:
                    bindVegaChatView((OpenChatViewHolder) holder, (OpenChatChattable) rosterEntry, position);
                    break;
                default:
                    Log.e("ContactsListAdapter", "onBindViewHolder view type is not known: " + holder.getItemViewType() + " " + holder + " for " + rosterEntry,
                            new Exception());
                    break;
            }
        } catch (Exception e) {
            Log.e("ContactsListAdapter", e.getMessage(), e);
            Crashlytics.logException(e);
        }
    }

    /**
     * The menu is built on each long press from the entry captured at bind time. Each item is
     * added with its own id, and the click listener hands that id and the entry to the current
     * contextMenuListener. The ids are the ones the default handler switches on.
     */
    private void setupContextMenu(RecyclerView.ViewHolder holder, final Chattable entry) {
        final MenuItem.OnMenuItemClickListener contextMenuClickListener = new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                return contextMenuListener.onContextMenuClick(entry, item);
            }
        };
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                if (entry instanceof PhoneContactChattable && ((PhoneContactChattable) entry).getPersistedRosterEntry() != null) {
                    MenuItem chat = menu.add(0, 1003, 0, v.getResources().getString(R.string.chat));
                    chat.setOnMenuItemClickListener(contextMenuClickListener);

                    MenuItem audioCall = menu.add(0, 1001, 0, v.getResources().getString(R.string.audio_call));
                    audioCall.setOnMenuItemClickListener(contextMenuClickListener);

                    MenuItem videoCall = menu.add(0, 1002, 0, v.getResources().getString(R.string.video_call));
                    videoCall.setOnMenuItemClickListener(contextMenuClickListener);

                    MenuItem info = menu.add(0, 1004, 0, v.getResources().getString(R.string.info));
                    info.setOnMenuItemClickListener(contextMenuClickListener);
                }
            }
        });
    }

    /**
     * Reads the avatar and jid from the entry's roster entry. Tapping the avatar opens the contact
     * info dialog, and tapping the row toggles selection and reports the click.
     */
    private void bindVegaContact(final VegaContactViewHolder holder, final PhoneContactChattable entry) {
        holder.mName.setText(entry.getName());
        ImageUtils.setAvatarImage(holder.mAvatar, holder.initialsView, entry.getPersistedRosterEntry().getAvatar(), entry.getPersistedRosterEntry().getJid(), entry.getName());
        holder.mAvatar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showContactInfoDialog(entry, vegaActivity);
            }
        });

        // Only an available presence shows the available icon. Unavailable, every other presence
        // type and a missing presence all show the unavailable icon, and a missing presence also
        // clears the status text.
        if (entry.getPresence() != null) {
            holder.mStatus.setText(entry.getPresence().getStatus());
            switch (entry.getPresence().getType()) {
                case available:
                    holder.mPresence.setImageResource(R.drawable.presence_available);
                    break;
                case unavailable:
                    holder.mPresence.setImageResource(R.drawable.presence_unavailable);
                    break;
                default:
                    holder.mPresence.setImageResource(R.drawable.presence_unavailable);
                    break;
            }
        } else {
            holder.mPresence.setImageResource(R.drawable.presence_unavailable);
            holder.mStatus.setText("");
        }

        // mCheckBox exists only in multiselect mode, which is why each checkbox access here is
        // guarded by that flag. The check state is restored from participants on each bind, since
        // holders are recycled between rows.
        if (multiselect) {
            if (participants.contains(entry.getPersistedRosterEntry().getJid())) {
                holder.mCheckBox.setChecked(true);
            } else {
                holder.mCheckBox.setChecked(false);
            }
        }

        // In multiselect mode a tap flips the checkbox and adds or removes the jid in participants
        // before the listener is told.
        holder.mRoot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (multiselect) {
                    if (holder.mCheckBox.isChecked()) {
                        holder.mCheckBox.setChecked(false);
                        participants.remove(entry.getPersistedRosterEntry().getJid());
                    } else {
                        holder.mCheckBox.setChecked(true);
                        participants.add(entry.getPersistedRosterEntry().getJid());
                    }
                }
                if (listener != null) {
                    listener.onVegaContactClick(entry);
                }
            }
        });
    }

    /**
     * Stores the adapter position as the avatar view's tag before the image is set.
     */
    private void bindVegaChatView(final OpenChatViewHolder holder, final OpenChatChattable entry, int position) {
        holder.mName.setText(entry.getChatEntry().getRenderName(vegaActivity));
        holder.mAvatar.setTag(position);
        ImageUtils.setAvatarImage(holder.mAvatar, holder.mInitials, entry.getChatEntry().getAvatar(), entry.getChatEntry().getJid(),
                entry.getChatEntry().getName());

        ContactsListAdapter.setPresenceText(holder.mStatus, entry.getPresence(), entry.getChatEntry(), vegaActivity);

        if (multiselect) {
            if (participants.contains(entry.getChatEntry().getJid())) {
                holder.mCheckBox.setChecked(true);
            } else {
                holder.mCheckBox.setChecked(false);
            }
        }

        holder.mRoot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (multiselect) {
                    if (holder.mCheckBox.isChecked()) {
                        holder.mCheckBox.setChecked(false);
                        participants.remove(entry.getChatEntry().getJid());
                    } else {
                        holder.mCheckBox.setChecked(true);
                        participants.add(entry.getChatEntry().getJid());
                    }
                }
                if (listener != null) {
                    listener.onOpenChatClick(entry);
                }
            }
        });
    }

    /**
     * Shared helper that turns a Smack presence into status text. Available shows online,
     * unavailable shows offline, and any other type shows its enum name, for example subscribe.
     * Without a presence, a direct chat shows offline, while any other chat, or a null chatEntry,
     * gets an empty status.
     */
    public static void setPresenceText(TextView statusView, Presence presence, ChatEntry chatEntry, Context context) {
        if (presence != null) {
            switch (presence.getType()) {
                case available:
                    statusView.setText(context.getString(R.string.online));
                    break;
                case unavailable:
                    statusView.setText(context.getString(R.string.offline));
                    break;
                default:
                    statusView.setText(presence.getType().name());
                    break;
            }
        } else if (chatEntry != null && chatEntry.getType() == ChatEntry.ChatTypeEnum.DIRECT) {
            statusView.setText(context.getString(R.string.offline));
        } else {
            statusView.setText("");
        }
    }

    /**
     * A photo string is parsed as a Uri and loaded. A null or empty photo falls back to the
     * default contact icon, which also clears any image left over from a recycled row.
     */
    private void bindPhoneContactView(PhoneContactViewHolder holder, final PhoneContactChattable rosterEntry) {
        holder.mName.setText(rosterEntry.getName());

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

    /**
     * Shows the dialog, then configures it through chained setters. Each action reads the jid from
     * the contact's roster entry. Chat opens the chat directly, while call, video call and info
     * first fetch or start a direct chat entry through the messenger service. A missing avatar is
     * passed as a null URL.
     */
    private void showContactInfoDialog(final PhoneContactChattable vegaContactChattable, final Context context) {
        ContactInfoDialog contactInfoDialog = new ContactInfoDialog(context);
        contactInfoDialog.show();
        ContactInfoDialog.Callback callback = new ContactInfoDialog.Callback() {
            @Override
            public void onViewChat() {
                context.startActivity(ChatActivityUtils.createChatIntent(context, vegaContactChattable.getPersistedRosterEntry().getJid()));
            }

            @Override
            public void onCall() {
                ChatEntry chatEntry = vegaActivity.getVegaService().getMessengerService().getChatOrStartDirect(vegaContactChattable.getPersistedRosterEntry().getJid());
                CallActivityUtils.startChatCall(context, false, chatEntry);

            }

            @Override
            public void onVideoCall() {
                ChatEntry chatEntry = vegaActivity.getVegaService().getMessengerService().getChatOrStartDirect(vegaContactChattable.getPersistedRosterEntry().getJid());
                CallActivityUtils.startChatCall(context, true, chatEntry);
            }

            @Override
            public void onInfo() {
                ChatEntry chatEntry = vegaActivity.getVegaService().getMessengerService().getChatOrStartDirect(vegaContactChattable.getPersistedRosterEntry().getJid());
                context.startActivity(ChatActivityUtils.createChatInfoIntent(context, chatEntry));
            }
        };
        contactInfoDialog
                .setCallback(callback)
                .setName(vegaContactChattable.getPersistedRosterEntry().getName())
                .showCalls(true)
                .setAvatar(vegaContactChattable.getPersistedRosterEntry().getAvatar() != null ?
                        vegaContactChattable.getPersistedRosterEntry().getAvatar().getUrl() : null, vegaContactChattable.getPersistedRosterEntry().getJid());
    }

    /**
     * The view type comes from the item, so it must be one of the constants above.
     */
    @Override
    public int getItemViewType(int position) {
        return getItem(position).getViewTypeId();
    }

    /**
     * Counts and positions refer to filterList, so hidden items have no row.
     */
    @Override
    public int getItemCount() {
        return filterList.size();
    }

    public Chattable getItem(int position) {
        return filterList.get(position);
    }

    /**
     * Returns the live list, not a copy, so later toggles show through to the caller.
     */
    public ArrayList<String> getParticipants() {
        return participants;
    }

    /**
     * addAll does not skip jids already present. Since remove drops only one occurrence, a jid
     * added twice stays selected after one uncheck.
     */
    public void selectParticipants(List<String> list) {
        participants.addAll(list);
    }

    /**
     * Resets list to only the header rows when showHeaders is set: the top header, the vega group
     * header and the reused phone group header, sorted by priority. filterList then becomes list
     * itself. Unlike the other mutators, this notifies on the calling thread.
     */
    public void clear() {
        synchronized (list) {
            list.clear();
            if (showHeaders) {
                list.add(new ChattableHeaderItem(ChattableEntryTypeEnum.HEADER));

                list.add(new ChattableHeaderItem(ChattableEntryTypeEnum.HEADER_GROUP_VEGA));
                if (headerPhone == null) {
                    headerPhone = new ChattableHeaderItem(ChattableEntryTypeEnum.HEADER_GROUP_PHONE);
                }

                if (headerPhone != null) {
                    list.add(headerPhone);
                }
            }
            sortList(list);
        }
        synchronized (filterList) {
            // searchKey is not reset here, so calling filterListByKey again with the previous key
            // returns early and the full list stays shown.
            filterList = list;
        }
        notifyDataSetChanged();
    }

    /**
     * Rebinds the row, if it is visible, so that its checkbox is set again from participants once
     * the jid is removed. Here too the notification is sent on the calling thread.
     */
    public void unselect(Chattable chattable, String from) {
        int index = filterList.indexOf(chattable);
        if (index >= 0) {
            notifyItemChanged(index);
        }
        participants.remove(from);
    }

    /**
     * Returns a snapshot of the visible rows, so callers can iterate it while the adapter keeps
     * changing.
     */
    public List<Chattable> getItems() {
        return new ArrayList<>(filterList);
    }

    public ChatHistoryListAdapter.OnContextMenuListener getContextMenuListener() {
        return contextMenuListener;
    }

    /**
     * Replaces the default handler, which is reached only from menus built after the change.
     */
    public void setContextMenuListener(ChatHistoryListAdapter.OnContextMenuListener onContextMenuListener) {
        this.contextMenuListener = onContextMenuListener;
    }

    public interface OnContextMenuListener {
        boolean onContextMenuClick(Object data, MenuItem item);
    }
    /**
     * Holder for the top header row. Its root view forwards a tap to onHeaderClick.
     */
    public static class HeaderViewHolder extends RecyclerView.ViewHolder {
        public View mRoot;

        public HeaderViewHolder(View itemView) {
            super(itemView);
            mRoot = itemView.findViewById(R.id.root);
        }
    }
    public static class GroupHeaderViewHolder extends RecyclerView.ViewHolder {
        public TextView mName;

        public GroupHeaderViewHolder(View groupHeader) {
            super(groupHeader);
            mName = (TextView) groupHeader.findViewById(R.id.group_name);
        }
    }
    /**
     * Holder for vega contact rows. mCheckBox stays null unless the holder was built in
     * multiselect mode.
     */
    public static class VegaContactViewHolder extends RecyclerView.ViewHolder {
        public View mRoot;
        public ImageView mAvatar;
        public TextView mName;
        public TextView mStatus;
        public TextView initialsView;
        public ImageView mPresence;
        public CheckBox mCheckBox;

        public VegaContactViewHolder(View itemView, boolean multiselect) {
            super(itemView);
            mRoot = itemView.findViewById(R.id.root);
            mAvatar = (ImageView) itemView.findViewById(R.id.contact_avatar);
            mName = (TextView) itemView.findViewById(R.id.contact_name);
            initialsView = (TextView) itemView.findViewById(R.id.textView_initials);
            mStatus = (TextView) itemView.findViewById(R.id.contact_status);
            mPresence = (ImageView) itemView.findViewById(R.id.presence_icon);
            if (multiselect) {
                mCheckBox = (CheckBox) itemView.findViewById(R.id.is_contact_selected);
            }
        }
    }
    public static class PhoneContactViewHolder extends RecyclerView.ViewHolder {
        public View mRoot;
        public ImageView mAvatar;
        public TextView mName;
        private final View mInvite;

        public PhoneContactViewHolder(View itemView) {
            super(itemView);
            mRoot = itemView.findViewById(R.id.root);
            mAvatar = (ImageView) itemView.findViewById(R.id.contact_avatar);
            mName = (TextView) itemView.findViewById(R.id.contact_name);
            mInvite = itemView.findViewById(R.id.invite);
        }
    }
    /**
     * Holder for open-chat rows. mCheckBox stays null unless the holder was built in multiselect
     * mode.
     */
    public static class OpenChatViewHolder extends RecyclerView.ViewHolder {
        public View mRoot;
        public ImageView mAvatar;
        public TextView mInitials;
        public TextView mName;
        public TextView mStatus;
        public CheckBox mCheckBox;

        public OpenChatViewHolder(View itemView, boolean multiselect) {
            super(itemView);
            mRoot = itemView.findViewById(R.id.root);
            mAvatar = (ImageView) itemView.findViewById(R.id.contact_avatar);
            mInitials = (TextView) itemView.findViewById(R.id.textView_initials);
            mName = (TextView) itemView.findViewById(R.id.contact_name);
            mStatus = (TextView) itemView.findViewById(R.id.contact_status);
            if (multiselect) {
                mCheckBox = (CheckBox) itemView.findViewById(R.id.is_contact_selected);
            }
        }
    }

    /**
     * Callbacks fired from row taps. onHeaderClick fires only for HEADER_VIEW_TYPE rows. The
     * vega-contact and open-chat callbacks fire after any multiselect toggle has already updated
     * participants.
     */
    public interface OnContactListClick {
        void onPhoneContactClick(PhoneContactChattable entry);

        void onHeaderClick(ChattableHeaderItem headerItem);

        void onVegaContactClick(PhoneContactChattable entry);

        void onOpenChatClick(OpenChatChattable entry);
    }
}
