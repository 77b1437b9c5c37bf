/*
 * Lists the participants being rung in a RecyclerView, showing only avatar and name per row. Its
 * list operations match the in-call adapter's, and VideoRoomParticipantHolder.equals compares only
 * jid, so add, remove, contains and indexOf find entries by jid. No mutator notifies the adapter,
 * so callers change the list and then call update(), which rebinds every row.
 */
package com.quarano.vega.groupcalls;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.quarano.vega.R;
import com.quarano.vega.db.model.PersistedRosterEntry;
import com.quarano.vega.db.model.RosterAvatarEntry;
import com.quarano.vega.roster.RosterRepositoryImpl;
import com.quarano.vega.utils.ImageUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class GroupCallRingingListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private List<VideoRoomParticipantHolder> items = Collections.synchronizedList(new ArrayList<>());


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_ringing_call_contact, parent, false);
        return new VegaContactViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        final VideoRoomParticipantHolder pHolder = items.get(position);
        final VegaContactViewHolder mHolder = (VegaContactViewHolder) holder;


        // The displayed name is rendered from the bare jid, using the avatar view's context.
        String jidName = RosterRepositoryImpl.renderJidName(pHolder.jid.asEntityBareJidString(), mHolder.mAvatar.getContext());
        PersistedRosterEntry rosterEntry = pHolder.rosterEntry;
        // A missing roster entry yields a null avatar, leaving ImageUtils with only the jid and
        // rendered name.
        RosterAvatarEntry rosterAvatar = rosterEntry != null ? rosterEntry.getAvatar() : null;
        ImageUtils.setAvatarImage(
                mHolder.mAvatar,
                mHolder.initialsView,
                rosterAvatar,
                pHolder.jid.asEntityBareJidString(),
                jidName);
        mHolder.mName.setText(jidName);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Index must lie between 0 and the current size, or List.add throws; null is rejected
     * explicitly, and nothing is redrawn until update() is called.
     */
    public void addItem(VideoRoomParticipantHolder itemData, int index) {
        if (itemData == null) {
            throw new NullPointerException();
        }
        items.add(index, itemData);
    }

    /**
     * Returns the former position, or -1 if no holder with that jid was present; the view is not
     * notified.
     */
    public int removeItem(VideoRoomParticipantHolder userData) {
        int index = indexOf(userData);
        if (index >= 0) {
            items.remove(index);
        }
        return index;
    }

    public boolean containsItem(VideoRoomParticipantHolder holder) {
        return items.contains(holder);
    }

    public int indexOf(VideoRoomParticipantHolder holder) {
        return items.indexOf(holder);
    }

    /**
     * This is the backing synchronized list itself, so edits through it bypass notification just
     * like the other mutators.
     */
    public List<VideoRoomParticipantHolder> getItems() {
        return items;
    }

    /**
     * Rebinds every row, the only refresh after addItem or removeItem here.
     */
    public void update() {
        notifyDataSetChanged();
    }

    public static class VegaContactViewHolder extends RecyclerView.ViewHolder {
        public View mRoot;
        public ImageView mAvatar;
        public TextView initialsView;
        public TextView mName;

        public VegaContactViewHolder(View v) {
            super(v);
            mRoot = v.findViewById(R.id.root);
            mAvatar = v.findViewById(R.id.contact_avatar);
            mName = v.findViewById(R.id.contact_name);
            initialsView = v.findViewById(R.id.text_view_initials);
        }
    }
}
