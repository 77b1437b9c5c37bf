/*
 * Shows the participants of an ongoing group call in a RecyclerView. Each row takes its name and
 * avatar from the roster, shows a mic-off icon when the participant's "audio" session is off, and
 * shows a status label and hangup button only for other participants the current user invited. The
 * rows come from a synchronized list that addItem, removeItem and updateState change. Only
 * updateState notifies the adapter, so callers of the other two send their own notifications.
 * Pressing hangup passes the bound holder to the registered ActionCallbacks.
 */
package com.quarano.vega.groupcalls;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.quarano.vega.R;
import com.quarano.vega.calls.CallStateEnum;
import com.quarano.vega.db.model.PersistedRosterEntry;
import com.quarano.vega.db.model.RosterAvatarEntry;
import com.quarano.vega.roster.RosterRepositoryImpl;
import com.quarano.vega.utils.ImageUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.java.dalvinix.communicator.impl.protocol.jabber.extensions.jingle.SessionContentInfoType;

public class GroupCallListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Rows are matched through VideoRoomParticipantHolder.equals, which compares only jid, so
     * indexOf, contains and remove find a participant by jid whatever its other fields hold.
     */
    private List<VideoRoomParticipantHolder> items = Collections.synchronizedList(new ArrayList<>());

    private ActionCallbacks actionCallbacks;

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_in_call_contact, parent, false);
        return new VegaContactViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        final VideoRoomParticipantHolder pHolder = items.get(position);
        final VegaContactViewHolder mHolder = (VegaContactViewHolder) holder;

        // The display name is rendered from the bare jid, using the avatar view's context for
        // resources.
        String jidName = RosterRepositoryImpl.renderJidName(pHolder.jid.asEntityBareJidString(), mHolder.mAvatar.getContext());
        String _callState;
        // BUSY and HANGING_UP both display as "BUSY", and a null state displays as empty text; for
        // example HANGING_UP gives the label "BUSY".
        if (pHolder.callState != null && (pHolder.callState == CallStateEnum.BUSY || pHolder.callState == CallStateEnum.HANGING_UP)) {
            _callState = CallStateEnum.BUSY.name();
        } else {
            _callState = pHolder.callState != null ? pHolder.callState.name() : "";
        }
        mHolder.mStatus.setText(_callState);

        //check audio on/off
        if(pHolder.sessionInfo.get("audio") == SessionContentInfoType.off ){
            // Reached only when the "audio" entry equals the off value; a missing entry reads as
            // null and falls to the else branch.
            mHolder.mName.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_mic_off_white_18dp, 0, 0, 0);
        }else{
            // The drawable is cleared explicitly because RecyclerView reuses row views, so a row
            // once bound with audio off would otherwise keep the icon.
            mHolder.mName.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        }

        PersistedRosterEntry rosterEntry = pHolder.rosterEntry;
        // A participant without a roster entry passes a null avatar, leaving ImageUtils to work
        // from the jid and rendered name alone.
        RosterAvatarEntry rosterAvatar = rosterEntry != null ? rosterEntry.getAvatar() : null;
        ImageUtils.setAvatarImage(
                mHolder.mAvatar,
                mHolder.initialsView,
                rosterAvatar,
                pHolder.jid.asEntityBareJidString(),
                jidName);
        mHolder.mName.setText(jidName);
        // Hangup and status appear only for other participants invited by the current user.
        // A null callState is treated as not yet answered.
        if (!pHolder.currentUser && pHolder.invitedByCurrentUser) {
            if(pHolder.callState != null && pHolder.callState.isAnsweredCall()){
                mHolder.hangupButton.setVisibility(View.GONE);
            }else{
                mHolder.hangupButton.setVisibility(View.VISIBLE);
            }
            // Status is hidden only for IN_CALL; equals on a null state is false, so a null state
            // keeps the label visible with empty text, and BUSY shows "BUSY".
            mHolder.mStatus.setVisibility(!CallStateEnum.IN_CALL.equals(pHolder.callState) ? View.VISIBLE : View.GONE);
        } else {
            // Both views are reset here for the current user and uninvited participants because a
            // recycled view may still have them visible.
            mHolder.hangupButton.setVisibility(View.GONE);
            mHolder.mStatus.setVisibility(View.GONE);
        }
        // The listener is replaced on every bind, so a reused view acts on the holder it now
        // shows, and actionCallbacks is read at click time, so setting it after binding still
        // takes effect.
        mHolder.hangupButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (actionCallbacks != null) {
                    actionCallbacks.onKick(pHolder);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Index must be from 0 to the current size, or List.add throws IndexOutOfBoundsException;
     * nulls are rejected before insertion, and no adapter notification is sent.
     */
    public void addItem(VideoRoomParticipantHolder itemData, int index) {
        if (itemData == null) {
            throw new NullPointerException();
        }
        items.add(index, itemData);
    }

    /**
     * Changes the stored holder in place, which may be a different instance from userData with the
     * same jid, then triggers a rebind of that row and of the whole list; an unknown participant
     * is ignored.
     */
    public void updateState(VideoRoomParticipantHolder userData, CallStateEnum callState) {
        final int index = indexOf(userData);
        if (index >= 0) {
            VideoRoomParticipantHolder _tmp = items.get(index);
            _tmp.callState = callState;
            items.set(index, _tmp);
            notifyItemChanged(index);
            notifyDataSetChanged();
        }
    }

    /**
     * Returns the removed position, or -1 when absent, without notifying, so the caller can pass
     * the position to notifyItemRemoved.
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
     * Returns the backing synchronized list itself, not a copy; changes made through it reach the
     * adapter without any notification.
     */
    public List<VideoRoomParticipantHolder> getItems() {
        return items;
    }

    public void setActionCallbacks(ActionCallbacks actionCallbacks) {
        this.actionCallbacks = actionCallbacks;
    }

    public static class VegaContactViewHolder extends RecyclerView.ViewHolder {
        public View mRoot;
        public ImageView mAvatar;
        public TextView initialsView;
        public TextView mName;
        public TextView mStatus;
        private final ImageView hangupButton;

        public VegaContactViewHolder(View v) {
            super(v);
            mRoot = v.findViewById(R.id.root);
            mAvatar = v.findViewById(R.id.contact_avatar);
            mName = v.findViewById(R.id.contact_name);
            mStatus = v.findViewById(R.id.contact_status);
            initialsView = v.findViewById(R.id.text_view_initials);
            hangupButton = v.findViewById(R.id.delete);
            // hangupButton is private, but the enclosing adapter still reaches it because this is
            // a nested class.
            hangupButton.setClickable(true);
        }
    }

    /**
     * Receives the holder of the row whose hangup button was pressed; onBindViewHolder skips the
     * call when no callback is set.
     */
    public interface ActionCallbacks {
        void onKick(VideoRoomParticipantHolder pHolder);
    }
}
