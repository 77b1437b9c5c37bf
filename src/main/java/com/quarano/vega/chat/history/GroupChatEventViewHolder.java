/*
 * Renders a group-chat event, such as a member being added or the subject changing, as one line of
 * localized text. bind reads the parsed payload and, for event payloads, picks a string by event
 * type. The acting user's name comes from the entry's UI meta info under "userName", and for added
 * or removed members the affected member's display name is added as well.
 */
package com.quarano.vega.chat.history;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.quarano.vega.R;
import com.quarano.vega.db.model.MessageEntry;
import com.quarano.vega.messenger.payloads.GroupChatEventPayload;
import com.quarano.vega.messenger.payloads.MessagePayload;
import com.quarano.vega.roster.RosterRepositoryImpl;

public class GroupChatEventViewHolder extends RecyclerView.ViewHolder {

    private String currentUserJid;
    private TextView mEventInfo;

    public GroupChatEventViewHolder(View itemView, String currentUserJid) {
        super(itemView);
        mEventInfo = (TextView)itemView.findViewById(R.id.callInfo);
        this.currentUserJid = currentUserJid;
    }

    public void bind(Context context, MessageEntry messageEntry) {
        MessagePayload messagePayload = messageEntry.getOrParseMessagePayload();

        // Other payload types leave the text as it was, which in a recycled holder is the previous
        // message's text.
        if (messagePayload instanceof GroupChatEventPayload) {
            mEventInfo.setText(formatGroupEventString(context, messageEntry, (GroupChatEventPayload) messagePayload));
        }
    }

    private String formatGroupEventString(Context context, MessageEntry messageEntry, GroupChatEventPayload payload) {
        switch (payload.getEventType()) {
            // Changing and removing the avatar share one label.
            case AvatarChanged:
            case AvatarRemoved:
                return context.getResources().getString(R.string.group_avatar_changed_label, messageEntry.getUiMetaInfo().get("userName"));
            case CreateGroup:
                return context.getResources().getString(R.string.group_created_label, messageEntry.getUiMetaInfo().get("userName"));
            case MemberAdded:
                // Member added and removed also name the affected member by JID, rendered through
                // renderJidName.
                return context.getResources().getString(R.string.group_member_added_label, messageEntry.getUiMetaInfo().get("userName"), renderJidName(context, payload.getJid()));
            case MemberRemoved:
                return context.getResources().getString(R.string.group_member_removed_label, messageEntry.getUiMetaInfo().get("userName"), renderJidName(context, payload.getJid()));
            case MemberLeft:
                return context.getResources().getString(R.string.group_member_left_label, messageEntry.getUiMetaInfo().get("userName"));
            case SubjectChanged:
                // The new subject comes from the payload's message text.
                return context.getResources().getString(R.string.group_subject_changed_label, messageEntry.getUiMetaInfo().get("userName"), payload.getMessage());
            default:
                // Unknown event types clear the text.
                return "";
        }
    }

    public String renderJidName(Context context, String jid) {
        // jid must be non-null. The current user gets the localized "you" string, and any other
        // JID is resolved through RosterRepositoryImpl.
        if (jid.equals(currentUserJid)) {
            return context.getResources().getString(R.string.you);
        } else {
            return RosterRepositoryImpl.renderJidName(jid, context);
        }
    }
}
